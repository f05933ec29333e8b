package com.lorvivel.android.service;

import android.app.IntentService;
import android.content.Intent;

import com.lorvivel.internal.CommandFactory;
import com.lorvivel.internal.CommandScheduler;
import com.lorvivel.internal.ServiceCommand;

/**
 * Commands brought from remote requests
 */
public class CommandService extends IntentService {


    /**
     * Converts the intent to a command and executes it.
     *
     * @param intent commandIntentService intent indicates details of the command
     */
    @Override
    public void onHandleIntent(Intent intent) {
        // Names the IntentService worker thread so it can be identified in logs. Intents are
        // handled one at a time on it.
        Thread.currentThread().setName("CommandServiceThread");
        // The whole intent goes to the factory, which decides the command type.
        ServiceCommand command = CommandFactory.create(getApplicationContext(), intent);
        CommandScheduler.executeCommand(getApplicationContext(), command);
    }

    /**
     * Constructor. Specifies the name of the worker thread.
     */
    public CommandService() {
        super("CommandService");
    }
}

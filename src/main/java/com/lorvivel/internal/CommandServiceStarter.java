/*
 * Runnable that builds an Intent for CommandService carrying command extra 56 and passes it to
 * CommandScheduler, using the owning GeneralCommandsSync's context.
 */
package com.lorvivel.internal;

import android.content.Intent;

import com.lorvivel.android.service.CommandService;

public class CommandServiceStarter implements Runnable {
    /**
     * Only its context is used, to build and schedule the intent.
     */
    public final GeneralCommandsSync owner;

    public CommandServiceStarter(GeneralCommandsSync owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        Intent intent = new Intent(owner.context, CommandService.class);
        intent.putExtra("com.lorvivel.android.EXTRA_COMMAND", 56);
        // Runs the pending commands through CommandService (CommandJob from API 26).
        CommandScheduler.scheduleCommand(owner.context, intent);
    }
}

/*
 * Maps an integer command id to the ServiceCommand that handles it, reading the id either from the
 * EXTRA_COMMAND extra of an SDK Intent or from the "command" key of a JSON object. Both overloads
 * use the same id table (1, 8, 18, 24, 26, 28, 55, 56, 57, 62, 63 and 64) and pass their source on
 * to the command's matching constructor. A new command therefore has to be added to both switches
 * before it works from both sources. An absent or unknown id yields null, which callers have to
 * handle.
 */
package com.lorvivel.internal;

import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

/**
 * This Factory is used to create ServiceCommand implementations.
 * Intent created by the SDK is passed into the create()
 * method to create the corresponding command.
 */

public class CommandFactory {

    /**
     * Creates a new instance of a ServiceCommand implementation
     *
     * @param context the application's context
     * @param intent  the internal Intent created by the SDK
     * @return An implementation of ServiceCommand, or null for an unknown command
     */
    public static ServiceCommand create(Context context, Intent intent) {
        // Stays null for a null intent or an id that matches no case.
        ServiceCommand command = null;
        if (intent != null) {
            // A missing extra reads as -1, which matches no case.
            final int cmd = intent.getIntExtra("com.lorvivel.android.EXTRA_COMMAND", -1);
            switch (cmd) {
                case 1:
                    command = new DeviceStateSync(context, intent);
                    break;
                case 8:
                    command = new GeneralCommands(context, intent);
                    break;
                case 18:
                    command = new WifiScanTask(context, intent);
                    break;
                case 24:
                    command = new DebugLogSyncCommand(context, intent);
                    break;
                case 26:
                    command = new LoginCommand(context, intent);
                    break;
                case 28:
                    command = new ChannelsSync(context, intent);
                    break;
                case 55:
                    command = new PostEventCommand(context, intent);
                    break;
                case 56:
                    command = new PerformPendingCommands(context, intent);
                    break;
                case 57:
                    command = new SetExternalIdCommand(context, intent);
                    break;
                case 62:
                    command = new WifiSyncCommand(context, intent);
                    break;
                case 63:
                    command = new SyncUserAttributesCommand(context, intent);
                    break;
                case 64:
                    command = new NoOpCommand(context, intent);
                    break;
                // Unknown ids fall through here and the method returns null.
                default:
                    break;
            }
        }

        return command;
    }

    /**
     * JSON counterpart of the Intent overload: the same ids select the same command types, built
     * from the JSON object instead of an Intent.
     */
    public static ServiceCommand create(Context context, JSONObject cmd) {
        ServiceCommand command = null;

        // optInt returns -1 when the key is absent or its value cannot be turned into a number,
        // and the default branch then returns null.
        final int cmnd = cmd.optInt("command", -1);
        switch (cmnd) {
            case 1:
                command = new DeviceStateSync(context, cmd);
                break;
            case 8:
                command = new GeneralCommands(context, cmd);
                break;
            case 18:
                command = new WifiScanTask(context, cmd);
                break;
            case 24:
                command = new DebugLogSyncCommand(context, cmd);
                break;
            case 26:
                command = new LoginCommand(context, cmd);
                break;
            case 28:
                command = new ChannelsSync(context, cmd);
                break;
            case 55:
                command = new PostEventCommand(context, cmd);
                break;
            case 56:
                command = new PerformPendingCommands(context, cmd);
                break;
            case 57:
                command = new SetExternalIdCommand(context, cmd);
                break;
            case 62:
                command = new WifiSyncCommand(context, cmd);
                break;
            case 63:
                command = new SyncUserAttributesCommand(context, cmd);
                break;
            case 64:
                command = new NoOpCommand(context, cmd);
                break;
            default:
                command = null;
                break;
        }

        return command;
    }
}

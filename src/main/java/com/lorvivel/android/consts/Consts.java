package com.lorvivel.android.consts;

import java.io.Serializable;

public class Consts {
    public enum LorvivelStateAlert
    {
        None,
        Permission,
        Sensor;
    }
    
    public enum PickersSelection
    {
        People,
        Places,
        Activities,
        Services,
        Account,
        Date,
        Time,
        Name,
        None,
        NodeWasAddedAndLabeled;    	
    }
 
    public enum PickersCookie
    {
        None,
        UpdatePerson,
        UpdatePlaceFromFreeLabel,
        NewPlace;   	
    }
    
    /**
     * Tells the sync logic what triggered a sync. Java serializes enum constants by name, so
     * renaming one breaks values already serialized, while reordering or adding constants does
     * not.
     */
    public enum SyncSource implements Serializable  {
        NotDefined,
        AppGoesToTheForeground,
        Ble,
        DataSyncJobService,
        WakeUp,
        EventDetectedLocally,
        GeofenceEvent,
        BaiduGeofenceEvent,
        LocationUpdate,
		ActivityRecognitionFlushPreviousMinuteBatch,
		SyncCollectedLocationsAndActivities,
        RatatouillePostChannelsRequest,
        SyncRatatouilleLoggingCommand,
        RetryFromNonSuccessfulSend,
        EnterDeviceIdle,
        ExitDeviceIdle,
        NightSyncJob;
    }

    public static String extraType = "com.lorvivel.android.EXTRA_TYPE";
}

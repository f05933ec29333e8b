package com.lorvivel.android.consts;

import java.io.Serializable;

public class Consts {
    public enum LorvivelStateAlert
    {
        None,
        Permission,
        Sensor;
    }
    
    /**
     * How a stored state was collected: by a periodic snapshot or on a change. Stored by name.
     */
    public enum Source
    {
        continuous,
        onChange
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
    

    public static String extraType = "com.lorvivel.android.EXTRA_TYPE";
}

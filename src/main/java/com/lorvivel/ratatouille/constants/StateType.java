/*
 * Lists the kinds of state, each with the lowercase string it is written as. A table built once
 * when the enum loads maps those strings back to constants.
 */
package com.lorvivel.ratatouille.constants;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum StateType {

    PLACE("place"), TRANSIT("transit"), UNKNOWN("unknown"), PARKING("parking");

    private String type;

    StateType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    private static final Map<String, StateType> typesByValue = new HashMap<String, StateType>();
    
    static {
        for (StateType type : EnumSet.allOf(StateType.class))
            typesByValue.put(type.getType(), type);
    }
    
    /**
     * Matching is exact and case-sensitive. Unknown or null strings return null rather than
     * UNKNOWN; for example, "Place" gives null.
     */
    public static StateType fromValue(String type) {
        return typesByValue.get(type);
    }
}

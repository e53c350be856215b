package com.example.jphd.coredata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

/**
 * Carries the playback days (day to time/name pairs) in an Intent.
 */
public class SerializableMap implements Serializable {
    /**
     * Whatever Map is set must itself be Serializable, such as a HashMap, or the Intent cannot
     * carry it.
     */
    private Map<String, ArrayList<String>> map;

    public Map<String, ArrayList<String>> getMap() {
        return map;
    }

    public void setMap(Map<String, ArrayList<String>> map) {
        this.map = map;
    }
}

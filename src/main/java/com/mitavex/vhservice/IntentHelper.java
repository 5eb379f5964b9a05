package com.mitavex.vhservice;

import java.util.HashMap;

/**
 * Hands objects over between screens. A read takes the object out; readers that need it again
 * put it back.
 */
public class IntentHelper {

    private static final HashMap<String, Object> objects = new HashMap<String, Object>();

    public static synchronized void addObjectForKey(Object object, String key) {
        objects.put(key, object);
    }

    /**
     * Returns the object stored under key and removes it, or null when there is none.
     */
    public static synchronized Object getObjectForKey(String key) {
        return objects.remove(key);
    }
}

/*
 * Loads the messages bundle once, when the class initialises; getString throws
 * MissingResourceException for an absent key.
 */
package com.galraria.jmap.launcher;

import java.util.ResourceBundle;

public class ResLoader {

    private static final ResourceBundle bundle = ResourceBundle.getBundle("com.galraria.jmap.launcher.messages");

    public static String getString(String key) {
        return bundle.getString(key);
    }

}

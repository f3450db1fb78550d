/*
 * Holds one application's name, URL and root folder in final fields set once by the constructor;
 * the table model reads the name and URL for its columns.
 */
package com.galraria.jmap.launcher;

import java.io.File;

public class ApplicationItem {

    private final String name;
    private final String url;
    private final File applicationRoot;

    public ApplicationItem(String name, String url, File applicationRoot) {
        this.name = name;
        this.url = url;
        this.applicationRoot = applicationRoot;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public File getApplicationRoot() {
        return applicationRoot;
    }

}

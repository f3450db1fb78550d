// Stand-in for the client application that the launcher starts (the real one is not available here):
// it prints the JVM options it was started with and its arguments, then ends.
package com.galraria.jmap.client.application;

import java.lang.management.ManagementFactory;

public class JMapApplicationLauncher {

    public static void main(String[] args) {
        System.out.println("JVM options: " + ManagementFactory.getRuntimeMXBean().getInputArguments());
        System.out.println("Arguments: " + String.join(" ", args));
    }

}

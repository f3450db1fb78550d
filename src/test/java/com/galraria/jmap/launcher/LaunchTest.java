/*
 * Runs three real launches end to end, each in a child JVM. The first runs with a local server
 * started from stubs/serve.sh and a codebase argument. The second runs without arguments and
 * double-clicks the first listed application. The third runs after the server has stopped, from a
 * .jmap file with an extra argument. The JVM options and arguments the client printed to out.log
 * are checked after each launch, and a file timestamp shows that the second launch downloaded
 * nothing.
 */
package com.galraria.jmap.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Launches through the launcher's own main in a child JVM (a launch ends it with System.exit), against the
 * stand-in application server of stubs/, and reads what the stand-in client application wrote to out.log.
 */
class LaunchTest {

    @TempDir
    Path dir;

    @Test
    void launchesThenStartsAgainWithoutDownloadingThenOffline() throws Exception {
        // A free port is taken and released, then handed to the server process.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String codebase = "http://127.0.0.1:" + port + "/demo";
        Path workDir = Files.createDirectories(dir.resolve("work"));
        // Written into the child JVM's working folder. The test later checks that its proxy option
        // reached the client.
        Files.writeString(workDir.resolve("launcher.vmoptions"), "-Xmx512m\n-Dhttp.proxyHost=proxy.test\n");
        File applications = new File(dir.toFile(), "home/.jmap/applications");
        File appHome = new File(applications, "demo-serial/" + Utils.getChecksum((codebase + "/").getBytes()));
        // libs/jmap_client.jar is read as a folder. The file actually downloaded sits two levels
        // below it.
        File jar = new File(applications, "libs/jmap_client.jar");
        Process server = new ProcessBuilder("bash", "stubs/serve.sh", dir.resolve("demo").toString(), String.valueOf(port)).inheritIO().start();
        try {
            // Up to 300 polls of 100 ms, about 30 seconds, until launcher.properties answers 200.
            for (int i = 0; i < 300 && !served(codebase + "/launcher.properties"); i++) {
                Thread.sleep(100);
            }
            String out = launch(appHome, AppLauncher.class.getName(), codebase, "extra-argument");
            assertTrue(out.contains("-Xmx256m, -Dclient.mode=demo"), out);
            assertTrue(out.contains("-Dhttp.proxyHost=proxy.test"), out);
            assertTrue(out.contains("-mode demo -codebase " + codebase + " extra-argument"), out);
            assertTrue(new File(applications, "libs/native/client_native.dll").isFile());
            File downloaded = jar.listFiles()[0].listFiles()[0];
            // A timestamp of 1000 ms marks the file. The second launch must leave it unchanged,
            // which shows the file was not fetched again.
            assertTrue(downloaded.setLastModified(1000));

            out = launch(appHome, DoubleClickFirstRow.class.getName());
            assertTrue(out.contains("-codebase " + codebase), out);
            assertEquals(1000, downloaded.lastModified());
        } finally {
            server.destroy();
            server.waitFor();
        }
        // The server is already stopped, so this launch reads the codebase from the file and
        // cannot reach the network.
        Path jmapFile = Files.writeString(dir.resolve("demo.jmap"), codebase + "\n");
        String out = launch(appHome, AppLauncher.class.getName(), jmapFile.toString(), "offline");
        assertTrue(out.contains("-codebase " + codebase + " offline"), out);
    }

    /** Runs a main class in a child JVM that exits when it has launched; returns the client's out.log. */
    private String launch(File appHome, String mainClass, String... args) throws Exception {
        File outLog = new File(appHome, "out.log");
        // Removes the previous launch's log, so the poll below only accepts output from this
        // launch.
        outLog.delete();
        // Uses the same java binary and classpath as the test, with user.home pointed at the
        // temporary home so the child writes nothing outside dir.
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), "-Duser.home=" + dir.resolve("home"), mainClass));
        command.addAll(List.of(args));
        File launcherLog = dir.resolve("launcher.log").toFile();
        // The working folder is work, where launcher.vmoptions was written. All launcher output
        // goes to launcher.log, which is shown when an assertion fails.
        Process launcher = new ProcessBuilder(command).directory(dir.resolve("work").toFile()).redirectErrorStream(true).redirectOutput(launcherLog).start();
        // After 60 seconds the child is killed, and the exit-code assertion below then fails.
        if (!launcher.waitFor(60, TimeUnit.SECONDS)) {
            launcher.destroyForcibly();
        }
        assertEquals(0, launcher.waitFor(), () -> read(launcherLog));
        // The client process may still be writing after the launcher exits. The poll waits, up to
        // about 10 seconds, for the "Arguments:" line to appear.
        for (int i = 0; i < 100 && !(outLog.isFile() && Files.readString(outLog.toPath()).contains("Arguments:")); i++) {
            Thread.sleep(100);
        }
        assertTrue(outLog.isFile(), () -> read(launcherLog));
        return Files.readString(outLog.toPath());
    }

    private static boolean served(String url) {
        try {
            // Any I/O error, such as a refused connection while the server starts, counts as not
            // served yet.
            return Utils.getFile(url, new ByteArrayOutputStream()) == 200;
        } catch (IOException e) {
            return false;
        }
    }

    private static String read(File file) {
        try {
            return Files.readString(file.toPath());
        } catch (IOException e) {
            return e.toString();
        }
    }

    /** Opens the window of the launcher's main, then double-clicks its first row as a user would. */
    public static class DoubleClickFirstRow {

        public static void main(String[] args) throws Exception {
            AppLauncher.main(new String[0]);
            SwingUtilities.invokeAndWait(() -> {
                // The window opened by main is the only frame in this child JVM.
                JTable table = AppLauncherWindowTest.components(Frame.getFrames()[0], JTable.class).get(0);
                table.setRowSelectionInterval(0, 0);
                Rectangle cell = table.getCellRect(0, 1, true);
                // The click count of 2 makes this event a double-click on the name cell of row 0.
                table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, cell.x + 5, cell.y + 5, 2, false, MouseEvent.BUTTON1));
            });
        }

    }

}

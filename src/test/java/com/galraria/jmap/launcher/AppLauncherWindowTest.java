/*
 * Drives the launcher's real main window from JUnit over a temporary home folder. Before each
 * test, four applications are written into two serial folders and the window is opened; after
 * each, the window is disposed and the saved look-and-feel preference is removed. Every Swing
 * access goes through onEdt. waitFor polls for results that the window produces later. Components
 * are found by type and position in the component tree.
 */
package com.galraria.jmap.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.formdev.flatlaf.FlatDarkLaf;
import com.sun.net.httpserver.HttpServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The window as AppLauncher.main builds it, over a home folder holding four installed applications. */
class AppLauncherWindowTest {

    /**
     * Static, so all tests share one home. startWindow rewrites the same four folders each time,
     * which brings back what an earlier test deleted.
     */
    @TempDir
    static Path home;

    private JFrame frame;

    @BeforeAll
    static void pointHome() {
        // before AppLauncher reads its preferences, so that they are kept in the temporary home too
        System.setProperty("user.home", home.toString());
    }

    @BeforeEach
    void startWindow() throws Exception {
        // Each call creates applications/<serial>/<MD5 of codebase>/launcher.properties. Serial
        // "1" holds two applications, to check that names are sorted with digit runs by value.
        install("1", "App 10", "http://host-b/app-10/");
        install("1", "App 2", "http://host-b/app-2/");
        install("2", "\u00c9pinal maps", "http://host-a/epinal/");
        install("2", "zeta", "http://host-c/zeta/");
        openWindow();
    }

    private void openWindow() throws Exception {
        AppLauncher.main(new String[0]);
        // Takes the first visible JFrame. main has returned by now, and the lookup runs on the
        // EDT, after any window work that main queued there.
        frame = onEdt(() -> {
            for (Frame each : Frame.getFrames()) {
                if (each.isVisible() && each instanceof JFrame) {
                    return (JFrame) each;
                }
            }
            return null;
        });
    }

    @AfterEach
    void closeWindow() throws Exception {
        onEdt(() -> {
            frame.dispose();
            return null;
        });
        // Without this, the dark look chosen in one test would be the saved preference when the
        // next test opens the window.
        Preferences.userNodeForPackage(AppLauncher.class).remove("lafClassName");
    }

    @Test
    void listsInstalledApplicationsInNaturalOrderByName() throws Exception {
        // Natural order puts "App 2" before "App 10". The accented name is expected between the A
        // and z names.
        assertEquals(List.of("App 2", "App 10", "\u00c9pinal maps", "zeta"), onEdt(() -> column(1)));
        assertEquals("4 applications", onEdt(this::status));
        assertTrue(onEdt(() -> launchField().isShowing()));
    }

    @Test
    void filterIgnoresCaseAndAccents() throws Exception {
        onEdt(() -> {
            // The filter is the first JTextField in depth-first component order; launchField takes
            // the second.
            components(frame, JTextField.class).get(0).setText("EPI");
            return null;
        });
        assertEquals(List.of("\u00c9pinal maps"), onEdt(() -> column(1)));
    }

    @Test
    void sortsByUrlInNaturalOrder() throws Exception {
        onEdt(() -> {
            // On a DefaultRowSorter, the first toggle of a column sorts it ascending.
            table().getRowSorter().toggleSortOrder(2);
            return null;
        });
        assertEquals(List.of("http://host-a/epinal/", "http://host-b/app-2/", "http://host-b/app-10/", "http://host-c/zeta/"), onEdt(() -> column(2)));
    }

    @Test
    void deleteRemovesTheApplicationFolderAndRefreshes() throws Exception {
        // The same path install built for zeta: serial "2" plus the MD5 of its codebase.
        File zetaRoot = new File(Utils.getDotJMapFile(), "applications/2/" + Utils.getChecksum("http://host-c/zeta/".getBytes()));
        onEdt(() -> {
            // In name order zeta is the fourth row, view index 3. The first item of the table's
            // popup menu is the one that deletes.
            table().setRowSelectionInterval(3, 3);
            ((JMenuItem) table().getComponentPopupMenu().getComponent(0)).doClick();
            return null;
        });
        assertFalse(zetaRoot.exists());
        assertEquals(List.of("App 2", "App 10", "\u00c9pinal maps"), onEdt(() -> column(1)));
        assertEquals("3 applications", onEdt(this::status));
    }

    @Test
    void darkToggleSwitchesTheLookAndIsUsedAtTheNextStart() throws Exception {
        onEdt(() -> {
            // The second JToggleButton in tree order is the dark-look switch.
            components(frame, JToggleButton.class).get(1).doClick();
            return null;
        });
        // The look change is checked by polling, so the test does not depend on when the window
        // applies it.
        waitFor(() -> UIManager.getLookAndFeel() instanceof FlatDarkLaf);
        assertEquals(FlatDarkLaf.class.getName(), Preferences.userNodeForPackage(AppLauncher.class).get("lafClassName", null));
        onEdt(() -> {
            frame.dispose();
            // Resetting to the cross-platform look means the dark look seen after reopening can
            // only come from the saved preference.
            UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
            return null;
        });
        openWindow();
        assertTrue(UIManager.getLookAndFeel() instanceof FlatDarkLaf);
        assertTrue(onEdt(() -> components(frame, JToggleButton.class).get(1).isSelected()));
    }

    @Test
    void failedLaunchesKeepTheLaunchFieldAndSaySo() throws Exception {
        // Port 0 lets the system choose a free port; the URL is built from the one actually bound.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        int closedPort;
        // The socket is bound and closed at once, so nothing is expected to listen on that port.
        // The /down codebase points there so its download fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // a jmap_ jar built with Java 8 is started with the JRE 8 bundled beside the launcher, which is not here
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().putValue("Created-By", "1.8.0_202");
        ByteArrayOutputStream java8Jar = new ByteArrayOutputStream();
        // Closing writes just the manifest, giving a jar that contains no classes.
        new JarOutputStream(java8Jar, manifest).close();
        // The text ends with "codebase=", so each served copy appends its own codebase: /down
        // names the closed port and /old names this server.
        String properties = "serialNumber=failing\nmaxHeapSize=64m\njavaVmArgs=\narguments=\nresourcesCount=1\nresource.0.filename=jmap_old.jar\nresource.0.checksum=1\ncodebase=";
        serve(server, "/down/launcher.properties", (properties + "http://127.0.0.1:" + closedPort + "/down/").getBytes());
        serve(server, "/old/launcher.properties", (properties + url + "/old/").getBytes());
        serve(server, "/old/jmap_old.jar", java8Jar.toByteArray());
        server.start();
        Map<String, String> statuses = new LinkedHashMap<>();
        // The map is ordered, so launches run in this order. Each value is the ending the status
        // text must reach.
        statuses.put("hello", "hello is invalid");
        statuses.put(url + "/app", url + "/app is invalid");
        statuses.put(url + "/down", ResLoader.getString("download_failed"));
        statuses.put(url + "/old", ResLoader.getString("launch_failed"));
        try {
            for (Map.Entry<String, String> launch : statuses.entrySet()) {
                onEdt(() -> {
                    launchField().setText(launch.getKey());
                    // The launch button is the first JButton inside the first toolbar next to the
                    // launch field.
                    components(components(launchField().getParent(), JToolBar.class).get(0), JButton.class).get(0).doClick();
                    return null;
                });
                waitFor(() -> status().endsWith(launch.getValue()));
                // After every outcome, including each failure, the launch field must still be
                // visible and editable.
                assertTrue(onEdt(() -> launchField().isShowing() && launchField().isEnabled()));
            }
        } finally {
            server.stop(0);
            // home is shared by all tests, so the "failing" serial folder left by the launch
            // attempts would otherwise show up in later listings.
            FileUtils.deleteDirectory(new File(Utils.getDotJMapFile(), "applications/failing"));
        }
    }

    private static void serve(HttpServer server, String path, byte[] body) {
        server.createContext(path, exchange -> {
            // The known length is sent, so the response is not chunked.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    private static void install(String serialNumber, String name, String codebase) throws IOException {
        // Same layout the deletion test rebuilds: applications/<serial>/<32-hex MD5 of the
        // codebase bytes>.
        File appHome = new File(Utils.getDotJMapFile(), "applications/" + serialNumber + "/" + Utils.getChecksum(codebase.getBytes()));
        Files.createDirectories(appHome.toPath());
        Properties properties = new Properties();
        properties.setProperty("codebase", codebase);
        properties.setProperty("name", name);
        try (FileOutputStream out = new FileOutputStream(new File(appHome, "launcher.properties"))) {
            properties.store(out, null);
        }
    }

    private JTable table() {
        return components(frame, JTable.class).get(0);
    }

    private JTextField launchField() {
        return components(frame, JTextField.class).get(1);
    }

    private String status() {
        // The status label is found by its text, not its position. An empty string is returned
        // when no label mentions " application".
        return components(frame, JLabel.class).stream().map(JLabel::getText).filter(text -> text.contains(" application")).findFirst().orElse("");
    }

    private List<Object> column(int column) {
        List<Object> values = new ArrayList<>();
        // JTable.getValueAt takes view indexes, so the list reflects the current filter and sort
        // order, not model order.
        for (int row = 0; row < table().getRowCount(); row++) {
            values.add(table().getValueAt(row, column));
        }
        return values;
    }

    /**
     * Depth-first: a container's matches come before those of later siblings. The position-based
     * helpers above depend on this order.
     */
    static <T> List<T> components(Container container, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component component : container.getComponents()) {
            if (type.isInstance(component)) {
                found.add(type.cast(component));
            }
            if (component instanceof Container) {
                found.addAll(components((Container) component, type));
            }
        }
        return found;
    }

    /**
     * Runs the callable on the EDT and waits. A checked exception is wrapped in
     * IllegalStateException. A null result is kept, because the list accepts null. Calling this
     * from the EDT itself makes invokeAndWait throw.
     */
    static <T> T onEdt(Callable<T> callable) throws Exception {
        List<T> result = new ArrayList<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.add(callable.call());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        return result.get(0);
    }

    private void waitFor(BooleanSupplier condition) throws Exception {
        // At most 100 polls, 100 ms apart, about 10 seconds. The final assertion then shows the
        // status text if the condition still fails.
        for (int i = 0; i < 100 && !onEdt(condition::getAsBoolean); i++) {
            Thread.sleep(100);
        }
        assertTrue(onEdt(condition::getAsBoolean), () -> status());
    }

}

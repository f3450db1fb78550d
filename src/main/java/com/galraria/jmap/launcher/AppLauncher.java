/*
 * Shows a Swing window that lists locally cached remote applications and starts one, taken from a
 * table row, a typed URL, a .jmap file or a command-line or startup argument, in a separate JVM.
 * main picks and applies a look and feel, then calls showFrame to build the components that every
 * other method reads, and only then calls init. init turns the argument into a codebase, fetches
 * or reuses its launcher.properties under the user's applications folder, and chains
 * TaskDownloadFiles into TaskLaunchApplication. Both workers share one StringBuffer class path:
 * the first fills it and the second reads it. Every failure path ends in showLaunchPanel, which
 * enables input again.
 */
package com.galraria.jmap.launcher;

import com.formdev.flatlaf.FlatLaf;
import com.formdev.flatlaf.FlatLightLaf;
import com.formdev.flatlaf.extras.FlatAnimatedLafChange;
import com.formdev.flatlaf.extras.FlatSVGIcon;
import com.formdev.flatlaf.icons.FlatSearchIcon;
import com.formdev.flatlaf.util.SystemInfo;
import com.install4j.api.launcher.StartupNotification;
import com.jthemedetecor.OsThemeDetector;
import com.galraria.jmap.launcher.ui.ApplicationItemsTableModel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.JarURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;
import java.util.prefs.Preferences;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.TableRowSorter;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AppLauncher {

    private static final Logger log = LogManager.getLogger(AppLauncher.class);
    /**
     * Per-user preference node whose only key here is "lafClassName". lookAndFeelChanged writes it
     * and main reads it on the next start.
     */
    private static final Preferences preferences = Preferences.userNodeForPackage(AppLauncher.class);

    /**
     * Created by showFrame and then read by init, showLaunchPanel and the inner workers; they stay
     * null until showFrame has run, which is why main builds the frame before any init call.
     */
    private JFrame frame;
    private JLabel labelProgressText;
    private JTextField textFieldLaunchUrl;
    private JPanel panelLaunchUrl;
    private JProgressBar progressBar;
    private JLabel labelAppVersion;
    private JTable tableApplications;

    public static void main(String[] args) throws Exception  {

        // These apple.* properties are read when AWT starts up, so they must be set before the
        // first window or look and feel is created.
        if (SystemInfo.isMacOS) {
            // enable screen menu bar
            // (moves menu bar from JFrame window to top of screen)
            System.setProperty("apple.laf.useScreenMenuBar", "true");

            // application name used in screen menu bar
            System.setProperty("apple.awt.application.name", "JMap Pro Launcher");

            // appearance of window title bars: follow the current macOS appearance (light or dark)
            System.setProperty("apple.awt.application.appearance", "system");
        }

        // decorate the windows
        if (SystemInfo.isLinux) {
            // Lets the look and feel draw the title bars of frames and dialogs created after this
            // call, instead of the window manager.
            JFrame.setDefaultLookAndFeelDecorated(true);
            JDialog.setDefaultLookAndFeelDecorated(true);
        }

        // Setup FlatLaf light theme by default
        FlatLightLaf.setup();

        // Any Throwable, linkage errors included, means theme detection is unavailable; null then
        // stands for "no detector" in both checks below.
        OsThemeDetector osThemeDetector;
        try {
            osThemeDetector = OsThemeDetector.getDetector();
        } catch (Throwable t) {
            osThemeDetector = null;
        }
        // A saved choice always wins over the OS theme. For example, a stored FlatMacDarkLaf is
        // applied even if the OS currently reports light mode.
        String lafClassName = preferences.get("lafClassName", null);
        if (lafClassName != null) {
            UIManager.setLookAndFeel(lafClassName);
        } else if (osThemeDetector != null && osThemeDetector.isDark()) {
            UIManager.setLookAndFeel(SystemInfo.isMacOS ? "com.formdev.flatlaf.themes.FlatMacDarkLaf" : "com.formdev.flatlaf.FlatDarkLaf");
        } else {
            UIManager.setLookAndFeel(SystemInfo.isMacOS ? "com.formdev.flatlaf.themes.FlatMacLightLaf" : "com.formdev.flatlaf.FlatLightLaf");
        }

        // The frame must exist before the startup listener or init can run, because init enables
        // and disables the table and URL panel directly.
        AppLauncher appLauncher = new AppLauncher();
        appLauncher.showFrame();

        // Each startup notification's whole argument string becomes a single init argument, so it
        // is treated as one codebase or one .jmap path and never split into extra application
        // arguments.
        StartupNotification.registerStartupListener(arg -> {
            try {
                appLauncher.init(new String[]{arg});
            } catch (Exception e) {
                log.error("", e);
            }
        });

        if (osThemeDetector != null) {
            // An OS theme switch changes the look and feel live and also overwrites the saved
            // preference, through lookAndFeelChanged.
            osThemeDetector.registerListener(isDark -> appLauncher.lookAndFeelChanged(isDark ? "Dark" : "Light"));
        }
        // Runs init on the main thread. With no arguments it only reveals the URL panel and
        // focuses it.
        appLauncher.init(args);
    }

    /**
     * Reads the "appVersion" main attribute from the manifest of the jar that holds this class.
     * When the class is not loaded from a jar, or anything throws, the result is a single space,
     * so the version label keeps non-empty text.
     */
    private String getAppVersion() {
        try {
            String className = getClass().getSimpleName() + ".class";
            String classPath = getClass().getResource(className).toString();
            if (!classPath.startsWith("jar")) {
                return " ";
            }
            // A jar: URL opens a JarURLConnection, which exposes the manifest of the containing
            // jar without the jar having to be unpacked.
            URL url = new URI(classPath).toURL();
            JarURLConnection jarConnection = (JarURLConnection) url.openConnection();
            Manifest manifest = jarConnection.getManifest();
            Attributes attributes = manifest.getMainAttributes();
            return attributes.getValue("appVersion");
        } catch (Exception e) {
            log.error("getAppVersion", e);
            return " ";
        }
    }

    /**
     * Builds the whole window: a toolbar with the filter field on top, the application table and
     * the hidden URL panel in the centre, and a status bar with progress text, progress bar,
     * version and light/dark toggles at the bottom. It must run before init.
     */
    private void showFrame() {
        // prepare frame
        frame = new JFrame();
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setTitle("JMap Pro Launcher");
        // pack() uses this 800x400 preferred size as the starting window size.
        frame.setPreferredSize(new Dimension(800, 400));
        frame.setLayout(new BorderLayout());

        JToolBar toolBar = new JToolBar();
        toolBar.setMargin(new Insets(5, 3, 3, 7));
        frame.add(toolBar, BorderLayout.NORTH);

        JToolBar toolBarStatus = new JToolBar();
        toolBarStatus.setMargin(new Insets(3, 10, 3, 5));
        toolBarStatus.add(labelProgressText = new JLabel(" "));
        labelProgressText.setForeground(Color.GRAY);

        labelAppVersion = new JLabel(getAppVersion());
        labelAppVersion.setForeground(Color.GRAY);

        // Pinning minimum, maximum and preferred width keeps the bar at 150 pixels in the toolbar.
        // It stays hidden until TaskDownloadFiles shows it.
        progressBar = new JProgressBar();
        progressBar.setMinimumSize(new Dimension(150, progressBar.getMinimumSize().height));
        progressBar.setMaximumSize(new Dimension(150, progressBar.getMaximumSize().height));
        progressBar.setPreferredSize(new Dimension(150, progressBar.getPreferredSize().height));
        progressBar.setVisible(false);

        toolBarStatus.add(Box.createHorizontalGlue());
        toolBarStatus.add(progressBar);
        toolBarStatus.add(Box.createHorizontalStrut(50));
        toolBarStatus.add(labelAppVersion);

        FlatSVGIcon flatSVGIconLight = new FlatSVGIcon("sun-regular.svg", 14, 14);
        flatSVGIconLight.setColorFilter(new FlatSVGIcon.ColorFilter(color -> Color.GRAY));
        FlatSVGIcon flatSVGIconDark = new FlatSVGIcon("moon-regular.svg", 14, 14);
        flatSVGIconDark.setColorFilter(new FlatSVGIcon.ColorFilter(color -> Color.GRAY));

        // The current theme is inferred from the class name. For example,
        // "com.formdev.flatlaf.themes.FlatMacDarkLaf" lowercased contains "dark", so the moon
        // toggle starts selected.
        boolean darkLaf = UIManager.getLookAndFeel().getClass().getName().toLowerCase().contains("dark");
        JToggleButton toggleButtonLight = new JToggleButton(flatSVGIconLight);
        toggleButtonLight.setSelected(!darkLaf);
        JToggleButton toggleButtonDark = new JToggleButton(flatSVGIconDark);
        toggleButtonDark.setSelected(darkLaf);

        // The group keeps exactly one toggle selected. Choosing one fires DESELECTED on the other,
        // which the SELECTED checks below ignore, so only one change runs per click.
        ButtonGroup buttonGroupLightDark = new ButtonGroup();
        buttonGroupLightDark.add(toggleButtonLight);
        buttonGroupLightDark.add(toggleButtonDark);

        toggleButtonLight.addItemListener(e -> {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                lookAndFeelChanged("Light");
            }
        });
        toggleButtonDark.addItemListener(e -> {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                lookAndFeelChanged("Dark");
            }
        });
        toolBarStatus.add(toggleButtonLight);
        toolBarStatus.add(toggleButtonDark);

        frame.add(toolBarStatus, BorderLayout.SOUTH);

        // With full window content the root pane extends under a transparent title bar. The
        // 70-pixel strut inserted at index 0 keeps the start of the toolbar clear for the window's
        // title-bar buttons.
        if (SystemInfo.isMacFullWindowContentSupported) {
            // enable full window content
            frame.getRootPane().putClientProperty("apple.awt.fullWindowContent", true);
            frame.getRootPane().putClientProperty("apple.awt.transparentTitleBar", true);

            if (SystemInfo.isJava_17_orLater)
                frame.getRootPane().putClientProperty("apple.awt.windowTitleVisible", false);
            else
                frame.setTitle(null);

            //--- Frame Tool Bar (for macOS full window content) -------------------

            toolBar.add(Box.createHorizontalStrut(70), 0);
        }

        JPanel panel = new JPanel(new GridBagLayout());

        // get Pro applications in % .jmap % folder
        ApplicationItem[] applicationItems = getAvailableApplications();
        // Pluralises only counts above one: 1 gives "1 application" and 3 gives "3 applications".
        // The same wording is rebuilt after delete and after each URL launch.
        labelProgressText.setText(applicationItems.length + " application" + (applicationItems.length > 1 ? "s" : ""));

        JTextField textFieldFilter = new JTextField();
        // Fixes the field at 250 pixels wide and at its minimum height, so horizontal glue pushes
        // it to the right edge.
        textFieldFilter.setMaximumSize(new Dimension(250, textFieldFilter.getMinimumSize().height));
        textFieldFilter.setPreferredSize(new Dimension(250, textFieldFilter.getMinimumSize().height));
        textFieldFilter.putClientProperty("JTextField.placeholderText", ResLoader.getString("Filter"));
        textFieldFilter.putClientProperty("JTextField.leadingIcon", new FlatSearchIcon());
        textFieldFilter.putClientProperty("JTextField.showClearButton", true);
        // All three document callbacks re-filter with the field's full current text, so typing,
        // deleting and clearing all refresh the table at once.
        textFieldFilter.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void changedUpdate(DocumentEvent e) {
                applyFilter(textFieldFilter.getText());
            }

            @Override
            public void insertUpdate(DocumentEvent e) {
                applyFilter(textFieldFilter.getText());
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                applyFilter(textFieldFilter.getText());
            }
        });
        toolBar.add(Box.createHorizontalGlue());
        toolBar.add(textFieldFilter);
        
        // The model wraps the array read from disk. Later refreshes replace that array through
        // setApplicationItems rather than building a new model, so the sorter and column setup
        // stay in place.
        tableApplications = new JTable(new ApplicationItemsTableModel(applicationItems));
        tableApplications.setAutoCreateRowSorter(true);
        tableApplications.setRowHeight(40);
        tableApplications.setShowGrid(false);
        tableApplications.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        tableApplications.setIntercellSpacing(new Dimension(0 , 0));
        // Column 0 is pinned at 40 pixels, column 1 is at least 200 wide, and column 2 takes the
        // remaining preferred width of 350.
        tableApplications.getColumnModel().getColumn(0).setMinWidth(40);
        tableApplications.getColumnModel().getColumn(0).setMaxWidth(40);
        tableApplications.getColumnModel().getColumn(0).setPreferredWidth(40);
        tableApplications.getColumnModel().getColumn(1).setMinWidth(200);
        tableApplications.getColumnModel().getColumn(1).setPreferredWidth(200);
        tableApplications.getColumnModel().getColumn(2).setPreferredWidth(350);
        tableApplications.getTableHeader().setReorderingAllowed(false);
        // The header is made 1.5 times its normal height, so a 20-pixel header becomes 30 pixels.
        // Column 0 is then marked unsortable.
        tableApplications.getTableHeader().setMinimumSize(new Dimension(tableApplications.getTableHeader().getMinimumSize().width, (int) (tableApplications.getTableHeader().getMinimumSize().height * 1.5)));
        tableApplications.getTableHeader().setPreferredSize(new Dimension(tableApplications.getTableHeader().getPreferredSize().width, (int) (tableApplications.getTableHeader().getPreferredSize().height * 1.5)));
        ((TableRowSorter) tableApplications.getRowSorter()).setSortable(0, false);
        ((TableRowSorter) tableApplications.getRowSorter()).setComparator(1, (o1, o2) -> {
            // Column comparator: nulls become "", then NFD decomposition followed by removal of
            // combining marks strips accents, so "École" sorts as "Ecole". NaturalOrderComparator
            // then decides the order. Column 2 uses the identical rule, and so does
            // getAvailableApplications.
            NaturalOrderComparator naturalOrderComparator = new NaturalOrderComparator();
            if (o1 == null) {
                o1 = "";
            }
            if (o2 == null) {
                o2 = "";
            }
            o1 = Normalizer.normalize(o1.toString(), Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
            o2 = Normalizer.normalize(o2.toString(), Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
            return naturalOrderComparator.compare(o1, o2);
        });
        ((TableRowSorter) tableApplications.getRowSorter()).setComparator(2, (o1, o2) -> {
            NaturalOrderComparator naturalOrderComparator = new NaturalOrderComparator();
            if (o1 == null) {
                o1 = "";
            }
            if (o2 == null) {
                o2 = "";
            }
            o1 = Normalizer.normalize(o1.toString(), Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
            o2 = Normalizer.normalize(o2.toString(), Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
            return naturalOrderComparator.compare(o1, o2);
        });
        // The initial order is ascending on column 1. The list is copied into an ArrayList because
        // setSortKeys is given a mutable list rather than the immutable List.of result.
        tableApplications.getRowSorter().setSortKeys(new ArrayList<>(List.of(new RowSorter.SortKey(1, SortOrder.ASCENDING))));
        // On a double-click the selected view row is converted to a model index before it is used,
        // because sorting and filtering make view and model order differ.
        tableApplications.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    int viewRow = tableApplications.getSelectedRow();
                    if (viewRow >= 0) {
                        loadApplication(((ApplicationItemsTableModel) tableApplications.getModel()).getApplicationItems()[tableApplications.convertRowIndexToModel(viewRow)]);
                    }
                }
            }
        });
        // Delete removes the whole folder that holds the row's launcher.properties. It then
        // rescans the disk instead of removing one row, so the table and count always match what
        // is on disk.
        JMenuItem menuItemDelete = new JMenuItem(ResLoader.getString("delete"));
        menuItemDelete.addActionListener(e -> {
            int modelRow = tableApplications.convertRowIndexToModel(tableApplications.getSelectedRow());
            ApplicationItem applicationItem = ((ApplicationItemsTableModel) tableApplications.getModel()).getApplicationItems()[modelRow];
            // delete the application folder
            FileUtils.deleteQuietly(applicationItem.getApplicationRoot());
            ApplicationItemsTableModel applicationItemsTableModel = ((ApplicationItemsTableModel) tableApplications.getModel());
            applicationItemsTableModel.setApplicationItems(getAvailableApplications());
            labelProgressText.setText(applicationItemsTableModel.getApplicationItems().length + " application" + (applicationItemsTableModel.getApplicationItems().length > 1 ? "s" : ""));
            applicationItemsTableModel.fireTableDataChanged();
        });
        JPopupMenu popupMenu = new JPopupMenu();
        popupMenu.add(menuItemDelete);
        tableApplications.setComponentPopupMenu(popupMenu);
        // Selects the row under the pointer on every mouse release, so the popup's delete acts on
        // the row that was right-clicked and not on an earlier selection.
        tableApplications.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                // select the cell under the cursor
                int viewRow = tableApplications.rowAtPoint(e.getPoint());
                tableApplications.setRowSelectionInterval(viewRow, viewRow);
            }
        });
        panel.add(new JScrollPane(tableApplications), new GridBagConstraints(0, 1, 1, 1, 1, 1, GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(0, 10, 10, 10), 0, 0));

        textFieldLaunchUrl = new JTextField();
        textFieldLaunchUrl.putClientProperty("JTextField.placeholderText", "https://jmapserver-host/application");
        textFieldLaunchUrl.putClientProperty("JTextField.showClearButton", true);
        textFieldLaunchUrl.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent e) {
                if (e.getKeyChar() == '\n' && (textFieldLaunchUrl.getText() != null && !textFieldLaunchUrl.getText().isBlank())) {
                    Runnable runnable = () -> {
                        try {
                            String message = init(new String[] {textFieldLaunchUrl.getText()});
                            int applicationsCount = tableApplications.getModel().getRowCount();
                            labelProgressText.setText(applicationsCount + " application" + (applicationsCount > 1 ? "s" : "") + (message != null ? " - " + message : ""));
                        } catch (IOException ex) {
                            log.error("Unable to get the configuration.", ex);
                            showLaunchPanel("config_failed");
                        }
                    };
                    TaskUpdateUI taskUpdateUI = new TaskUpdateUI(ResLoader.getString("getting_config"), runnable);
                    taskUpdateUI.execute();
                }
            }
        });

        // The URL panel starts hidden. init and showLaunchPanel reveal it when no launch is going
        // ahead.
        panelLaunchUrl = new JPanel(new GridBagLayout());
        panelLaunchUrl.setOpaque(false);
        panelLaunchUrl.setVisible(false);

        panelLaunchUrl.add(textFieldLaunchUrl, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        FlatSVGIcon flatSVGIconLaunch = new FlatSVGIcon("arrow-up-right-from-square.svg", 14, 14);
        flatSVGIconLaunch.setColorFilter(new FlatSVGIcon.ColorFilter(color -> Color.GRAY));
        JButton buttonLaunch = new JButton(flatSVGIconLaunch);
        // The launch button repeats the Enter-key path exactly and ignores blank input.
        buttonLaunch.addActionListener(e -> {
            if (textFieldLaunchUrl.getText() == null || textFieldLaunchUrl.getText().isBlank()) {
                return;
            }
            Runnable runnable = () -> {
                try {
                    String message = init(new String[] {textFieldLaunchUrl.getText()});
                    int applicationsCount = tableApplications.getModel().getRowCount();
                    labelProgressText.setText(applicationsCount + " application" + (applicationsCount > 1 ? "s" : "") + (message != null ? " - " + message : ""));
                } catch (IOException ex) {
                    log.error("Unable to get the configuration.", ex);
                    showLaunchPanel("config_failed");
                }
            };
            TaskUpdateUI taskUpdateUI = new TaskUpdateUI(ResLoader.getString("getting_config"), runnable);
            taskUpdateUI.execute();
        });

        JToolBar toolBarLaunch = new JToolBar();
        toolBarLaunch.add(buttonLaunch);
        panelLaunchUrl.add(toolBarLaunch, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        // The URL panel sits in grid row 4, below the table in row 1, fills the width and keeps
        // its preferred height.
        panel.add(panelLaunchUrl, new GridBagConstraints(0, 4, 1, 1, 1, 0, GridBagConstraints.SOUTH, GridBagConstraints.HORIZONTAL, new Insets(0, 10, 2, 10), 0, 0));

        frame.add(panel, BorderLayout.CENTER);

        // Sizes the frame from its preferred size, centres it on the screen and then shows it.
        frame.pack();
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
    }

    /**
     * Installs a row filter that keeps a row when any String-valued cell contains the text,
     * ignoring case and accents. Cells are checked from the last column to the first, and
     * non-String cells are skipped. An empty text is contained in every string, so it shows every
     * row that has at least one String cell.
     */
    private void applyFilter(String text) {
        RowFilter<ApplicationItemsTableModel, ApplicationItem> rowFilter;
        try {
            rowFilter = new RowFilter<>() {
                @Override
                public boolean include(Entry<? extends ApplicationItemsTableModel, ? extends ApplicationItem> entry) {
                    for (int i = entry.getValueCount() - 1; i >= 0; i--) {
                        if (entry.getValue(i) instanceof String) {
                            String value = Normalizer.normalize(entry.getStringValue(i), Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
                            // Both sides are stripped of accents and lowercased, so typing "ecole"
                            // matches a cell reading "École Map".
                            String normalizedText = Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "").toLowerCase();
                            if (value.toLowerCase().contains(normalizedText)) {
                                return true;
                            }
                        }
                    }
                    return false;
                }
            };
        } catch (Exception e) {
            // If the filter cannot be built, the previous filter stays in place.
            return;
        }
        ((TableRowSorter) tableApplications.getRowSorter()).setRowFilter(rowFilter);
    }

    /**
     * Switches between the light and dark themes, using the Mac variants on macOS. The toggles
     * call it on the event thread and the OS detector calls it from its own thread, so the work is
     * always posted to the event queue.
     */
    private void lookAndFeelChanged(String darkLight) {
        java.awt.EventQueue.invokeLater(() -> {
            try {
                // The snapshot taken before the switch is faded out after updateUI, which hides
                // the repaint of every component.
                FlatAnimatedLafChange.showSnapshot();

                // The class name is built from the argument: "Dark" on macOS gives
                // com.formdev.flatlaf.themes.FlatMacDarkLaf, and elsewhere
                // com.formdev.flatlaf.FlatDarkLaf.
                String lafClassName;
                if (SystemInfo.isMacOS) {
                    lafClassName = "com.formdev.flatlaf.themes.FlatMac" + darkLight + "Laf";
                } else {
                    lafClassName = "com.formdev.flatlaf.Flat" + darkLight + "Laf";
                }

                UIManager.setLookAndFeel(lafClassName);

                // remove explicitly set font
                if(!(UIManager.getLookAndFeel() instanceof FlatLaf))
                    UIManager.put("defaultFont", null);

                // update Look and Feel in all windows
                FlatLaf.updateUI();

                FlatAnimatedLafChange.hideSnapshotWithAnimation();

                // The frame only grows, never shrinks, to fit the new theme's preferred size. For
                // example, 800x400 with a preferred size of 820x390 becomes 820x400.
                int width = frame.getWidth();
                int height = frame.getHeight();
                Dimension prefSize = frame.getPreferredSize();
                if( prefSize.width > width || prefSize.height > height )
                    frame.setSize( Math.max( prefSize.width, width ), Math.max( prefSize.height, height ) );

                // Saved only after a successful switch, so main applies this theme on the next
                // start.
                preferences.put("lafClassName", lafClassName);
            } catch (Exception ex) {
                log.error("", ex);
            }
        });
    }

    /**
     * Scans applications/<serial>/<folder>/launcher.properties under the dot folder and creates
     * missing folders on the way. The shared libs folder inside applications is scanned too, but
     * its children normally hold no launcher.properties, so it adds no rows.
     */
    private ApplicationItem[] getAvailableApplications() {
        List<ApplicationItem> listApplications = new ArrayList<>();
        // check if .jmap folder exists
        File fileJMap = Utils.getDotJMapFile();
        if (!fileJMap.exists()) {
            fileJMap.mkdir();
        }
        // check if applications folder exists
        File fileApplications = new File(fileJMap, "applications");
        if (!fileApplications.exists()) {
            fileApplications.mkdir();
        }
        // listFiles returns null for a missing directory or on an I/O error. Both cases are
        // treated as empty here.
        File[] filesSerialNumbers = fileApplications.listFiles();
        for (File fileSerialNumber : filesSerialNumbers != null ? filesSerialNumbers : new File[0]) {
            if (fileSerialNumber.isDirectory()) {
                File[] filesMd5Codebases = fileSerialNumber.listFiles();
                for (File file : filesMd5Codebases != null ? filesMd5Codebases : new File[0]) {
                    File launcherFile = new File(file, "launcher.properties");
                    if (launcherFile.exists()) {
                        Properties launcherProperties = new Properties();
                        try (FileInputStream fis = new FileInputStream(launcherFile)) {
                            launcherProperties.load(fis);
                        } catch (Exception e) {
                            // A file that cannot be read skips only that application. Entries
                            // without a codebase are also left out, because a row needs a URL to
                            // launch.
                            continue;
                        }
                        if (launcherProperties.getProperty("codebase", null) != null) {
                            listApplications.add(new ApplicationItem(launcherProperties.getProperty("name", null), launcherProperties.getProperty("codebase", null), file));
                        }
                    }
                }
            }
        }
        // Null items or names sort as "", using the same accent-stripping natural order as the
        // table's column 1.
        listApplications.sort((applicationItem1, applicationItem2) -> {
            String o1 = applicationItem1 != null ? applicationItem1.getName() : "";
            String o2 = applicationItem2 != null ? applicationItem2.getName() : "";
            NaturalOrderComparator naturalOrderComparator = new NaturalOrderComparator();
            if (o1 == null) {
                o1 = "";
            }
            if (o2 == null) {
                o2 = "";
            }
            o1 = Normalizer.normalize(o1, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
            o2 = Normalizer.normalize(o2, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
            return naturalOrderComparator.compare(o1, o2);
        });
        return listApplications.toArray(new ApplicationItem[0]);
    }

    /**
     * A row's stored codebase goes through init exactly like a typed URL, so it is fetched again
     * or read from the cache before launching.
     */
    private void loadApplication(ApplicationItem applicationItem) {
        Runnable runnable = () -> {
            try {
                init(new String[] {applicationItem.getUrl()});
            } catch (IOException e) {
                log.error("Unable to get the configuration.", e);
                showLaunchPanel("config_failed");
            }
        };
        TaskUpdateUI taskUpdateUI = new TaskUpdateUI(ResLoader.getString("getting_config"), runnable);
        taskUpdateUI.execute();
    }

    /**
     * Resets the window after a failure: it hides the progress bar, enables input, shows the URL
     * panel and shows the localised text for messageKey.
     */
    private void showLaunchPanel(String messageKey) {
        // show panel
        progressBar.setVisible(false);
        tableApplications.setEnabled(true);
        textFieldLaunchUrl.setEnabled(true);
        panelLaunchUrl.setVisible(true);
        labelProgressText.setText(ResLoader.getString(messageKey));
    }

    /**
     * Synchronized because init is called from the main thread, from the startup-notification
     * thread and from the event thread through TaskUpdateUI, and overlapping calls would share
     * folders and components. It returns null when it showed the panel for empty input or started
     * a download, and "<codebase> is invalid" otherwise. An IOException from the cache lookup
     * propagates to the caller.
     */
    private synchronized String init(String[] args) throws IOException {
        Utils.initSsl();
        // if no args, show the launch panel
        File appHome = null;
        // Empty input is not an error. It only prepares the URL panel for typing.
        if (args == null || args.length == 0) {
            log.warn("Empty args.");
            // show panel
            tableApplications.setEnabled(true);
            textFieldLaunchUrl.setEnabled(true);
            panelLaunchUrl.setVisible(true);
            textFieldLaunchUrl.requestFocus();
            return null;
        } else {
            String codebase;
            if (args[0].endsWith(".jmap")) {
                log.info("Arg 0 ==> " + args[0]);
                File file = new File(args[0]);
                if (!file.exists() || file.isDirectory()) {
                    log.warn("Arg 0 ==> " + args[0] + " doesn't exist or is a directory.");
                    // show panel
                    tableApplications.setEnabled(true);
                    textFieldLaunchUrl.setEnabled(true);
                    panelLaunchUrl.setVisible(true);
                    textFieldLaunchUrl.requestFocus();
                    return null;
                }
                // Reads the whole file in one call into a buffer sized from its length. A read
                // failure is only logged.
                byte[] data = new byte[(int) file.length()];
                try (FileInputStream fis = new FileInputStream(file)) {
                    fis.read(data);
                } catch (Exception e) {
                    log.error("Unable to read file.", e);
                }
                codebase = new String(data).trim();
            } else {
                codebase = args[0];
            }
            log.info("Codebase ==> " + codebase);
            // Only http and https codebases are fetched.
            if (codebase.startsWith("http://") || codebase.startsWith("https://")) {
                String launcherUrl = null;
                if (codebase.endsWith("/launcher.properties")) {
                    launcherUrl = codebase;
                } else {
                    if (!codebase.endsWith("/")) {
                        launcherUrl = codebase + '/' + "launcher.properties";
                    } else {
                        launcherUrl = codebase + "launcher.properties";
                    }
                }
                log.info("Launcher URL ==> " + launcherUrl);
                Properties launcherProperties = new Properties();
                // check if .jmap folder exists
                File fileJMap = Utils.getDotJMapFile();
                // Ensures the tree .jmap/applications/libs/native exists. libs and native are
                // shared by every application, while each application gets its own folder under
                // applications.
                if (!fileJMap.exists()) {
                    fileJMap.mkdir();
                }
                // check if applications folder exists
                File fileApplications = new File(fileJMap, "applications");
                if (!fileApplications.exists()) {
                    fileApplications.mkdir();
                }
                // check if libs folder exists
                File fileLibs = new File(fileApplications, "libs");
                if (!fileLibs.exists()) {
                    fileLibs.mkdir();
                }
                // check if native folder exists
                File fileNativeLibs = new File(fileLibs, "native");
                if (!fileNativeLibs.exists()) {
                    fileNativeLibs.mkdir();
                }
                try {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // The response is buffered in memory. Only HTTP 200 loads properties, so any
                    // other status leaves launcherProperties empty and ends in the "is invalid"
                    // return below.
                    int statusCode = Utils.getFile(launcherUrl, baos);
                    log.info("Result reading from launcher URL ==> " + statusCode);
                    if (statusCode == HttpURLConnection.HTTP_OK) {
                        launcherProperties.load(new ByteArrayInputStream(baos.toByteArray()));
                        // check codeBase
                        codebase = launcherProperties.getProperty("codebase");
                        // The server's own codebase property replaces the requested one. If the
                        // server sends none, codebase becomes null and the final check fails.
                        if (codebase != null) {
                            // make sure trailing /
                            if (!codebase.endsWith("/")) {
                                codebase += "/";
                                launcherProperties.setProperty("codebase", codebase);
                            }
                            File fileServer = new File(fileApplications, launcherProperties.getProperty("serialNumber"));
                            // appHome is applications/<serialNumber>/<checksum of the codebase
                            // bytes>, so the same codebase always maps to the same folder.
                            appHome = new File(fileServer, Utils.getChecksum(codebase.getBytes()));
                            if (!appHome.exists()) {
                                appHome.mkdirs();
                            }
                            // Storing the fetched properties makes the application appear in the
                            // table on the next scan and lets the offline fallback find it.
                            try (FileOutputStream fos = new FileOutputStream(new File(appHome, "launcher.properties"))) {
                                launcherProperties.store(fos, "Launcher");
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any failure while fetching or saving, network errors included, falls back to
                    // a cached copy found through the checksum of the current codebase, which gets
                    // the same trailing slash first.
                    log.error("Unable to load launcher properties file.", e);
                    // maybe it's cached?
                    if (codebase != null) {
                        // make sure trailing /
                        if (!codebase.endsWith("/")) {
                            codebase += "/";
                        }
                        String codebaseMd5 = Utils.getChecksum(codebase.getBytes());
                        // Searches up to three levels under applications for a directory whose
                        // path ends with that checksum. Only a single match is used, so zero or
                        // several matches leave appHome null.
                        try (Stream<Path> stream = Files.find(fileApplications.toPath(), 3, (path, attr) -> path.toFile().isDirectory() && String.valueOf(path).endsWith(codebaseMd5))) {
                            List<Path> list = stream.toList();
                            if (list.size() == 1) {
                                try (FileInputStream fis = new FileInputStream(new File(list.get(0).toFile(), "launcher.properties"))) {
                                    launcherProperties.load(fis);
                                }
                                // appHome is rebuilt from the cached serialNumber and the same
                                // checksum, which gives the folder that was just found.
                                File fileServer = new File(fileApplications, launcherProperties.getProperty("serialNumber"));
                                appHome = new File(fileServer, Utils.getChecksum(codebase.getBytes()));
                            }
                        }
                    }
                }
                // All three must hold before a launch. When they don't, control falls through to
                // the "is invalid" return.
                log.info("Launcher properties valid ==> " + !launcherProperties.isEmpty() + ", codeBase ==> " + codebase + ", appHome ==> " + appHome);
                if (!launcherProperties.isEmpty() && codebase != null && appHome != null) {
                    // The class path starts with the application's "classes" folder, relative to
                    // appHome, which becomes the child process's working directory.
                    // TaskDownloadFiles appends the jars to this same buffer.
                    StringBuffer sbClassPath = new StringBuffer();
                    sbClassPath.append("classes");
                    String[] commandLineArgs = null;
                    // Arguments after the first are passed on to the application. For example,
                    // {url, "-x", "y"} forwards {"-x", "y"}.
                    if (args.length > 1) {
                        commandLineArgs = new String[args.length - 1];
                        System.arraycopy(args, 1, commandLineArgs, 0, commandLineArgs.length);
                    }
                    // run the task that launches the application if download completed OK
                    TaskLaunchApplication taskLaunchApplication = new TaskLaunchApplication(launcherProperties, appHome, sbClassPath, fileNativeLibs, commandLineArgs);
                    // The download worker runs the launch worker only after a successful download.
                    // init returns at once, and both workers continue asynchronously.
                    TaskDownloadFiles taskDownloadFiles = new TaskDownloadFiles(launcherProperties, fileLibs, fileNativeLibs, appHome, sbClassPath, taskLaunchApplication);
                    taskDownloadFiles.execute();
                    return null;
                }
            } else {
                // A non-http codebase is put back into the URL field so it can be corrected, and
                // the message is returned for the status line.
                log.warn("Codebase ==> " + codebase + " is invalid.");
                // show panel
                tableApplications.setEnabled(true);
                textFieldLaunchUrl.setEnabled(true);
                textFieldLaunchUrl.setText(codebase);
                panelLaunchUrl.setVisible(true);
                textFieldLaunchUrl.requestFocus();
                return codebase + " is invalid";
            }
            // show panel
            tableApplications.setEnabled(true);
            // Reached when http loading produced no usable properties, codebase or appHome.
            textFieldLaunchUrl.setEnabled(true);
            panelLaunchUrl.setVisible(true);
            textFieldLaunchUrl.requestFocus();
            // The message uses whatever codebase holds at this point, which can be the server's
            // value or null.
            return codebase + " is invalid";
        }
    }

    /**
     * Downloads every resource listed in launcherProperties that is missing or has the wrong
     * checksum, builds the class path and reports cumulative bytes to the progress bar. When it
     * finishes on the event thread, it either shows "download_failed" or starts the next worker.
     */
    class TaskDownloadFiles extends SwingWorker<Void, Double> {

        private final Properties launcherProperties;
        private final File appHome;
        private final File fileLibs;
        private final File fileNativeLibs;
        /**
         * The worker to start after a successful download, normally TaskLaunchApplication. A null
         * value ends the chain.
         */
        private final SwingWorker taskToExecuteWhenDone;
        private final StringBuffer sbClassPath;

        public TaskDownloadFiles(Properties launcherProperties, File fileLibs, File fileNativeLibs, File appHome, StringBuffer sbClassPath, SwingWorker taskToExecuteWhenDone) {
            super();
            this.launcherProperties = launcherProperties;
            this.fileLibs = fileLibs;
            this.fileNativeLibs = fileNativeLibs;
            this.appHome = appHome;
            this.taskToExecuteWhenDone = taskToExecuteWhenDone;
            this.sbClassPath = sbClassPath;
        }

        @Override
        protected Void doInBackground() throws Exception {
            // Hides the URL panel and disables input for the duration of the download.
            // showLaunchPanel enables them again on failure.
            log.info("Downloading files ...");
            // hide panel
            panelLaunchUrl.setVisible(false);
            tableApplications.setEnabled(false);
            textFieldLaunchUrl.setEnabled(false);
            // proceed with downloading the application files
            int resourcesCount = Integer.parseInt(launcherProperties.getProperty("resourcesCount", "0"));
            // The progress maximum is the sum of the resource.N.length values. Lengths 1000 and
            // 2500 give 3500, which is then cast to int for the bar.
            double totalBytes = 0;
            double processedBytes = 0;
            String codebase = launcherProperties.getProperty("codebase");
            for (int fileIx = 0; fileIx < resourcesCount; fileIx++) {
                totalBytes += Double.parseDouble(launcherProperties.getProperty("resource." + fileIx + ".length", "0"));
            }
            log.info("resourcesCount[" + resourcesCount + "] totalBytesExpected[" + totalBytes + "]");
            progressBar.setMaximum((int) totalBytes);
            progressBar.setVisible(true);
            // Each resource N is described by resource.N.filename, length, checksum and nativelib.
            // A missing filename throws, which fails the whole download.
            for (int fileIx = 0; fileIx < resourcesCount; fileIx++) {
                String filename = launcherProperties.getProperty("resource." + fileIx + ".filename");
                // Uses the last path segment: "lib/a.jar" gives "a.jar", and a name without "/" is
                // kept as it is.
                String shortFilename = filename.indexOf('/') != -1 ? filename.substring(filename.lastIndexOf('/') + 1) : filename;
                long length = Long.parseLong(launcherProperties.getProperty("resource." + fileIx + ".length", "0"));
                String resourceChecksum = launcherProperties.getProperty("resource." + fileIx + ".checksum");
                boolean nativeLib = Boolean.parseBoolean(launcherProperties.getProperty("resource." + fileIx + ".nativelib", "false"));
                File fileToSave;
                // Native resources go flat into libs/native. Jars go to
                // libs/<name>/<checksum>/<name>, so different versions of a jar can coexist and
                // identical ones are shared between applications. Other files keep their relative
                // path under appHome.
                if (nativeLib) {
                    fileToSave = new File(fileNativeLibs, shortFilename);
                } else {
                    // check if jar file - from libs dir
                    if (filename.endsWith(".jar")) {
                        fileToSave = new File(fileLibs, shortFilename + File.separator + resourceChecksum + File.separator + shortFilename);
                    } else {
                        fileToSave = new File(appHome, filename);
                    }
                }
                // The base directory is chosen by the same rules as the target. A target that
                // resolves outside it, for example through "..", throws and fails the download.
                File baseDir = nativeLib ? fileNativeLibs : (filename.endsWith(".jar") ? fileLibs : appHome);
                if (!isInside(baseDir, fileToSave)) {
                    throw new IOException("Invalid resource filename: " + filename);
                }
                boolean fileToSaveExists = fileToSave.exists();
                // An existing file is kept only when its MD5 matches the expected checksum,
                // compared case-insensitively. Otherwise it is downloaded again.
                boolean sameFileChecksum = fileToSaveExists && Utils.getFileChecksum(MessageDigest.getInstance("MD5"), fileToSave).equalsIgnoreCase(resourceChecksum);
                log.info("fileIx[" + fileIx + "] filename[" + filename + "] shortFilename[" + shortFilename + "] expectedLength["
                        + length + "] expectedChecksum[" + resourceChecksum + "] fileToSave[" + fileToSave + "] fileToSaveExists[" + fileToSaveExists
                        + "] sameFileChecksum[" + sameFileChecksum + "] nativeLib[" + nativeLib + "]");
                // download the file if needed
                if (!fileToSaveExists || !sameFileChecksum) {
                    labelProgressText.setText(fileToSave.getName());
                    try {
                        URL baseUrl = new URI(codebase).toURL();
                        URL resourceUrl = new URL(baseUrl, filename);
                        int statusCode = Utils.getFile(resourceUrl.toExternalForm(), fileToSave);
                        log.info("fileIx[" + fileIx + "] filename[" + filename + "] statusCode[" + statusCode + "]");
                        // Only a native-library jar that came back with HTTP 200 is unpacked. Its
                        // .dll entries are written under the native folder using their entry
                        // names.
                        if (nativeLib && (statusCode == HttpURLConnection.HTTP_OK) && filename.endsWith(".jar")) {
                            // extract the .dll files of the native library jar
                            byte[] buffer = new byte[1024];
                            try (ZipInputStream zis = new ZipInputStream(new FileInputStream(fileToSave))) {
                                ZipEntry zipEntry = zis.getNextEntry();
                                while (zipEntry != null) {
                                    String nativeLibFileName = zipEntry.getName();
                                    if (!nativeLibFileName.toLowerCase().endsWith(".dll")) {
                                        zipEntry = zis.getNextEntry();
                                        continue;
                                    }
                                    File unzippedNativeLib = new File(fileNativeLibs, nativeLibFileName);
                                    // Entries whose names resolve outside the native folder are
                                    // skipped rather than written.
                                    if (!isInside(fileNativeLibs, unzippedNativeLib)) {
                                        zipEntry = zis.getNextEntry();
                                        continue;
                                    }
                                    // Any earlier copy is deleted first so the new bytes replace
                                    // it completely.
                                    if (unzippedNativeLib.exists()) {
                                        // delete it so we can copy new one
                                        unzippedNativeLib.delete();
                                    }
                                    try (FileOutputStream fos = new FileOutputStream(unzippedNativeLib)) {
                                        int len;
                                        while ((len = zis.read(buffer)) > 0) {
                                            fos.write(buffer, 0, len);
                                        }
                                    }
                                    zipEntry = zis.getNextEntry();
                                }
                                zis.closeEntry();
                            }
                        }
                    } catch (Exception e) {
                        // The error is logged with the resource index and then rethrown, so done()
                        // sees it through get() and shows "download_failed".
                        log.info("fileIx[" + fileIx + "] filename[" + filename + "]", e);
                        throw e;
                    }
                }
                // check if jar file
                if (filename.endsWith(".jar")) {
                    // Adds one class path entry for every resource whose name ends in .jar.
                    // "../../libs" climbs from appHome (applications/<serial>/<folder>) to the
                    // shared libs folder. On Unix this gives, for example,
                    // "classes:../../libs/a.jar/abc/a.jar".
                    if (!sbClassPath.isEmpty()) {
                        sbClassPath.append(File.pathSeparator);
                    }
                    sbClassPath.append("..").append(File.separator).append("..").append(File.separator).append("libs").append(File.separator).append(shortFilename).append(File.separator).append(resourceChecksum).append(File.separator).append(shortFilename);
                }
                // Skipped files still add their expected length, so cached files move the bar
                // forward too.
                processedBytes += length;
                publish(processedBytes);
            }
            // The final publish sets the bar to the total even if the listed lengths did not add
            // up exactly.
            publish(totalBytes);
            return null;
        }

        /**
         * Runs on the event thread. Only the latest cumulative value in each batch matters.
         */
        @Override
        protected void process(List<Double> chunks) {
            // Here we receive the values that we publish().
            // They may come grouped in chunks.
            progressBar.setValue(chunks.get(chunks.size() - 1).intValue());
        }

        /**
         * Runs on the event thread. get() rethrows any exception from doInBackground, which is how
         * a failed download is detected here.
         */
        @Override
        protected void done() {
            try {
                get();
            } catch (Exception e) {
                log.error("Unable to download the application files.", e);
                showLaunchPanel("download_failed");
                return;
            }
            if(taskToExecuteWhenDone != null) {
                taskToExecuteWhenDone.execute();
            }
        }

        /**
         * Returns the current contents of the shared class-path buffer.
         */
        public String getClassPath() {
            return sbClassPath.toString();
        }

        /**
         * Canonical paths resolve ".." and symbolic links first. Path.startsWith compares whole
         * name elements, so "/x/libs2/a" is not inside "/x/libs".
         */
        private boolean isInside(File base, File file) throws IOException {
            Path basePath = base.getCanonicalFile().toPath();
            return file.getCanonicalFile().toPath().startsWith(basePath);
        }

    }

    /**
     * Builds a java command line from launcherProperties and the downloaded class path and starts
     * it as a separate process in appHome, writing to out.log and err.log there. When it succeeds,
     * the launcher exits.
     */
    class TaskLaunchApplication extends SwingWorker<Void, Void> {

        private final Properties launcherProperties;
        private final File appHome;
        private final StringBuffer classPath;
        private final File fileNativeLibs;
        private final String[] commandLineArgs;

        public TaskLaunchApplication(Properties launcherProperties, File appHome, StringBuffer classPath, File fileNativeLibs, String[] commandLineArgs) {
            super();
            this.launcherProperties = launcherProperties;
            this.appHome = appHome;
            this.classPath = classPath;
            this.fileNativeLibs = fileNativeLibs;
            this.commandLineArgs = commandLineArgs;
        }

        @Override
        protected Void doInBackground() throws Exception {
            // The OS name prefix chooses the .exe suffix, the quoting, the dock icon, the library
            // path and whether the dock-name option is removed.
            String osName = System.getProperty("os.name");
            log.info("Launching application ...");
            labelProgressText.setText(ResLoader.getString("launching"));
            progressBar.setValue(0);
            // launch application
            List<String> commandAndParams = new ArrayList<>();
            // Arguments are added in this order: java, dock icon, proxy lines, -Xmx, library path,
            // VM arguments, -cp and the class path, main class, application arguments, -codebase
            // and its value, then any forwarded arguments.
            String javaHome = getJavaHome(appHome, classPath.toString());
            String javaBin = javaHome + File.separator + "bin" + File.separator + "java" + (osName.startsWith("Win") ? ".exe" : "");
            // On Windows the executable path is enclosed in double quotes.
            if (osName.startsWith("Win")) {
                // enclose in double-quotes
                javaBin = "\"" + javaBin + "\"";
            }
            log.info("javaHome[" + javaHome + "] javaBin[" + javaBin + "]");
            commandAndParams.add(javaBin);
            // check if macos
            if (osName.startsWith("Mac")) {
                // Finds the launcher's home by walking up from javaHome, four parents for a jre-8
                // path and five otherwise, and looks there for Resources/app.icns.
                File fileLauncherHome = javaHome.contains("jre-8") ? new File(javaHome).getParentFile().getParentFile().getParentFile().getParentFile() : new File(javaHome).getParentFile().getParentFile().getParentFile().getParentFile().getParentFile();
                File icns = new File(fileLauncherHome, "Resources/app.icns");
                if (icns.exists()) {
                    // The icon is copied into appHome's parent folder and referenced as
                    // "../app.icns", which resolves because the child's working directory is
                    // appHome.
                    Files.copy(icns.toPath(), new File(appHome, "../app.icns").toPath(), StandardCopyOption.REPLACE_EXISTING);
                    commandAndParams.add("-Xdock:icon=../app.icns");
                }
            }
            // Proxy settings come before the application's own VM arguments.
            appendProxySettings(commandAndParams);
            // Tokenizer that splits on whitespace but keeps single- or double-quoted runs whole,
            // quotes included. For example, -Da=1 "-Db=x y" gives -Da=1 and "-Db=x y".
            Pattern regex = Pattern.compile("[^\\s\"']+|\"[^\"]*\"|'[^']*'");
            // On Windows and Unix-like systems the dock-name option is removed from javaVmArgs. On
            // macOS the arguments are used unchanged.
            String javaVmArgs = (osName.startsWith("Win") || osName.contains("nix") || osName.contains("nux")
                    || osName.indexOf("aix") > 0) ? Utils.replace(launcherProperties.getProperty("javaVmArgs"), "-Xdock:name=JMap", "") : launcherProperties.getProperty("javaVmArgs");
            // Runtimes other than the bundled jre-8 also get an --add-exports option for
            // javafx.graphics.
            if (!javaHome.contains("jre-8")) {
                // export the JavaFX application package to the unnamed module
                javaVmArgs += " --add-exports javafx.graphics/com.sun.javafx.application=ALL-UNNAMED";
            }
            log.info("javaVmArgs[" + javaVmArgs + "]");
            // The heap limit comes from maxHeapSize, so "2g" becomes "-Xmx2g".
            commandAndParams.add("-Xmx" + launcherProperties.getProperty("maxHeapSize"));
            // add java.library.path if Windows
            if (osName.startsWith("Win")) {
                // On Windows the library path points at the folder where the native .dll files
                // were extracted.
                commandAndParams.add("-Djava.library.path=" + fileNativeLibs);
            }
            Matcher regexMatcher = regex.matcher(javaVmArgs.trim());
            while (regexMatcher.find()) {
                commandAndParams.add(regexMatcher.group());
            }
            commandAndParams.add("-cp");
            commandAndParams.add(classPath.toString());
            commandAndParams.add("com.galraria.jmap.client.application.JMapApplicationLauncher");
            // The application arguments from the "arguments" property are split with the same
            // tokenizer as the VM options.
            regexMatcher = regex.matcher(launcherProperties.getProperty("arguments"));
            while (regexMatcher.find()) {
                commandAndParams.add(regexMatcher.group());
            }
            // append the codebase without trailing /
            if (launcherProperties.containsKey("codebase")) {
                String codebase = launcherProperties.getProperty("codebase");
                if (codebase.endsWith("/")) {
                    codebase = codebase.substring(0, codebase.length() - 1);
                }
                commandAndParams.add("-codebase");
                commandAndParams.add(codebase);
            }
            if (commandLineArgs != null) {
                Collections.addAll(commandAndParams, commandLineArgs);
            }
            log.info("commandAndParams" + commandAndParams);
            // start() does not wait for the child. The launcher exits in done() as soon as the
            // process has started.
            ProcessBuilder processBuilder = new ProcessBuilder(commandAndParams.toArray(new String[0]));
            // The working directory is appHome. The relative "classes" and "../../libs" class path
            // entries and the icon path depend on it.
            processBuilder.directory(appHome);
            processBuilder.redirectError(new File(appHome, "err.log"));
            processBuilder.redirectOutput(new File(appHome, "out.log"));
            processBuilder.start();
            return null;
        }

        /**
         * Checks every class path entry, resolved against appHome, as a jar. Entries that cannot
         * be opened, such as the "classes" folder, are ignored. The bundled JRE folders resolve
         * against the launcher's current directory.
         */
        private String getJavaHome(File appHome, String classPath) {
            // use a bundled JRE next to the launcher when a jmap_*.jar was built with Java 8 or a jar
            // requires a 32-bit Windows JRE; otherwise use the current JVM home.
            boolean java8 = false;
            boolean win32 = false;
            for (String fileName : classPath.split(File.pathSeparator)) {
                File file = new File(appHome, fileName);
                // For the prefixed jars, a Created-By value starting with "1.8" selects a Java 8
                // runtime. Every other jar is checked only for jre-win-arch set to win32.
                if (file.getName().startsWith("jmap_") && file.getName().endsWith(".jar")) {
                    try (JarInputStream jarStream = new JarInputStream(new FileInputStream(file))) {
                        Manifest manifest = jarStream.getManifest();
                        String javaVersion = manifest.getMainAttributes().getValue("Created-By");
                        if ((javaVersion != null) && javaVersion.startsWith("1.8")) {
                            java8 = true;
                        }
                    } catch (Exception ignore) {
                    }
                } else {
                    try (JarInputStream jarStream = new JarInputStream(new FileInputStream(file))) {
                        Manifest manifest = jarStream.getManifest();
                        String jreWinArch = manifest.getMainAttributes().getValue("jre-win-arch");
                        if ((jreWinArch != null) && jreWinArch.equalsIgnoreCase("win32")) {
                            win32 = true;
                        }
                    } catch (Exception ignore) {
                    }
                }
            }
            // Java 8 with win32 gives jre-8-i586, Java 8 alone gives jre-8, win32 alone gives
            // jre-21-i586, and otherwise the running JVM's java.home is used.
            if (java8) {
                if (win32) {
                    return new File("./jre-8-i586").getAbsolutePath();
                } else {
                    return new File("./jre-8").getAbsolutePath();
                }
            } else {
                if (win32) {
                    return new File("./jre-21-i586").getAbsolutePath();
                } else {
                    return System.getProperty("java.home");
                }
            }
        }

        /**
         * Runs on the event thread. On success the launcher exits with status 0 once the child has
         * started; on failure it shows "launch_failed" and stays open.
         */
        @Override
        protected void done() {
            try {
                get();
            } catch (Exception e) {
                log.error("Unable to launch the application.", e);
                showLaunchPanel("launch_failed");
                return;
            }
            // exit
            System.exit(0);
        }

        /**
         * Copies the proxy options from the launcher's own .vmoptions file into the child's
         * command line. Errors are only logged, so the launch still goes ahead without them.
         */
        private void appendProxySettings(List<String> commandAndParams) {
            try {
                // look for .vmoptions file in the current folder
                File[] files = new File(".").listFiles((dir, name) -> {
                    return name.toLowerCase().endsWith(".vmoptions");
                });
                files = files != null ? files : new File[0];
                log.info("appendProxySettings - found " + files.length + " .vmoptions file(s)");
                // Runs only when exactly one .vmoptions file is found. Each line starting with
                // -Dhttp.proxy or -Dhttps.proxy is passed through verbatim.
                if (files.length == 1) {
                    // load the .vmoptions file
                    try (BufferedReader bufferedReader = new BufferedReader(new FileReader(files[0]))) {
                        String line;
                        while ((line = bufferedReader.readLine()) != null) {
                            if (line.startsWith("-Dhttp.proxy") || line.startsWith("-Dhttps.proxy")) {
                                commandAndParams.add(line);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                log.error("appendProxySettings - loading .vmoptions file(s)", e);
            }
        }

    }

    /**
     * Shows a busy state, then runs the given Runnable from done() on the event thread. The init
     * call it wraps, including the launcher.properties request, therefore runs only after the
     * controls have been disabled.
     */
    class TaskUpdateUI extends SwingWorker<Void, Void> {

        private final String message;
        private final Runnable taskToExecuteWhenDone;

        public TaskUpdateUI(String message, Runnable taskToExecuteWhenDone) {
            super();
            this.message = message;
            this.taskToExecuteWhenDone = taskToExecuteWhenDone;
        }

        /**
         * Disables the table and URL field, hides the URL panel and shows the message.
         * showLaunchPanel, or the exit after a launch, ends this state.
         */
        @Override
        protected Void doInBackground() throws Exception {
            tableApplications.setEnabled(false);
            textFieldLaunchUrl.setEnabled(false);
            panelLaunchUrl.setVisible(false);
            labelProgressText.setText(message);
            return null;
        }

        @Override
        protected void done() {
            // A null Runnable leaves only the busy state in place.
            if (taskToExecuteWhenDone != null) {
                taskToExecuteWhenDone.run();
            }
        }

    }

}

/*
 * Builds the main window: the simulator view fills it, a toolbar of controls sits above, log
 * records go to a LogWindow, and a Firmware instance starts on port 5205 unless a nonzero override
 * is given. After the window is shown, the siftables are laid on a grid, then the saved assets
 * directory and firmware version are read from user preferences and applied. Toolbar clicks arrive
 * in actionPerformed, which handles each source and then matches the event's action command
 * against button labels; the count spinner arrives in stateChanged and resizes the set.
 */
package com.raltenex.simulator;

import com.raltenex.simulator.firmware.Firmware;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.MemoryHandler;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.JToolBar;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

@SuppressWarnings("serial")
class SimulatorWindow extends JFrame implements ActionListener, ChangeListener
{
    /**
     * Bounds of the count spinner.
     */
    static int MIN_NUM_SIFTABLES = 1;
    static int MAX_NUM_SIFTABLES = 12;

    static int INITIAL_WIDTH = 800;
    static int INITIAL_HEIGHT = 640;

    static int PORT = 5205;
    static String ASSETS_DIRECTORY = "assets";
    static String BACKGROUNDS_DIRECTORY = ASSETS_DIRECTORY + "/backgrounds";

    SimulatorView simulatorView;
    SimulatedSiftablesSet siftablesSet;
    Firmware firmware;

    private JSpinner numSpinner;
    private JButton assetsDirectoryButton;
    private JButton logWindowButton;
    private JComboBox backgroundSelector;
    private JButton firmwareVersionButton;
    private String[] backgroundOptions;

    private LogWindow logWindow = new LogWindow();

    private JButton serverButton;

    private Preferences prefs;

    public SimulatorWindow(SimulatedSiftablesSet siftablesSet, SimulatorView simulatorView, int portOverride) {
        super("Siftulator");

        // Set up a log handler that directs messages to our window
        LogHandler handler = new LogHandler(logWindow);
        new MemoryHandler(handler, 1000, Level.INFO);
        // Records logged to Main.logger also reach the log window through this handler.
        Main.logger.addHandler(handler);

        this.siftablesSet = siftablesSet;
        this.simulatorView = simulatorView;
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setPreferredSize(new Dimension(INITIAL_WIDTH, INITIAL_HEIGHT+5));

        Container cp = getContentPane();
        cp.setLayout(new BorderLayout());

        // Added at BorderLayout's default center, so the view takes the space the toolbar leaves.
        cp.add(simulatorView);
        simulatorView.setPreferredSize(new Dimension(INITIAL_WIDTH, INITIAL_HEIGHT));
        simulatorView.setFocusable(true);

        cp.add(createToolPanel(), BorderLayout.PAGE_START);

        // The icon is set on every system except Mac OS X.
        if (!System.getProperty("os.name").equals("Mac OS X")) {
            setIconImage(Toolkit.getDefaultToolkit().getImage(ASSETS_DIRECTORY + "/sim-icon32.png"));
        }

        pack();
        setVisible(true);

        // Put up the simulated tiles in an orderly template
        siftablesSet.snapToGrid();

        // The default port applies when portOverride is 0: 0 gives 5205, and 6000 gives 6000.
        int port = PORT;
        if (portOverride != 0) {
            port = portOverride;
        }
        firmware = new Firmware(simulatorView, siftablesSet, port);
        firmware.start();

        // Get prefs
        prefs = Preferences.userNodeForPackage(SimulatorWindow.class);
        // An empty string means no directory was saved, and the assets button keeps its No assets
        // label.
        String directory = prefs.get("lastDirectory", "");
        if (!directory.equals("")) {
            assetsDirectoryButton.setText(directory);
            siftablesSet.setAssetsDirectory(new File(directory));
        }

        // Defaults to 0.0.0 when nothing is saved, so this branch runs unless an empty string was
        // stored, and it replaces the button's initial label.
        String version = prefs.get("firmwareVersion", "0.0.0");
        if (!version.equals("")) {
            firmwareVersionButton.setText(version);
            siftablesSet.setFirmwareVersion(version);
        }
    }

    private JToolBar createToolPanel() {
        serverButton = new JButton("Stop");
        serverButton.addActionListener(this);

        logWindowButton = new JButton("Log");
        logWindowButton.addActionListener(this);

        // Starts at the current count and steps by one within 1..12; the model's constructor
        // throws IllegalArgumentException if the count is outside that range.
        SpinnerNumberModel snm = new SpinnerNumberModel(siftablesSet.siftables.size(), MIN_NUM_SIFTABLES, MAX_NUM_SIFTABLES, 1);
        numSpinner = new JSpinner(snm);
        numSpinner.addChangeListener(this);

        JButton scrambleButton = new JButton("Scramble");
        scrambleButton.addActionListener(this);

        JButton straightenButton = new JButton("Straighten");
        straightenButton.addActionListener(this);

        assetsDirectoryButton = new JButton("No assets");
        assetsDirectoryButton.addActionListener(this);

        firmwareVersionButton = new JButton("0.3.7");
        firmwareVersionButton.addActionListener(this);

        backgroundOptions = getBackgroundOptions();
        backgroundSelector = new JComboBox(backgroundOptions);
        // Preselects the file name from Main.bgImageName, and a non-editable combo box ignores a
        // name that is not in its list. The listener is added afterward so the initial selection
        // does not fire a background load.
        backgroundSelector.setSelectedItem(new File(Main.bgImageName).getName());
        backgroundSelector.addActionListener(this);

        JButton resetButton = new JButton("Reset");
        resetButton.addActionListener(this);

        JToolBar toolbar = new JToolBar("Siftulator Controls");
        toolbar.add(resetButton);
        toolbar.add(serverButton);
        toolbar.add(logWindowButton);
        toolbar.add(numSpinner);
        toolbar.add(scrambleButton);
        toolbar.add(straightenButton);
        toolbar.add(assetsDirectoryButton);
        toolbar.add(firmwareVersionButton);
        toolbar.add(backgroundSelector);

        // FlowLayout replaces the toolbar's own layout, so the controls sit left-aligned in a row
        // that wraps.
        toolbar.setLayout(new FlowLayout(FlowLayout.LEFT));
        return toolbar;
    }

    /**
     * Keeps the names in the backgrounds directory that have an image extension, matched
     * case-insensitively, so Sky.PNG is kept. A null from list, when the directory is missing or
     * unreadable, gives an empty array, and the sort uses String order, where uppercase comes
     * before lowercase.
     */
    private String[] getBackgroundOptions() {
        File dir = new File(BACKGROUNDS_DIRECTORY);
        String[] names = dir.list(new FilenameFilter() {
            @Override
            public boolean accept(File d, String name) {
                return name.toLowerCase().matches(".*\\.(jpg|jpeg|png|gif|tga)");
            }
        });
        if (names == null) {
            return new String[0];
        }
        Arrays.sort(names);
        return names;
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        Object src = evt.getSource();

        if (src == assetsDirectoryButton) {
            File d = null;
            // On Mac OS X the native FileDialog is used, with apple.awt.fileDialogForDirectories
            // turned on so it picks folders, and turned off again afterward.
            if (System.getProperty("os.name").equals("Mac OS X")) {
                System.setProperty("apple.awt.fileDialogForDirectories", "true");
                FileDialog fc = new FileDialog(this, "Choose image directory", FileDialog.LOAD);
                fc.setDirectory(prefs.get("lastDirectory", fc.getDirectory()));
                fc.setModal(true);
                fc.setVisible(true);
                String filename = fc.getFile();
                if (filename != null) {
                    // The chosen folder is getDirectory plus getFile, its name, so the saved path
                    // and d point at the same folder.
                    prefs.put("lastDirectory", fc.getDirectory()+fc.getFile());
                    d = new File(fc.getDirectory(), filename);
                    assetsDirectoryButton.setText(d.getPath());
                    siftablesSet.setAssetsDirectory(d);
                }
                fc.dispose();
                System.setProperty("apple.awt.fileDialogForDirectories", "false");
            } else {
                JFileChooser fc = new JFileChooser();
                fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                fc.setDialogTitle("Choose image directory");
                // Falls back to the chooser's current directory when no directory was saved.
                String lastDirectory = prefs.get("lastDirectory", fc.getCurrentDirectory().getPath());
                fc.setCurrentDirectory(new File(lastDirectory));
                if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                    d = fc.getSelectedFile();
                    prefs.put("lastDirectory", d.getPath());
                    if (d != null) {
                        assetsDirectoryButton.setText(d.getPath());
                        siftablesSet.setAssetsDirectory(d);
                    }
                }
            }
            // Returns so the command matching below is skipped for this source.
            return;
        } else if (src == backgroundSelector) {
            String selectedItem = (String)backgroundSelector.getModel().getSelectedItem();
            simulatorView.setBackgroundImage(BACKGROUNDS_DIRECTORY + File.separator + selectedItem);
        } else if (src == logWindowButton) {
            if (logWindow.isVisible()) {
                logWindow.setVisible(false);
            } else {
                // Opens 10 pixels past this window's right edge, top-aligned, and is cleared
                // before it is shown.
                logWindow.setLocation(getLocation().x + getSize().width + 10, getLocation().y);
                logWindow.clear();
                logWindow.setVisible(true);
                logWindow.scrollToMostRecent();
            }
        } else if (src == serverButton) {
            // The button's label holds the state: Start means the firmware is stopped.
            if (serverButton.getText().equals("Start")) {
                firmware.start();
                serverButton.setText("Stop");
            } else {
                firmware.stop();
                serverButton.setText("Start");
            }
        } else if (src == firmwareVersionButton) {
            // Cancel gives null and empty text is ignored. Otherwise the text is parsed and the
            // stored version is read back, so the label and the saved preference show what was
            // kept: entering 1.2.300 leaves the previous version in both.
            String versionText = JOptionPane.showInputDialog("Firmware version:");
            if (versionText != null && !versionText.equals("")) {
                siftablesSet.setFirmwareVersion(versionText);
                byte[] version = siftablesSet.getFirmwareVersion();
                String versionString = "" + version[0] + "." + version[1] + "." + version[2];
                firmwareVersionButton.setText(versionString);
                prefs.put("firmwareVersion", versionString);
            }
        }

        // A JButton's action command defaults to its label, so Straighten, Scramble and Reset are
        // matched by label here; the commands of the other sources match none of these.
        String action = evt.getActionCommand();
        if (action.equals("Straighten")) {
            siftablesSet.snapToGrid();
        } else if (action.equals("Scramble")) {
            siftablesSet.scramble();
        } else if (action.equals("Reset")) {
            siftablesSet.reset();
        }
    }

    @Override
    public void stateChanged(ChangeEvent ce) {
        if (ce.getSource() == numSpinner) {
            SpinnerNumberModel model = (SpinnerNumberModel)numSpinner.getModel();
            int newValue = model.getNumber().intValue();
            // Passing true makes each added siftable scramble; lowering the count removes
            // siftables from the end.
            siftablesSet.setNumSiftables(newValue, true);
        }
    }
}

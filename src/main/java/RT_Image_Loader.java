/*
 * An ImageJ plugin window with up to two panels, chosen by run(type): "scanner" shows only the
 * left panel, "both" shows both, and any other type shows only the right panel. The left panel
 * listens on a port. Each "DATAFILE DICOMIMA " message names a file under the chosen directory,
 * which is read into a Dataset and kept in two parallel lists, filenames and datasets. Those
 * datasets can be opened in ImageJ on arrival, when the server closes, or on demand through Load.
 * The right panel connects to a feedback host. It keeps spherical ROIs defined by incoming
 * packets, and for a chosen image volume it sends each ROI's mean value, plus an optional header
 * and whole volume. sentHeader is cleared by each new connection, so the header goes out once
 * before the first volume.
 */
import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.gui.GUI;
import ij.measure.Calibration;
import ij.plugin.frame.PlugInFrame;
import ij.process.ImageProcessor;

import java.awt.Button;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.dcm4che.data.Dataset;
import org.dcm4che.data.DcmObjectFactory;
import org.dcm4che.data.FileFormat;

public class RT_Image_Loader extends PlugInFrame implements ActionListener {

    /**
     * Together with OFFLINE_VERSION, this decides which panels run() adds. The defaults give the
     * offline (right) panel only.
     */
    private boolean SCANNER_VERSION = false;
    private boolean OFFLINE_VERSION = true;
    
        
    Panel panel;
    int previousID;
    /**
     * Holds the single open frame. The constructor checks it, and a WINDOW_CLOSED event clears it.
     */
    static Frame instance;
    Panel leftPanel;
    Panel rightPanel;
    Label inStatusLabel;
    Label outStatusLabel;
    Label simImageName;
    
    ImagePlus simImagePlus;
    
    Button startServerButton;
    Button loadDataButton;

    Button chooseSimImageButton;
    Button feedbackConnectButton;
    Button clearButton;
    Button simulateButton;

    JTextField inPortEntry;
    JTextField outPortEntry;

    JTextField trEntry;
    JTextField dirEntry;
    JTextField ipEntry;
    JRadioButton autoloadOnCompletion;
    JRadioButton autoloadOnArrival;
    JRadioButton autoloadDisable;
    JCheckBox autoFeedback;
    JCheckBox sendVolumes;
    
    JList dicomFileList;
    JScrollPane dicomFileScrollPane;
    
    JTextArea roiDescrip;
    
    /**
     * Parallel to dicomFiles. reportMessage appends one entry to each, and stores null in
     * dicomFiles when reading fails, so a list index chosen in dicomFileList picks the matching
     * Dataset.
     */
    Vector<String> dicomFilenames = new Vector<String>();
    Vector<Dataset> dicomFiles = new Vector<Dataset>();
	/**
	 * Each entry is {index, x, y, z, radius}. reportFeedbackPacket keeps entries unique by the
	 * first value, overwriting a match in place.
	 */
	Vector<double[]> roiList = new Vector<double[]>();

    /**
     * Counts files whose read or directory check failed since the last reportConnection.
     */
    int numFailed = 0;

    RTMessageServer rtMessageThread = null;
    RTConnector rtFeedbackThread = null;
    /**
     * True only while the RTConnector constructor runs in connectSimulation. The simulate and
     * auto-feedback paths skip starting another connection while it is set.
     */
    boolean isConnecting = false;
    /**
     * Cleared by every connectSimulation, so sendVolume sends the orientation header once per
     * connection before its first volume.
     */
    boolean sentHeader = false;
    
    Timer rtROICounter = null;

    /**
     * State of the left-panel server. actionPerformed uses it to make the Listen button start the
     * server from IDLE, or stop it from LISTENING or CONNECTED.
     */
    private static final int IDLE = 0;
    private static final int LISTENING = 1;
    private static final int CONNECTED = 2;
    private int currentStatus = IDLE;
	    
    /**
     * A second frame built here only raises the existing one, and run() then returns at once.
     */
    public static void runFromMacro(String type) {
    	new RT_Image_Loader().run(type);
    }
    
    

    /**
     * Only the first frame becomes the instance. Later frames raise that one and stay unbuilt,
     * since run() returns early for them.
     */
    public RT_Image_Loader() {
        super("RT Image Loader");

        if (instance != null) {
            instance.toFront();
            return;
        }
        instance = this;
        addKeyListener(IJ.getInstance());
    }

    public void run(String type) {
        // a second launch only brought the open frame to the front
        if (instance != this)
            return;
        
        // The type string is compared exactly. With "scanner" only the left panel is shown, and
        // with "both" each panel is shown.
        if (type.equals("scanner")) {
            SCANNER_VERSION = true;
            OFFLINE_VERSION = false;
        }
        else if (type.equals("both")) {
            SCANNER_VERSION = true;
            OFFLINE_VERSION = true;
        }
        
        
        // The 2-row grid is set only when both panels show, which stacks the left panel above the
        // right one.
        if (SCANNER_VERSION && OFFLINE_VERSION) {
            setLayout(new GridLayout(2,1));
        }
        
        leftPanel = new Panel();
        rightPanel = new Panel();
        GridBagConstraints c = new GridBagConstraints();
        
        leftPanel.setLayout(new GridBagLayout());
        rightPanel.setLayout(new GridBagLayout());
        
        // The JList is built over the filename Vector. After each change to that Vector,
        // setListData is called again so the list redraws.
        dicomFileList = new JList(dicomFilenames);
        
        // idle label
        c.gridx = 0;
        c.gridy = 0;
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.gridheight = 1;
        c.weightx = 1.0;
        c.weighty = 0.0;
        c.fill = GridBagConstraints.BOTH;
        c.anchor = GridBagConstraints.CENTER;
        inStatusLabel = new Label("Idle");
        leftPanel.add(inStatusLabel,c);
        
        // JList
        c.gridx = 0;
        c.gridy = 1;
        c.gridwidth = 1;
        // The file list spans rows 1 to 7 of column 0 and carries the largest horizontal weight,
        // so it takes most of the extra width.
        c.gridheight = 7;
        c.weightx = 2.0;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.BOTH;
        dicomFileScrollPane = new JScrollPane(dicomFileList);
        leftPanel.add(dicomFileScrollPane,c);
        
        // Port label
        c.gridx = 1;
        c.gridy = 1;
        c.gridheight = 1;
        c.weightx = 0.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        leftPanel.add(new Label("Port: "),c);
        
        // Port entry
        c.gridx = 2;
        c.gridy = 1;
        c.gridheight = 1;
        c.weightx = 1.0;
        inPortEntry = new JTextField("2100");
        leftPanel.add(inPortEntry,c);
        
        // Dir label
        c.gridx = 1;
        c.gridy = 2;
        c.weightx = 0.0;
        c.gridheight = 1;
        leftPanel.add(new Label("Directory: "),c);
        
        // Dir entry
        c.gridx = 2;
        c.gridy = 2;
        c.gridheight = 1;
        c.weightx = 1.0;
        dirEntry = new JTextField("/tmp");
        leftPanel.add(dirEntry,c);
        
        // autoload disable
        c.gridx = 1;
        c.gridy = 3;
        c.gridwidth = 2;
        autoloadDisable = new JRadioButton("Disable autoload");
        autoloadDisable.setSelected(true);
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.WEST;
        leftPanel.add(autoloadDisable,c);
        
        // autoload on completion
        c.gridx = 1;
        c.gridy = 4;
        c.gridwidth = 2;
        autoloadOnCompletion = new JRadioButton("Load on completion");
        autoloadOnCompletion.setSelected(false);
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.WEST;
        leftPanel.add(autoloadOnCompletion,c);
        
        // autoload on arrival
        c.gridx = 1;
        c.gridy = 5;
        c.gridwidth = 2;
        autoloadOnArrival = new JRadioButton("Load on arrival");
        autoloadOnArrival.setSelected(false);
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.WEST;
        leftPanel.add(autoloadOnArrival,c);
        
        // Grouping the three radio buttons keeps exactly one autoload mode selected, starting with
        // "Disable autoload".
        ButtonGroup group = new ButtonGroup();
        group.add(autoloadDisable);
        group.add(autoloadOnArrival);
        group.add(autoloadOnCompletion);
        
        // auto feedback
        c.gridx = 1;
        c.gridy = 6;
        c.gridwidth = 2;
        autoFeedback = new JCheckBox("Send ROI immediately");
        autoFeedback.setSelected(false);
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.WEST;
        // The checkbox is created even when hidden, so reportMessage can still query it. When
        // hidden it stays unchecked.
        if (OFFLINE_VERSION)
            leftPanel.add(autoFeedback,c);
        
        // Start server button
        c.gridx = 1;
        c.gridy = 7;
        c.gridwidth = 1;
        startServerButton = new Button("Listen");
        startServerButton.addActionListener(this);
        c.anchor = GridBagConstraints.CENTER;
        c.fill = GridBagConstraints.NONE;
        leftPanel.add(startServerButton,c);
        
        // Load data button
        c.gridx = 2;
        c.gridy = 7;
        c.gridwidth = 1;
        loadDataButton = new Button("Load");
        loadDataButton.addActionListener(this);
        c.anchor = GridBagConstraints.CENTER;
        c.fill = GridBagConstraints.NONE;
        leftPanel.add(loadDataButton,c);
        
        


        // Set up right hand panel
        
        GridBagConstraints r = new GridBagConstraints();

        // idle label
        r.gridx = 0;
        r.gridy = 0;
        r.gridwidth = GridBagConstraints.REMAINDER;
        r.gridheight = 1;
        r.weightx = 1.0;
        r.weighty = 0.0;
        r.fill = GridBagConstraints.BOTH;
        r.anchor = GridBagConstraints.NORTH;
        outStatusLabel = new Label("Idle");
        rightPanel.add(outStatusLabel, r);
        
        // port label
        r.gridx = 0;
        r.gridy = 1;
        r.gridwidth = 1;
        r.gridheight = 1;
        r.weightx = 0.0;
        r.fill = GridBagConstraints.HORIZONTAL;
        rightPanel.add(new Label("Port: "), r);
        
        // port entry
        r.gridx = 1;
        r.gridy = 1;
        r.gridheight = 1;
        r.gridwidth = GridBagConstraints.REMAINDER;
        r.weightx = 1.0;
        outPortEntry = new JTextField("2100");
        rightPanel.add(outPortEntry, r);
        
        // address label
        r.gridx = 0;
        r.gridy = 2;
        r.gridheight = 1;
        r.gridwidth = 1;
        r.weightx = 0.0;
        r.fill = GridBagConstraints.HORIZONTAL;
        rightPanel.add(new Label("Address: "), r);

        // address entry
        r.gridx = 1;
        r.gridy = 2;
        r.gridheight = 1;
        r.gridwidth = GridBagConstraints.REMAINDER;
        r.weightx = 1.0;
        ipEntry = new JTextField("localhost");
        rightPanel.add(ipEntry, r);

        // active image label
        r.gridx = 0;
        r.gridy = 3;
        r.gridwidth = 1;
        rightPanel.add(new Label("Image: "),r);

        // active image field
        r.gridx += 1;
        simImageName = new Label("                        ");
        rightPanel.add(simImageName,r);

        // set image button
        r.gridx += 1;
        chooseSimImageButton = new Button("Set Image");
        rightPanel.add(chooseSimImageButton,r);
        chooseSimImageButton.addActionListener(this);
        
        // tr label
        r.gridx = 0;
        r.gridy = 4;
        r.gridwidth = 1;
        r.gridheight = 1;
        r.weightx = 0.0;
        r.fill = GridBagConstraints.HORIZONTAL;
        rightPanel.add(new Label("TR: "), r);
        
        // tr entry
        r.gridx = 1;
        r.gridy = 4;
        r.gridheight = 1;
        r.gridwidth = GridBagConstraints.REMAINDER;
        r.weightx = 1.0;
        trEntry = new JTextField("2000");
        rightPanel.add(trEntry, r);
        
        // send whole volumes
        r.gridx = 0;
        r.gridy = 5;
        r.gridwidth = 2;
        sendVolumes = new JCheckBox("Send whole volumes");
        sendVolumes.setSelected(false);
        r.fill = GridBagConstraints.NONE;
        rightPanel.add(sendVolumes,r);
        
        // connect button
        r.gridx = 0;
        r.gridy = 6;
        r.gridwidth = 1;
        r.fill = GridBagConstraints.HORIZONTAL;
        feedbackConnectButton = new Button("Connect");
        rightPanel.add(feedbackConnectButton,r);
        feedbackConnectButton.addActionListener(this);
        
        // clear button
        r.gridx = 1;
        r.gridy = 6;
        r.gridwidth = 1;
        clearButton = new Button("Clear");
        rightPanel.add(clearButton,r);
        clearButton.addActionListener(this);

        // simulate button
        r.gridx = 2;
        r.gridy = 6;
        r.gridwidth = 1;
        simulateButton = new Button("Simulate");
        rightPanel.add(simulateButton,r);
        simulateButton.addActionListener(this);

        // region description
        roiDescrip = new JTextArea();
        roiDescrip.setRows(3);
        roiDescrip.setEditable(false); 
        r.gridx = 0;
        // The simulate button row is 6, so this moves the ROI text area to row 7. It spans all
        // columns and takes all extra height.
        r.gridy += 1;
        r.weightx = 1.0;
        r.weighty = 1.0;
        r.gridwidth = GridBagConstraints.REMAINDER;
        r.fill = GridBagConstraints.BOTH;
        rightPanel.add(roiDescrip,r);

        // In scanner-only mode the default grid isn't set, so the single added panel fills the
        // frame under its default layout.
        if (SCANNER_VERSION)
            add(leftPanel);                
        
        if (OFFLINE_VERSION)
            add(rightPanel);
        
        pack();
        GUI.center(this);
        setVisible(true);
    }

    /**
     * Attaches the new button to this listener and to ImageJ's key listener, then adds it to the
     * panel field.
     */
    void addButton(String label) {
        Button b = new Button(label);
        b.addActionListener(this);
        b.addKeyListener(IJ.getInstance());
        panel.add(b);
    }

    public void actionPerformed(ActionEvent ae) {

        if (ae.getSource().equals(startServerButton)) {
            switch (currentStatus) {
                case IDLE:
                    
                    // get the port number
                    int port = 0;
                    try {
                        // Integer.valueOf rejects any non-integer text, such as "21a0", with
                        // NumberFormatException. The range of the number isn't checked here.
                        port = Integer.valueOf(inPortEntry.getText());
                    }
                    catch (NumberFormatException e) {
                        IJ.error("Port must be an integer!");
                        return;
                    }

                    currentStatus = LISTENING;
                    inStatusLabel.setText("Listening on port "+inPortEntry.getText()+" and "+dirEntry.getText());
                    startServerButton.setLabel("Stop");
                    rtMessageThread = new RTMessageServer(this,port);
                    break;

                case LISTENING:
                case CONNECTED:
                    // The server is stopped before reportClosure, which resets the state to IDLE
                    // and may autoload everything received.
                    rtMessageThread.stopServer();
                    reportClosure();
                    break;
            }
        }
        else if (ae.getSource().equals(loadDataButton)) {
            // Selected indices map straight into dicomFiles because both Vectors grow together in
            // reportMessage.
            int[] indices = dicomFileList.getSelectedIndices();
            boolean somethingOpened = false;
                        
            DICOMToImageJ converter = new DICOMToImageJ();
            
            for (int i=0;i<indices.length;i++) {
                Dataset dset = dicomFiles.elementAt(indices[i]);

                // Entries whose file failed to read are null and are skipped.
                if (dset != null) {                
                    Dataset dset2 = DcmObjectFactory.getInstance().newDataset();
                    try {
                        // The stored Dataset's elements are copied by reflection into a fresh
                        // Dataset, so the converter gets a new object and dicomFiles keeps its
                        // own. If the reflective call throws, the exception is swallowed and the
                        // empty copy is still passed on.
                        Class.forName("org.dcm4che.data.DcmObject").getMethod("putAll",Class.forName("org.dcm4che.data.DcmObject")).invoke(dset2,dset);
                    }
                    catch (Exception ex) { }
                    converter.objectArrived(dset2);
                    somethingOpened = true;
                }
            }
            // receiveFinished is called once for the whole selection, and only if at least one
            // dataset was passed in.
            if (somethingOpened)
                converter.receiveFinished(false);
        }
        else if (ae.getSource().equals(chooseSimImageButton)) {
            
            // find out a. if an image is open and b. if it has coordinate info
            ImagePlus imp = WindowManager.getCurrentImage();
            if (imp == null) {
                IJ.noImage();
                return;
            }
            // The simulation and ROI code read the "coors" property as a CoordinateMapper array,
            // so an image without it is refused here.
            Object obj = imp.getProperty("coors");
            if (obj == null) {
                IJ.error("Image has no orientation info!");
                return;
            }
            if (!(obj instanceof CoordinateMapper[])) {
                IJ.error("Image has no orientation info!");
                return;
            }

            simImagePlus = imp;
            simImageName.setText(simImagePlus.getTitle());
        }
        else if (ae.getSource().equals(feedbackConnectButton)) {
            
            // The button toggles: with no connector it tries to connect, otherwise it closes the
            // connector and forgets it.
            if (rtFeedbackThread == null) {
                if (!connectSimulation())
                    return;
            }
            else {
                rtFeedbackThread.close();
                rtFeedbackThread = null;
            }
        }
        else if (ae.getSource().equals(simulateButton)) {
            // The same button starts a timer when none runs and stops it otherwise.
            if (rtROICounter == null) {

                // find an image
                if (simImagePlus == null) {
                    IJ.error("No image selected!");
                    return;
                }
                    
                // connect, if necessary
                if (!isConnecting) {
                    if (rtFeedbackThread == null) {
                        if (!connectSimulation())
                            return;
                    }
                }

                // figure out interval
                int interval = 0;
                try {
                    // TR is read in milliseconds. Text that won't parse leaves interval at 0,
                    // which falls through to the image calibration.
                    interval = Integer.valueOf(trEntry.getText());
                }
                catch (NumberFormatException e) {
                }
                if (interval == 0) {
                    Calibration cal = simImagePlus.getCalibration();
                    // frameInterval is in seconds. For example, 2.5 s gives 2500 ms, while an
                    // uncalibrated interval of 0 gives 0 and triggers the error below.
                    interval = (int)(cal.frameInterval * 1000);
                }
                if (interval <= 0) {
                    IJ.error("TR must be a positive integer!");
                    return;
                }
                
                
                outStatusLabel.setText("Simulation starting");
                simulateButton.setLabel("Stop");
                rtROICounter = new Timer();
                // RTROICounter runs on the timer's own thread every interval milliseconds, and the
                // first run comes one interval after start.
                rtROICounter.scheduleAtFixedRate(new RTROICounter(this,simImagePlus),interval,interval);
            }
            else {
                stopSimulation(true);
            }
        }
        else if (ae.getSource().equals(clearButton)) {
            // Only the local ROI list is emptied, and the text area is then redrawn blank.
            roiList.clear();
            describeRois();
        }
    }

    private boolean connectSimulation() {

        String ip = ipEntry.getText();

        int port = 0;
        try {
            port = Integer.valueOf(outPortEntry.getText());
        }
        catch (NumberFormatException e) {
            IJ.error("Port must be an integer!");
            return false;
        }
                    
        // The label and status are set before the attempt. The RTConnector constructor does the
        // connecting, and isConnected tells whether it worked.
        feedbackConnectButton.setLabel("Disconnect");
        outStatusLabel.setText("Attempting connection...");
        isConnecting = true;
        rtFeedbackThread = new RTConnector(this,ip,port);
        isConnecting = false;
        sentHeader = false;
        // A connector that failed to connect is dropped, so callers treat rtFeedbackThread == null
        // as "not connected".
        if (!rtFeedbackThread.isConnected())
            rtFeedbackThread = null;

        if (rtFeedbackThread != null)
            outStatusLabel.setText("Connection successful");

        // return true if successful
        return rtFeedbackThread != null;
    }
    
    public void reportConnection(String description) {
        // A new sender connection starts a fresh list. The names, datasets, failure count and
        // visible list are all cleared before the state becomes CONNECTED.
        dicomFilenames.clear();
        dicomFiles.clear();
        numFailed = 0;
        
        dicomFileList.setListData(dicomFilenames);
        dicomFileScrollPane.validate();
        inStatusLabel.setText("Connected to "+description);
        currentStatus = CONNECTED;
    }

    public void reportFeedbackClosure(String message, boolean failFlag) {
        // Forgetting the connector makes the send methods return false and lets the Connect button
        // start a new connection.
        rtFeedbackThread = null;
        if (failFlag)
            outStatusLabel.setText("Connection failed: "+message);
        else
            outStatusLabel.setText("Connection closed "+message);
        feedbackConnectButton.setLabel("Connect");
    }
    
    public void reportFeedbackPacket(RTPacket packet) {

        // ROI definition: code 256, double data of dims 1x5 (index, x, y, z, radius)
        if (packet.code == 256 &&
            packet.datatype == 16 &&
            packet.dims[0] == 1 && packet.dims[1] == 5) {
        
            // try to find earlier roi def
            boolean foundRoi = false;
            double[] data = packet.data;
            for (int i=0;i<roiList.size();i++) {
                // ROIs are matched on the exact double value of the index. For example,
                // {3,0,0,0,5} followed by a packet {3,10,20,30,8} is overwritten in place, not
                // added twice.
                if (roiList.elementAt(i)[0] == data[0]) {
                    for (int j=0;j<5;j++)
                        roiList.elementAt(i)[j] = data[j];
                    foundRoi = true;
                    break;
                }
            }

            if (!foundRoi) {
                // The packet's own data array is stored, not a copy.
                roiList.add(data);
            }
        
            describeRois();
            outStatusLabel.setText("MessID: "+packet.messID+": ROI defined");
        }
        else {
            // Datatype 0 packets carry text in message, so it is shown directly. Other packets
            // show only their code.
            if (packet.datatype == 0)
                outStatusLabel.setText("MessID: "+packet.messID+": "+packet.message);
            else
                outStatusLabel.setText("MessID: "+packet.messID+": code "+packet.code+" received");
        }
    }
    
    public void describeRois() {
        String out = "";
        for (int i=0;i<roiList.size();i++) {
            // For example, {2, 1.5, -3.0, 4.0, 6.0} gives "Index 2 : (1.5,-3.0,4.0) r6.0". The
            // index is cast to int and the other values print as doubles.
            String descrip = "Index "+(int)roiList.elementAt(i)[0]+" : ("+roiList.elementAt(i)[1]+","+roiList.elementAt(i)[2]+","+roiList.elementAt(i)[3]+") r"+roiList.elementAt(i)[4];
            // Lines are joined with newlines, and an empty ROI list leaves the text area blank.
            if (out.equals(""))
                out = descrip;
            else
                out += "\n"+descrip;
        }
        roiDescrip.setText(out);
    }
    
    public void reportClosure() {
        // The state is reset before the autoload check, so the panel is usable again whether or
        // not anything loads.
        currentStatus = IDLE;
        inStatusLabel.setText("");
        startServerButton.setLabel("Listen");
        rtMessageThread = null;
        
        boolean somethingLoaded = false;
        
        // Load everything received, if autoload on completion is selected
        if (autoloadOnCompletion.isSelected()) {
            // One converter collects every non-null dataset. receiveFinished(true) is then called
            // once, and only when at least one was passed.
            DICOMToImageJ converter = new DICOMToImageJ();

            // auto-load, if necessary
            for (Dataset dset : dicomFiles) {
                // little error check to make sure receive worked
                if (dset != null) {
                    // copy the datasets, by reflection
                    Dataset dset2 = DcmObjectFactory.getInstance().newDataset();
                    try {
                        Class.forName("org.dcm4che.data.DcmObject").getMethod("putAll",Class.forName("org.dcm4che.data.DcmObject")).invoke(dset2,dset);
                    }
                    catch (Exception ex) { }
                    converter.objectArrived(dset2);
                    somethingLoaded = true;
                }
            }
            if (somethingLoaded)
                converter.receiveFinished(true);
        }
    }
    
    public void stopSimulation(boolean cancelled) {
        // Works when no timer exists, so the window-close handler can call it unconditionally. The
        // labels are reset either way.
        if (rtROICounter != null)
            rtROICounter.cancel();
        rtROICounter = null;
        String str = "Simulation ";
        if (cancelled)
            str += "cancelled";
        else
            str += "finished";
        outStatusLabel.setText(str);
        simulateButton.setLabel("Simulate");
    }
        

    public void reportMessage(String message) {
        // Messages without this prefix are ignored. The prefix is 18 characters long, which is why
        // the filename starts at substring(18).
        if (message.startsWith("DATAFILE DICOMIMA ")) {
            String root = dirEntry.getText();
            // Both backslashes and forward slashes in the directory become the platform separator.
            // The received filename has only its backslashes converted.
            root = root.replace('\\',File.separatorChar);
            root = root.replace("/",File.separator);
            String filename = message.substring(18);
            filename = filename.replace('\\',File.separatorChar);
            String newFilename = root+File.separator+filename;
            
            // This collapses each non-overlapping doubled separator. For example, directory
            // "/tmp/" plus file "scan/001.dcm" gives "/tmp//scan/001.dcm", which becomes
            // "/tmp/scan/001.dcm".
            newFilename = newFilename.replace(File.separator+File.separator,File.separator);
            
            // The name is listed even if reading fails below, so the list shows every announced
            // file.
            dicomFilenames.add(newFilename);
            
            dicomFileList.setListData(dicomFilenames);
            dicomFileScrollPane.validate();
            
            Dataset dset = null;
            
            try {
                File dataFile = new File(newFilename);
                // A path that resolves outside the directory is treated as a read failure. It is
                // counted, stored as null and never read.
                if (!isWithinDirectory(new File(root+File.separator),dataFile))
                    throw new IOException("File is outside directory "+root+": "+newFilename);
                dset = DcmObjectFactory.getInstance().newDataset();
                // The -1 passed to readFile asks dcm4che to read the whole file without stopping
                // at a tag.
                dset.readFile(dataFile,FileFormat.DICOM_FILE,-1);
            }
            catch (IOException e) {
                numFailed += 1;
                dset = null;
                e.printStackTrace();
            }
            
            // null is stored on failure so dicomFiles stays index-aligned with dicomFilenames.
            dicomFiles.add(dset);

            // Auto-load, if necessary
            if (autoloadOnArrival.isSelected() && (dset != null)) {
                DICOMToImageJ converter = new DICOMToImageJ();
                Dataset dset2 = DcmObjectFactory.getInstance().newDataset();
                try {
                    Class.forName("org.dcm4che.data.DcmObject").getMethod("putAll",Class.forName("org.dcm4che.data.DcmObject")).invoke(dset2,dset);
                }
                catch (Exception ex) { }
                converter.objectArrived(dset2);
                // Each arriving file is opened with its own converter and its own
                // receiveFinished(false).
                converter.receiveFinished(false);

                if (autoFeedback.isSelected()) {
                    if (!isConnecting && rtFeedbackThread == null) {
                        // An automatic connection is tried only for the first file of a transfer.
                        // After a failed first attempt, later files don't retry.
                        if (dicomFilenames.size() == 1) {
                            connectSimulation();
                        }
                    }
                    // The repetition is this file's zero-based position, so the third file
                    // received gives repetition 2. sendAllRois returns false without sending when
                    // there is no connection.
                    sendAllRois(WindowManager.getCurrentImage(),dicomFilenames.size()-1);
                }
            }
        }
    }

    private static boolean isWithinDirectory(File base, File file) throws IOException {
        // Canonical paths resolve ".." and symbolic links, so "/tmp/../etc/x" becomes "/etc/x"
        // before the comparison.
        String basePath = base.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        // The trailing separator stops "/tmpdata/x" from matching base "/tmp". It also means the
        // base directory itself doesn't count as inside it.
        if (!basePath.endsWith(File.separator))
            basePath += File.separator;
        return filePath.startsWith(basePath);
    }

    public boolean sendHeader(ImagePlus imp, int repetition) {

        RTPacket packet = new RTPacket();
        packet.ushRepetition = (short)repetition;
        packet.code = 8;
        // Three rows of four values, one row each for the X, Y and Z world axes. Each row holds
        // the change per voxel step in x, y and z, followed by the origin at voxel (0,0,0).
        packet.data = new double[12];
        packet.datatype = 16;
        packet.dims[0] = 2;
        packet.dims[1] = 4;
        packet.dims[2] = 3;
                    
        Object obj = imp.getProperty("coors");
        if (!(obj instanceof CoordinateMapper[])) {
            // Without orientation info nothing is sent, but true is still returned, so sendVolume
            // marks the header as sent.
            return true;
        }
        
        CoordinateMapper[] cm = (CoordinateMapper[])obj;
        if (cm.length == 0)
            return true;
        
        // X and Y are negated, Z is not, matching the sign convention sendROIInfo uses for voxel
        // positions.
        packet.data[0] = -cm[0].getX(1,0,0);
        packet.data[1] = -cm[0].getX(0,1,0);
        packet.data[2] = -cm[0].getX(0,0,1);
        packet.data[3] = -cm[0].getX(0,0,0);
        // Subtracting the origin turns the three mapped points into step differences. For example,
        // getX(1,0,0) = -9 and getX(0,0,0) = -10 give data[3] = 10 and data[0] = 9 - 10 = -1.
        packet.data[0] -= packet.data[3];
        packet.data[1] -= packet.data[3];
        packet.data[2] -= packet.data[3];
        packet.data[4] = -cm[0].getY(1,0,0);
        packet.data[5] = -cm[0].getY(0,1,0);
        packet.data[6] = -cm[0].getY(0,0,1);
        packet.data[7] = -cm[0].getY(0,0,0);
        packet.data[4] -= packet.data[7];
        packet.data[5] -= packet.data[7];
        packet.data[6] -= packet.data[7];
        packet.data[8] = cm[0].getZ(1,0,0);
        packet.data[9] = cm[0].getZ(0,1,0);
        packet.data[10] = cm[0].getZ(0,0,1);
        packet.data[11] = cm[0].getZ(0,0,0);
        packet.data[8] -= packet.data[11];
        packet.data[9] -= packet.data[11];
        packet.data[10] -= packet.data[11];

        try {
            // A send failure is only printed. The method still returns true, so the header is not
            // resent.
            rtFeedbackThread.sendMessage(packet);
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        return true;
    }
    
    public boolean sendVolume(ImagePlus imp, int repetition) {

        if (rtFeedbackThread == null)
            return false;
        
        // With "Send whole volumes" unchecked, this reports success without sending anything.
        if (!sendVolumes.isSelected())
            return true;
        
        outStatusLabel.setText("Sending whole volume "+repetition+"...");
        
        // k0 is the zero-based stack index where this repetition's volume starts. For example, 30
        // slices and 1 channel at repetition 2 give k0 = 60, so stack planes 61 to 90 are read.
        int k0 = repetition*imp.getNSlices()*imp.getNChannels();
        
        // A repetition past the end of the stack sends nothing and returns false.
        if (k0 >= imp.getImageStackSize())
            return false;
        
        if (!sentHeader) {
            if (!sendHeader(imp,repetition))
                return false;
            sentHeader = true;
        }
            
        RTPacket packet = new RTPacket();
        packet.ushRepetition = (short)repetition;
        packet.code = 10;
        // Values are packed with x varying fastest, then y, then slice, to match the width, height
        // and slices order of dims[1..3].
        packet.data = new double[imp.getWidth()*imp.getHeight()*imp.getNSlices()];
        packet.datatype = 4;
        packet.dims[0] = 3;
        packet.dims[1] = imp.getWidth();
        packet.dims[2] = imp.getHeight();
        packet.dims[3] = imp.getNSlices();

        int idx = 0;
        for (int k=0;k<imp.getNSlices();k++) {
            ImageProcessor ip = imp.getStack().getProcessor(1+k+k0);
            for (int y=0;y<ip.getHeight();y++) {
                for (int x=0;x<ip.getWidth();x++) {
                    // ImageProcessor.get gives the stored pixel value with no calibration applied,
                    // unlike the ROI means.
                    packet.data[idx++] = ip.get(x,y);
                }
            }
        }

        try {
            rtFeedbackThread.sendMessage(packet);
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        return true;
    }
    
    public boolean sendAllRois(ImagePlus imp, int repetition) {
        
        if (rtFeedbackThread == null)
            return false;

        Object obj = imp.getProperty("coors");
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof CoordinateMapper[]))
            return false;
        // Only the first mapper, cm[0], is used for every ROI and slice.
        CoordinateMapper[] cm = (CoordinateMapper[])obj;

        // check volume offset
        int k0 = repetition*imp.getNSlices()*imp.getNChannels();
        if (k0 >= imp.getImageStackSize())
            return false;
        
        outStatusLabel.setText("Sending ROI info on volume "+repetition+" ("+roiList.size()+" rois )...");

        for (int i=0;i<roiList.size();i++) {
            double[] data = roiList.elementAt(i);
            // Each ROI's index is cast to int. Its centre and radius go to sendROIInfo, which
            // sends two packets per ROI.
            sendROIInfo(imp,repetition,(int)data[0],new double[]{data[1],data[2],data[3]},data[4],cm[0]);
        }
        
        return true;
    }
    
    public void sendROIInfo(ImagePlus imp, int repetition, int roiIndex, double[] center, double radius, CoordinateMapper cm) {

        Calibration cal = imp.getCalibration();

        // check volume offset
        int k0 = repetition*imp.getNSlices()*imp.getNChannels();

        // get the mean value inside the bounding sphere
        double myPos[] = new double[3];
        double mean = 0.0;
        int numPixels = 0;
        for (int k=0;k<imp.getNSlices();k++) {
            ImageProcessor ip = imp.getStack().getProcessor(1+k+k0);
            for (int y=0;y<ip.getHeight();y++) {
                for (int x=0;x<ip.getWidth();x++) {
                    // Voxel positions use the same negated X and Y as sendHeader, so ROI centres
                    // received in that frame compare directly.
                    myPos[0] = -cm.getX(x,y,k);
                    myPos[1] = -cm.getY(x,y,k);
                    myPos[2] = cm.getZ(x,y,k);

                    // A voxel counts only when strictly inside the sphere. For radius 2 at the
                    // origin, (1,1,1) with a squared distance of 3 is in, while (2,0,0) with a
                    // squared distance of 4 is out.
                    if ((myPos[0]-center[0])*(myPos[0]-center[0]) +
                        (myPos[1]-center[1])*(myPos[1]-center[1]) +
                        (myPos[2]-center[2])*(myPos[2]-center[2]) < radius*radius) {
                        
                        numPixels += 1;
                        
                        // 8- and 16-bit images are averaged through Calibration.getCValue, so a
                        // calibration function applies. Every other image type uses the value from
                        // get directly.
                        switch(imp.getType()) {
                            case ImagePlus.GRAY8:
                            case ImagePlus.GRAY16:
                                mean += cal.getCValue(ip.get(x,y));
                                break;
                            default:
                                mean += ip.get(x,y);
                        }
                    }
                }
            }
        }
        
        // When no voxel falls inside the sphere, the mean stays 0.0 rather than dividing by zero.
        if (numPixels != 0)
            mean /= numPixels;

        RTPacket packet = new RTPacket();
        packet.code = 0;
        packet.datatype = 0;
        // The text packet carries no repetition, while the numeric packet below does. Both are
        // sent, even if the first send fails.
        packet.message = "MEAN("+roiIndex+") "+String.valueOf(mean);
            
        try {
            rtFeedbackThread.sendMessage(packet);
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        
        packet = new RTPacket();
        packet.ushRepetition = (short)repetition;
        packet.code = 2;
        packet.data = new double[2];
        packet.datatype = 16;
        packet.dims[0] = 1;
        packet.dims[1] = 2;

        // The numeric packet is a 1x2 block of {roiIndex, mean} tagged with code 2 and this
        // repetition.
        packet.data[0] = roiIndex;
        packet.data[1] = mean;
        
        try {
            rtFeedbackThread.sendMessage(packet);
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void processWindowEvent(WindowEvent e) {
        // The superclass handles the event first, so closing still works before the cleanup below
        // runs.
        super.processWindowEvent(e);
        // Clearing instance lets a new frame open later; the message server, the simulation and
        // the feedback connection are stopped with the window, however it was closed.
        if (e.getID()==WindowEvent.WINDOW_CLOSED) {
            instance = null;
            if (rtMessageThread != null) {
                rtMessageThread.stopServer();
            }
            stopSimulation(true);
            if (rtFeedbackThread != null)
                rtFeedbackThread.close();
        }
    }
}

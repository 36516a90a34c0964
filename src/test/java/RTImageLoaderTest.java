/*
 * Drives the loader through its own buttons and fields, with loopback sockets standing for the
 * scanner side, which names files, and the feedback side, which sends ROIs and reads packets. Each
 * test starts from a fresh loader window pointed at an empty temporary directory, with standard
 * output captured so that the loader's messages can be asserted. The DICOM files are written byte
 * by byte by writeDicom, so every expected pixel, calibration and coordinate follows from its
 * fixed layout. Button presses call actionPerformed directly, and waitFor polls for what the
 * loader sets asynchronously.
 */
import static org.junit.jupiter.api.Assertions.*;

import ij.ImagePlus;
import ij.WindowManager;
import ij.measure.Calibration;
import ij.process.ByteProcessor;

import java.awt.Button;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The jobs, run through the plug-in window as ImageJ opens it, with loopback peers. */
class RTImageLoaderTest
{
    @TempDir
    File tmp;
    File dir;
    RT_Image_Loader loader;
    ByteArrayOutputStream messages = new ByteArrayOutputStream();
    PrintStream stdout = System.out;

    @BeforeEach
    void open() {
        dir = new File(tmp, "in");
        dir.mkdir();
        // Autoflush, so a message the loader prints is in the buffer as soon as its println
        // returns and can be asserted right after a press.
        System.setOut(new PrintStream(messages, true));
        loader = new RT_Image_Loader();
        loader.run("both");
        loader.dirEntry.setText(dir.getPath());
    }

    @AfterEach
    void close() throws Exception {
        loader.processWindowEvent(new WindowEvent(loader, WindowEvent.WINDOW_CLOSING));
        // Waits until the AWT event queue has run every event posted before this one, so work
        // queued by the closing finishes before the images are closed and the next test starts.
        java.awt.EventQueue.invokeAndWait(() -> {});
        int[] ids = WindowManager.getIDList();
        // Closes every image left open, so WindowManager.getCurrentImage in the next test sees
        // only that test's images.
        for (int i = 0; ids != null && i < ids.length; i++)
            WindowManager.getImage(ids[i]).close();
        System.setOut(stdout);
    }

    @Test
    void listenReadsNamedFilesAndLoadShowsThem() throws Exception {
        loader.inPortEntry.setText("x");
        press(loader.startServerButton);
        assertTrue(messages.toString().contains("Port must be an integer!"));
        ServerSocket taken = new ServerSocket(0);
        // A port held by another socket cannot be bound, so the button keeps its label Listen.
        loader.inPortEntry.setText("" + taken.getLocalPort());
        press(loader.startServerButton);
        assertEquals("Listen", loader.startServerButton.getLabel());
        taken.close();

        writeDicom(new File(dir, "a.dcm"), "1.2.3", 0, 100);
        // out.dcm lies in tmp, one level above dir, so "../out.dcm" names a real file outside the
        // watched directory.
        writeDicom(new File(tmp, "out.dcm"), "1.2.3", 0, 100);
        PrintWriter scanner = listen();
        waitFor(() -> loader.inStatusLabel.getText().startsWith("Connected to"));
        scanner.println("DATAFILE DICOMIMA a.dcm");
        scanner.println("DATAFILE DICOMIMA ../out.dcm");
        // Both names are listed, but the one leading out of the directory counts as failed and
        // leaves a null entry.
        waitFor(() -> loader.dicomFiles.size() == 2);
        assertEquals(2, loader.dicomFileList.getModel().getSize());
        assertEquals(1, loader.numFailed);
        assertNull(loader.dicomFiles.get(1));

        loader.dicomFileList.setSelectedIndices(new int[] {0, 1});
        press(loader.loadDataButton);
        // The null entry adds no plane, so the image holds only a.dcm.
        ImagePlus imp = WindowManager.getCurrentImage();
        assertEquals(1, imp.getStackSize());
        assertEquals(3, imp.getWidth());
        // Pixel (2, 1) is index 1*3 + 2 = 5 of the 3-wide plane, so base 100 + 5.
        assertEquals(105, imp.getProcessor().get(2, 1));
        Calibration cal = imp.getCalibration();
        // Pixel spacing 2\1.5 puts rows 2 mm apart (pixel height) and columns 1.5 mm apart (pixel
        // width); TR 1500 ms gives a frame interval of 1.5 s.
        assertEquals(1.5, cal.pixelWidth, 1e-6);
        assertEquals(2.0, cal.pixelHeight, 1e-6);
        assertEquals("mm", cal.getUnit());
        assertEquals(1.5, cal.frameInterval, 1e-6);
        CoordinateMapper cm = ((CoordinateMapper[]) imp.getProperty("coors"))[0];
        // Rows run along x and columns along y, so x = -10 + 2*1.5 = -7 and y = 20 + 1*2 = 22.
        assertEquals(-10 + 2*1.5, cm.getX(2, 1, 0), 1e-6);
        assertEquals(20 + 2.0, cm.getY(2, 1, 0), 1e-6);

        scanner.close();
        // Closing the scanner side ends the connection, and the button returns to Listen.
        waitFor(() -> loader.startServerButton.getLabel().equals("Listen"));

        // a connection reset by the scanner side ends the connection too
        press(loader.startServerButton);
        Socket reset = new Socket("localhost", Integer.parseInt(loader.inPortEntry.getText()));
        waitFor(() -> loader.inStatusLabel.getText().startsWith("Connected to"));
        // Linger 0 makes close send a reset instead of a normal end of stream.
        reset.setSoLinger(true, 0);
        reset.close();
        waitFor(() -> loader.startServerButton.getLabel().equals("Listen"));
    }

    @Test
    void loadOnCompletionMakesOneHyperstack() throws Exception {
        loader.autoloadOnCompletion.setSelected(true);
        PrintWriter scanner = listen();
        for (int v = 0; v < 2; v++) {
            for (int z = 0; z < 2; z++) {
                // Two volumes of two slices each: z is 0 or 3, and the base is 1000 per volume
                // plus 100 per slice.
                writeDicom(new File(dir, v + "_" + z), "1.2.4", 3*z, 1000*v + 100*z);
                scanner.println("DATAFILE DICOMIMA " + v + "_" + z);
            }
        }
        scanner.close();
        // Nothing is shown until the scanner side closes; then all four files appear at once.
        waitFor(() -> WindowManager.getCurrentImage() != null);
        ImagePlus imp = WindowManager.getCurrentImage();
        // Two distinct positions among four datasets give 2 slices and 4 / 2 = 2 frames.
        assertEquals(2, imp.getNSlices());
        assertEquals(2, imp.getNFrames());
        // Plane 4 is the last arrival, volume 1 slice 1, whose pixel index 0 holds base 1100.
        assertEquals(1100, imp.getStack().getProcessor(4).get(0, 0));
        // With more than one position, the slice step is the difference of the first two, (0, 0,
        // 3), so slice 1 lies at z 3.
        assertEquals(3.0, ((CoordinateMapper[]) imp.getProperty("coors"))[0].getZ(0, 0, 1), 1e-6);
    }

    @Test
    void loadOnArrivalGrowsImageAndSendsRoiMeans() throws Exception {
        ServerSocket feedback = new ServerSocket(0);
        Socket server = connect(feedback);
        // ROI index 1 with centre (8.5, -22, 0) and radius 1.
        roi(server, 1, 10 - 1.5, -22, 0, 1);
        // Waits until the ROI is stored before any file arrives.
        waitFor(() -> loader.roiList.size() == 1);

        loader.autoloadOnArrival.setSelected(true);
        loader.autoFeedback.setSelected(true);
        PrintWriter scanner = listen();
        for (int v = 0; v < 2; v++) {
            writeDicom(new File(dir, "f" + v), "1.2.5", 0, 1000*v);
            scanner.println("DATAFILE DICOMIMA f" + v);
            // The expected mean is pixel (1, 1), base + 4, at patient (-8.5, 22, 0), which is the
            // ROI centre with x and y negated; a radius of 1 reaches no neighbour 1.5 or 2 mm
            // away. It comes first as text, then as a code 2 packet.
            assertEquals("MEAN(1) " + (1000.0*v + 4), packet(server).message);
            RTPacket means = packet(server);
            assertEquals(2, means.code);
            assertEquals(1000.0*v + 4, means.data[1], 1e-6);
            // Load on arrival adds each file as one more frame of the open window of the same
            // series.
            assertEquals(v + 1, WindowManager.getCurrentImage().getNFrames());
        }
        scanner.close();
        feedback.close();
    }

    @Test
    void connectListsRoisAndClearEmptiesThem() throws Exception {
        ServerSocket feedback = new ServerSocket(0);
        Socket server = connect(feedback);
        roi(server, 1, 1, 2, 3, 4);
        roi(server, 2, 0, 0, 0, 1);
        // The third packet reuses index 1, so the description holds two ROIs, with index 1 showing
        // the later values.
        roi(server, 1, 5, 6, 7, 8);
        // Waiting for "(5.0" makes sure the third packet has been handled.
        waitFor(() -> loader.roiDescrip.getText().contains("(5.0"));
        assertEquals("Index 1 : (5.0,6.0,7.0) r8.0\nIndex 2 : (0.0,0.0,0.0) r1.0", loader.roiDescrip.getText());

        press(loader.clearButton);
        assertEquals("", loader.roiDescrip.getText());

        // Pressed while connected, the button disconnects.
        press(loader.feedbackConnectButton);
        assertTrue(loader.outStatusLabel.getText().startsWith("Connection closed"));
        feedback.close();
        // With the feedback socket closed, the next press tries to connect and fails.
        press(loader.feedbackConnectButton);
        assertTrue(loader.outStatusLabel.getText().startsWith("Connection failed: "));
    }

    @Test
    void simulateSendsEachVolumeAndItsRoiMeans() throws Exception {
        // Without a chosen image, the simulation only prints a message.
        press(loader.simulateButton);
        assertTrue(messages.toString().contains("No image selected!"));

        PrintWriter scanner = listen();
        for (int v = 0; v < 2; v++) {
            writeDicom(new File(dir, "f" + v), "1.2.6", 0, 1000*v);
            scanner.println("DATAFILE DICOMIMA f" + v);
        }
        waitFor(() -> loader.dicomFiles.size() == 2);
        loader.dicomFileList.setSelectedIndices(new int[] {0, 1});
        press(loader.loadDataButton);
        // Takes the current image, the two-frame one just loaded, as the one to simulate.
        press(loader.chooseSimImageButton);

        ServerSocket feedback = new ServerSocket(0);
        Socket server = connect(feedback);
        roi(server, 1, 10 - 1.5, -22, 0, 1);
        waitFor(() -> loader.roiList.size() == 1);
        loader.sendVolumes.setSelected(true);
        loader.trEntry.setText("50");
        press(loader.simulateButton);
        // A code 8 packet comes first, before any volume.
        assertEquals(8, packet(server).code);
        for (int v = 0; v < 2; v++) {
            RTPacket volume = packet(server);
            assertEquals(10, volume.code);
            // dims[0] is the dimension count, followed by width 3, height 2 and 1 slice.
            assertArrayEquals(new int[] {3, 3, 2, 1}, java.util.Arrays.copyOf(volume.dims, 4));
            // Index 5 is the last pixel of the plane, base + 5.
            assertEquals(1000.0*v + 5, volume.data[5], 1e-6);
            assertEquals("MEAN(1) " + (1000.0*v + 4), packet(server).message);
            // Each volume is followed by its ROI mean, first as text and then as a value packet.
            assertEquals(1000.0*v + 4, packet(server).data[1], 1e-6);
        }
        waitFor(() -> loader.outStatusLabel.getText().equals("Simulation finished"));

        // a connection lost while simulating cancels it
        loader.trEntry.setText("500");
        press(loader.simulateButton);
        server.close();
        waitFor(() -> loader.outStatusLabel.getText().equals("Simulation cancelled"));
        feedback.close();
    }

    @Test
    void setImageNeedsAnImageWithOrientation() {
        press(loader.chooseSimImageButton);
        assertTrue(messages.toString().contains("There are no images open"));
        new ImagePlus("plain", new ByteProcessor(4, 4)).show();
        press(loader.chooseSimImageButton);
        // An image without the coors property is refused, and no image is chosen.
        assertTrue(messages.toString().contains("Image has no orientation info!"));
        assertNull(loader.simImagePlus);
    }

    void press(Button button) {
        // Runs the handler on the calling thread, with the button as source and its label as
        // command, as a click would deliver them.
        loader.actionPerformed(new ActionEvent(button, ActionEvent.ACTION_PERFORMED, button.getLabel()));
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 100 times, 50 ms apart (about 5 s), then fails if the condition still does
        // not hold.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
            Thread.sleep(50);
        assertTrue(condition.getAsBoolean());
    }

    /** Listens on a free port and connects to it as the scanner side. */
    PrintWriter listen() throws IOException {
        ServerSocket free = new ServerSocket(0);
        loader.inPortEntry.setText("" + free.getLocalPort());
        // Binding port 0 yields a free port, which is released again so that the loader can bind
        // it.
        free.close();
        press(loader.startServerButton);
        // Autoflush sends each println at once.
        return new PrintWriter(new Socket("localhost", Integer.parseInt(loader.inPortEntry.getText())).getOutputStream(), true);
    }

    /** Connects the feedback panel to the feedback side given. */
    Socket connect(ServerSocket feedback) throws IOException {
        loader.outPortEntry.setText("" + feedback.getLocalPort());
        press(loader.feedbackConnectButton);
        Socket server = feedback.accept();
        // Reads on the accepted socket time out after 5 s instead of blocking a test forever.
        server.setSoTimeout(5000);
        return server;
    }

    static void roi(Socket server, double... roi) throws IOException {
        RTPacket packet = new RTPacket();
        packet.code = 256;
        packet.datatype = 16;
        packet.dims[0] = 1;
        packet.dims[1] = 5;
        // Code 256 carries an ROI as one dimension of 5 values: index, x, y, z and radius.
        packet.data = roi;
        packet.write(server.getOutputStream());
    }

    static RTPacket packet(Socket server) throws IOException {
        RTPacket packet = new RTPacket();
        packet.read(server.getInputStream());
        return packet;
    }

    /**
     * A 3x2 16-bit plane, explicit VR little endian, at position (-10, 20, z) with rows along x,
     * pixel spacing 2 (rows) by 1.5 (columns), TR 1500 ms; pixel i is base + i.
     */
    static void writeDicom(File file, String series, float z, int base) throws IOException {
        // 512 bytes hold the whole file; the first 128 stay zero as the preamble before DICM.
        ByteBuffer b = ByteBuffer.allocate(512).order(ByteOrder.LITTLE_ENDIAN);
        b.position(128);
        b.put("DICM".getBytes());
        // The only meta element; the next tag is in group 0018, which ends the meta group for the
        // reader.
        element(b, 0x00020010, "UI", "1.2.840.10008.1.2.1");
        element(b, 0x00180080, "DS", "1500");
        element(b, 0x0020000E, "UI", series);
        element(b, 0x00200032, "DS", "-10\\20\\" + z);
        element(b, 0x00200037, "DS", "1\\0\\0\\0\\1\\0");
        element(b, 0x00280010, "US", (short) 2);
        element(b, 0x00280011, "US", (short) 3);
        element(b, 0x00280030, "DS", "2\\1.5");
        element(b, 0x00280100, "US", (short) 16);
        // Pixel data: the int written little endian gives group 7FE0 then element 0010. OW takes 2
        // reserved bytes and a 4-byte length, here 12 bytes for 6 pixels.
        b.putInt(0x00107FE0).put("OW".getBytes()).putShort((short) 0).putInt(12);
        for (int i = 0; i < 6; i++)
            b.putShort((short) (base + i));
        // Writes only the bytes put so far, not the whole 512.
        Files.write(file.toPath(), java.util.Arrays.copyOf(b.array(), b.position()));
    }

    static void element(ByteBuffer b, int tag, String vr, Object value) {
        // Group, then element, each as a little-endian short, then the two VR letters.
        b.putShort((short) (tag >>> 16)).putShort((short) tag).put(vr.getBytes());
        if (value instanceof Short) {
            // A US value is written as length 2 and then the short itself.
            b.putShort((short) 2).putShort((Short) value);
            return;
        }
        // Text values are padded with a space to an even length, e.g. the 19-character syntax UID
        // becomes 20.
        String s = (String) value + (((String) value).length() % 2 == 1 ? " " : "");
        b.putShort((short) s.length()).put(s.getBytes());
    }
}

import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.measure.Calibration;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;
import ij.process.ShortProcessor;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Vector;

import org.dcm4che.data.Dataset;

/*
 Collects the datasets of one load and shows them as one ImageJ image: one plane per dataset,
 the distinct image positions as the slices of a volume and the volumes as frames, calibrated,
 with the patient coordinates in the property "coors".
 */
class DICOMToImageJ
{
    private Vector<Dataset> datasets = new Vector<Dataset>();

    public void objectArrived(Dataset dset) {
        datasets.add(dset);
    }

    /**
     * Shows the datasets received. Unless complete, a series that already has an open window of
     * the same size and slices per volume gets them as further frames there.
     */
    public void receiveFinished(boolean complete) {
        // At least one dataset must have arrived, since elementAt throws on an empty vector. Size,
        // series, title, calibration and orientation all come from the first dataset only.
        Dataset first = datasets.elementAt(0);
        int width = first.getInt(0x00280011, 0);
        int height = first.getInt(0x00280010, 0);
        String series = first.getString(0x0020000E);

        // the distinct image positions, in order of arrival
        Vector<float[]> positions = new Vector<float[]>();
        for (Dataset dset : datasets) {
            float[] pos = dset.getFloats(0x00200032);
            // A dataset without a position counts as known, so it adds no slice.
            boolean known = pos == null;
            for (float[] p : positions)
                known |= Arrays.equals(p, pos);
            if (!known)
                positions.add(pos);
        }
        int nSlices = positions.size();
        // If the planes do not divide evenly among the positions, or there are none, everything is
        // one slice and every plane a frame. For example, 4 planes at 2 positions give 2 slices by
        // 2 frames, and 5 planes give 1 by 5.
        if (nSlices == 0 || datasets.size() % nSlices != 0)
            nSlices = 1;

        ImageStack stack = new ImageStack(width, height);
        for (Dataset dset : datasets) {
            ByteBuffer pixels = dset.getByteBuffer(0x7FE00010);
            ImageProcessor ip;
            // Eight bits allocated is read as bytes. Anything else, 16 when the attribute is
            // absent, is read as shorts in the buffer's byte order.
            if (dset.getInt(0x00280100, 16) == 8) {
                byte[] data = new byte[width*height];
                pixels.get(data);
                ip = new ByteProcessor(width, height, data);
            }
            else {
                short[] data = new short[width*height];
                pixels.asShortBuffer().get(data);
                ip = new ShortProcessor(width, height, data, null);
            }
            stack.addSlice(null, ip);
        }

        int[] ids = WindowManager.getIDList();
        // A complete load always opens a new window. Only partial ones are appended.
        if (!complete && series != null && ids != null) {
            for (int id : ids) {
                ImagePlus imp = WindowManager.getImage(id);
                if (series.equals(imp.getProperty("series")) && imp.getWidth() == width
                        && imp.getHeight() == height && imp.getNSlices() == nSlices) {
                    ImageStack frames = imp.getStack();
                    // Planes are appended in arrival order, so each volume stays contiguous and
                    // the frame count is size / nSlices.
                    for (int i = 1; i <= stack.getSize(); i++)
                        frames.addSlice(null, stack.getProcessor(i));
                    imp.setStack(frames, 1, nSlices, frames.getSize()/nSlices);
                    // This moves to the newest frame.
                    imp.setT(imp.getNFrames());
                    WindowManager.setCurrentWindow(imp.getWindow());
                    return;
                }
            }
        }

        String title = first.getString(0x0008103E);
        ImagePlus imp = new ImagePlus(title == null ? "DICOM" : title, stack);
        imp.setDimensions(1, nSlices, stack.getSize()/nSlices);
        imp.setOpenAsHyperStack(imp.getNFrames() > 1);
        if (series != null)
            imp.setProperty("series", series);

        Calibration cal = imp.getCalibration();
        float[] spacing = first.getFloats(0x00280030);
        if (spacing != null) {
            // DICOM pixel spacing gives the row spacing (vertical) first. So "2\1.5" gives a
            // height of 2 and a width of 1.5.
            cal.pixelHeight = spacing[0];
            cal.pixelWidth = spacing[1];
        }
        // Spacing Between Slices is used, else Slice Thickness, else 1.
        cal.pixelDepth = first.getFloat(0x00180088, first.getFloat(0x00180050, 1));
        cal.setUnit("mm");
        // Repetition Time is in ms, so 1500 gives a 1.5 s frame interval.
        cal.frameInterval = first.getFloat(0x00180080, 0)/1000;

        float[] pos = first.getFloats(0x00200032);
        float[] dir = first.getFloats(0x00200037);
        if (pos != null && dir != null) {
            double[] origin = new double[3];
            double[] xStep = new double[3];
            double[] yStep = new double[3];
            double[] sliceStep = new double[3];
            // With rows (1,0,0) and columns (0,1,0) the normal is (0,0,1). Positions at z 0 and 3
            // override it with a step of (0,0,3).
            for (int i = 0; i < 3; i++) {
                origin[i] = pos[i];
                // the first direction is that of the rows (x), the second that of the columns (y)
                xStep[i] = dir[i]*cal.pixelWidth;
                yStep[i] = dir[i+3]*cal.pixelHeight;
                // the step between the first two positions, else the normal times the spacing
                if (positions.size() > 1)
                    sliceStep[i] = positions.elementAt(1)[i] - positions.elementAt(0)[i];
                else
                    sliceStep[i] = (dir[(i+1)%3]*dir[3+(i+2)%3] - dir[(i+2)%3]*dir[3+(i+1)%3])*cal.pixelDepth;
            }
            // A single mapper serves every slice and frame.
            imp.setProperty("coors", new CoordinateMapper[] {new CoordinateMapper(origin, xStep, yStep, sliceStep)});
        }
        imp.show();
    }
}

/*
 * A timer task that, on each tick, asks the parent to send one frame's volume of the image and
 * then that frame's ROIs, and then advances the frame counter. It stops the simulation after the
 * last frame, or as soon as either send fails, and passes whether a send failed.
 */
import ij.ImagePlus;

import java.util.TimerTask;

class RTROICounter extends TimerTask
{
    private RT_Image_Loader parent;
    private ImagePlus imp;
    private int counter;
    private int max;

    RTROICounter(RT_Image_Loader parent, ImagePlus imp)   {
        this.parent = parent;
        this.imp = imp;
        max = imp.getNFrames();
        counter = 0;
    }

    public void run(){
        boolean volumeSend = parent.sendVolume(imp, counter);
        // the ROIs of this volume are sent once the volume step went through
        boolean allSend = volumeSend && parent.sendAllRois(imp, counter);
        counter++;
        if (!allSend || counter == max)
            parent.stopSimulation(!allSend);
    }

}

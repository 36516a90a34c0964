/*
 Stand-in for dcm4che 1.x (org.dcm4che.data.Dataset), which Maven Central does not serve:
 reads a DICOM Part 10 file in implicit or explicit VR little endian. Sequences are stepped
 over; the top-level attributes are kept as read.
 */
package org.dcm4che.data;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

public class Dataset extends DcmObject
{
    private static final String IMPLICIT_LE = "1.2.840.10008.1.2";
    private static final String EXPLICIT_LE = "1.2.840.10008.1.2.1";
    // explicit VRs whose length takes 4 bytes, after 2 reserved ones
    private static final List<String> LONG_VRS = Arrays.asList(
            "OB", "OD", "OF", "OL", "OV", "OW", "SQ", "SV", "UC", "UN", "UR", "UT", "UV");
    private static final int ITEM_END = 0xFFFEE00D;
    private static final int SEQUENCE_END = 0xFFFEE0DD;

    /** Reads the attributes whose tag lies below stopTag (unsigned; -1 reads all). */
    public void readFile(File file, FileFormat format, int stopTag) throws IOException {
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        if (b.limit() < 132 || b.getInt(128) != 0x4D434944) // "DICM"
            throw new IOException("Not a DICOM file: " + file);
        b.position(132);
        try {
            // the meta group (0002) is always explicit VR little endian
            while (b.remaining() >= 8 && b.getShort(b.position()) == 2)
                readElement(b, true, true, -1);
            String syntax = getString(0x00020010);
            if (!IMPLICIT_LE.equals(syntax) && !EXPLICIT_LE.equals(syntax))
                throw new IOException("Unsupported transfer syntax " + syntax + ": " + file);
            while (b.hasRemaining() && readElement(b, EXPLICIT_LE.equals(syntax), true, stopTag))
                ;
        }
        catch (RuntimeException e) {
            throw new IOException("Malformed DICOM file: " + file, e);
        }
    }

    /** Reads one element; false, reading nothing, when its tag is not below stopTag. */
    private boolean readElement(ByteBuffer b, boolean explicit, boolean keep, int stopTag) {
        int start = b.position();
        int tag = readTag(b);
        if (Integer.compareUnsigned(tag, stopTag) >= 0) {
            b.position(start);
            return false;
        }
        String vr = null;
        int length;
        if (explicit) {
            vr = new String(new char[] {(char) b.get(), (char) b.get()});
            if (LONG_VRS.contains(vr)) {
                b.getShort();
                length = b.getInt();
            }
            else
                length = b.getShort() & 0xffff;
        }
        else
            length = b.getInt();

        if (length == -1) { // undefined length: a sequence (UN ones are coded implicit VR)
            skipSequence(b, explicit && !"UN".equals(vr));
            return true;
        }
        byte[] value = new byte[length];
        b.get(value);
        if (keep) {
            values.put(tag, value);
            vrs.put(tag, explicit ? vr : implicitVR(tag));
        }
        return true;
    }

    /** Steps over the items of an undefined-length sequence and its delimiter. */
    private void skipSequence(ByteBuffer b, boolean explicit) {
        while (true) {
            int tag = readTag(b);
            int length = b.getInt();
            if (tag == SEQUENCE_END)
                return;
            if (length != -1)
                b.position(b.position() + length);
            else { // an item of undefined length: its elements up to the item delimiter
                while (b.getInt(b.position()) != Integer.rotateLeft(ITEM_END, 16))
                    readElement(b, explicit, false, -1);
                b.position(b.position() + 8);
            }
        }
    }

    /** (group << 16) | element, as the getters take tags. */
    private static int readTag(ByteBuffer b) {
        return (b.getShort() & 0xffff) << 16 | (b.getShort() & 0xffff);
    }

    /** The VR of the binary attributes read from this dataset where the file does not name it. */
    private static String implicitVR(int tag) {
        switch (tag) {
            case 0x00280010: // Rows
            case 0x00280011: // Columns
            case 0x00280100: // Bits Allocated
                return "US";
            default:
                return null;
        }
    }
}

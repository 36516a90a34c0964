/*
 Stand-in for dcm4che 1.x (org.dcm4che.data.DcmObject), which Maven Central does not serve:
 attributes by tag ((group << 16) | element), each kept as read with its VR; the getters parse
 them.
 */
package org.dcm4che.data;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class DcmObject
{
    final Map<Integer, byte[]> values = new HashMap<Integer, byte[]>();
    // null where the file did not name the VR (implicit VR) and the value is text
    final Map<Integer, String> vrs = new HashMap<Integer, String>();

    public void putAll(DcmObject other) {
        values.putAll(other.values);
        vrs.putAll(other.vrs);
    }

    /** The backslash-separated text values, trimmed; null when the attribute is absent or empty. */
    private String[] strings(int tag) {
        byte[] v = values.get(tag);
        if (v == null || v.length == 0)
            return null;
        String[] s = new String(v, StandardCharsets.ISO_8859_1).split("\\\\");
        for (int i = 0; i < s.length; i++)
            s[i] = s[i].trim();
        return s;
    }

    private ByteBuffer buffer(int tag) {
        return ByteBuffer.wrap(values.get(tag)).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** The first value. */
    public String getString(int tag) {
        String[] s = strings(tag);
        return s == null ? null : s[0];
    }

    public int getInt(int tag, int defVal) {
        String[] s = strings(tag);
        if (s == null)
            return defVal;
        String vr = vrs.get(tag);
        if ("US".equals(vr))
            return buffer(tag).getShort() & 0xffff;
        if ("SS".equals(vr))
            return buffer(tag).getShort();
        if ("UL".equals(vr) || "SL".equals(vr))
            return buffer(tag).getInt();
        return Integer.parseInt(s[0]);
    }

    public float[] getFloats(int tag) {
        String[] s = strings(tag);
        if (s == null)
            return null;
        String vr = vrs.get(tag);
        ByteBuffer b = buffer(tag);
        float[] f;
        if ("FL".equals(vr)) {
            f = new float[b.remaining() / 4];
            b.asFloatBuffer().get(f);
        }
        else if ("FD".equals(vr)) {
            f = new float[b.remaining() / 8];
            for (int i = 0; i < f.length; i++)
                f[i] = (float) b.getDouble();
        }
        else {
            f = new float[s.length];
            for (int i = 0; i < f.length; i++)
                f[i] = Float.parseFloat(s[i]);
        }
        return f;
    }

    public float getFloat(int tag, float defVal) {
        float[] f = getFloats(tag);
        return f == null ? defVal : f[0];
    }

    /** The value's bytes, little endian as in the file; null when the attribute is absent. */
    public ByteBuffer getByteBuffer(int tag) {
        return values.containsKey(tag) ? buffer(tag) : null;
    }
}

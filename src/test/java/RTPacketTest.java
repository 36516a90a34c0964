/*
 * Checks the packet format through write and read on in-memory streams. Every header field
 * survives a round trip for datatypes 4, 8, 16 and 0. Short or damaged streams raise the expected
 * exceptions, and getValue maps indices with the first dimension varying fastest.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** The wire format's rules: round trip, truncated and invalid headers, value indexing. */
class RTPacketTest
{
    static byte[] bytes(RTPacket packet) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        packet.write(out);
        return out.toByteArray();
    }

    static RTPacket read(byte[] bytes) throws IOException {
        RTPacket packet = new RTPacket();
        packet.read(new ByteArrayInputStream(bytes));
        return packet;
    }

    /**
     * Two dimensions, 3 by 2, holding six values including -2 and 300; only datatype 16 gets a
     * fractional last value.
     */
    static RTPacket data(int datatype) {
        RTPacket packet = new RTPacket();
        packet.datatype = datatype;
        packet.dims[0] = 2;
        packet.dims[1] = 3;
        packet.dims[2] = 2;
        packet.data = new double[] {-2, 1, 300, 4, 5, datatype == 16 ? 6.5 : 6};
        return packet;
    }

    @Test
    void writeThenReadKeepsHeaderDimsAndValues() throws IOException {
        for (int datatype : new int[] {4, 8, 16, 0}) {
            RTPacket sent = data(datatype);
            sent.code = 10;
            sent.messID = 7;
            sent.ushRepetition = 3;
            sent.ushIde = -5;
            sent.messageTime = 123456;
            sent.message = "MEAN(1) 2.5";
            RTPacket got = read(bytes(sent));
            assertEquals(10, got.code);
            assertEquals(7, got.messID);
            assertEquals(3, got.ushRepetition);
            assertEquals(-5, got.ushIde);
            assertEquals(123456, got.messageTime);
            assertEquals(datatype, got.datatype);
            // Datatype 0 carries the message text instead of dims and values.
            if (datatype == 0) {
                assertEquals("MEAN(1) 2.5", got.message);
            }
            else {
                assertArrayEquals(sent.dims, got.dims);
                assertArrayEquals(sent.data, got.data);
            }
        }
    }

    @Test
    void badStreamsThrow() throws IOException {
        byte[] whole = bytes(data(8));
        // The stream ends early, whether one byte short or cut to its first 40 bytes.
        assertThrows(EOFException.class, () -> read(Arrays.copyOf(whole, whole.length - 1)));
        assertThrows(EOFException.class, () -> read(Arrays.copyOf(whole, 40)));

        byte[] dimCount = whole.clone();
        // dims[0] is the dimension count, and 8 is refused.
        dimCount[50] = 8; // dims[0]
        assertEquals("Invalid dimension count: 8", assertThrows(IOException.class, () -> read(dimCount)).getMessage());

        byte[] size = whole.clone();
        size[50] = 3;
        // Three dimensions of 0x7fff each, written little endian, give 32767^3 (about 3.5e13)
        // values, which the reader refuses.
        for (int i = 52; i < 58; i += 2) {
            size[i] = (byte) 0xff;
            size[i + 1] = 0x7f;
        }
        IOException e = assertThrows(IOException.class, () -> read(size));
        assertEquals("Invalid packet size", e.getMessage());
    }

    @Test
    void getValueIndexesFirstDimensionFastest() {
        RTPacket packet = data(16);
        // Index (2, 1) is 2 + 1*3 = 5, value 6.5; index (0, 1) is 3, value 4.
        assertEquals(6.5, packet.getValue(new int[] {2, 1}));
        assertEquals(4, packet.getValue(new int[] {0, 1}));
        // Too few indices throw; so does a first index of 3, even though 3 + 0*3 lies inside the
        // data.
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> packet.getValue(new int[] {1}));
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> packet.getValue(new int[] {3, 0}));
    }
}

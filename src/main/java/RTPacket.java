/*
 * Holds one message of the image-server protocol and converts it to and from a little-endian byte
 * stream. Every packet has a 68-byte header, counted from the leading int that gives the total
 * length, followed by a payload. The payload is an array of 16-bit ints (datatype 4), 32-bit ints
 * (8) or floats (16), or a text message for any other datatype. read decodes numeric payloads into
 * doubles, write recomputes the length and the unused dims, and getValue indexes data with the
 * first dimension varying fastest.
 */
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

/*
Class that represents the RTPacket used in the communication
between the image server and client.
 */
class RTPacket
{
    public short code;
    public short source;
    public short dest;
    public short messID;
    public short replyToMessID;
    public int messageTime;
    public short ushLine = 0;
    public short ushAcquisition = 0;
    public short ushSlice = 0;
    public short ushPartition = 0;
    public short ushEcho = 0;
    public short ushPhase = 0;
    public short ushRepetition = 0;
    public short ushSet = 0;
    public short ushSeg = 0;
    public short ushIda = 0;
    public short ushIdb = 0;
    public short ushIdc = 0;
    public short ushIdd = 0;
    public short ushIde = 0;
    /**
     * All numeric types are stored as doubles, one per sample, with the first dimension varying
     * fastest.
     */
    public double data[];
    public String message;
    public int datatype = 0;
    /**
     * dims[0] is the number of dimensions (0 to 7), dims[1..dims[0]] are their sizes, and the
     * remaining slots are sent as zero.
     */
    public int dims[];

    RTPacket(){
        dims = new int[8];

    }

    public void read(InputStream input) throws IOException{


        // The total packet length including the header; read uses it only to size a text payload.
        int bytes = readInt(input);

        code = readShort(input);

        source = readShort(input);

        dest = readShort(input);

        messID = readShort(input);

        replyToMessID = readShort(input);

        readShort(input); //skip
        messageTime = readInt(input);

        ushLine = readShort(input);
        ushAcquisition = readShort(input);
        ushSlice = readShort(input);
        ushPartition = readShort(input);
        ushEcho = readShort(input);
        ushPhase = readShort(input);
        ushRepetition = readShort(input);
        ushSet= readShort(input);
        ushSeg = readShort(input);
        ushIda = readShort(input);
        ushIdb = readShort(input);
        ushIdc = readShort(input);
        ushIdd = readShort(input);
        ushIde = readShort(input);

        datatype = readShort(input);

        // The product of the used sizes, kept as a long so that the overflow check below can catch
        // it.
        long count = 1;
        dims[0] = readShort(input);
        if (dims[0] < 0 || dims[0] > 7)
            throw new IOException("Invalid dimension count: " + dims[0]);

        int[] dimsD = new int[dims[0]];

        // All seven size slots are read so that the stream stays aligned; only the first dims[0]
        // of them count. For example, dims[0]=2 with sizes 64 and 32 gives count 2048, and
        // dims[0]=0 leaves count at 1.
        for (int i = 1; i < 8;  i++) {
            dims[i] = readShort(input);
            if (i <= dims[0]){                //also add to array with correct set of dims
                if (dims[i] < 0)
                    throw new IOException("Invalid dimension: " + dims[i]);
                dimsD[i-1] = dims[i];
                count *= dims[i];
                if (count > Integer.MAX_VALUE)
                    throw new IOException("Invalid packet size");
            }
        }
        readShort(input); //skip

        InputStream values;
        switch (datatype){
            case 4:
                // The whole payload is read into memory first, then decoded at two bytes per
                // sample.
                values = new ByteArrayInputStream(readBytes(input, count * 2));
                data = new double[(int) count];
                for  (int i =0; i < count; i++)
                    data[i] = readShort(values);
                break;
            case 8:
                values = new ByteArrayInputStream(readBytes(input, count * 4));
                data = new double[(int) count];
                for  (int i =0; i < count; i++)
                    data[i] = readInt(values);
                break;
            case 16:
                values = new ByteArrayInputStream(readBytes(input, count * 4));
                data = new double[(int) count];
                for  (int i =0; i < count; i++)
                    data[i] = readFloat(values);
                break;

            default:
                // The text length is the total length minus the 68 header bytes, so a total of 80
                // gives 12 bytes; a negative result is rejected by readBytes. Only the first line
                // is kept, decoded with the platform's default charset.
                int messageBytes = bytes -68;
                byte messageData[] = readBytes(input, messageBytes);


                ByteArrayInputStream bais = new ByteArrayInputStream(messageData);
                BufferedReader br = new BufferedReader(new InputStreamReader(bais));

                message = br.readLine();

                break;
        }

    }


    /**
     * Text packets return 0.0. The index is coord[0] + coord[1]*dims[1] + coord[2]*dims[1]*dims[2]
     * and so on; with dims 64x32, coord {3,2} gives 3+2*64=131.
     */
    public double getValue(int[] coord) throws ArrayIndexOutOfBoundsException {
        if (datatype == 0)
            return 0.0; //text packet
        if (coord.length != dims[0])
            throw new ArrayIndexOutOfBoundsException();

        int index=0;
        int multiplier = 1;
        for (int i=0; i < dims[0]; i++) {
            if (coord[i] >= dims[i+1])
                throw new ArrayIndexOutOfBoundsException();

            index += coord[i]*multiplier;
            multiplier *= dims[i+1];
        }

        return data[index];
    }

    /**
     * For numeric types the length is sample size times every used size plus the header; datatype
     * 4 with dims 64x32 gives 2*64*32+68=4164.
     */
    public void write(OutputStream out) throws IOException {
        DataOutputStream rtTransmit = new DataOutputStream(out);

        int bytes = 1;
        int dataCount = 1;
        // A text packet is described as a single dimension of size 1, and its length counts the
        // bytes in the default charset.
        if (datatype == 0){ //text packet
            bytes = message.getBytes().length;
            dims[0]=1;
            dims[1]=1;
        }
        else{
            switch (datatype){

                case 4 : bytes = 2;
                    break;
                case 16:
                case 8 : bytes = 4;
                    break;
            }


            for (int i=1; i  <= dims[0]; i++){
                dataCount *= dims[i];
                bytes *= dims[i];

            }
        }

        // Clears the unused size slots so that stale sizes from earlier use are not sent.
        for (int i = dims[0]+1; i < 8;  i++)
            dims[i] = 0;


        bytes+=68;

        writeInt(rtTransmit, bytes);
        writeShort(rtTransmit, code);
        writeShort(rtTransmit, source);
        writeShort(rtTransmit, dest);
        writeShort(rtTransmit, messID);
        writeShort(rtTransmit, replyToMessID);
        writeShort(rtTransmit, (short) 0); //skip
        writeInt(rtTransmit, messageTime);
        writeShort(rtTransmit, ushLine);
        writeShort(rtTransmit, ushAcquisition);
        writeShort(rtTransmit, ushSlice);
        writeShort(rtTransmit, ushPartition);
        writeShort(rtTransmit, ushEcho); //echo
        writeShort(rtTransmit, ushPhase); //phase;
        writeShort(rtTransmit, ushRepetition); //repetition
        writeShort(rtTransmit, ushSet);
        writeShort(rtTransmit, ushSeg);
        writeShort(rtTransmit, ushIda);
        writeShort(rtTransmit, ushIdb);
        writeShort(rtTransmit, ushIdc);
        writeShort(rtTransmit, ushIdd);
        writeShort(rtTransmit, ushIde);

        writeShort(rtTransmit, (short) datatype);

        for (int i = 0; i < 8; i++)
                writeShort(rtTransmit, (short) dims[i]);


        writeShort(rtTransmit, (short) 0); //skip


        if (datatype == 0) //text packet
             rtTransmit.write(message.getBytes(), 0, message.getBytes().length);

        else{

            // Each double is cast to the sample type, so integer types lose any fraction.
            for (int y = 0; y < dataCount; y++){
                switch (datatype){
                    case 4 :
                        writeShort(rtTransmit, (short) data[y]);
                        break;

                    case 8:
                        writeInt(rtTransmit, (int) data[y]);
                            break;

                    case 16:
                        writeFloat(rtTransmit, (float) data[y]);
                        break;

                }
            }
        }

    }

    /**
     * Loops because a single read may return fewer bytes than asked for, and end of stream throws.
     * Byte 0 is the least significant, so the bytes 0x44 0x10 0 0 give 4164.
     */
    public int readInt(InputStream in) throws IOException{
        byte inBuf[] = new byte[4];

        int i = 0;
        while (i!=4) {
            int n = in.read(inBuf, i, 4-i);
            if (n < 0)
                throw new EOFException();
            i += n;
        }
        return                 (inBuf[3] & 0xff) << 24 |
                (inBuf[2] & 0xff) << 16 |
                (inBuf[1] & 0xff) << 8 |
                inBuf[0] & 0xff;
    }

    /**
     * Same loop as readInt over two bytes; the cast to short sign-extends, so 0xFF 0xFF gives -1.
     */
    private short readShort(InputStream in) throws IOException {
        byte inBuf[] = new byte[2];
        int i = 0;
        while (i!=2) {
            int n = in.read(inBuf, i, 2-i);
            if (n < 0)
                throw new EOFException();
            i += n;
        }
        return (short) ( (inBuf[1] & 0xff) << 8 | inBuf[0] & 0xff);
    }

    public float readFloat(InputStream in) throws IOException {
        int i = readInt(in);
        return Float.intBitsToFloat(i);
    }

    /**
     * Reads in 8 KB chunks so that memory grows only as bytes actually arrive instead of being
     * allocated up front for a declared length.
     */
    private byte[] readBytes(InputStream in, long length) throws IOException {
        if (length < 0 || length > Integer.MAX_VALUE)
            throw new IOException("Invalid packet length: " + length);
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        long remaining = length;
        while (remaining > 0) {
            int n = in.read(chunk, 0, (int) Math.min(chunk.length, remaining));
            if (n < 0)
                throw new EOFException();
            buffer.write(chunk, 0, n);
            remaining -= n;
        }
        return buffer.toByteArray();
    }


    /**
     * Writes the low byte first, mirroring readInt.
     */
    private void writeInt(DataOutputStream out, int i) throws IOException {
        out.writeByte(i & 0xff);
        out.writeByte((i >> 8) & 0xff);
        out.writeByte((i >> 16) & 0xff);
        out.writeByte((i >> 24) & 0xff);
    }

    private void writeShort(DataOutputStream out, short s) throws IOException{
        out.writeByte(s & 0xff);
        out.writeByte((s >> 8) & 0xff);
    }

    /**
     * Sends the float's raw IEEE bits, which readFloat turns back with intBitsToFloat.
     */
    private void writeFloat(DataOutputStream out, float f) throws IOException {
        writeInt(out, (Float.floatToIntBits(f)));
    }


}

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

/*
 Stand-in for the real-time feedback server: listens on a port of this machine, sends the ROI
 definitions given as arguments to the plug-in that connects, then prints every packet it
 receives until the plug-in disconnects.
 Usage: FeedbackServer port [index x y z radius]...
 */
class FeedbackServer
{
    public static void main(String[] args) throws IOException {
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 1, InetAddress.getLoopbackAddress());
        System.out.println("Waiting on port " + args[0]);
        Socket client = server.accept();
        server.close();
        System.out.println("Connected to " + client.getInetAddress().getHostAddress());

        for (int i = 1; i + 4 < args.length; i += 5) {
            RTPacket roi = new RTPacket();
            roi.code = 256;
            roi.messID = (short) (i/5 + 1);
            roi.datatype = 16;
            roi.dims[0] = 1;
            roi.dims[1] = 5;
            roi.data = new double[5];
            for (int j = 0; j < 5; j++)
                roi.data[j] = Double.parseDouble(args[i + j]);
            roi.write(client.getOutputStream());
            System.out.println("Sent ROI " + Arrays.toString(roi.data));
        }

        InputStream in = client.getInputStream();
        while (true) {
            RTPacket packet = new RTPacket();
            try {
                packet.read(in);
            }
            catch (IOException e) {
                System.out.println("Disconnected");
                return;
            }
            String line = "messID " + packet.messID + " code " + packet.code + " repetition " + packet.ushRepetition;
            if (packet.datatype == 0)
                line += " text " + packet.message;
            else
                line += " dims " + Arrays.toString(Arrays.copyOfRange(packet.dims, 1, packet.dims[0] + 1))
                        + " values " + Arrays.toString(Arrays.copyOf(packet.data, Math.min(8, packet.data.length)));
            System.out.println(line);
        }
    }
}

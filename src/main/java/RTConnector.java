/*
 * Opens a TCP connection to the given host and port and runs a thread that reads RTPackets from it
 * and hands each to the parent, while sendMessage writes outgoing packets on the same socket. A
 * volatile flag marks the link as live: it is set only when the socket opens and is cleared by
 * close, a failed read or a failed send, which ends the read loop.
 */
import java.io.IOException;
import java.net.Socket;

class RTConnector extends Thread
/*
    Sets up the connection on which the RTPackets are send and
    listens for other packets arriving from the server.
*/
{
    private RT_Image_Loader parent;
    Socket rtFeedback;
    volatile boolean isAlive;
    /**
     * Stamped on each outgoing packet and then incremented, starting at 1; being a short, it wraps
     * to negative after 32767.
     */
    short messID;

    RTConnector(RT_Image_Loader parent, String host, int port){
        messID = 1;
        this.parent = parent;
        try {
            rtFeedback = new Socket(host, port);
            isAlive = true;
            // The thread starts only after the socket has opened, so run never reads from a null
            // socket.
            this.start();

        } catch (IOException ex) {
            isAlive = false;
            rtFeedback =null;
            System.out.println("Cannot open: " + host + " "+ port);
            parent.reportFeedbackClosure("Cannot open: " + host + " "+ port, true);
            ex.printStackTrace();
        }

    }

    public void run(){
        RTPacket feedback;
                while (isAlive) {
                    try {
                        feedback = new RTPacket();

                        // Blocks until a whole packet has arrived; a closed socket or end of
                        // stream raises an IOException, which ends the loop.
                        feedback.read(rtFeedback.getInputStream());
                        parent.reportFeedbackPacket(feedback);

                    } catch (IOException ex) {
                        // close() and a failed send have reported the closure already
                        if (isAlive)
                            parent.reportFeedbackClosure(ex.toString(),false);
                        isAlive = false;
                    }
                }

    }

    public boolean isConnected(){
        return isAlive;
    }

    /**
     * Synchronized so that concurrent senders cannot share an ID or interleave packet bytes; when
     * the link is down the message is dropped without an error.
     */
    public synchronized  void sendMessage(RTPacket message) throws IOException{
        if (!isAlive)
            return;
        try{
            message.messID = messID;
            messID++;
            message.write(rtFeedback.getOutputStream());
        }catch (IOException ex){
            isAlive=false;

           parent.reportFeedbackClosure(ex.toString(),false);
            throw ex;
        }
    }

    public void close(){
        isAlive = false;
        try {
            if (rtFeedback != null)
                rtFeedback.close();
        }catch (IOException ex){}

        // The parent is told of the closure here even when the socket never opened.
        parent.reportFeedbackClosure("",false);
    }
}

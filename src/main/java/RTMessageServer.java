/*
 * Listens on a port with a thread of lowered priority, accepts one client and passes each text
 * line it sends to the parent. The run loop switches on isConnected between waiting in accept and
 * reading lines. Once a client is accepted the listening socket is closed, so after that client
 * disconnects the next accept fails and the thread ends. stopServer clears the flag and closes
 * both sockets, which unblocks whichever call the loop is waiting in.
 */
import ij.ImagePlus;
import ij.process.ImageProcessor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

/*
 Class to accept a single connection and pass the text lines it receives to the parent for interpretation.
 */

class RTMessageServer extends Thread
{
    private RT_Image_Loader parent;
    private String command;
    private ImagePlus imp;
    private ImageProcessor ip;
    private ServerSocket rtServer;
    private Socket rtConnection;
    private volatile boolean isAlive;
    private boolean isConnected;
    private BufferedReader dataInput;

    RTMessageServer(RT_Image_Loader parent, int port){
        this.parent = parent;
        isAlive = true;
        isConnected = false;
        // Lowers the priority by two, but never below the minimum.
        setPriority(Math.max(getPriority()-2, Thread.MIN_PRIORITY));
        try {
            rtServer = new ServerSocket(port);
        }catch (IOException ex){
            System.out.println("Create err: "+ ex);
            ex.printStackTrace();
            isAlive = false;
            parent.reportClosure();
        }

        // Started even when the server socket could not be created; run then exits at once because
        // isAlive is already false.
        this.start();
    }

    public void stopServer(){
        isAlive = false;
        try {
            if (rtServer!=null )
                rtServer.close();
            if (rtConnection!=null )
                rtConnection.close();
        }catch (IOException ex){}
        isConnected = false;
    }


    public void run() {

        while (isAlive) {
            if (!isConnected){ //no connection yet
                try {

                    rtConnection = rtServer.accept();

                    isConnected = true;

                    dataInput = new BufferedReader(new InputStreamReader(
                            rtConnection.getInputStream()));
                    // Closing the listener means no second client is ever accepted.
                    rtServer.close();
                    parent.reportConnection(rtConnection.getInetAddress().getHostAddress());

                } catch (SocketTimeoutException ste) {
                    // A timeout leaves isConnected false, so the loop simply tries accept again.
                    ste.printStackTrace();
                } catch (IOException exc) {
                    System.out.println("IO Exception");
                    exc.printStackTrace();
                    isAlive = false;
                }
            }

            else{ //is connected
                try{
                    // readLine blocks until a line arrives; null means the client closed its side
                    // of the stream.
                    String line = dataInput.readLine();
                    if (line!=null)
                        parent.reportMessage(line);
                    else{
                        isConnected= false;
                        System.out.println("disconnected");
                        parent.reportClosure();
                        rtConnection.close();
                    }
                }catch (IOException e){
                    System.out.println("exception : "+e);
                    e.printStackTrace();
                    isConnected = false;
                    // A failed read ends the connection as a closed stream does, unless stopServer
                    // closed it.
                    if (isAlive) {
                        parent.reportClosure();
                        try { rtConnection.close(); }catch (IOException ex){}
                    }
                }
            }
            // Gives other threads a turn between iterations, because this loop can spin.
            Thread.yield();
        }
    }
}

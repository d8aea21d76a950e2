package com.bravimex.apps.library;

import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.UUID;

public class TCPClient {


    public interface OnMessageReceived {
        public void messageReceived(int tcpServerId, String message, String guid);
    }


    private boolean badSocket = false;

    private volatile boolean socketActive = false;

    private String ipad;
    private Socket socket;

    /**
     * Random per instance. Listeners use it to tell several clients apart.
     */
    private String socketGuid;

    // message to send to the server
    private PrintWriter out;
    // sent message received from the server
    private BufferedReader in;
    // message read from server
    private String serverMessage = null;

    /**
     * Listener for when messages are received
     */
    private OnMessageReceived mMessageListener = null;

    private int tcpServerId = 0;


    /**
     * Connects immediately and blocks, so on Android this must not run on the main thread. On
     * failure badSocket is set and socket is null, so check getBadSocket before calling run.
     */
    public TCPClient(String ipad, int port) {
        socketGuid = UUID.randomUUID().toString();
        this.ipad = ipad;
        try {
            socket = new Socket(ipad, port);
        } catch (IOException e) {
            e.printStackTrace();
            badSocket = true;
            socket = null;
        }
        Log.d("New Client", "Client connected with address!");
    }

    public TCPClient(Socket socket) {

        this.socket = socket;
        socketGuid = UUID.randomUUID().toString();
        Log.d("New Client", "Client connected with a socket!");

    }

    /**
     * Stops the read loop by closing the socket, which ends a blocked read
     */

    public void disconnect() {

        socketActive = false;

        Socket theSocket = socket;
        if (theSocket != null) {
            try {
                theSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    public boolean getBadSocket() {

        return badSocket;

    }

    public boolean getServerRunning() {
        return socketActive;
    }


    public String getSocketGuid() {

        return socketGuid;

    }

    public int getTcpServerId() {

        return tcpServerId;

    }

    /**
     * Blocks the calling thread for the life of the connection. Afterwards the socket is closed
     * and dropped, so an instance cannot be run twice.
     */
    public void run() {

        socketActive = true;

        if (ipad != null) {
            Log.d("Socket Start", "Running Socket Client (" + ipad + ")");
        } else {
            Log.d("Socket Start", "Running Socket Client from Existing Socket");
        }

        try {
            //send the message to the server
            out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), true);

            //receive the message which the server sends back
            in = new BufferedReader(new InputStreamReader(socket.getInputStream()));

            //in this while the client listens for the messages sent by the server
            while (socketActive) {
                // readLine blocks; disconnect() closes the socket, which ends it
                serverMessage = in.readLine();
                if (serverMessage == null)
                    break; // the peer closed the connection

                if (serverMessage != null && mMessageListener != null && socketActive) {
                    //notify the listener
                    mMessageListener.messageReceived(tcpServerId, serverMessage.trim(), socketGuid);
                }
                Log.d("Client Message", serverMessage);
                serverMessage = null;

            }

        } catch (Exception e) {
            e.printStackTrace();
            badSocket = true;
            socketActive = false;
        }
        socketActive = false;

        try {

            socket.close();

        } catch (IOException e) {

            e.printStackTrace();
            badSocket = true;

        }

        socket = null;


    }

    //Sends a message to the server
    public void sendMessage(String message) {
        if (ipad != null) {
            Log.d("Socket Message", "Sending (" + ipad + "): " + message);
        } else {
            Log.d("Socket Message", "Sending: " + message);
        }


        // out exists only once run() has started, so earlier sends are dropped. checkError also
        // reports any previous write failure.
        if (out != null && !out.checkError()) {
            out.println(message);
            out.flush();
        } else {
            Log.e("Socket Message", "SEND FAIL!");
        }
    }

    public void setMessageRecievedListener(OnMessageReceived listener) {
        mMessageListener = listener;
    }

    public void setTcpServerId(int id) {

        tcpServerId = id;

    }

}

/*
 * Accepts TCP connections on one port and hands each line a client sends to a single listener,
 * tagged with that client's guid, while broadcastMessage writes a line to connected clients. The
 * constructor binds immediately. run() then loops on accept on the caller's thread, wraps each
 * socket in a TCPClient, records it in the clients map and starts a SocketThread for its read
 * loop. That map is written by the accept thread, by each client's thread on exit and by
 * disconnect(), hence the concurrent map. disconnect() closes the listening socket, which ends
 * run(), and then every client.
 */
package com.bravimex.apps.library;

import android.util.Log;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TCPServer {

    public interface OnMessageReceived {
        public void messageReceived(String message, String originalHost);
    }

    private ServerSocket serverSocket;

    private boolean badSocket = false;

    /**
     * Copied into each client as it is accepted, so changing it later does not reach clients
     * already running.
     */
    private int tcpServerId = 0;

    private OnMessageReceived mMessageListener = null;

    // connected clients and their sockets, so disconnect can close them
    private final Map<TCPClient, Socket> clients = new ConcurrentHashMap<>();

    /**
     * Binds at once. On failure badSocket is set, so check getBadSocket before calling run.
     */
    public TCPServer(int port) {
        try {
            serverSocket = new ServerSocket(port);
        } catch (IOException e) {
            e.printStackTrace();
            badSocket = true;
            serverSocket = null;
        }
    }

    public boolean getBadSocket() {
        return badSocket;
    }

    public int getTcpServerId() {
        return tcpServerId;
    }

    public void setTcpServerId(int id) {
        tcpServerId = id;
    }

    public void setMessageRecievedListener(OnMessageReceived listener) {
        mMessageListener = listener;
    }

    /**
     * Blocks the calling thread, accepting clients until disconnect() is called. Each line from a
     * client goes to the listener with that client's guid.
     */
    public void run() {
        if (serverSocket == null)
            return;

        Log.d("Socket Server", "Running Socket Server on port " + serverSocket.getLocalPort());

        // Once disconnect() closes the socket, accept() throws. The catch stays quiet because the
        // socket is closed, and this condition then ends the loop.
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                final TCPClient client = new TCPClient(socket);
                client.setTcpServerId(tcpServerId);
                // The client's own tcpServerId argument is dropped. mMessageListener is read at
                // each message, so a listener set after a client connected still receives that
                // client's lines.
                client.setMessageRecievedListener(new TCPClient.OnMessageReceived() {
                    @Override
                    public void messageReceived(int tcpServerId, String message, String guid) {
                        if (mMessageListener != null)
                            mMessageListener.messageReceived(message, guid);
                    }
                });
                clients.put(client, socket);

                // Removing the client when its read loop returns keeps broadcastMessage from
                // writing to clients that have finished.
                new SocketThread(client) {
                    @Override
                    public void run() {
                        super.run();
                        clients.remove(client);
                    }
                }.start();
            } catch (IOException e) {
                if (!serverSocket.isClosed())
                    e.printStackTrace();
            }
        }

        Log.d("Socket Server", "Socket Server stopped");
    }

    /**
     * Sends a line to every client but the one whose guid is originalHost (to all when null).
     */
    public void broadcastMessage(String message, String sender, String originalHost) {
        Log.d("Socket Server", "Broadcast from " + sender + ": " + message);

        for (TCPClient client : clients.keySet()) {
            if (originalHost == null || !originalHost.contentEquals(client.getSocketGuid()))
                client.sendMessage(message);
        }
    }

    /**
     * Closes the server and its clients, so run() returns.
     */
    public void disconnect() {
        try {
            if (serverSocket != null)
                serverSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        for (Map.Entry<TCPClient, Socket> entry : clients.entrySet()) {
            entry.getKey().disconnect();
            try {
                entry.getValue().close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Cleared after closing so a later broadcast finds no clients. Client threads that end
        // afterwards call remove on the now empty map, which the concurrent map accepts.
        clients.clear();
    }

    /**
     * Runs a client's read loop on its own thread.
     */
    public static class SocketThread extends Thread {
        private final TCPClient client;

        public SocketThread(TCPClient client) {
            this.client = client;
        }

        @Override
        public void run() {
            client.run();
        }
    }
}

package com.bravimex.webapp.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Issue 9: TCP server and client, native GET and printing without a launcher, all on 127.0.0.1 (JOBS.md T1, T2, T4, T5). */
public class NetworkTest extends AppTestSupport {
    private static final Pattern MESSAGE = Pattern.compile("javascript:wacRecieveSocketMessage\\((\\d+),'(.*)','([0-9a-f-]{36})'\\);");

    @Test
    public void tcpServerTalksWithItsClientsAndClosesItsPort() throws Exception {
        launch();
        int port = freePort(), port2 = freePort();
        wai().createTcpSocket(port);
        assertEquals("javascript:wacTcpSocketCreated(1);", lastUrl());
        // a second server runs beside the first
        wai().createTcpSocket(port2);
        assertEquals("javascript:wacTcpSocketCreated(2);", lastUrl());
        try (Socket a = client(port); Socket b = client(port); Socket c = client(port2)) {
            send(a, "hello");
            String guidA = waitForMessage(1, "hello");
            send(a, "world");
            assertEquals(guidA, waitForMessage(1, "world"));
            send(c, "second");
            waitForMessage(2, "second");
            send(b, "from b");
            String guidB = waitForMessage(1, "from b");

            BufferedReader inA = reader(a), inB = reader(b);
            wai().sendTcpSocketMessage(1, "to all", null);
            assertEquals("to all", inA.readLine());
            assertEquals("to all", inB.readLine());
            // a message is not sent back to the client it came from
            wai().sendTcpSocketMessage(1, "not to b", guidB);
            wai().sendTcpSocketMessage(1, "to b", guidA);
            assertEquals("not to b", inA.readLine());
            assertEquals("to b", inB.readLine());

            wai().closeTcpSocket(1);
            assertNull(inA.readLine());
            // the socket stops listening once the server's blocked accept() has woken up
            assertTrue(waitFor(() -> {
                try (Socket late = client(port)) {
                    return false;
                } catch (Exception refused) {
                    return true;
                }
            }));
        }
        wai().closeTcpSocket(2);
    }

    @Test
    public void tcpClientConnectsTalksAndEndsWhenThePeerCloses() throws Exception {
        launch();
        try (ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            server.setSoTimeout(5000);
            wai().connectToTcpServer("127.0.0.1", server.getLocalPort(), 5);
            assertEquals("javascript:wacTcpSocketConnected(1,5);", lastUrl());
            try (Socket peer = server.accept()) {
                peer.setSoTimeout(5000);
                send(peer, "ping");
                waitForMessage(1, "ping");
                wai().sendTcpSocketMessage(1, "pong", null);
                assertEquals("pong", reader(peer).readLine());
                // the peer hangs up: the app's client ends its loop and closes its side
                peer.shutdownOutput();
                assertNull(reader(peer).readLine());
            }
        }
        // a refused connection sends nothing and returns at once
        long start = System.currentTimeMillis();
        wai().connectToTcpServer("127.0.0.1", freePort(), 6);
        assertTrue(System.currentTimeMillis() - start < 3000);
        assertTrue(lastUrl().startsWith("javascript:wacRecieveSocketMessage(1,"));
    }

    @Test
    public void nativeGetSendsTheFirstLineOrNothing() throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", exchange -> {
            byte[] body = "first line\nsecond line\n".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        http.start();
        try {
            launch();
            // a running TCP server must not hold up the app's other background work
            wai().createTcpSocket(freePort());
            wai().nativeGet("cb", "http://127.0.0.1:" + http.getAddress().getPort() + "/page");
            assertEquals("javascript:wacNativeGetBack('cb','first line');", waitForUrl("javascript:wacNativeGetBack('cb'"));
            wai().nativeGet("dead", "http://127.0.0.1:" + freePort() + "/");
            assertEquals("javascript:wacNativeGetBack('dead','');", waitForUrl("javascript:wacNativeGetBack('dead'"));
        } finally {
            http.stop(0);
            wai().closeTcpSocket(1);
        }
    }

    @Test
    public void printRawWithoutALauncherSendsTheTextToThePage() {
        launch();
        assertFalse(wai().supportsRawPrinting());
        wai().printRaw("channels", false, "label", "YmFzZTY0");
        assertEquals("javascript:printContent('label','YmFzZTY0')", lastUrl());
    }

    /** Waits for the page to be sent the line from socket id; returns the sender's guid. */
    private String waitForMessage(int id, String line) {
        Matcher m = MESSAGE.matcher(waitForUrl("javascript:wacRecieveSocketMessage(" + id + ",'" + line + "'"));
        assertTrue(lastUrl(), m.matches());
        return m.group(3);
    }

    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }

    private static Socket client(int port) throws Exception {
        Socket s = new Socket(InetAddress.getLoopbackAddress(), port);
        s.setSoTimeout(5000);
        return s;
    }

    private static void send(Socket s, String line) throws Exception {
        new PrintWriter(s.getOutputStream(), true).println(line);
    }

    private static BufferedReader reader(Socket s) throws Exception {
        return new BufferedReader(new InputStreamReader(s.getInputStream()));
    }
}

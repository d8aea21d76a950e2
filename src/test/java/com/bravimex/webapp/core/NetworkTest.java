/*
 * These tests cover the app's TCP server and client, native GET and raw printing with no launcher,
 * all against plain Java sockets and an HttpServer on loopback. The page side is observed only
 * through the javascript: URLs the app loads, read with lastUrl, waitForUrl or fromPageThread.
 * Socket callbacks are posted to the main looper, so fromPageThread makes the calls off the main
 * thread and then drains that looper. waitForMessage parses each message callback to get the guid
 * the app gave the sending client, and later sends use that guid to pick recipients.
 */
package com.bravimex.webapp.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** TCP server and client, native GET and printing without a launcher, all on 127.0.0.1. */
public class NetworkTest extends AppTestSupport {
    /**
     * Group 1 is the socket id, group 2 is the line received and group 3 is the 36-character
     * sender guid.
     */
    private static final Pattern MESSAGE = Pattern.compile("javascript:wacRecieveSocketMessage\\((\\d+),'(.*)','([0-9a-f-]{36})'\\);");

    @Test
    public void tcpServerTalksWithItsClientsAndClosesItsPort() throws Exception {
        launch();
        int port = freePort(), port2 = freePort();
        // a second server runs beside the first; each gets its own id
        assertEquals(Arrays.asList("javascript:wacTcpSocketCreated(1);", "javascript:wacTcpSocketCreated(2);"),
                fromPageThread(() -> { wai().createTcpSocket(port); wai().createTcpSocket(port2); }));
        // Clients a and b connect to server 1, and c connects to server 2.
        try (Socket a = client(port); Socket b = client(port); Socket c = client(port2)) {
            send(a, "hello");
            String guidA = waitForMessage(1, "hello");
            send(a, "world");
            // Two lines from the same connection carry the same guid.
            assertEquals(guidA, waitForMessage(1, "world"));
            send(c, "second");
            waitForMessage(2, "second");
            send(b, "from b");
            String guidB = waitForMessage(1, "from b");

            BufferedReader inA = reader(a), inB = reader(b);
            // A null guid means every client of server 1 receives the line.
            wai().sendTcpSocketMessage(1, "to all", null);
            assertEquals("to all", inA.readLine());
            assertEquals("to all", inB.readLine());
            // a message is not sent back to the client it came from
            wai().sendTcpSocketMessage(1, "not to b", guidB);
            // Excluding guidA leaves b as the only recipient.
            wai().sendTcpSocketMessage(1, "to b", guidA);
            assertEquals("not to b", inA.readLine());
            assertEquals("to b", inB.readLine());

            wai().closeTcpSocket(1);
            // After the server is closed, the client's reader sees end of stream, returned as
            // null.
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
        // Closing server 2 here stops its thread, which would otherwise outlive the test.
        wai().closeTcpSocket(2);
    }

    @Test
    public void tcpClientConnectsTalksAndEndsWhenThePeerCloses() throws Exception {
        launch();
        try (ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            // The timeout makes accept() fail after five seconds, so the test cannot hang if the
            // app never connects.
            server.setSoTimeout(5000);
            int port = server.getLocalPort();
            // The app numbers its clients 1 and 2, and each callback echoes back the second
            // argument it was given.
            assertEquals(Arrays.asList("javascript:wacTcpSocketConnected(1,5);", "javascript:wacTcpSocketConnected(2,6);"),
                    fromPageThread(() -> { wai().connectToTcpServer("127.0.0.1", port, 5); wai().connectToTcpServer("127.0.0.1", port, 6); }));
            try (Socket peer = server.accept(); Socket peer2 = server.accept()) {
                peer.setSoTimeout(5000);
                peer2.setSoTimeout(5000);
                send(peer, "ping");
                waitForMessage(1, "ping");
                wai().sendTcpSocketMessage(1, "pong", null);
                assertEquals("pong", reader(peer).readLine());
                // the page closes the second client: its peer sees the end at once
                wai().closeTcpSocket(2);
                assertNull(reader(peer2).readLine());
                // the peer hangs up: the app's client ends its loop and closes its side
                peer.shutdownOutput();
                // Null means the app closed its side after the peer shut down its output.
                assertNull(reader(peer).readLine());
            }
        }
        // a refused connection sends nothing and returns at once
        long start = System.currentTimeMillis();
        wai().connectToTcpServer("127.0.0.1", freePort(), 6);
        assertTrue(System.currentTimeMillis() - start < 3000);
        // The last URL is still the earlier message from client 1, which shows the refused connect
        // sent no callback.
        assertTrue(lastUrl().startsWith("javascript:wacRecieveSocketMessage(1,"));
    }

    @Test
    public void nativeGetSendsTheFirstLineOrNothing() throws Exception {
        // Backlog 0 leaves the queue length to the system default.
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", exchange -> {
            // The body has two lines, but only the first is expected back on the page.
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
            // The port is closed by the time of the call, so the request fails and the callback
            // gets an empty string.
            wai().nativeGet("dead", "http://127.0.0.1:" + freePort() + "/");
            assertEquals("javascript:wacNativeGetBack('dead','');", waitForUrl("javascript:wacNativeGetBack('dead'"));
        } finally {
            http.stop(0);
            // The server created above got id 1 and is closed here even when an assertion fails.
            wai().closeTcpSocket(1);
        }
    }

    @Test
    public void printRawWithoutALauncherSendsTheTextToThePage() {
        launch();
        assertFalse(wai().supportsRawPrinting());
        wai().printRaw("channels", false, "label", "YmFzZTY0");
        // With no launcher, the label and data go to the page's printContent function unchanged.
        assertEquals("javascript:printContent('label','YmFzZTY0')", lastUrl());
    }

    /**
     * Makes the page's calls on a thread of its own, as the WebView's bridge does, then runs the main thread's
     * waiting tasks one by one and gives each socket callback that they send to the page.
     */
    private List<String> fromPageThread(Runnable calls) throws Exception {
        Thread page = new Thread(calls);
        page.start();
        // Joining first means every call has queued its main-thread work before the draining
        // starts.
        page.join();
        List<String> urls = new ArrayList<>();
        String seen = shadowOf(webView()).getLastLoadedUrl();
        while (!shadowOf(Looper.getMainLooper()).isIdle()) {
            // Running one task at a time lets each loaded URL be seen before a later task replaces
            // it.
            shadowOf(Looper.getMainLooper()).runOneTask();
            String url = shadowOf(webView()).getLastLoadedUrl();
            // Only TCP socket callbacks are kept, and a URL equal to the one before is not counted
            // twice.
            if (!url.equals(seen) && url.startsWith("javascript:wacTcpSocket"))
                urls.add(url);
            seen = url;
        }
        return urls;
    }

    /** Waits for the page to be sent the line from socket id; returns the sender's guid. */
    private String waitForMessage(int id, String line) {
        Matcher m = MESSAGE.matcher(waitForUrl("javascript:wacRecieveSocketMessage(" + id + ",'" + line + "'"));
        assertTrue(lastUrl(), m.matches());
        return m.group(3);
    }

    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            // The socket is closed on return, so the port is free for the app or a test client to
            // bind.
            return s.getLocalPort();
        }
    }

    private static Socket client(int port) throws Exception {
        Socket s = new Socket(InetAddress.getLoopbackAddress(), port);
        // The read timeout turns a missing reply into a failing readLine instead of a blocked
        // test.
        s.setSoTimeout(5000);
        return s;
    }

    private static void send(Socket s, String line) throws Exception {
        // Autoflush sends the line as soon as println returns.
        new PrintWriter(s.getOutputStream(), true).println(line);
    }

    private static BufferedReader reader(Socket s) throws Exception {
        return new BufferedReader(new InputStreamReader(s.getInputStream()));
    }
}

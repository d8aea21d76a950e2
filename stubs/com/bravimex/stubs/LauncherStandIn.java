// Stand-in for the maker's launcher, a program on the local network that shares resources (a raw printer) with apps.
// It answers the line "shares" with one JSON line and records each "print <channels>" line it receives.
package com.bravimex.stubs;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

public class LauncherStandIn {
    public static final String PRINTER_NAME = "Sample Receipt Printer";
    public static final String PRINTER_CONFIG_BASE64 = Base64.getEncoder()
            .encodeToString("{\"type\":\"escpos\",\"width\":48}".getBytes(StandardCharsets.UTF_8));

    private static ServerSocket server;
    private static final List<String> printJobs = new ArrayList<>();

    /** Listens on all addresses of this machine (tests run it inside their own network namespace). */
    public static synchronized void start(int port) throws Exception {
        if (server != null)
            return;
        final ServerSocket ss = new ServerSocket(port);
        server = ss;
        Thread t = new Thread(() -> {
            while (!ss.isClosed()) {
                try {
                    Socket s = ss.accept();
                    Thread c = new Thread(() -> serve(s));
                    c.setDaemon(true);
                    c.start();
                } catch (Exception e) {
                    // closed by stop()
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    public static synchronized void stop() {
        try {
            if (server != null)
                server.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        server = null;
    }

    /** The channels of each "print" line received, oldest first. */
    public static synchronized List<String> printJobs() {
        return new ArrayList<>(printJobs);
    }

    public static synchronized void clear() {
        printJobs.clear();
    }

    private static void serve(Socket s) {
        try (Socket socket = s) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            PrintWriter out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
            String line;
            while ((line = in.readLine()) != null) {
                if (line.equals("shares")) {
                    out.println("{\"hostName\":\"Sample Launcher\",\"hasRawPrinter\":true,\"rawPrinterName\":\""
                            + PRINTER_NAME + "\",\"rawPrinterConfig\":\"" + PRINTER_CONFIG_BASE64 + "\"}");
                } else if (line.startsWith("print ")) {
                    synchronized (LauncherStandIn.class) {
                        printJobs.add(line.substring(6));
                    }
                }
            }
        } catch (Exception e) {
            // the app hung up
        }
    }
}

/*
 * Discovers launchers on the local network, records what each one shares, and sends them print
 * jobs. The constructor starts a background thread that runs a LANPortScanner on LAUNCHER_PORT.
 * When the scanner reports hosts, a second thread asks each host in turn through sendLine, and
 * askForShares turns the one JSON reply line into a LauncherSharedResource. Results collect in
 * foundShares, which is guarded by its own monitor because scan threads write it while callers
 * read it through getFoundShares. printRaw uses the same one-line socket exchange but never waits
 * for an answer.
 */
package com.bravimex.apps.library;

import android.util.Log;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;

/**
 * Finds the resources (such as a raw printer) that the maker's launcher shares with apps on the
 * local network. A launcher listens on LAUNCHER_PORT and answers one line per request:
 * "shares" gets one JSON line describing what it shares, "print <channels>" prints.
 */
public class AALSharedResHelper {
    public static final int LAUNCHER_PORT = 8765;

    private static final int SCAN_TIMEOUT = 5000;
    /**
     * In milliseconds, used both as the connect limit and as the read limit, so one silent host
     * can hold up the query loop for about six seconds.
     */
    private static final int SOCKET_TIMEOUT = 3000;

    /**
     * Shares found so far, at most one per host address; every read and write synchronizes on this
     * list.
     */
    private final ArrayList<LauncherSharedResource> foundShares = new ArrayList<>();

    public AALSharedResHelper() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                new LANPortScanner(LAUNCHER_PORT, SCAN_TIMEOUT, new LANPortScanner.OnScanCompleteListener() {
                    @Override
                    public void scanComplete(ArrayList<String> ips) {
                        // the scanner's list may still grow, so work on a copy
                        final ArrayList<String> hosts = new ArrayList<>(ips);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Hosts are asked one after another on this single thread, so a
                                // slow host delays those after it; each host's failure is logged
                                // inside askForShares and does not stop the loop.
                                for (String host : hosts)
                                    askForShares(host);
                            }
                        }).start();
                    }
                });
            }
        }).start();
    }

    private void askForShares(String hostAddress) {
        try {
            // A null reply means the launcher closed the connection without sending a line, and
            // nothing is recorded then.
            String reply = sendLine(hostAddress, "shares", true);
            if (reply == null)
                return;

            JSONObject json = new JSONObject(reply);
            // Missing fields fall back: the host name to the address, the printer flag to false,
            // and the printer name and config to empty strings. A reply that is not a JSON object
            // throws and is logged below.
            LauncherSharedResource share = new LauncherSharedResource(hostAddress, json.optString("hostName", hostAddress),
                    json.optBoolean("hasRawPrinter", false), json.optString("rawPrinterName", ""),
                    json.optString("rawPrinterConfig", ""));

            // The duplicate check and the add run under one lock, so two threads reporting the
            // same host cannot both add it.
            synchronized (foundShares) {
                // the scanner may report twice, so keep one share per host
                for (LauncherSharedResource found : foundShares) {
                    if (found.getHostAddress().contentEquals(hostAddress))
                        return;
                }
                foundShares.add(share);
            }
            Log.d("AALSharedRes", "Launcher found at " + hostAddress);
        } catch (Exception e) {
            Log.d("AALSharedRes", "No launcher share at " + hostAddress + ": " + e);
        }
    }

    /**
     * Sends one line to a launcher and, if asked, returns its one line answer.
     */
    private static String sendLine(String hostAddress, String line, boolean readReply) throws Exception {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(hostAddress, LAUNCHER_PORT), SOCKET_TIMEOUT);
            socket.setSoTimeout(SOCKET_TIMEOUT);

            // Auto-flush on println pushes the line out before the socket closes, which matters
            // when no reply is read.
            PrintWriter out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"), true);
            out.println(line);

            if (!readReply)
                return null;

            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            // Only the first line of the answer is returned; a read that takes longer than
            // SOCKET_TIMEOUT throws instead.
            return in.readLine();
        } finally {
            socket.close();
        }
    }

    public ArrayList<LauncherSharedResource> getFoundShares() {
        synchronized (foundShares) {
            // A copy is returned so callers can iterate over it while scan threads keep adding.
            return new ArrayList<>(foundShares);
        }
    }

    /**
     * Runs on a new thread and does not read the launcher's answer; a failure is only logged, so
     * the caller never learns whether printing worked.
     */
    public void printRaw(final String hostAddress, final String encodedPrintChannels) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    sendLine(hostAddress, "print " + encodedPrintChannels, false);
                } catch (Exception e) {
                    Log.e("AALSharedRes", "Print to " + hostAddress + " failed: " + e);
                }
            }
        }).start();
    }

    /**
     * Record of one launcher's reply, keyed by the address it was reached at; nothing changes it
     * after construction.
     */
    public static class LauncherSharedResource {
        private String hostAddress;
        private String hostName;
        private boolean hasRawPrinter;
        private String rawPrinterName;
        private String rawPrinterConfigBase64;

        public LauncherSharedResource(String hostAddress, String hostName, boolean hasRawPrinter, String rawPrinterName, String rawPrinterConfigBase64) {
            this.hostAddress = hostAddress;
            this.hostName = hostName;
            this.hasRawPrinter = hasRawPrinter;
            this.rawPrinterName = rawPrinterName;
            this.rawPrinterConfigBase64 = rawPrinterConfigBase64;
        }

        public String getHostAddress() {
            return hostAddress;
        }

        public String getHostName() {
            return hostName;
        }

        public boolean getHasRawPrinter() {
            return hasRawPrinter;
        }

        public String getRawPrinterName() {
            return rawPrinterName;
        }

        public String getRawPrinterConfigBase64() {
            return rawPrinterConfigBase64;
        }
    }
}

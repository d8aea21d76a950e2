package com.bravimex.apps.library;

import android.os.AsyncTask;
import android.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Probes ports .1 through .255 of the local IPv4 /24 and reports the addresses that accept a
 * connection.
 */
public class LANPortScanner {
    //This class will scan the local LAN looking for a port open.
    private OnScanCompleteListener listener = null;
    private ArrayList<String> foundIps = new ArrayList<>();
    private int scansRemaining = 255;
    private int ourPort = 0;
    private volatile boolean doneIterating = false;
    private boolean doneReported = false;
    private Timer timer;

    public LANPortScanner(int port, int timeoutInMilliseconds, OnScanCompleteListener listener) {
        this.listener = listener;
        this.ourPort = port;
        String localIp = getLocalIpAddress();
        Log.d("IP SCANNER", "local ip listed as: "+localIp);
        // With no local IPv4 address, the listener gets the empty list right away and no timer
        // starts.
        if (localIp == null) {
            doneReported = true;
            this.listener.scanComplete(foundIps);
            return;
        }

        // split takes a regex, so the dot must be escaped. The address comes from Inet4Address, so
        // it has four parts.
        String[] ips = localIp.split("\\.");

        // After the timeout, the listener gets whatever has been found so far. The list is the
        // scanner's own, so late threads may still add to it.
        timer = new Timer();
        //Set timer to force report
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (LANPortScanner.this) {
                    if (!doneReported) {
                        doneReported = true;
                        if (listener != null) {
                            Log.d("LanScanner", "Timed out reporting!");
                            listener.scanComplete(foundIps);
                        }
                    }
                }
                timer.cancel();
            }
        }, timeoutInMilliseconds);




        String firstPart = "" + ips[0];
        String secondPart = "" + ips[1];
        String thirdPart = "" + ips[2];

        String ipToScan = firstPart + "." + secondPart + "." + thirdPart + ".";

        //This is important. have to manually check that we've seen all scanners finish and run totals.
        scansRemaining = 0;
        doneIterating = false;
        doneReported = false;

        for (int u = 1; u < 256; u++) {
            LanScanningThread scanner = new LanScanningThread(ipToScan + Integer.toString(u));
            scanner.start();
        }

        // A thread only reports after this is true, so one that finishes early while the count is
        // zero cannot report too soon.
        doneIterating = true;


    }

    /**
     * Returns the last non-loopback IPv4 address found, skipping one listed address. Returns null
     * if none is found or on error.
     */
    public static String getLocalIpAddress() {
        String returnIp = null;
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                boolean canUseIp = true;
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    canUseIp = !inetAddress.isLoopbackAddress() && (inetAddress instanceof Inet4Address);
                    if (canUseIp) {
                        String newIp = inetAddress.getHostAddress();
                        if (!newIp.contentEquals("192.168.49.1")) {
                            Log.d("LANPortScanner", "Got a working ip of: " + newIp);
                            returnIp = newIp;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return returnIp;
    }

    /**
     * Does the same probe on an AsyncTask and counts down in onPostExecute.
     */
    public class LanScanner extends AsyncTask<String, String, Boolean> {
        private String ipToScan;

        protected Boolean doInBackground(String... ips) {
            ipToScan = ips[0];
            boolean reachable = false;

            try {
                SocketAddress sockaddr = new InetSocketAddress(ipToScan, ourPort);
                Socket sock = new Socket();
                int timeoutMS = 400;
                // Each host gets 400 ms. Any exception, including a refusal or a timeout, counts
                // as not reachable.
                sock.connect(sockaddr, timeoutMS);
                sock.close();
                reachable = true;
            } catch (Exception ex) {
            }
            return reachable;
        }

        public void onPostExecute(Boolean found) {
            if (found){
                Log.d("Found", ipToScan);
                foundIps.add(ipToScan);}

            scansRemaining--;
            if (scansRemaining == 0) {
                if (listener!=null && !doneReported) {
                    doneReported = true;
                    listener.scanComplete(foundIps);
                }
            }

        }
    }

    public class LanScanningThread extends Thread {
        String ipToScan = "";
        public  LanScanningThread(String ip) {
            ipToScan = ip;
            synchronized (LANPortScanner.this) {
                scansRemaining++;
            }
        }
        @Override
        public void run() {
            boolean reachable = false;
            try {
                SocketAddress sockaddr = new InetSocketAddress(ipToScan, ourPort);
                Socket sock = new Socket();
                int timeoutMS = 400;
                sock.connect(sockaddr, timeoutMS);
                sock.close();
                reachable = true;
            } catch (Exception ex) {
            }
            synchronized (LANPortScanner.this) {
                if (reachable) {
                    try {
                        foundIps.add(ipToScan);
                    } catch (Exception ex) {
                    }
                }
                // Every report path checks and sets doneReported, so later paths skip the call.
                scansRemaining--;
                if (scansRemaining == 0 && doneIterating) {
                    timer.cancel();
                    if (listener!=null && !doneReported) {
                        doneReported = true;
                        listener.scanComplete(foundIps);
                    }
                }
            }
        }


    }

    public interface OnScanCompleteListener {
        void scanComplete(ArrayList<String> ips);
    }
}

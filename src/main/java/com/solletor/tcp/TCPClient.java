package com.solletor.tcp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * One TCP connection to the transponder. run() blocks on the calling thread and hands every
 * received line, without its line end, to the listener. The unit's own address on its Wi-Fi is
 * the default; the system properties transponder.host and transponder.port point it elsewhere.
 */
public class TCPClient {
    public static final String SERVER_IP = "192.168.1.100";
    public static final int SERVER_PORT = 2000;

    /**
     * True from creation until the link ends or stopClient is called, so a stop that comes before
     * or while connecting still ends run().
     */
    public volatile boolean mRun = true;

    private final OnMessageReceived mMessageListener;
    private final Socket socket = new Socket();
    private volatile PrintWriter mBufferOut;

    public TCPClient(OnMessageReceived listener) {
        mMessageListener = listener;
    }

    /**
     * Writes the text as given; callers add "\r\n". Dropped while not connected.
     */
    public void sendMessage(String message) {
        PrintWriter out = mBufferOut;
        if (out != null) {
            out.print(message);
            out.flush();
        }
    }

    public void stopClient() {
        mRun = false;
        try {
            socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void run() throws IOException {
        String host = System.getProperty("transponder.host", SERVER_IP);
        int port = Integer.getInteger("transponder.port", SERVER_PORT);
        try {
            socket.connect(new InetSocketAddress(host, port), 5000);
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            mBufferOut = new PrintWriter(socket.getOutputStream());
            String line;
            while (mRun && (line = in.readLine()) != null) {
                mMessageListener.messageReceived(line);
            }
        } finally {
            mRun = false;
            mBufferOut = null;
            socket.close();
        }
    }

    public interface OnMessageReceived {
        void messageReceived(String message);
    }
}

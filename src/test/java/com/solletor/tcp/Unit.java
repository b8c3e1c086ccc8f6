/*
 * Starts the Transponder program as a separate JVM on a loopback port and makes TCPClient connect
 * there through the transponder.host and transponder.port system properties. A daemon thread
 * copies the process's merged output into log. The constructor polls that log for the listening
 * line, and got() counts accepted sentences from it. until and runFor step Robolectric's paused
 * main looper in small slices with real sleeps in between, so screen handlers and real socket
 * threads advance together. close ends the process and waits for it.
 */
package com.solletor.tcp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs the transponder stand-in, stubs/Transponder.java, on loopback and points TCPClient at it.
 */
class Unit implements Closeable {
    /**
     * Synchronized because the reader thread appends while tests read. Streaming over the list
     * still needs its lock, as got does.
     */
    final List<String> log = Collections.synchronizedList(new ArrayList<String>());
    final int port;
    private final Process process;

    Unit(String... readings) throws IOException {
        // The port is found by briefly binding a free one, and it is passed to the program as its
        // first argument.
        this(freePort(), readings);
    }

    Unit(int port, String... readings) throws IOException {
        this.port = port;
        // The java launcher runs the source file directly, and the path is taken relative to the
        // working directory.
        List<String> command = new ArrayList<>(Arrays.asList(
                System.getProperty("java.home") + "/bin/java", "stubs/Transponder.java", String.valueOf(port)));
        // Readings follow the port as the program's vin and vswr arguments.
        command.addAll(Arrays.asList(readings));
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        Thread reader = new Thread(() -> {
            try {
                for (String line; (line = out.readLine()) != null; ) {
                    log.add(line);
                }
            } catch (IOException e) {
                // the stand-in has ended
            }
        });
        reader.setDaemon(true);
        reader.start();
        long deadline = System.currentTimeMillis() + 20000;
        // Allows up to 20 s for the program to compile and bind; a connect before then would be
        // refused.
        while (!log.contains("listening on port " + port)) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("stand-in did not start: " + log);
            sleep(20);
        }
        // These are set only once the port is listening, and TCPClient.run reads them each time it
        // starts, so every client run after this one goes to this port.
        System.setProperty("transponder.host", "127.0.0.1");
        System.setProperty("transponder.port", String.valueOf(port));
    }

    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Sends the unit these sentences over a connection of its own, before the app connects. */
    void tell(String... sentences) throws IOException {
        // A connection of its own, because the program serves one client at a time and this one
        // closes before the screen connects. Sentences need valid checksums or the program ignores
        // them.
        try (Socket socket = new Socket("127.0.0.1", port)) {
            OutputStream out = socket.getOutputStream();
            for (String sentence : sentences) {
                out.write((sentence + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
            }
            out.flush();
        }
    }

    /** How many lines that start so the unit took as valid. */
    int got(String start) {
        synchronized (log) {
            // "got: " is printed only for lines whose checksum matched, and the match is by
            // prefix, so got("$U0SSD") counts every SSD command.
            return (int) log.stream().filter(line -> line.startsWith("got: " + start)).count();
        }
    }

    /** Runs the main looper, its clock kept with real time, until the condition holds. */
    static void until(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
            // Advances the looper clock by 10 ms and runs what is due, then sleeps 10 ms so real
            // threads move on, all within a 15 s limit.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            sleep(10);
        }
    }

    /** Runs the main looper, its clock kept with real time, for this long. */
    static void runFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        until(() -> System.currentTimeMillis() >= end);
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public void close() {
        // Waiting for the process to end frees the port for a Unit started on it again.
        process.destroy();
        try {
            process.waitFor();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}

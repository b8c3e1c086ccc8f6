/*
 * Stand-in for the ship's AIS transponder (a device), not its firmware: a small program written
 * from how the app talks to the unit, for trying the app and for its tests.
 *
 *   java stubs/Transponder.java [port [vin [vswr]]]
 *
 * port: TCP port (default 2000); vin: supply reading in hundredths of a volt, four digits
 * (default 1250, 12.50 V); vswr: reading in tenths (default 15, 1.5:1).
 * It holds the unit's MMSI (000000000 = none), call sign, name, dimensions, vessel type, silent
 * mode and GPS output, answers the app's queries from them and applies its commands. Lines with a
 * wrong checksum are ignored. While GPS output is on it sends an RMC every second, and every
 * second an !AIVDM, on channels A and B in turn. It serves one app at a time and prints each line
 * it gets.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

public class Transponder {
    static final String NO_MMSI = "000000000";
    static String mmsi = NO_MMSI, callsign = "", name = "", type = "00", vin = "1250", vswr = "15";
    static String[] dims = {"0", "0", "0", "0"};
    static boolean silent, gpsOut = true, unlocked;
    static PrintWriter out;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 2000;
        if (args.length > 1) vin = args[1];
        if (args.length > 2) vswr = args[2];
        Thread air = new Thread(Transponder::air);
        air.setDaemon(true);
        air.start();
        try (ServerSocket server = new ServerSocket(port)) {
            System.out.println("listening on port " + port);
            while (true) {
                try (Socket socket = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(
                            socket.getInputStream(), StandardCharsets.ISO_8859_1));
                    synchronized (Transponder.class) {
                        out = new PrintWriter(socket.getOutputStream());
                    }
                    System.out.println("connected");
                    String line;
                    while ((line = in.readLine()) != null) {
                        handle(line);
                    }
                } catch (IOException e) {
                    System.out.println(e);
                }
                synchronized (Transponder.class) {
                    out = null;
                }
                System.out.println("disconnected");
            }
        }
    }

    /** XOR of the characters after the leading '$' or '!', as two upper-case hex digits. */
    static String checksum(String body) {
        int sum = 0;
        for (int n = 1; n < body.length(); n++) {
            sum ^= body.charAt(n);
        }
        return String.format("%02X", sum);
    }

    static synchronized void send(String body) {
        if (out != null) {
            out.print(body + "*" + checksum(body) + "\r\n");
            out.flush();
        }
    }

    static String pad(String text, int length) {
        return text + "@".repeat(Math.max(0, length - text.length()));
    }

    static synchronized void handle(String line) {
        int star = line.lastIndexOf('*');
        if (star < 1 || !line.substring(star + 1).equals(checksum(line.substring(0, star)))) {
            System.out.println("ignored: " + line);
            return;
        }
        System.out.println("got: " + line);
        String[] f = line.substring(0, star).split(",", -1);
        boolean wasUnlocked = unlocked;
        unlocked = false;
        String key = f[0] + "," + (f[0].equals("$PSMT") && f.length > 5 ? f[5] : f[1]);
        switch (key) {
            case "$PSMT,get_leds":
                int leds = (mmsi.equals(NO_MMSI) ? 2 : 4) + (silent ? 8 : 0);
                send("$PSMT,0,get_leds,0," + leds);
                break;
            case "$PSMT,vin":
                send("$PSMT,0,vin,0," + vin);
                break;
            case "$PSMT,vswr":
                send("$PSMT,0,vswr,0," + vswr);
                break;
            case "$PSMT,get_mmsi":
                send("$PSMT,0,get_mmsi,0," + mmsi);
                break;
            case "$PSMT,reset_mmsi":
                mmsi = NO_MMSI;
                break;
            case "$PSMT,resetvessel":
                callsign = name = "";
                dims = new String[] {"0", "0", "0", "0"};
                type = "00";
                break;
            case "$PSMT,012":
                unlocked = true;
                break;
            case "$PSMT,TRG":
                if (wasUnlocked) silent = f[3].equals("33");
                break;
            case "$EIEPV,Q":
                send("$AIEPV,R,AI," + mmsi + ",106");
                break;
            case "$AIEPV,C":
                mmsi = f[5];
                break;
            case "$U0SMM,C":
                mmsi = f[3];
                break;
            case "$U0AIQ,SSD":
                send("$AISSD," + pad(callsign, 7) + "," + pad(name, 20) + ","
                        + String.join(",", dims) + ",0,AI");
                break;
            case "$U0AIQ,VSD":
                send("$AIVSD," + type + ",,,,,,,,");
                break;
            default:
                if (f[0].equals("$U0SSD")) {
                    callsign = f[1];
                    name = f[2];
                    dims = new String[] {f[3], f[4], f[5], f[6]};
                } else if (f[0].equals("$U0VSD")) {
                    type = f[1];
                } else if (key.startsWith("$PSMT,nvseti \"gpsout\"")) {
                    gpsOut = f[4].equals("1");
                }
        }
    }

    /** What the unit passes on from its GPS and from the air, once a second. */
    static void air() {
        DateTimeFormatter time = DateTimeFormatter.ofPattern("HHmmss.00");
        DateTimeFormatter date = DateTimeFormatter.ofPattern("ddMMyy");
        for (int n = 0; ; n++) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                return;
            }
            ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
            synchronized (Transponder.class) {
                if (gpsOut) {
                    send("$GPRMC," + now.format(time) + ",A,5424.120,N,01009.350,E,0.0,0.0,"
                            + now.format(date) + ",,,A");
                }
                send("!AIVDM,1,1,," + (n % 2 == 0 ? "A" : "B") + ",15N4cJ`005Jrek0H@9n`DW5608EP,0");
            }
        }
    }
}

package ru.tallevik.goalmobile2s;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/**
 * Starts the hosts the tests talk to, on 127.0.0.1 and free ports: Debian's mosquitto broker, the
 * system-server stand-in (stubs/server/SystemServer.java) and the RTSP camera stand-in
 * (stubs/rtsp/rtsp_test_server.py). Stop them with destroy().
 */
public final class TestHosts {
    private TestHosts() {
    }

    public static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }

    /** Runs the main looper until cond holds (background threads post their results to it); fails after 15 s. */
    public static void waitFor(BooleanSupplier cond) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15000; !cond.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static Process startBroker(int port) throws Exception {
        File conf = File.createTempFile("mosquitto", ".conf");
        conf.deleteOnExit();
        Files.writeString(conf.toPath(), "listener " + port + " 127.0.0.1\nallow_anonymous true\npersistence false\n");
        return start(new ProcessBuilder("mosquitto", "-c", conf.getPath()), port);
    }

    /** Serves dataDir (layout: see the top of SystemServer.java) with Basic auth user:pw. */
    public static Process startSystemServer(int port, File dataDir, String user, String pw) throws Exception {
        String java = System.getProperty("java.home") + "/bin/java";
        return start(new ProcessBuilder(java, "stubs/server/SystemServer.java", String.valueOf(port),
                dataDir.getPath(), user, pw), port);
    }

    /** Serves a test H.264 stream at rtsp://127.0.0.1:port/(any path), Basic auth user:pw. */
    public static Process startRtspCamera(int port, String user, String pw) throws Exception {
        return start(new ProcessBuilder("/usr/bin/python3", "stubs/rtsp/rtsp_test_server.py",
                String.valueOf(port), user, pw), port);
    }

    private static Process start(ProcessBuilder pb, int port) throws Exception {
        Process p = pb.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        for (int i = 0; i < 300; i++) {
            try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
                return p;
            } catch (IOException e) {
                if (!p.isAlive()) throw new IllegalStateException("host exited: " + pb.command());
                Thread.sleep(100);
            }
        }
        p.destroy();
        throw new IllegalStateException("host did not start: " + pb.command());
    }
}

package ch.sytavia.intros_oev_radar.app.android.pt.provider;

import com.sun.net.httpserver.HttpServer;

import java.net.URI;

import timetableserver.TimetableServer;

/**
 * Runs the timetable server stand-in once per test JVM on a free loopback port and points the
 * services at it. Call start() before a provider is first used: ServiceProvider reads the address
 * once. Robolectric loads test classes once per sandbox, so the server is kept by this class's copy
 * in the system class loader, which every sandbox shares.
 */
public final class StandInServer {

    private static HttpServer server;

    private StandInServer() {
    }

    public static void start() throws Exception {
        call("startHere");
    }

    /**
     * Runs the action while nothing answers at the stand-in's address, then serves there again.
     */
    public static void whileDown(final Runnable action) throws Exception {
        call("stopHere");
        try {
            action.run();
        } finally {
            call("startHere");
        }
    }

    private static void call(final String method) throws Exception {
        // Goes through the system class loader's copy of this class, so every Robolectric sandbox
        // reaches the same static server; a direct call would start a second server in this
        // sandbox's own copy.
        ClassLoader.getSystemClassLoader().loadClass(StandInServer.class.getName()).getMethod(method).invoke(null);
    }

    public static synchronized void startHere() throws Exception {
        if (server == null) {
            final String address = System.getProperty(TimetableServer.PROPERTY);
            // Port 0 lets the system pick a free port on the first start. After whileDown, the
            // port recorded in the property is reused, so an address that ServiceProvider has
            // already read stays valid.
            server = TimetableServer.start(address == null ? 0 : URI.create(address).getPort());
            System.setProperty(TimetableServer.PROPERTY, "http://localhost:" + server.getAddress().getPort() + "/");
        }
    }

    public static synchronized void stopHere() {
        // Requires a running server: startHere must have run first.
        server.stop(0);
        server = null;
    }
}

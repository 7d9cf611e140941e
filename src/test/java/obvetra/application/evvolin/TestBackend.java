package obvetra.application.evvolin;

import stubs.backend.Server;

/** Starts the stand-in backend once per JVM and points the app's server setting at it. */
public final class TestBackend {

    public static synchronized void start() {
        if (System.getProperty("evvolin.server") == null) {
            System.setProperty("evvolin.server", Server.start().getBaseUrl());
        }
    }
}

package com.veldero.stub;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.concurrent.Callable;

/**
 * The stand-in library server for tests: started once (per JVM, and per Robolectric sandbox, which
 * loads its own copy of this class) on a free loopback port. {@link #start()} also points the app at
 * it, through the system properties reader.api.url and reader.cover.url; call it before each test.
 */
public final class TestServer {

    private static LibraryServer server;

    private TestServer() {
    }

    public static synchronized LibraryServer start() {
        try {
            if (server == null)
                server = LibraryServer.start(0, LibraryServer.defaultDataFile());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        System.setProperty("reader.api.url", server.url());
        System.setProperty("reader.cover.url", server.url());
        return server;
    }

    /** The server's data; change it only while synchronized on {@link #start()}'s server. */
    public static Library library() {
        return start().library();
    }

    /** Starts the server if needed and drops every change earlier requests made to its data. */
    public static void reset() {
        try {
            start().reset();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Runs the main looper, where the app's answers from the stand-in arrive, until call gives a
     * non-null, non-false value; 60 s at most, for a loaded machine.
     */
    public static <T> T await(Callable<T> call) throws Exception {
        for (int i = 0; i < 3000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T v = call.call();
            if (v != null && !Boolean.FALSE.equals(v))
                return v;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }
}

package com.synevik.library;

import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubs.chat.ChatServer;

/**
 * The chat stand-in server shared by all tests of one JVM, on the port of the hc_organization_url
 * resource: the library builds its REST clients once per JVM, so every test must use this address.
 */
public final class ChatTestServer {

    public static final int PORT = 8790;

    private static ChatServer server;

    private ChatTestServer() {
    }

    public static synchronized ChatServer get() {
        if (server == null) {
            try {
                server = new ChatServer().start(PORT);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return server;
    }

    /** Runs the main looper (and its clock) until the condition holds; fails after the given seconds. */
    public static void waitUntil(int seconds, String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting for " + what);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        ShadowLooper.idleMainLooper();
    }
}

package com.synevik.library;

import com.synevik.library.core.repository.socket.ActiveSocketStore;
import com.synevik.library.utils.constants.FilesImagesConstantsKt;
import io.socket.client.Socket;

import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.BindException;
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
        // Another JVM (a parallel test run) may hold the port: wait for it, up to a minute.
        for (long end = System.currentTimeMillis() + 60_000; server == null; ) {
            ChatServer candidate = new ChatServer();
            try {
                server = candidate.start(PORT);
            } catch (IOException e) {
                candidate.stop();
                if (!(e instanceof BindException) || System.currentTimeMillis() > end) throw new UncheckedIOException(e);
                sleep(1000);
            }
        }
        // its uploads are the chat's file and image links
        FilesImagesConstantsKt.setSTORAGE_URL(server.baseUrl());
        return server;
    }

    /**
     * Disconnects the chat's sockets: left open, they would outlive their test in this JVM, each
     * holding a long poll of the socket client's few connections per host.
     */
    public static void closeSockets() throws ReflectiveOperationException {
        for (String name : new String[]{"messagingSocket", "onlinerSocket"}) {
            Field field = ActiveSocketStore.class.getDeclaredField(name);
            field.setAccessible(true);
            if (field.get(null) != null) ((Socket) field.get(null)).disconnect();
        }
    }

    /** Runs the main looper (and its clock) until the condition holds; fails after the given seconds. */
    public static void waitUntil(int seconds, String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting for " + what);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            sleep(50);
        }
        ShadowLooper.idleMainLooper();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}

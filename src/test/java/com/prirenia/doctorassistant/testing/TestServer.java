package com.prirenia.doctorassistant.testing;

import com.prirenia.doctorassistant.stubserver.StubServer;

/**
 * Starts the server stand-in (stubs/server) on 127.0.0.1:443 for tests that go through the app's
 * own request code. Idempotent per JVM: the stand-in's classes load outside Robolectric's sandbox
 * (ApacheHttpConfigurer), so every sandbox shares the one running server and its state. The
 * surefire argLine maps the app's host names to 127.0.0.1 and trusts the stand-in's certificate.
 */
public final class TestServer {
    private TestServer() {
    }

    public static void start() {
        try {
            StubServer.startOnce(443);
        } catch (Exception e) {
            throw new IllegalStateException("Could not start the server stand-in on 127.0.0.1:443", e);
        }
    }
}

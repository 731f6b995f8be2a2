/*
 * Test helper that makes sure a local API server is listening on the port of the shipped api_url
 * before a test sends requests. If something already accepts connections there, it reuses it.
 * Otherwise it launches stubs/ApiServer.java as a child JVM with output going to LOG, and polls
 * until the port answers. idleUntil drives Robolectric's main looper so that callbacks posted by
 * HttpClient can run.
 */
package com.s.core;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.s.core.util.AppConfig;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.net.URL;
import java.util.function.BooleanSupplier;

/**
 * Runs the API stand-in of stubs/ for the tests, on the port of the shipped api_url.
 */
public final class ApiStandIn {

    /**
     * Holds the server's per-request lines; tests read it to check which fields arrived.
     */
    public static final File LOG = new File("target/api-stand-in.log");

    public static void start() throws Exception {
        URL url = new URL(AppConfig.getInstance().getApiUrl());
        // Test classes in the same JVM call start in their @Before, so a running server is reused
        // and keeps its recorded events.
        if (answers(url)) {
            return;
        }
        // Runs the server in single-file source mode with the same JDK running the tests, passing
        // the port taken from api_url.
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ApiServer.java", String.valueOf(url.getPort()))
                .redirectErrorStream(true).redirectOutput(LOG).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        // Waits at most 300 × 100 ms = 30 s. If the port still does not answer, it returns anyway,
        // and the tests fail on their own timeouts.
        for (int i = 0; i < 300 && !answers(url); i++) {
            Thread.sleep(100);
        }
    }

    /**
     * Only checks that a TCP connection opens; it sends no HTTP request.
     */
    private static boolean answers(URL url) {
        try (Socket socket = new Socket(url.getHost(), url.getPort())) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Runs the main looper until done holds, for 15 seconds at most.
     */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Returns quietly on timeout, so callers must assert afterwards whether done was reached.
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}

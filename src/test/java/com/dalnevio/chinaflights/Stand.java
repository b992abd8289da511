package com.dalnevio.chinaflights;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import flightserver.FlightServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/**
 * What the tests share: the server stand-in, started once and set as stub.server, a wait that
 * runs the main looper until the app's answer has arrived, and the app's "config" preferences.
 */
public final class Stand {

    private static FlightServer server;
    private static HttpServer emptyAnswers;

    public static synchronized void startServer() throws IOException {
        if (server == null) {
            server = FlightServer.start(0);
        }
        System.setProperty("stub.server", "http://127.0.0.1:" + server.port());
    }

    /** Sets stub.server to a server on this machine that answers every request with "{}". */
    public static synchronized void answerEmptyObjects() throws IOException {
        if (emptyAnswers == null) {
            emptyAnswers = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            emptyAnswers.createContext("/", exchange -> {
                exchange.sendResponseHeaders(200, 2);
                exchange.getResponseBody().write("{}".getBytes());
                exchange.close();
            });
            emptyAnswers.start();
        }
        System.setProperty("stub.server", "http://127.0.0.1:" + emptyAnswers.getAddress().getPort());
    }

    /** Runs the main looper, moving its clock on, until the condition holds (10 s at most). */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        assertTrue("waited 10 s in vain", condition.getAsBoolean());
    }

    public static SharedPreferences config() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("config", 0);
    }
}

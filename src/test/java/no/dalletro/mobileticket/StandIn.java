package no.dalletro.mobileticket;

import static org.junit.Assert.assertTrue;

import app.ticket.request.TicketDataManager;
import app.ticket.request2.ProductLoader;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowLooper;

import standin.StandInServer;

/** The stand-in server for the tests, started once, and a wait for the app's answers. */
public final class StandIn {
    private static StandInServer server;

    /** Starts the server if needed, points the app at it and forgets the singletons of an earlier test's app. */
    public static synchronized StandInServer server() throws Exception {
        if (server == null) {
            server = StandInServer.start(new File("stubs/standin/data.json"), 0);
            System.setProperty("tide.server", server.url());
        }
        server.setPaid(false);
        for (Class<?> singleton : new Class<?>[] { TicketDataManager.class, ProductLoader.class }) {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        return server;
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }
}

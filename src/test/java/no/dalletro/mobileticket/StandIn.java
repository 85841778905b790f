package no.dalletro.mobileticket;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import app.config.ApiUrls;
import app.config.UserPrefs;
import app.data.mapping.CryptoUtil;
import app.data.mapping.DeviceInfo;
import app.net.HttpClient;
import app.ticket.request.TicketDataManager;

import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.requestmanager.RequestManager;
import app.ticket.request2.ProductLoader;

import java.io.File;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.digest.DigestUtils;

import org.robolectric.shadows.ShadowLooper;

import no.dalletro.mobileticket.data.model.Ticket;

import standin.StandInServer;

/** The stand-in server for each test, and a wait for the app's answers. */
public final class StandIn {
    /**
     * One server per JVM; the next call to server() stops it.
     */
    private static StandInServer server;

    /** Starts a fresh server, points the app at it and forgets the singletons of an earlier test's app. */
    public static synchronized StandInServer server() throws Exception {
        // Stops the earlier server so its port and thread do not outlive its test.
        if (server != null) {
            server.stop();
        }
        // Port 0 lets the system pick a free port, so the address is known only from url() after
        // start.
        server = StandInServer.start(new File("stubs/standin/data.json"), 0);
        // The same property that unreadable() overwrites; each server() call sets it back.
        System.setProperty("tide.server", server.url());
        // Both classes keep a static "instance". Left set, it would hold the previous test's
        // application. Renaming the field makes getDeclaredField throw NoSuchFieldException.
        for (Class<?> singleton : new Class<?>[] { TicketDataManager.class, ProductLoader.class }) {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        return server;
    }

    /** The device's key pair made as the splash makes it, and traveller@example.com remembered as logged in. */
    public static void signIn(Context context) throws Exception {
        // The key is written in the background. Until it is complete, getPublicKeyPem may throw
        // IOException, which counts as not ready.
        new CryptoUtil.KeyInitTask(context).execute();
        await(() -> {
            try {
                return CryptoUtil.getPublicKeyPem(context) != null;
            } catch (java.io.IOException stillWriting) {
                return false;
            }
        });
        // Only success sets done, so a refused or failed login times out after 10 s.
        Request login = new Request(13);
        login.put("no.dalletro.mobileticket.extras.userName", "traveller@example.com");
        login.put("no.dalletro.mobileticket.extras.userPwd", DigestUtils.shaHex("bussen123"));
        boolean[] done = new boolean[1];
        TicketDataManager.getInstance(context).execute(login, new RequestManager.RequestListener() {
            public void onRequestFinished(Request request, Bundle resultData) {
                done[0] = true;
            }

            public void onRequestConnectionError(Request request, int statusCode) {
            }

            public void onRequestDataError(Request request) {
            }

            public void onRequestCustomError(Request request, Bundle resultData) {
            }
        });
        await(() -> done[0]);
        UserPrefs prefs = new UserPrefs(context);
        // Saved only after the server accepted this same hash.
        prefs.saveCredentials(DigestUtils.shaHex("bussen123"), "traveller@example.com", "traveller@example.com");
        prefs.setRemember(true);
    }

    /** Buys a ticket on the server, for this device or (web) for none, as the server's own client would. */
    public static void buyOnServer(Context context, boolean forThisDevice, int productId, int lineId, int from, int to, int feeId) throws Exception {
        HashMap<String, String> params = new HashMap<>();
        params.put("usr", "traveller@example.com");
        params.put("pwd", DigestUtils.shaHex("bussen123"));
        params.put("public_key", CryptoUtil.getPublicKeyPem(context));
        if (forThisDevice) {
            params.put("device_hash", DeviceInfo.getHashedDeviceId());
        }
        // Built by hand: the ids are JSON numbers, while fee_id and count are strings. For
        // example, 7, 3, 11, 14, 31 gives
        // {"product_id":7,"line_id":3,"route_id":1,"roundtrip":0,"from_bus_stop_id":11,"to_bus_stop_id":14,"ticket_order_lines":[{"fee_id":"31","count":"1"}]}.
        params.put("ticket", "{\"product_id\":" + productId + ",\"line_id\":" + lineId + ",\"route_id\":1,\"roundtrip\":0,"
                + "\"from_bus_stop_id\":" + from + ",\"to_bus_stop_id\":" + to + ","
                + "\"ticket_order_lines\":[{\"fee_id\":\"" + feeId + "\",\"count\":\"1\"}]}");
        HttpClient.request(ApiUrls.ticketQueryUrl, 5, params);
    }

    /** Activates a ticket on the server for the device with the given hash, as that device's app would. */
    public static void activateOnServer(Ticket ticket, String deviceHash) throws Exception {
        HashMap<String, String> params = new HashMap<>();
        params.put("usr", "traveller@example.com");
        params.put("pwd", DigestUtils.shaHex("bussen123"));
        params.put("device_hash", deviceHash);
        // The checksum is computed from the downloaded ticket, so the ticket must have come from
        // the server.
        params.put("checksum", CryptoUtil.createTicketChecksum(ticket));
        HttpClient.request(ApiUrls.ticketByIdUrl + ticket.ws_id, 5, params);
    }

    /** Points the app at a server that answers every call with a page the app can't read; stop it after. */
    public static HttpServer unreadable() throws Exception {
        // Answers with status 200, so the app connects and fails only on the HTML body.
        HttpServer page = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        page.createContext("/", exchange -> {
            byte[] body = "<html><body>Service unavailable</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        page.start();
        System.setProperty("tide.server", "http://127.0.0.1:" + page.getAddress().getPort() + "/");
        return page;
    }

    /** Runs the main looper, its clock going with the real one, at least once and until the condition holds (10 s at most). */
    public static void await(Callable<Boolean> condition) throws Exception {
        // The limit is wall time: 10,000 ms from now. Each round sleeps 20 ms and advances the
        // looper 20 ms, so the app's clock keeps pace with the real one.
        long end = System.currentTimeMillis() + 10000;
        do {
            // Checked at the top of each round, so the looper always runs once before the
            // condition is read. A condition still false after 10 s fails with "timed out".
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        } while (!condition.call());
    }
}

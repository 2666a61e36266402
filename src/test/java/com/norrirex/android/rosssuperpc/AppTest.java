/*
 * Base for Robolectric tests that run the app against a real in-process HTTP server on BASE_URL's
 * host and port. Tests set canned replies by path prefix, drive activities with the helpers below,
 * then read what the app sent from requests. Volley delivers on the main looper, which Robolectric
 * does not run on its own, so waitFor idles it while polling in real time. The server, replies,
 * requests and companiesList are static, which is why they are reset before each test.
 */
package com.norrirex.android.rosssuperpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.norrirex.android.rosssuperpc.Helpers.Helpers;
import com.norrirex.android.rosssuperpc.Models.AppConfig;
import com.norrirex.android.rosssuperpc.Models.AppPreferences;
import com.norrirex.android.rosssuperpc.Models.Item;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the app under Robolectric against a local HTTP server on the port that AppConfig names,
 * which answers each path with the reply a test sets and records every request.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    private static HttpServer server;
    /** path prefix (with query, if any) to reply body; "!" before the body makes it a 500, "~" before that a second late */
    protected static final Map<String, String> replies = new ConcurrentHashMap<>();
    protected static final List<Req> requests = new CopyOnWriteArrayList<>();

    public static class Req {
        public String method, uri, contentType, body;
    }

    @Before
    public void resetBackendAndState() throws Exception {
        // Started once and kept for every later test in the same JVM.
        if (server == null) {
            URL base = new URL(AppConfig.BASE_URL);
            server = HttpServer.create(new InetSocketAddress(base.getHost(), base.getPort()), 0);
            // With no executor set, the server handles requests one at a time on its own thread,
            // so a "~" delay also holds up any other request.
            server.createContext("/", AppTest::answer);
            server.start();
        }
        replies.clear();
        requests.clear();
        Helpers.companiesList.clear();
    }

    private static void answer(HttpExchange exchange) throws java.io.IOException {
        Req req = new Req();
        req.method = exchange.getRequestMethod();
        req.uri = exchange.getRequestURI().toString();
        req.contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; )
            body.write(buffer, 0, n);
        // ISO-8859-1 maps each byte to one char, so binary bodies survive, and a UTF-8 "é" shows
        // as two chars.
        req.body = body.toString("ISO-8859-1");
        requests.add(req);
        String reply = "{}";
        int longest = -1;
        // The longest matching key wins. With keys "/reports/" and "/reports/5551234?q=sales", the
        // uri "/reports/5551234?q=sales&from_date=" gets the second. No match leaves "{}" with
        // status 200.
        for (Map.Entry<String, String> r : replies.entrySet()) {
            if (req.uri.startsWith(r.getKey()) && r.getKey().length() > longest) {
                reply = r.getValue();
                longest = r.getKey().length();
            }
        }
        // The delay marker is checked first, so "~!{}" waits a second and answers 500 with "{}",
        // while "!~{}" answers 500 at once with "~{}".
        if (reply.startsWith("~")) {
            pause(1000);
            reply = reply.substring(1);
        }
        int code = reply.startsWith("!") ? 500 : 200;
        byte[] bytes = reply.replaceFirst("^!", "").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        // A length above 0 sends a fixed-length reply; an empty reply gives 0, which the server
        // treats as chunked.
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** Idles the main looper, where Volley delivers, until the condition holds. */
    protected static void waitFor(BooleanSupplier condition) {
        waitFor(10000, condition);
    }

    protected static void waitFor(long millis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            // Fails the test once real time passes the limit; waitFor(condition) allows 10000 ms.
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            pause(20);
        }
    }

    /** A real pause: Robolectric's SystemClock.sleep only moves its clock. */
    protected static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    protected static Req waitForRequest(String uriPrefix) {
        waitFor(() -> request(uriPrefix) != null);
        return request(uriPrefix);
    }

    /**
     * Returns the earliest request with that prefix, or null; later matches are ignored.
     */
    protected static Req request(String uriPrefix) {
        for (Req req : requests)
            if (req.uri.startsWith(uriPrefix))
                return req;
        return null;
    }

    /** The text fields of a multipart body, and each file field as "filename:content". */
    protected static Map<String, String> multipart(Req req) {
        String boundary = req.contentType.replaceFirst(".*boundary=", "");
        Map<String, String> fields = new HashMap<>();
        // Group 1 is the field name and group 2 the optional file name; any header lines and a
        // blank line follow, and group 3 takes the rest of the chunk.
        Pattern part = Pattern.compile("name=\"([^\"]*)\"(?:; filename=\"([^\"]*)\")?\r\n(?:[^\r\n]+\r\n)*\r\n(.*)", Pattern.DOTALL);
        for (String chunk : req.body.split("--" + Pattern.quote(boundary))) {
            Matcher m = part.matcher(chunk);
            if (m.find()) {
                String value = m.group(3).substring(0, m.group(3).length() - 2);
                fields.put(m.group(1), m.group(2) == null ? value : m.group(2) + ":" + value);
            }
        }
        return fields;
    }

    protected static String company(String name, String number, String streamingId) {
        // Values are inserted as given: company("Cafe","5551234","s1") gives
        // {"name":"Cafe","business_number":"5551234","streaming_id":"s1"}.
        return "{\"" + AppConfig.name + "\":\"" + name + "\",\"" + AppConfig.business_number + "\":\"" + number
                + "\",\"" + AppConfig.streaming_id + "\":\"" + streamingId + "\"}";
    }

    protected static String loginReply(int access, String... companies) {
        // loginReply(1, c) gives {"status":true,"report_access":1,"companies":[c]}.
        return "{\"status\":true,\"" + AppConfig.report_access + "\":" + access + ",\"companies\":["
                + String.join(",", companies) + "]}";
    }

    protected static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(AppPreferences.LoginPref, 0);
    }

    /** Puts companies in memory as a login leaves them. */
    protected static void companies(String... nameNumberIdStatus) {
        for (String c : nameNumberIdStatus) {
            // Each entry is "name|number|streamingId|status", e.g. "Cafe|5551234|s1|connected".
            // The pipe is escaped because split takes a regex, and all four fields are required.
            String[] f = c.split("\\|");
            Item item = new Item();
            item.setName(f[0]);
            item.setPhoneNumber(f[1]);
            item.setStreamingID(f[2]);
            item.setStatus(f[3]);
            Helpers.companiesList.add(item);
        }
    }

    protected static void type(Activity activity, int wrapperId, String text) {
        ((TextInputLayout) activity.findViewById(wrapperId)).getEditText().setText(text);
    }

    protected static CharSequence error(Activity activity, int wrapperId) {
        return ((TextInputLayout) activity.findViewById(wrapperId)).getError();
    }

    /** Taps the row at that position, as a finger does. */
    protected static void tapRow(Activity activity, int recyclerId, int position) {
        // Idling first lets pending layout run; a row not laid out yet makes
        // findViewHolderForAdapterPosition return null.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = (RecyclerView) activity.findViewById(recyclerId);
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        // The row's center in the list's coordinates, since getLeft and getTop are relative to the
        // parent.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up comes 10 ms after the down, with no idle between them, so GestureDetector sees a
        // single tap rather than a long press.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
        // Idles again so work started by the click has run before the test checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static Intent nextStarted(Activity activity) {
        // Each call takes the next recorded start off the activity's queue, or returns null when
        // none is left.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Checks that the activity asked for the permission, then grants it as the user does. */
    protected static void grant(Activity activity, int requestCode, String permission) {
        // Only the first permission of the most recent request is compared.
        assertEquals(permission, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        // No permission dialog appears under Robolectric, so the result callback is invoked
        // directly with a grant.
        activity.onRequestPermissionsResult(requestCode, new String[]{permission}, new int[]{PackageManager.PERMISSION_GRANTED});
    }
}

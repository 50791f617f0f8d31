package com.galnovel.csj;

import android.os.Handler;
import android.text.TextUtils;

import com.galnovel2.config.config;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app server's client. Every request runs on one background thread, in order, and names the
 * app and the install. A reply goes to its handler with the request's what and the body as obj; a
 * failure goes there with what -1 and the error's text.
 */
public class HttpRequester {
    /**
     * One thread answers requests in the order they were handed over. AppStart and the tests rely
     * on a later get being answered after earlier requests.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Guarded by the class lock. Nothing in it is sent until start().
     */
    private static final List<Runnable> queued = new ArrayList<>();

    /** Sends at once. */
    public static void get(String url, Handler handler, int what) {
        // Skips the queue: it goes to the worker now, ahead of posts and sends still waiting for
        // start().
        worker.execute(() -> request(url, null, handler, what));
    }

    /** Queues until start(). */
    public static synchronized void post(String url, JSONObject body, Handler handler, int what) {
        queued.add(() -> request(url, body, handler, what));
    }

    /** Queues until start(); the reply is not handed on. */
    public static synchronized void send(String url) {
        queued.add(() -> request(url, null, null, 0));
    }

    /**
     * Hands the queued requests over in the order they were added. Anything queued afterwards
     * waits for the next start().
     */
    public static synchronized void start() {
        for (Runnable request : queued)
            worker.execute(request);
        queued.clear();
    }

    private static void request(String url, JSONObject body, Handler handler, int what) {
        String reply;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // A dead server ends in a what -1 reply after about 5 s, so it does not stall later
            // requests for long.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setRequestProperty("appkey", config.appkey);
            // Left out while no token is known yet, as on a first launch.
            if (!TextUtils.isEmpty(config.token))
                connection.setRequestProperty("token", config.token);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            // Status 400 and up counts as a failure, so a handler never sees an error body as a
            // reply.
            if (connection.getResponseCode() >= 400)
                throw new IOException("HTTP " + connection.getResponseCode() + " from " + url);
            try (InputStream in = connection.getInputStream()) {
                reply = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            // Replaces the caller's what, so the handler learns only that some request failed, not
            // which one.
            what = -1;
            reply = e.toString();
        }
        // A null handler comes from send(); its reply is dropped.
        if (handler != null)
            handler.obtainMessage(what, reply).sendToTarget();
    }
}

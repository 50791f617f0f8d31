/*
 * Replacement for the app's server, for the tests and the start: a small HTTP server that keeps
 * each app's config (stubs/server/apps.json, by appkey), gives each new install a token, stores the
 * device info of a first open and counts every report (launch, events) per token.
 */
package com.galnovel.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class AppServer {
    /** Each app's config by appkey. */
    public final JSONObject apps;
    /** The appkey of each token given out. */
    public final Map<String, String> tokens = new ConcurrentHashMap<>();
    public final Map<String, JSONObject> devices = new ConcurrentHashMap<>();
    /** Per token, how often each report came: firstOpen, launch, and each event. */
    public final Map<String, Map<String, Integer>> reports = new ConcurrentHashMap<>();
    private final HttpServer server;

    /** Listens on the host and port of the given address, e.g. http://127.0.0.1:8080. */
    public AppServer(String address) throws IOException, JSONException {
        apps = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/apps.json")), StandardCharsets.UTF_8));
        URI uri = URI.create(address);
        server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int count(String token, String report) {
        return reports.getOrDefault(token, Map.of()).getOrDefault(report, 0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String appkey = exchange.getRequestHeaders().getFirst("appkey");
        String token = exchange.getRequestHeaders().getFirst("token");
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println("server: " + exchange.getRequestMethod() + " " + path + " appkey=" + appkey
                + " token=" + token + (body.isEmpty() ? "" : " " + body));
        JSONObject reply = new JSONObject();
        try {
            JSONObject app = appkey == null ? null : apps.optJSONObject(appkey);
            if (app == null) {
                reply.put("code", 404).put("msg", "unknown app");
            } else if (path.equals("/config")) {
                if (token == null || !appkey.equals(tokens.get(token))) {
                    token = UUID.randomUUID().toString();
                    tokens.put(token, appkey);
                }
                reply.put("code", 0).put("data", new JSONObject(app.toString()).put("token", token));
            } else if (token == null || !appkey.equals(tokens.get(token))) {
                reply.put("code", 401).put("msg", "unknown token");
            } else {
                if (path.equals("/firstOpen"))
                    devices.put(token, new JSONObject(body).getJSONObject("deviceInfo"));
                reports.computeIfAbsent(token, t -> new ConcurrentHashMap<>())
                        .merge(path.substring(path.lastIndexOf('/') + 1), 1, Integer::sum);
                reply.put("code", 0);
            }
        } catch (JSONException e) {
            reply = new JSONObject(Map.of("code", 400, "msg", String.valueOf(e)));
        }
        byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }
}

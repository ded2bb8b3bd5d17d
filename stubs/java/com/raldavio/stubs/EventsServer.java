package com.raldavio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * STAND-IN for the events server, a host these machines lack. Listens on 127.0.0.1 and takes the
 * batches that ProductionEventTransmissionStrategy POSTs to http://127.0.0.1:PORT/v1/events/KEY:
 * a JSON object whose "events" array holds LogEntry.toJsonObject() of each event. It keeps every
 * event it received, in order, prints each as "events server received: <json>", and answers
 * 200 OK; for a project key set gone it answers 410 Gone and keeps nothing.
 */
public class EventsServer {

    private static final String PATH = "/v1/events/";

    private final List<JSONObject> events = new ArrayList<JSONObject>();
    private final Set<String> goneKeys = new HashSet<String>();
    private HttpServer server;
    private int port;

    /** Starts listening on 127.0.0.1:port (0 = any free port); returns the bound port. */
    public synchronized int start(int port) {
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext(PATH, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    answer(exchange, receive(exchange));
                } catch (RuntimeException e) {
                    answer(exchange, 500);
                }
            }
        });
        server.start();
        this.port = server.getAddress().getPort();
        return this.port;
    }

    /** The endpoint for a project key on the port last bound; it stays valid after stop(). */
    public synchronized String endpoint(String projectKey) {
        return "http://127.0.0.1:" + port + PATH + projectKey;
    }

    /** A copy of all events received so far, in order. */
    public synchronized List<JSONObject> events() {
        return new ArrayList<JSONObject>(events);
    }

    /** Answers 410 Gone for this project key from now on. */
    public synchronized void setGone(String projectKey) {
        goneKeys.add(projectKey);
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private int receive(HttpExchange exchange) throws IOException {
        String key = exchange.getRequestURI().getPath().substring(PATH.length());
        if (key.isEmpty() || key.contains("/")) return 404;
        if (!"POST".equals(exchange.getRequestMethod())) return 405;
        String body = readBody(exchange.getRequestBody());
        synchronized (this) {
            if (goneKeys.contains(key)) return 410;
            JSONArray batch;
            try {
                batch = new JSONObject(body).getJSONArray("events");
                for (int i = 0; i < batch.length(); i++) {
                    batch.getJSONObject(i);
                }
            } catch (JSONException e) {
                return 400;
            }
            for (int i = 0; i < batch.length(); i++) {
                JSONObject event = batch.optJSONObject(i);
                events.add(event);
                System.out.println("events server received: " + event);
            }
        }
        return 200;
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    private static void answer(HttpExchange exchange, int status) throws IOException {
        exchange.sendResponseHeaders(status, -1);
        OutputStream out = exchange.getResponseBody();
        out.close();
        exchange.close();
    }
}

// Stand-in for the app's server: the app calls https://<one of nine host names>/api/v3/..., a server
// that cannot be had here. This serves every call in ../shared/API.md (plus login, logout, token
// refresh, forgot-password and push registration) over HTTPS from one shared state, whatever the
// host name. The host names reach it through the hosts file beside it (-Djdk.net.hosts.file) and
// its self-signed certificate through truststore.p12 (-Djavax.net.ssl.trustStore); see README.md.
package com.prirenia.doctorassistant.stubserver;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {

    interface Handler {
        Response handle(Request request, List<String> groups) throws IOException;
    }

    private static class Route {
        final Pattern methods;
        final Pattern path;
        final Handler handler;

        Route(String methods, String path, Handler handler) {
            this.methods = Pattern.compile(methods);
            this.path = Pattern.compile(path);
            this.handler = handler;
        }
    }

    private static final char[] PASSWORD = "changeit".toCharArray();
    private static StubServer running;
    private static final List<HttpExchange> unanswered = new ArrayList<>();
    private static boolean reachable = true;

    private final List<Route> routes = new ArrayList<>();
    private final HttpsServer server;

    /**
     * Starts the server once per JVM on 127.0.0.1:port; later calls return the running one. The
     * folder holding seed.json and server.p12 is the system property stubserver.home, by default
     * stubs/server under the working directory.
     */
    public static synchronized StubServer startOnce(int port) throws Exception {
        if (running == null) {
            Path home = Paths.get(System.getProperty("stubserver.home", "stubs/server"));
            running = new StubServer(new InetSocketAddress("127.0.0.1", port), home);
        }
        return running;
    }

    /**
     * For tests of the app without a network: while unreachable, requests get no answer, as behind
     * a dead connection, so the app's own timeouts decide; once reachable again, those connections
     * are dropped unanswered.
     */
    public static void setReachable(boolean value) {
        synchronized (unanswered) {
            reachable = value;
            if (value) {
                for (HttpExchange exchange : unanswered) {
                    exchange.close();
                }
                unanswered.clear();
            }
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 443;
        startOnce(port);
        System.out.println("Server stand-in listening on https://127.0.0.1:" + port + "/api/v3");
    }

    private StubServer(InetSocketAddress address, Path home) throws Exception {
        ServerState state = new ServerState(home.resolve("seed.json"));
        routes.add(new Route("POST", "/user/login", state::login));
        routes.add(new Route("GET", "/user/restore_session", state::restoreSession));
        routes.add(new Route("POST", "/user/refresh_session", state::refreshSession));
        routes.add(new Route("DELETE|POST", "/user/logout", state::logout));
        routes.add(new Route("POST", "/user/forgot_password", state::forgotPassword));
        routes.add(new Route("POST", "/user/partial_update(?:\\.json)?", state::partialUpdate));
        routes.add(new Route("POST", "/user/push_registration", state::pushRegistration));
        routes.add(new Route("POST", "/user/db_dump", state::dbDump));
        routes.add(new Route("POST", "/patients/changes", state::patientsChanges));
        routes.add(new Route("GET", "/patients/search/([^/]*)", state::searchPatients));
        routes.add(new Route("GET", "/patients/([^/]+)", state::patient));
        routes.add(new Route("GET", "/case/([^/]+)/mobile", state::caseHistoryPage));
        routes.add(new Route("GET", "/case/([^/]+)", state::oneCase));
        routes.add(new Route("GET", "/question_set/([^/]+)/form", state::questionSet));
        routes.add(new Route("POST", "/form", state::form));
        routes.add(new Route("POST", "/checkin", state::checkin));
        routes.add(new Route("POST", "/checkins/changes", state::checkinsChanges));
        routes.add(new Route("GET", "/case_notes/([^/]+)(?:/([^/]+))?", state::caseNotes));
        routes.add(new Route("POST", "/case_note/([^/]+)/message", state::sendCaseNote));
        routes.add(new Route("POST", "/action_logs", state::actionLog));
        // a check-in sync token is Base64 and may hold '/', so the token is everything between
        routes.add(new Route("POST", "/photo_analysis/(.+)/cancel", state::cancelPhotoAnalysis));
        routes.add(new Route("GET", "(/.+)", state::file));

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(home.resolve("server.p12").toFile())) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        server = HttpsServer.create(address, 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newFixedThreadPool(8, runnable -> {
            Thread thread = new Thread(runnable, "stub-server");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", this::exchange);
        server.start();
    }

    private void exchange(HttpExchange exchange) throws IOException {
        synchronized (unanswered) {
            if (!reachable) {
                unanswered.add(exchange);
                return;
            }
        }
        Response response;
        try {
            response = dispatch(new Request(exchange));
        } catch (Response.Failure failure) {
            response = error(failure.status, failure.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            response = error(500, String.valueOf(e));
        }
        for (Map.Entry<String, String> header : response.headers.entrySet()) {
            exchange.getResponseHeaders().set(header.getKey(), header.getValue());
        }
        if (response.contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", response.contentType);
        }
        boolean empty = response.body.length == 0;
        exchange.sendResponseHeaders(response.status, empty ? -1 : response.body.length);
        if (!empty) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(response.body);
            }
        }
        exchange.close();
    }

    private Response dispatch(Request request) throws IOException {
        boolean pathKnown = false;
        for (Route route : routes) {
            Matcher m = route.path.matcher(request.path);
            if (!m.matches()) {
                continue;
            }
            pathKnown = true;
            if (!route.methods.matcher(request.method).matches()) {
                continue;
            }
            List<String> groups = new ArrayList<>();
            for (int i = 1; i <= m.groupCount(); i++) {
                // '+' stays a '+' in a path (sync tokens); the search route decodes it itself
                groups.add(m.group(i) == null ? null
                        : URLDecoder.decode(m.group(i).replace("+", "%2B"), StandardCharsets.UTF_8));
            }
            return route.handler.handle(request, groups);
        }
        return error(pathKnown ? 405 : 404, "No route for " + request.method + " " + request.path);
    }

    private static Response error(int status, String message) {
        return Response.json(status, JsonNodeFactory.instance.objectNode().put("error", message));
    }
}

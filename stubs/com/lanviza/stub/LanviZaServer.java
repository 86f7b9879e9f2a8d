package com.lanviza.stub;

import com.lanviza.Strings;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

/**
 * A stand-in for the LanviZa server, for trying the library on this machine: it is not the real
 * server. It listens on the loopback address and answers the library's requests from what they
 * carry and from its settings file (stubs/lanviza-server.properties). It keeps every session,
 * event, identity, crash and feedback it receives in its data folder, one folder a session, and
 * prints a line for each.
 */
public class LanviZaServer {
    private final Properties settings;
    private final File dataDir;
    private HttpServer server;

    public LanviZaServer(Properties settings) {
        this.settings = settings;
        this.dataDir = new File(settings.getProperty("dataDir", "target/lanviza-server"));
    }

    public static void main(String[] args) throws IOException {
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream(args.length > 0 ? args[0] : "stubs/lanviza-server.properties")) {
            settings.load(in);
        }
        LanviZaServer server = new LanviZaServer(settings);
        server.start();
        System.out.println("LanviZa server stand-in on http://localhost:" + server.getPort() + "/services/, keeping what it receives in " + server.dataDir.getAbsolutePath());
    }

    public void start() throws IOException {
        dataDir.mkdirs();
        int port = Integer.parseInt(settings.getProperty("port", "0"));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/apk")) {
                answer(exchange, 200, Files.readAllBytes(new File(settings.getProperty("apk")).toPath()));
                return;
            }
            String query = exchange.getRequestURI().getRawQuery();
            String method = query == null ? "" : decode(query, "UTF-8").getOrDefault("method", "");
            Map<String, byte[]> params = readParams(exchange);
            JSONObject reply = dispatch(exchange, method, params);
            if (reply == null) {
                answer(exchange, 400, "{\"status\":\"fail\",\"message\":\"unknown session\"}".getBytes(StandardCharsets.UTF_8));
            } else {
                answer(exchange, 200, reply.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            answer(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Null for a request about a session this server doesn't know.
     */
    private JSONObject dispatch(HttpExchange exchange, String method, Map<String, byte[]> params) throws Exception {
        JSONObject ok = new JSONObject().put("status", Strings.OK);
        if (method.equals(Strings.ENCODED_TEXT_10)) {
            return startSession(exchange, params);
        }
        if (method.equals(Strings.ENCODED_TEXT_15)) {
            keep(new File(dataDir, "crashes-without-session.txt"), "crash without a session", text(params));
            return ok;
        }
        File session = new File(dataDir, new String(params.getOrDefault("sessionToken", new byte[0]), StandardCharsets.UTF_8));
        if (!params.containsKey("sessionToken") || !new File(session, "session.txt").exists()) {
            System.out.println("refused " + method + " for an unknown session");
            return null;
        }
        if (method.equals(Strings.ENCODED_TEXT_4)) {
            keep(new File(session, "events.txt"), "events for " + session.getName(), text(params));
        } else if (method.equals(Strings.ENCODED_TEXT_14)) {
            keep(new File(session, "identity.txt"), "identity for " + session.getName(), text(params));
        } else if (method.equals(Strings.ENCODED_TEXT_8)) {
            keep(new File(session, "crashes.txt"), "crash report for " + session.getName(), text(params));
        } else if (method.equals(Strings.ENCODED_TEXT_9)) {
            String name = "feedback-" + System.currentTimeMillis();
            byte[] screenshot = params.remove("screenshot");
            if (screenshot != null) {
                Files.write(new File(session, name + ".png").toPath(), screenshot);
            }
            keep(new File(session, name + ".txt"), "feedback for " + session.getName() + (screenshot != null ? ", with a screenshot" : ""), text(params));
        } else {
            return new JSONObject().put("status", Strings.FAIL).put("message", "unknown method " + method);
        }
        return ok;
    }

    private JSONObject startSession(HttpExchange exchange, Map<String, byte[]> params) throws Exception {
        String token = text(params.get(Strings.ENCODED_TEXT_36));
        int version = Integer.parseInt(text(params.get(Strings.ENCODED_TEXT_41)));
        JSONObject reply = new JSONObject();
        List<String> tokens = Arrays.asList(settings.getProperty("tokens", "").split(","));
        if (!tokens.contains(token)) {
            System.out.println("refused a session for the unknown token " + token);
            return reply.put("status", Strings.FAIL).put(Strings.CODE, "token").put("message", "unknown token");
        }
        if (version < Integer.parseInt(settings.getProperty("expiredBelow", "0"))) {
            System.out.println("refused a session: version " + version + " has expired");
            return reply.put("status", Strings.FAIL).put(Strings.CODE, Strings.BUILD_EXPIRED_ACTION);
        }
        String sessionToken = UUID.randomUUID().toString();
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        File session = new File(dataDir, sessionToken);
        session.mkdirs();
        keep(new File(session, "session.txt"), "session " + sessionToken + " started", text(params));
        reply.put("status", Strings.OK).put("sessionToken", sessionToken)
                .put("sessionUrl", base + "/sessions/" + sessionToken)
                .put("options", settings.getProperty("options", ""))
                .put("projectId", "1").put("buildId", String.valueOf(version)).put("testerId", "1");
        int latest = Integer.parseInt(settings.getProperty("latestVersion", "0"));
        if (latest > version) {
            reply.put(Strings.UPGRADE_URL, base + "/apk").put(Strings.APP_NAME, settings.getProperty("appName", ""))
                    .put(Strings.NEW_VERSION, String.valueOf(latest))
                    .put(Strings.IS_UPGRADE_MANDATORY, Boolean.parseBoolean(settings.getProperty("upgradeMandatory", "false")));
        }
        return reply;
    }

    private static void keep(File file, String line, String content) throws IOException {
        Files.write(file.toPath(), (content + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        System.out.println(line);
    }

    private static String text(byte[] value) {
        return value == null ? "" : new String(value, StandardCharsets.UTF_8);
    }

    /**
     * The fields, one "name=value" a line.
     */
    private static String text(Map<String, byte[]> params) {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, byte[]> param : params.entrySet()) {
            text.append(param.getKey()).append('=').append(text(param.getValue())).append('\n');
        }
        return text.toString();
    }

    private static Map<String, String> decode(String form, String charset) throws IOException {
        Map<String, String> fields = new HashMap<>();
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), charset), URLDecoder.decode(pair.substring(eq + 1), charset));
            }
        }
        return fields;
    }

    /**
     * The fields of a URL-encoded form, decoded with the charset its Content-Type names (as HTTP
     * has it, ISO-8859-1 where it names none), or of a multipart form.
     */
    private static Map<String, byte[]> readParams(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        Map<String, byte[]> params = new HashMap<>();
        if (!type.startsWith("multipart/form-data")) {
            String charset = type.contains("charset=") ? type.substring(type.indexOf("charset=") + 8).split(";")[0].trim() : "ISO-8859-1";
            for (Map.Entry<String, String> field : decode(new String(body, StandardCharsets.ISO_8859_1), charset).entrySet()) {
                params.put(field.getKey(), field.getValue().getBytes(StandardCharsets.UTF_8));
            }
            return params;
        }
        String boundaryText = type.substring(type.indexOf("boundary=") + 9).split(";")[0];
        byte[] boundary = ("\r\n--" + boundaryText).getBytes(StandardCharsets.ISO_8859_1);
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        int start = indexOf(data, boundary, 0);
        while (start >= 0) {
            int headersStart = start + boundary.length + 2;
            int next = indexOf(data, boundary, headersStart);
            int headersEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            if (next < 0 || headersEnd < 0) {
                break;
            }
            String headers = new String(data, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            int nameStart = headers.indexOf("name=\"") + 6;
            String name = headers.substring(nameStart, headers.indexOf('"', nameStart));
            params.put(name, Arrays.copyOfRange(data, headersEnd + 4, next));
            start = next;
        }
        return params;
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        outer:
        for (int i = from; i <= data.length - part.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (data[i + j] != part[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

/*
 * Stand-in for the attribution server: serves POST /r/query/channel/ttmix on 127.0.0.1 and looks
 * the request's device ids up in a click table (stubs/clicks.tsv: device id, package, campaign id,
 * channel, group id, plan id). Run: java stubs/AttributionServer.java PORT TABLE
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AttributionServer {
    public static void main(String[] args) throws IOException {
        List<String[]> clicks = new ArrayList<>();
        for (String line : Files.readAllLines(Path.of(args[1]))) {
            if (!line.isBlank() && !line.startsWith("#")) {
                clicks.add(line.split("\t"));
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/r/query/channel/ttmix", exchange -> answer(exchange, clicks));
        server.start();
        System.out.println("attribution server on http://127.0.0.1:" + args[0] + " with " + clicks.size() + " clicks");
    }

    private static void answer(HttpExchange exchange, List<String[]> clicks) throws IOException {
        Map<String, String> request;
        try {
            request = parseFlatObject(new String(Base64.getDecoder().decode(exchange.getRequestBody().readAllBytes()), StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            System.out.println("400: " + e.getMessage());
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
            return;
        }
        String reply = "{\"ret\":1,\"msg\":\"\"}";
        for (String[] click : clicks) {
            boolean device = List.of("androidid", "imei", "oaid").stream()
                    .map(key -> request.getOrDefault(key, ""))
                    .anyMatch(id -> !id.isEmpty() && id.equals(click[0]));
            if (device && click[1].equals(request.get("pn"))) {
                String msg = "{\"campaginId\":" + quote(click[2]) + ",\"channel\":" + quote(click[3])
                        + ",\"groupid\":" + quote(click[4]) + ",\"planid\":" + quote(click[5]) + "}";
                reply = "{\"ret\":0,\"msg\":" + quote(msg) + "}";
                break;
            }
        }
        System.out.println(exchange.getRequestHeaders().getFirst("appid") + " " + request + " -> " + reply);
        byte[] body = Base64.getEncoder().encode(reply.getBytes(StandardCharsets.UTF_8));
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /** Reads one JSON object whose values are strings, numbers, booleans or null. */
    private static Map<String, String> parseFlatObject(String json) {
        Map<String, String> values = new HashMap<>();
        int[] at = {skip(json, 0)};
        expect(json, at, '{');
        while (json.charAt(at[0]) != '}') {
            String key = readString(json, at);
            expect(json, at, ':');
            String value;
            if (json.charAt(at[0]) == '"') {
                value = readString(json, at);
            } else {
                int end = at[0];
                while (end < json.length() && ",} \t\r\n".indexOf(json.charAt(end)) < 0) {
                    end++;
                }
                value = json.substring(at[0], end);
                at[0] = skip(json, end);
            }
            values.put(key, value);
            if (json.charAt(at[0]) == ',') {
                at[0] = skip(json, at[0] + 1);
            } else if (json.charAt(at[0]) != '}') {
                throw new IllegalArgumentException("expected , or } at " + at[0]);
            }
        }
        return values;
    }

    private static String readString(String json, int[] at) {
        expect(json, at, '"');
        StringBuilder text = new StringBuilder();
        int i = at[0];
        for (char c = json.charAt(i); c != '"'; c = json.charAt(++i)) {
            if (c == '\\') {
                c = json.charAt(++i);
                switch (c) {
                    case 'n': text.append('\n'); break;
                    case 't': text.append('\t'); break;
                    case 'r': text.append('\r'); break;
                    case 'b': text.append('\b'); break;
                    case 'f': text.append('\f'); break;
                    case 'u': text.append((char) Integer.parseInt(json.substring(i + 1, i + 5), 16)); i += 4; break;
                    default: text.append(c);
                }
            } else {
                text.append(c);
            }
        }
        at[0] = skip(json, i + 1);
        return text.toString();
    }

    private static void expect(String json, int[] at, char c) {
        if (at[0] >= json.length() || json.charAt(at[0]) != c) {
            throw new IllegalArgumentException("expected " + c + " at " + at[0]);
        }
        at[0] = skip(json, at[0] + 1);
    }

    private static int skip(String json, int i) {
        while (i < json.length() && Character.isWhitespace(json.charAt(i))) {
            i++;
        }
        return i;
    }
}

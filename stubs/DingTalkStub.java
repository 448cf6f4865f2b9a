// A stand-in for DingTalk's open platform, whose servers can't be reached here: a small working replacement on
// the JDK's HTTP server for the calls that the service makes (access token, user by sign-in code, media upload,
// work message), plus /stub/authcode, which issues a sign-in code for a user as DingTalk's own app would, and
// /stub/messages?userid=, which lists the messages that reached a user.
// Start: java stubs/DingTalkStub.java <port> <appKey> <appSecret> <agentId>
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DingTalkStub {
    // the server's one dispatcher thread handles every request, so plain collections do
    static String appKey, appSecret, agentId;
    static final Set<String> tokens = new HashSet<>();
    static final Map<String, String[]> codes = new HashMap<>();
    static final Map<String, byte[]> media = new HashMap<>();
    static final Map<String, List<String>> messages = new HashMap<>();
    static long lastId;

    public static void main(String[] args) throws IOException {
        appKey = args[1];
        appSecret = args[2];
        agentId = args[3];
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/", DingTalkStub::handle);
        server.start();
        System.out.println("DingTalk stand-in listening on port " + server.getAddress().getPort());
    }

    static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        byte[] raw = exchange.getRequestBody().readAllBytes();
        String body = new String(raw, StandardCharsets.UTF_8);
        int status = 200;
        String answer;
        if (path.equals("/v1.0/oauth2/accessToken")) {
            if (appKey.equals(field(body, "appKey")) && appSecret.equals(field(body, "appSecret"))) {
                String token = UUID.randomUUID().toString();
                // Tokens are kept for the whole life of the process, so the 7200-second expireIn
                // is never enforced here, unlike DingTalk, where a token stops working once it
                // expires.
                tokens.add(token);
                answer = "{\"accessToken\":" + quote(token) + ",\"expireIn\":7200}";
            } else {
                status = 400;
                answer = "{\"code\":\"invalidClientIdOrSecret\",\"message\":\"unknown appKey or wrong appSecret\"}";
            }
        } else if (path.equals("/stub/authcode")) {
            String code = UUID.randomUUID().toString();
            codes.put(code, new String[] {query.get("userid"), query.get("name")});
            answer = "{\"code\":" + quote(code) + "}";
        } else if (path.equals("/stub/messages")) {
            answer = "[" + String.join(",", messages.getOrDefault(query.get("userid"), List.of())) + "]";
        } else if (!tokens.contains(query.get("access_token"))) {
            answer = error(40014, "invalid access_token");
        } else if (path.equals("/topapi/v2/user/getuserinfo")) {
            String[] user = codes.remove(field(body, "code"));
            answer = user == null ? error(40078, "unknown or used code")
                    : ok("\"result\":{\"userid\":" + quote(user[0]) + ",\"name\":" + quote(user[1])
                            + ",\"unionid\":" + quote("union-" + user[0]) + ",\"sys\":false,\"sys_level\":0}");
        } else if (path.equals("/media/upload")) {
            Map<String, byte[]> parts = multipart(exchange.getRequestHeaders().getFirst("Content-Type"), raw);
            byte[] file = parts.get("media");
            if (file == null || file.length == 0) {
                answer = error(40004, "empty media file");
            } else {
                String mediaId = "media" + (++lastId);
                media.put(mediaId, file);
                answer = ok("\"media_id\":" + quote(mediaId) + ",\"type\":" + quote(new String(parts.get("type")))
                        + ",\"created_at\":" + System.currentTimeMillis());
            }
        } else if (path.equals("/topapi/message/corpconversation/asyncsend_v2")) {
            String msgtype = field(body, "msgtype"), mediaId = field(body, "media_id");
            if (!agentId.equals(field(body, "agent_id"))) {
                answer = error(40056, "invalid agent_id");
            } else if (msgtype.equals("image") && !media.containsKey(mediaId)) {
                answer = error(40004, "invalid media_id");
            } else {
                String message = "{\"msgtype\":" + quote(msgtype) + (msgtype.equals("image")
                        ? ",\"media_id\":" + quote(mediaId) + ",\"bytes\":" + media.get(mediaId).length : "") + "}";
                // Messages are recorded the moment the call is made, whereas DingTalk's
                // asyncsend_v2 only queues a send task whose outcome is looked up later by
                // task_id.
                for (String userid : field(body, "userid_list").split(",")) {
                    messages.computeIfAbsent(userid, k -> new ArrayList<>()).add(message);
                }
                answer = ok("\"task_id\":" + (++lastId));
            }
        } else {
            status = 404;
            answer = error(404, "unknown path");
        }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        exchange.sendResponseHeaders(status, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    static String ok(String fields) {
        return "{\"errcode\":0,\"errmsg\":\"ok\"," + fields + "}";
    }

    static String error(int errcode, String errmsg) {
        return "{\"errcode\":" + errcode + ",\"errmsg\":" + quote(errmsg) + "}";
    }

    static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    // a top-level value of the SDKs' flat JSON, string or number
    static String field(String json, String name) {
        Matcher matcher = Pattern.compile("\"" + name + "\"\\s*:\\s*\"?([^\",}]*)").matcher(json);
        return matcher.find() ? matcher.group(1) : null;
    }

    static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] keyValue = pair.split("=", 2);
            query.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                    keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }

    // multipart/form-data: each part's name and its bytes (ISO-8859-1 maps bytes to chars one to one)
    static Map<String, byte[]> multipart(String contentType, byte[] raw) {
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        Map<String, byte[]> parts = new HashMap<>();
        for (String part : new String(raw, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile(";\\s*name=\"([^\"]*)\"").matcher(part);
            if (headersEnd > 0 && name.region(0, headersEnd).find()) {
                parts.put(name.group(1),
                        part.substring(headersEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        return parts;
    }
}

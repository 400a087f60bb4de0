package com.fenrorex.stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the file-to-device server, on loopback. It issues one translation code per device
 * (getTranslationCode) and records the states that devices report for a code
 * (getFileTranslationState). Requests carry the app's common envelope: the fields under "body".
 * Answers: code "8000" with the result in "body", or an error code with a message.
 */
public class FileToDeviceServer {
    public static final String PROPERTY = "t3.baseHost";
    private static final String PATH = "/mono-biz-app/fileToDevice/";

    public final Map<String, String> codes = new ConcurrentHashMap<>();
    public final Map<String, String> states = new ConcurrentHashMap<>();
    private final Random random = new Random();
    private HttpServer server;

    /** Starts on a free loopback port and points the apps' base-host setting at it. */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(PATH + "getTranslationCode", exchange -> answer(exchange, this::issueCode));
        server.createContext(PATH + "getFileTranslationState", exchange -> answer(exchange, this::recordState));
        server.start();
        String host = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty(PROPERTY, host);
        return host;
    }

    public void stop() {
        server.stop(0);
    }

    private JSONObject issueCode(JSONObject body) {
        String deviceId = body.getString("deviceId");
        if (deviceId == null || deviceId.isEmpty()) {
            return error("4001", "deviceId is required");
        }
        String code = codes.computeIfAbsent(deviceId, id -> String.format("%06d", random.nextInt(1000000)));
        JSONObject result = new JSONObject();
        result.put("translationCode", code);
        return ok(result.toJSONString());
    }

    private JSONObject recordState(JSONObject body) {
        String code = body.getString("translationCode");
        if (code == null || !codes.containsValue(code)) {
            return error("4004", "unknown translationCode");
        }
        states.put(code, body.getString("state"));
        return ok("{}");
    }

    private static JSONObject ok(String body) {
        JSONObject answer = new JSONObject();
        answer.put("code", "8000");
        answer.put("body", body);
        return answer;
    }

    private static JSONObject error(String code, String message) {
        JSONObject answer = new JSONObject();
        answer.put("code", code);
        answer.put("message", message);
        return answer;
    }

    private interface Handler {
        JSONObject handle(JSONObject body);
    }

    private static void answer(HttpExchange exchange, Handler handler) throws IOException {
        JSONObject answer;
        try {
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject body = JSON.parseObject(text).getJSONObject("body");
            answer = body == null ? error("4000", "body is required") : handler.handle(body);
        } catch (RuntimeException e) {
            answer = error("4000", "malformed request");
        }
        byte[] bytes = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

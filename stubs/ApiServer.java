/*
 * Stand-in for the SDK's API server, which can't be had here. Runs with the JDK alone:
 *   java stubs/ApiServer.java [port]   (default 8765, the port of the shipped api_url)
 * It serves POST /<method> with form-encoded fields and answers {"code", "message", "data"}.
 * idcardadd checks and records a real-name certification; every other method is an analytics
 * event, recorded and answered with the count of events recorded under that method.
 * It prints one line for each request it serves.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ApiServer {

    /** Analytics events recorded under each method. */
    static final Map<String, List<Map<String, String>>> events = new HashMap<>();
    /** Real-name holders by uid: name and idcard. */
    static final Map<String, String[]> holders = new HashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ApiServer::handle);
        server.start();
        System.out.println("API stand-in listening on http://127.0.0.1:" + port + "/");
    }

    static void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestURI().getPath().substring(1);
        Map<String, String> fields = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] keyValue = pair.split("=", 2);
            if (keyValue.length == 2) {
                fields.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8), URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
            }
        }
        String answer = method.equals("idcardadd") ? idcardadd(fields) : event(method, fields);
        System.out.println(exchange.getRequestMethod() + " /" + method + " " + fields + " -> " + answer);
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static String event(String method, Map<String, String> fields) {
        List<Map<String, String>> recorded = events.computeIfAbsent(method, key -> new ArrayList<>());
        recorded.add(fields);
        return answer(0, "ok", "{\"count\": " + recorded.size() + "}");
    }

    static String idcardadd(Map<String, String> fields) {
        String uid = fields.get("uid");
        String name = fields.get("name");
        String idcard = fields.get("idcard");
        if (isEmpty(uid) || isEmpty(name) || isEmpty(idcard)) {
            return answer(1, "缺少 uid、name 或 idcard", "{}");
        }
        if (idcard.length() == 18 && idcard.charAt(17) != checkDigit(idcard)) {
            return answer(2, "身份证号码校验位错误", "{}");
        }
        LocalDate birth;
        try {
            String date = idcard.length() == 18 ? idcard.substring(6, 14) : "19" + idcard.substring(6, 12);
            birth = LocalDate.parse(date, DateTimeFormatter.BASIC_ISO_DATE);
        } catch (RuntimeException e) {
            return answer(3, "身份证号码出生日期无效", "{}");
        }
        holders.put(uid, new String[]{name, idcard});
        String status = birth.plusYears(18).isAfter(LocalDate.now()) ? "2" : "1";
        return answer(0, "ok", "{\"real_name_status\": \"" + status + "\"}");
    }

    /** ISO 7064 MOD 11-2 check character of the first 17 digits, X standing for 10. */
    static char checkDigit(String idcard) {
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (idcard.charAt(i) - '0') * ((1 << (17 - i)) % 11);
        }
        int check = (12 - sum % 11) % 11;
        return check == 10 ? 'X' : (char) ('0' + check);
    }

    static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    static String answer(int code, String message, String data) {
        return "{\"code\": " + code + ", \"message\": \"" + message + "\", \"data\": " + data + "}";
    }
}

package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's backend server, which can't be had: a small HTTP server on this machine
 * with the endpoints that the app calls. Its data file (backend.json beside it) holds each app's
 * promo popup message and the users who may log in to pages; what the app sends is kept in
 * memory while it runs. Paths: promo_popup/APP, mailing_list, register_device/APP, login/APP,
 * logout/APP, facebook_register/APP.
 */
public class BackendServer implements HttpHandler {

    public static final int PORT = 8765;
    public static final String DATA_FILE = "stubs/backend/backend.json";

    private final JSONObject data;
    private final JSONArray mailingList = new JSONArray();
    private final Map<String, String> devices = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, JSONObject> facebookProfiles = new HashMap<>();

    private BackendServer(JSONObject data) {
        this.data = data;
    }

    public static HttpServer start(int port, String dataFile) throws IOException, JSONException {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new BackendServer(data));
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : PORT, args.length > 1 ? args[1] : DATA_FILE);
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
        String app = path.length > 1 ? path[1] : "";
        Map<String, String> form = readForm(exchange.getRequestBody());
        JSONObject answer = new JSONObject();
        int status = 200;

        try {
            switch (path[0]) {
                case "promo_popup":
                    answer.put("message", data.getJSONObject("promo").optString(app, ""));
                    break;
                case "mailing_list":
                    if (form.containsKey("email"))
                        mailingList.put(form.get("email"));
                    answer.put("emails", mailingList);
                    break;
                case "register_device":
                    String key = app + "/" + form.get("device");
                    if (!devices.containsKey(key))
                        devices.put(key, app + "-" + (devices.size() + 1));
                    answer.put("id", devices.get(key));
                    break;
                case "login":
                    String password = data.getJSONObject("users").optString(String.valueOf(form.get("email")), null);
                    boolean accepted = password != null && password.equals(form.get("password"));
                    if (accepted)
                        sessions.put(app + "/" + form.get("device"), form.get("email"));
                    else
                        answer.put("message", "Wrong email or password.");
                    answer.put("success", accepted);
                    break;
                case "logout":
                    answer.put("success", sessions.remove(app + "/" + form.get("device")) != null);
                    break;
                case "facebook_register":
                    String token = form.get("token");
                    if (!facebookProfiles.containsKey(token))
                        facebookProfiles.put(token, new JSONObject().put("id", facebookProfiles.size() + 1).put("app_id", app).put("token", token));
                    answer.put("user_profile", facebookProfiles.get(token));
                    break;
                default:
                    status = 404;
                    answer.put("error", "no such endpoint: " + path[0]);
            }
        } catch (JSONException e) {
            status = 500;
        }

        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static Map<String, String> readForm(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        in.transferTo(bytes);
        Map<String, String> form = new HashMap<>();

        for (String pair : bytes.toString(StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return form;
    }
}

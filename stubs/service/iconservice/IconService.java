/*
 * Stand-in for the app's icon service (service.example, icons-api.example), which can't be had
 * here. It serves the catalogue and the images of a data folder (catalogue.json, images/KEY.png)
 * and records purchases in memory. Written from the app's own calls in CoreServiceProxy, CoreMain,
 * LazyAdapter and ActivityIconDetails. Run it with main, or in-process with start.
 */
package iconservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IconService {

    private final File dataDir;
    /** orderId of each recorded purchase to the icon_key it bought. */
    private final Map<String, String> purchases = new ConcurrentHashMap<>();
    private final AtomicInteger lastPurchaseId = new AtomicInteger();

    private IconService(File dataDir) {
        this.dataDir = dataDir;
    }

    public static void main(String[] args) throws IOException {
        start(new File(args.length > 0 ? args[0] : "stubs/service/data"), 80);
    }

    /** Serves dataDir on 127.0.0.1:port until the returned server is stopped. */
    public static HttpServer start(File dataDir, int port) throws IOException {
        IconService service = new IconService(dataDir);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                service.handle(exchange);
            } catch (Exception e) {
                send(exchange, 500, new byte[0]);
            }
        });
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
        JSONObject catalogue = new JSONObject(read(new File(dataDir, "catalogue.json")));
        switch (path) {
            case "/s/app/version":
                sendJson(exchange, new JSONObject().put("version", catalogue.getInt("version")).toString());
                break;
            case "/s/icons/getlist":
                sendJson(exchange, catalogue.getJSONArray("icons").toString());
                break;
            case "/s/purchase/create":
                Map<String, String> form = parseForm(read(exchange));
                sendJson(exchange, new JSONObject().put("purchase_id", createPurchase(catalogue, form.get("data"))).toString());
                break;
            case "/icons/geticonfree/":
                JSONObject free = findIcon(catalogue, query.get("icon_key"));
                sendImage(exchange, free != null && free.getInt("icon_product") == 0 ? free : null);
                break;
            case "/icons/geticon/":
                String bought = query.get("purchase_key") == null ? null : purchases.get(query.get("purchase_key"));
                sendImage(exchange, findIcon(catalogue, bought));
                break;
            case "/icons/getthumb/":
            case "/icons/getpreview/":
                sendImage(exchange, findIcon(catalogue, query.get("icon_key")));
                break;
            default:
                send(exchange, 404, new byte[0]);
        }
    }

    /** Records a purchase of a paid icon and answers its new id; anything else gets 0. */
    private int createPurchase(JSONObject catalogue, String data) {
        try {
            JSONObject purchase = new JSONObject(data);
            String orderId = purchase.getString("orderId");
            JSONObject icon = findIcon(catalogue, purchase.getString("developerPayload"));
            if (icon == null || icon.getInt("icon_product") != 1 || orderId.isEmpty()) {
                return 0;
            }
            purchases.put(orderId, icon.getString("icon_key"));
            return lastPurchaseId.incrementAndGet();
        } catch (Exception e) {
            return 0;
        }
    }

    private static JSONObject findIcon(JSONObject catalogue, String iconKey) throws JSONException {
        JSONArray icons = catalogue.getJSONArray("icons");
        for (int i = 0; i < icons.length(); i++) {
            if (icons.getJSONObject(i).getString("icon_key").equals(iconKey)) {
                return icons.getJSONObject(i);
            }
        }
        return null;
    }

    private void sendImage(HttpExchange exchange, JSONObject icon) throws Exception {
        File image = icon == null ? null : new File(dataDir, "images/" + icon.getString("icon_key") + ".png");
        if (image == null || !image.isFile()) {
            send(exchange, 404, new byte[0]);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        send(exchange, 200, Files.readAllBytes(image.toPath()));
    }

    private static void sendJson(HttpExchange exchange, String json) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(exchange, 200, json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String read(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static Map<String, String> parseForm(String encoded) {
        Map<String, String> fields = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return fields;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            fields.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return fields;
    }
}

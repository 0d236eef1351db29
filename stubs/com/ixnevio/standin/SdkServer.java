// Stand-in for the SDK platform server (config, login/register, recover, topup, track and the
// web-topup/item-select pages) on 127.0.0.1:18081. State lives in memory.
package com.ixnevio.standin;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class SdkServer {

    public static final int PORT = 18081;
    private static final String GAME = "sggo";
    private static final String BASE = "http://127.0.0.1:" + PORT + "/";
    // itemcode, myr, usd, game points
    private static final Object[][] ITEMS = {
            {"sggo.gems.30.adr", 4.20, 0.99, 30.0},
            {"sggo.gems.160.adr", 20.90, 4.99, 160.0},
            {"sggo.gems.330.adr", 41.90, 9.99, 330.0}};

    public static void start() {
        state();
        StandIn.start(PORT, "SdkServer", SdkServer::handle);
    }

    // Stops the server and forgets everything it held.
    public static void stop() {
        StandIn.stop(PORT);
    }

    public static String userOf(String sessionid) {
        Map<String, Object> s = state();
        synchronized (s) {
            return sessionid == null ? null : map(s, "sessions").get(sessionid);
        }
    }

    // Changes one field of the config answer's data (e.g. "ads_active", true; "splash_urls", List).
    public static void setConfig(String field, Object value) {
        Map<String, Object> s = state();
        synchronized (s) {
            Map<String, Object> config = cast(s.get("config"));
            config.put(field, value);
        }
    }

    // Every request so far, as "path?name=value&..." with decoded values.
    public static List<String> calls() {
        Map<String, Object> s = state();
        synchronized (s) {
            return new ArrayList<String>(list(s, "calls"));
        }
    }

    // "user itemcode txn_id" of every completed topup (store and web).
    public static List<String> purchases() {
        Map<String, Object> s = state();
        synchronized (s) {
            return new ArrayList<String>(list(s, "purchases"));
        }
    }

    // Emails a password recovery was sent to.
    public static List<String> recovered() {
        Map<String, Object> s = state();
        synchronized (s) {
            return new ArrayList<String>(list(s, "recovered"));
        }
    }

    private static Map<String, Object> state() {
        return StandIn.state(PORT, () -> {
            Map<String, Object> s = new ConcurrentHashMap<String, Object>();
            Map<String, Object> config = new LinkedHashMap<String, Object>();
            config.put("website_url", "http://www.gamesite.example/");
            config.put("help_url", "http://www.gamesite.example/help");
            config.put("apk_url", "");
            config.put("contactus_email", "support@gamesite.example");
            config.put("facebook_gm_id", "100000000000002");
            config.put("version_number", 1);
            // a role at or above this level pays through the web topup, one below it through Google Play
            config.put("magic_number", 20L);
            config.put("magic_number_exp", System.currentTimeMillis() + 365L * 24 * 3600 * 1000);
            config.put("appsflyer_id", "");
            config.put("fb_login_switch", "fbapp");
            config.put("fb_permission", false);
            config.put("ads_active", false);
            config.put("fb_ads_active", false);
            config.put("admob_id", "ca-app-pub-0000000000000000/0000000000");
            config.put("ads_fb_id", "100000000000001_1");
            config.put("ads_fb_switch_percentage", 0);
            config.put("facebook_ads_timmer", 0L);
            config.put("network_wifi", false);
            config.put("network_4g", false);
            config.put("splash_urls", new ArrayList<String>());
            config.put("splash_number", 3);
            config.put("maintenance_ad", false);
            config.put("maintenance_ad_url", "");
            config.put("maintenance_ad_info", "");
            config.put("maintenance_in_game", false);
            s.put("config", config);
            for (String name : new String[] {"users", "passwords", "sessions"}) {
                s.put(name, new HashMap<String, String>());
            }
            for (String name : new String[] {"calls", "purchases", "recovered", "tokens"}) {
                s.put(name, new ArrayList<String>());
            }
            return s;
        });
    }

    @SuppressWarnings("unchecked")
    private static <T> T cast(Object o) {
        return (T) o;
    }

    private static Map<String, String> map(Map<String, Object> s, String name) {
        return cast(s.get(name));
    }

    private static List<String> list(Map<String, Object> s, String name) {
        return cast(s.get(name));
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "");
            Map<String, String> p = params(exchange);
            Map<String, Object> s = state();
            Object answer;
            synchronized (s) {
                StringBuilder call = new StringBuilder(path).append('?');
                for (Map.Entry<String, String> e : p.entrySet()) {
                    call.append(call.charAt(call.length() - 1) == '?' ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
                }
                list(s, "calls").add(call.toString());
                try {
                    answer = answer(s, path, p);
                } catch (RuntimeException e) {
                    answer = reply(-3999, null);
                }
            }
            byte[] body;
            int code = 200;
            if (answer == null) {
                code = 404;
                body = "not found".getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            } else if (answer instanceof String) {
                body = ((String) answer).getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            } else {
                body = new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            }
            exchange.sendResponseHeaders(code, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } finally {
            exchange.close();
        }
    }

    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Charset charset = StandardCharsets.UTF_8;
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.toLowerCase(Locale.ROOT).contains("charset=")) {
            charset = Charset.forName(type.substring(type.toLowerCase(Locale.ROOT).indexOf("charset=") + 8).split(";")[0].trim());
        }
        Map<String, String> p = new LinkedHashMap<String, String>();
        decode(exchange.getRequestURI().getRawQuery(), StandardCharsets.UTF_8, p);
        decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1), charset, p);
        return p;
    }

    private static void decode(String form, Charset charset, Map<String, String> into) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), charset);
            into.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), charset));
        }
    }

    private static Object answer(Map<String, Object> s, String path, Map<String, String> p) {
        switch (path) {
            case "config":
                return GAME.equals(p.get("game")) ? reply(1, new LinkedHashMap<String, Object>(cast(s.get("config")))) : reply(-3002, null);
            case "login":
                return auth(s, p, false);
            case "register":
                return auth(s, p, true);
            case "recover":
                return recover(s, p);
            case "topup/list":
                return map(s, "sessions").containsKey(str(p, "sessionid"))
                        ? reply(1, Collections.singletonMap("itemcodes", items())) : reply(-3006, null);
            case "topup/complete":
                return complete(s, p);
            case "topup/report":
                if (!GAME.equals(p.get("game"))) {
                    return reply(-3002, null);
                }
                return str(p, "receipt_token").isEmpty()
                        ? reply(-3010, null) : reply(1, Collections.singletonMap("receipt_token", p.get("receipt_token")));
            case "track":
                if (!map(s, "sessions").containsKey(str(p, "sessionid"))) {
                    return reply(-3006, null);
                }
                Map<String, Object> tracked = new LinkedHashMap<String, Object>();
                tracked.put("sessionid", p.get("sessionid"));
                tracked.put("source", str(p, "source"));
                return reply(1, tracked);
            case "topup/web":
                return webTopup(s, p);
            case "topup/select":
                return itemSelect(p);
            default:
                return null;
        }
    }

    private static Map<String, Object> reply(int errCode, Object data) {
        Map<String, Object> reply = new LinkedHashMap<String, Object>();
        reply.put("err_code", errCode);
        if (data != null) {
            reply.put("data", data);
        }
        return reply;
    }

    private static String str(Map<String, String> p, String name) {
        String value = p.get(name);
        return value == null ? "" : value;
    }

    private static Map<String, Object> auth(Map<String, Object> s, Map<String, String> p, boolean register) {
        if (!GAME.equals(p.get("game"))) {
            return reply(-3002, null);
        }
        String platform = str(p, "platform");
        String info = str(p, "info");
        if (info.isEmpty()) {
            return reply(-3010, null);
        }
        String key;
        if ("email".equals(platform)) {
            String password;
            try {
                JsonObject login = json(new String(Base64.getMimeDecoder().decode(info), StandardCharsets.UTF_8));
                key = "email:" + login.get("email").getAsString().toLowerCase(Locale.ROOT);
                password = login.get("password").getAsString();
            } catch (RuntimeException e) {
                return reply(-3010, null);
            }
            Map<String, String> passwords = map(s, "passwords");
            if (register) {
                if (passwords.containsKey(key)) {
                    return reply(-3021, null);
                }
                passwords.put(key, password);
            } else if (!password.equals(passwords.get(key))) {
                return reply(-3021, null);
            }
        } else if ("device".equals(platform) || "fb".equals(platform) || "google".equals(platform)) {
            key = platform + ":" + info;
        } else {
            return reply(-3020, null);
        }
        Map<String, String> users = map(s, "users");
        boolean newuser = !users.containsKey(key);
        if (newuser) {
            // binding ties the new sign-in to this device's guest account
            String guest = null;
            JsonObject device = json(str(p, "device"));
            if ("true".equals(p.get("bind")) && device != null && device.has("deviceid")) {
                guest = users.get("device:" + device.get("deviceid").getAsString());
            }
            users.put(key, guest != null ? guest : String.valueOf(100001 + new HashSet<String>(users.values()).size()));
            newuser = guest == null;
        }
        String sessionid = UUID.randomUUID().toString().replace("-", "");
        map(s, "sessions").put(sessionid, users.get(key));
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        data.put("sessionid", sessionid);
        data.put("newuser", newuser);
        return reply(1, data);
    }

    private static JsonObject json(String text) {
        try {
            JsonElement element = JsonParser.parseString(text);
            return element.isJsonObject() ? element.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static Map<String, Object> recover(Map<String, Object> s, Map<String, String> p) {
        if (!GAME.equals(p.get("game"))) {
            return reply(-3002, null);
        }
        String email = str(p, "email").trim();
        if (!map(s, "passwords").containsKey("email:" + email.toLowerCase(Locale.ROOT))) {
            return reply(-3021, null);
        }
        list(s, "recovered").add(email);
        return reply(1, Collections.singletonMap("email", email));
    }

    private static Map<String, Object> complete(Map<String, Object> s, Map<String, String> p) {
        String user = map(s, "sessions").get(str(p, "sessionid"));
        if (user == null) {
            return reply(-3006, null);
        }
        String token = str(p, "trans_token");
        if (token.isEmpty()) {
            return reply(-3010, null);
        }
        if (item(str(p, "itemcode").split("::")[0]) == null) {
            return reply(-3025, null);
        }
        if (list(s, "tokens").contains(token)) {
            return reply(-3014, null);
        }
        list(s, "tokens").add(token);
        list(s, "purchases").add(user + " " + p.get("itemcode") + " " + str(p, "txn_id"));
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        for (String name : new String[] {"trans_token", "txn_id", "itemcode", "characterid", "serverid"}) {
            data.put(name, str(p, name));
        }
        return reply(1, data);
    }

    private static List<Map<String, Object>> items() {
        List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
        for (Object[] row : ITEMS) {
            List<Map<String, Object>> value = new ArrayList<Map<String, Object>>();
            String[] currencies = {"myr", "usd", "game"};
            for (int i = 0; i < currencies.length; i++) {
                Map<String, Object> price = new LinkedHashMap<String, Object>();
                price.put("currency", currencies[i]);
                price.put("amount", row[i + 1]);
                value.add(price);
            }
            Map<String, Object> item = new LinkedHashMap<String, Object>();
            item.put("itemcode", row[0]);
            item.put("value", value);
            items.add(item);
        }
        return items;
    }

    private static Object[] item(String itemcode) {
        for (Object[] row : ITEMS) {
            if (row[0].equals(itemcode)) {
                return row;
            }
        }
        return null;
    }

    // A real WebView runs the igsdk.* calls; the pay button posts the form back with pay=1.
    private static String webTopup(Map<String, Object> s, Map<String, String> p) {
        String itemcode = str(p, "itemcode");
        String user = map(s, "sessions").get(str(p, "sessionid"));
        Object[] item = item(itemcode.split("::")[0]);
        if (user == null || !GAME.equals(p.get("game")) || item == null) {
            int status = user == null ? -3006 : item == null ? -3025 : -3002;
            return page("Topup", "<p>Cannot top up " + html(itemcode) + " (" + status + ").</p>"
                    + button("Close", topupComplete(p, null, status, 0)));
        }
        if ("1".equals(p.get("pay"))) {
            String orderid = "W" + (100001 + list(s, "purchases").size());
            list(s, "purchases").add(user + " " + itemcode + " " + str(p, "txn_id"));
            return page("Topup", "<p>Paid RM " + rm(item[1]) + " for " + html(itemcode) + ", order " + orderid + ".</p>"
                    + "<script>" + topupComplete(p, orderid, 1, (Double) item[1]) + ";</script>");
        }
        StringBuilder form = new StringBuilder("<form method='post' action='" + BASE + "topup/web'>");
        for (String name : new String[] {"sessionid", "game", "itemcode", "txn_id", "cert", "serverid"}) {
            form.append("<input type='hidden' name='").append(name).append("' value='").append(html(str(p, name))).append("'>");
        }
        form.append("<input type='hidden' name='pay' value='1'><button>Pay RM ").append(rm(item[1])).append("</button></form>");
        return page("Topup", "<p>" + html(itemcode) + ": " + ((Double) item[3]).intValue() + " gems, RM " + rm(item[1])
                + " (USD " + rm(item[2]) + ")</p>" + form + button("Cancel", topupComplete(p, null, -3008, 0)));
    }

    // igsdk.topupComplete(itemcode, txn_id, trans_token, cert, serverid, status, orderid, price)
    private static String topupComplete(Map<String, String> p, String orderid, int status, double price) {
        String order = orderid == null ? "null" : "'" + orderid + "'";
        return "igsdk.topupComplete('" + js(str(p, "itemcode")) + "','" + js(str(p, "txn_id")) + "'," + order + ",'"
                + js(str(p, "cert")) + "','" + js(str(p, "serverid")) + "'," + status + "," + order + "," + price + ")";
    }

    private static String rm(Object amount) {
        return String.format(Locale.ROOT, "%.2f", (Double) amount);
    }

    private static String itemSelect(Map<String, String> p) {
        StringBuilder body = new StringBuilder("<p>Promo: " + ("1".equals(p.get("promo")) ? "on" : "off") + "</p>");
        for (Object[] row : ITEMS) {
            body.append(button(row[0] + " - RM " + rm(row[1]), "igsdk.itemSelected('" + js((String) row[0]) + "')"));
        }
        return page("Select item", body.toString());
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset='utf-8'><title>" + title + "</title></head><body><h1>"
                + title + "</h1>" + body + "</body></html>";
    }

    private static String button(String label, String onclick) {
        return "<button onclick=\"" + html(onclick) + "\">" + html(label) + "</button>";
    }

    private static String html(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    private static String js(String text) {
        return text.replace("\\", "\\\\").replace("'", "\\'").replace("<", "\\x3c");
    }
}

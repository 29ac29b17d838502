/*
 * Small working replacement of the clinic's REST server (https://api.medclinic.example/api/v1/...),
 * which can't be had here. It serves the endpoints that the app's RestClient calls, keeps its
 * accounts, sessions and orders in memory, and prints each SMS code on its console in place of the
 * SMS gateway. The app reaches it over HTTPS through its TlsProxy, by the JVM's https.proxyHost and
 * https.proxyPort settings.
 * Run on its own: ClinicServer <port>; then a console line "confirm <order id>" is the clinic's
 * staff confirming that order.
 */
package clinicserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClinicServer implements HttpHandler {
    private static final String API = "/api/v1/";
    /** Birthdays (in seconds) at or below 1900-01-01 are kept as unset. */
    private static final long MIN_BIRTHDAY = -2208988800L;
    private static final long UNSET_BIRTHDAY = MIN_BIRTHDAY - 1;
    private static final int PROCESSING = 1;
    private static final int ACTIVE = 2;
    private static final int CANCELED = 5;

    private final HttpServer server;
    private final TlsProxy proxy;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<Integer, Order> orders = new HashMap<>();
    private final Map<String, String> sentSms = new HashMap<>();
    private int lastOrderId = 0;

    /**
     * Starts serving on 127.0.0.1:port; port 0 takes a free one.
     */
    public ClinicServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
        proxy = new TlsProxy(getPort());
    }

    public static void main(String[] args) throws IOException {
        ClinicServer clinicServer = new ClinicServer(Integer.parseInt(args[0]));
        System.out.println("Clinic server on 127.0.0.1:" + clinicServer.getPort()
                + ", its HTTPS proxy on 127.0.0.1:" + clinicServer.getTlsPort());
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = console.readLine()) != null) {
            String[] words = line.trim().split("\\s+");
            if (words.length == 2 && words[0].equals("confirm")) {
                System.out.println(clinicServer.confirmOrder(Integer.parseInt(words[1]))
                        ? "Order " + words[1] + " confirmed" : "No order " + words[1]);
            }
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * The HTTPS proxy's port, for the JVM's https.proxyPort setting.
     */
    public int getTlsPort() {
        return proxy.getPort();
    }

    public void stop() throws IOException {
        server.stop(0);
        proxy.stop();
    }

    /**
     * The clinic's staff confirm an order: it becomes active. Returns false for an unknown id.
     */
    public synchronized boolean confirmOrder(int id) {
        Order order = orders.get(id);
        if (order == null) {
            return false;
        }
        order.status = ACTIVE;
        order.statusDescription = "Заявка подтверждена";
        return true;
    }

    /**
     * The last code that the SMS gateway was given for this phone, or null.
     */
    public synchronized String lastSmsCode(String phone) {
        return sentSms.get(phone);
    }

    /**
     * Read-only view of an account for the server's operator: its profile data, push token and
     * orders, as the API shows them.
     */
    public synchronized JSONObject account(String phone) throws JSONException {
        Account account = accounts.get(phone);
        if (account == null) {
            return null;
        }
        JSONArray items = new JSONArray();
        for (Order order : account.orders) {
            items.put(order.toJson());
        }
        return new JSONObject().put("data", account.toJson()).put("token", account.token)
                .put("items", items);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        int status;
        JSONObject answer;
        try {
            String path = exchange.getRequestURI().getPath();
            String body = read(exchange.getRequestBody());
            synchronized (this) {
                answer = answer(exchange.getRequestMethod(), path.startsWith(API) ? path.substring(API.length()) : path,
                        sid(exchange.getRequestURI().getRawQuery()),
                        body.isEmpty() ? new JSONObject() : new JSONObject(body));
            }
            status = 200;
        } catch (HttpError error) {
            status = error.status;
            answer = new JSONObject();
        } catch (JSONException | RuntimeException exception) {
            status = 400;
            answer = new JSONObject();
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private JSONObject answer(String method, String path, String sid, JSONObject body) throws JSONException {
        String[] parts = path.split("/");
        String endpoint = parts[0];
        if (method.equals("POST") && endpoint.equals("auth")) {
            return authorize(body.getString("phone"));
        }
        Session session = sessions.get(sid);
        if (session == null) {
            throw new HttpError(401);
        }
        if (method.equals("POST") && endpoint.equals("verify")) {
            return verify(session, body.getString("code"));
        }
        if (!session.signedIn) {
            throw new HttpError(401);
        }
        Account account = session.account;
        if (endpoint.equals("profile") && method.equals("GET")) {
            return new JSONObject().put("sid", sid).put("data", account.toJson());
        } else if (endpoint.equals("profile") && method.equals("POST")) {
            account.update(body);
            return new JSONObject().put("sid", sid).put("data", account.toJson());
        } else if (endpoint.equals("logout") && method.equals("GET")) {
            sessions.remove(sid);
            return new JSONObject().put("sid", sid);
        } else if (endpoint.equals("token") && method.equals("POST")) {
            account.token = body.getString("token");
            return new JSONObject().put("token", account.token);
        } else if (endpoint.equals("order") && parts.length == 1) {
            if (method.equals("POST")) {
                return createOrder(account, body).toJson();
            } else if (method.equals("GET")) {
                JSONArray items = new JSONArray();
                for (Order order : account.orders) {
                    items.put(order.toJson());
                }
                return new JSONObject().put("items", items);
            }
        } else if (endpoint.equals("order") && parts.length == 2) {
            Order order = orders.get(Integer.valueOf(parts[1]));
            if (order == null || order.account != account) {
                throw new HttpError(404);
            }
            if (method.equals("DELETE")) {
                order.status = CANCELED;
                order.statusDescription = "Заявка отменена пациентом";
            } else if (!method.equals("GET")) {
                throw new HttpError(404);
            }
            return order.toJson();
        }
        throw new HttpError(404);
    }

    private JSONObject authorize(String phone) throws JSONException {
        Account account = accounts.get(phone);
        if (account == null) {
            account = new Account(phone, digits(13));
            accounts.put(phone, account);
        }
        Session session = new Session(account, digits(4));
        String sid = newSid();
        sessions.put(sid, session);
        sentSms.put(phone, session.code);
        System.out.println("SMS to " + phone + ": " + session.code);
        return new JSONObject().put("sid", sid);
    }

    private JSONObject verify(Session session, String code) throws JSONException {
        if (session.signedIn || !session.code.equals(code)) {
            throw new HttpError(404);
        }
        sessions.values().remove(session);
        Session signedIn = new Session(session.account, null);
        signedIn.signedIn = true;
        String sid = newSid();
        sessions.put(sid, signedIn);
        return new JSONObject().put("sid", sid);
    }

    private Order createOrder(Account account, JSONObject body) throws JSONException {
        JSONObject info = body.getJSONObject("info");
        Order order = new Order(++lastOrderId, account);
        for (String key : Order.INFO_KEYS) {
            order.info.put(key, info.has(key) ? info.get(key) : JSONObject.NULL);
        }
        order.receptionDate = body.getLong("reception_date");
        order.creationDate = System.currentTimeMillis() / 1000;
        orders.put(order.id, order);
        account.orders.add(order);
        return order;
    }

    private String newSid() {
        StringBuilder sid = new StringBuilder();
        for (int i = 0; i < 32; i++) {
            sid.append(Integer.toHexString(random.nextInt(16)));
        }
        return sid.toString();
    }

    private String digits(int count) {
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < count; i++) {
            digits.append(random.nextInt(10));
        }
        return digits.toString();
    }

    private static String sid(String query) {
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith("sid=")) {
                    return pair.substring(4);
                }
            }
        }
        return "";
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) > 0) {
            bytes.write(buffer, 0, count);
        }
        return bytes.toString("UTF-8").trim();
    }

    private static class HttpError extends RuntimeException {
        final int status;

        HttpError(int status) {
            this.status = status;
        }
    }

    private static class Session {
        final Account account;
        final String code;
        boolean signedIn;

        Session(Account account, String code) {
            this.account = account;
            this.code = code;
        }
    }

    private static class Account {
        static final String[] FLAGS = {"sms_notify", "info_notify", "news_notify", "advert_subscribe"};
        final String phone;
        final String discount;
        final List<Order> orders = new ArrayList<>();
        final Map<String, Boolean> flags = new HashMap<>();
        String name = "";
        int gender = 0;
        long birthday = UNSET_BIRTHDAY;
        String token;

        Account(String phone, String discount) {
            this.phone = phone;
            this.discount = discount;
            for (String flag : FLAGS) {
                flags.put(flag, false);
            }
        }

        void update(JSONObject data) throws JSONException {
            if (data.has("name")) {
                name = data.getString("name");
            }
            if (data.has("gender")) {
                gender = data.getInt("gender");
            }
            if (data.has("birthday")) {
                birthday = data.getLong("birthday");
                if (birthday <= MIN_BIRTHDAY) {
                    birthday = UNSET_BIRTHDAY;
                }
            }
            for (String flag : FLAGS) {
                if (data.has(flag)) {
                    flags.put(flag, data.getBoolean(flag));
                }
            }
        }

        JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject().put("phone", phone).put("name", name)
                    .put("discount", discount).put("gender", gender).put("birthday", birthday);
            for (String flag : FLAGS) {
                json.put(flag, flags.get(flag));
            }
            return json;
        }
    }

    private static class Order {
        static final String[] INFO_KEYS = {"doctor", "clinic", "specials", "description"};
        final int id;
        final Account account;
        final JSONObject info = new JSONObject();
        int status = PROCESSING;
        String statusDescription = "Заявка принята, ожидайте звонка оператора";
        long creationDate;
        long receptionDate;

        Order(int id, Account account) {
            this.id = id;
            this.account = account;
        }

        JSONObject toJson() throws JSONException {
            return new JSONObject().put("order_id", id).put("order_status", status)
                    .put("status_description", statusDescription).put("creation_date", creationDate)
                    .put("reception_date", receptionDate).put("info", info);
        }
    }
}

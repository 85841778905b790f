/*
 * Stand-in for the operator's ticket server, the timetable host and the SAGA vehicle-position host,
 * which can't be had here: one small HTTP server on this machine with the same URLs and answers,
 * its catalogue and users read from data.json beside it. Billing is not rebuilt: a card charge and a
 * card registration answer unpaid unless a test's own call to setPaid says otherwise.
 *
 * Start it on its own: java -cp <test classpath> standin.StandInServer [port]
 * The app reaches it when the system property tide.server holds its address.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class StandInServer {
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");

    private final JsonObject data;
    private final List<JsonObject> users = new ArrayList<>();
    private final List<JsonObject> tickets = new ArrayList<>();
    private final Map<String, String> mailbox = new HashMap<>();
    private final ServerSocket socket;
    private final SecureRandom random = new SecureRandom();
    private volatile boolean paid;
    private volatile int minimumAppVersion;
    private int nextUserId = 1000;
    private int nextTicketId = 5000;

    private StandInServer(File dataFile, int port) throws IOException {
        data = JsonParser.parseString(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement user : data.getAsJsonArray("users")) {
            JsonObject copy = user.getAsJsonObject().deepCopy();
            copy.addProperty("pwd", sha1(copy.remove("password").getAsString()));
            users.add(copy);
        }
        minimumAppVersion = data.get("min_app_version").getAsInt();
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::accept, "stand-in server");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Starts the server on the given port (0: a free one) with the data file. */
    public static StandInServer start(File dataFile, int port) throws IOException {
        return new StandInServer(dataFile, port);
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = start(new File("stubs/standin/data.json"), args.length > 0 ? Integer.parseInt(args[0]) : 8093);
        System.out.println("Stand-in server at " + server.url());
        Thread.currentThread().join();
    }

    public String url() {
        return "http://127.0.0.1:" + socket.getLocalPort() + "/";
    }

    /** Billing's answer: only a test's own call makes the card charge and registration go through. */
    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    /** The oldest app version the operator serves; older apps are told to update. */
    public void setMinimumAppVersion(int version) {
        minimumAppVersion = version;
    }

    /** The password the operator would have mailed to this address. */
    public synchronized String mailedPassword(String email) {
        return mailbox.get(email);
    }

    public void stop() throws IOException {
        socket.close();
    }

    private void accept() {
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                Thread worker = new Thread(() -> serve(client));
                worker.setDaemon(true);
                worker.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private static final class Exchange {
        String method;
        String path;
        final Map<String, String> params = new HashMap<>();
        final Map<String, String> headers = new HashMap<>();
    }

    private static final class Answer {
        final int code;
        final String reason;
        final byte[] body;
        final String type;
        final Map<String, String> headers = new HashMap<>();

        Answer(int code, String reason, String body) {
            this(code, reason, body.getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
        }

        Answer(int code, String reason, byte[] body, String type) {
            this.code = code;
            this.reason = reason;
            this.body = body;
            this.type = type;
        }
    }

    private void serve(Socket client) {
        try (Socket s = client; InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
            Exchange exchange = new Exchange();
            String[] requestLine = readLine(in).split(" ");
            exchange.method = requestLine[0];
            String target = requestLine[1];
            for (String line; !(line = readLine(in)).isEmpty(); ) {
                int colon = line.indexOf(':');
                exchange.headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
            }
            int query = target.indexOf('?');
            exchange.path = query < 0 ? target : target.substring(0, query);
            if (query >= 0) {
                parseForm(target.substring(query + 1), exchange.params);
            }
            int length = Integer.parseInt(exchange.headers.getOrDefault("content-length", "0"));
            byte[] body = in.readNBytes(length);
            if (exchange.headers.getOrDefault("content-type", "").startsWith("application/x-www-form-urlencoded")) {
                parseForm(new String(body, StandardCharsets.UTF_8), exchange.params);
            }
            String auth = exchange.headers.get("authorization");
            if (auth != null && auth.startsWith("Basic ") && !exchange.params.containsKey("usr")) {
                String[] credentials = new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8).split(":", 2);
                exchange.params.put("usr", credentials[0]);
                exchange.params.put("pwd", credentials[1]);
            }
            Answer answer;
            try {
                answer = route(exchange);
            } catch (RuntimeException e) {
                answer = new Answer(500, "Internal Server Error", quote(String.valueOf(e)));
            }
            StringBuilder head = new StringBuilder("HTTP/1.1 " + answer.code + " " + answer.reason + "\r\n");
            head.append("Content-Type: ").append(answer.type).append("\r\n");
            head.append("Content-Length: ").append(answer.body.length).append("\r\n");
            for (Map.Entry<String, String> header : answer.headers.entrySet()) {
                head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
            }
            head.append("Connection: close\r\n\r\n");
            out.write(head.toString().getBytes(StandardCharsets.UTF_8));
            out.write(answer.body);
            out.flush();
        } catch (IOException | RuntimeException e) {
            // the client went away
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != -1 && c != '\n'; ) {
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString("UTF-8");
    }

    private static void parseForm(String form, Map<String, String> params) throws IOException {
        for (String pair : form.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                params.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
    }

    private synchronized Answer route(Exchange ex) throws IOException {
        String path = ex.path;
        Matcher m = Pattern.compile("/pv/(\\d+)/").matcher(path);
        if (path.startsWith("/api/") && m.find() && Integer.parseInt(m.group(1)) < minimumAppVersion) {
            return error(400, "Bad Request", "update needed");
        }
        if (path.startsWith("/api/user/")) {
            return user(ex);
        } else if (path.startsWith("/api/card/callback")) {
            return cardCallback(ex);
        } else if (path.startsWith("/api/card/")) {
            return card(ex);
        } else if (path.startsWith("/api/product/")) {
            JsonArray products = new JsonArray();
            for (JsonElement p : data.getAsJsonArray("products")) {
                JsonObject product = p.getAsJsonObject().deepCopy();
                product.addProperty("image_url", url() + "images/" + product.get("id").getAsInt() + ".png");
                products.add(product);
            }
            return ok(products.toString());
        } else if (path.startsWith("/images/")) {
            return new Answer(200, "OK", PNG, "image/png");
        } else if ((m = Pattern.compile("^/api/line/.*/product/(\\d+)").matcher(path)).find()) {
            return ok(lines(Integer.parseInt(m.group(1))).toString());
        } else if ((m = Pattern.compile("^/api/bus_stop/route/(\\d+)/").matcher(path)).find()) {
            return ok(routeStops(m.group(1)).toString());
        } else if ((m = Pattern.compile("^/api/fee/.*/product/(\\d+)/line/(\\d+)/route/(\\d+)/stop_1/(\\d+)/stop_2/(\\d+)/lang/[^/]+(/special/(\\d+))?").matcher(path)).find()) {
            return ok(fees(Integer.parseInt(m.group(1)), m.group(7)).toString());
        } else if ((m = Pattern.compile("^/api/ticket/.*/id/(\\d+)").matcher(path)).find()) {
            return activate(ex, Integer.parseInt(m.group(1)));
        } else if ((m = Pattern.compile("^/api/ticket/.*/device_hash/([^/]+)/public_key/([^/]+)/").matcher(path)).find()) {
            return ticketList(ex, m.group(1), URLDecoder.decode(URLDecoder.decode(m.group(2), "UTF-8"), "UTF-8").replace("%2f", "/"));
        } else if (path.startsWith("/api/ticket/") && ex.method.equals("POST")) {
            return buy(ex);
        } else if (path.startsWith("/api/cart_rules/")) {
            return cartRules(ex);
        } else if (path.startsWith("/api/log/")) {
            return ok(quote("OK"));
        } else if (path.equals("/timetable.xml")) {
            Answer answer = new Answer(200, "OK", timetableXml().getBytes(StandardCharsets.UTF_8), "text/xml; charset=utf-8");
            answer.headers.put("Last-Modified", data.getAsJsonObject("timetable").get("last_modified").getAsString());
            return answer;
        } else if (path.equals("/get/positions.asmx/GetVehiclePositions")) {
            return vehicles(ex);
        }
        return new Answer(404, "Not Found", quote("Not found"));
    }

    private static Answer ok(String body) {
        return new Answer(200, "OK", body);
    }

    private static Answer error(int code, String reason, String text) {
        return new Answer(code, reason, quote(text));
    }

    private static String quote(String text) {
        return "\"" + text + "\"";
    }

    // ---- users and cards

    private JsonObject findUser(String email) {
        for (JsonObject user : users) {
            if (user.get("email").getAsString().equalsIgnoreCase(email)) {
                return user;
            }
        }
        return null;
    }

    /** The user whose usr and pwd (SHA-1 hex) the request carries, or null. */
    private JsonObject authenticated(Exchange ex) {
        JsonObject user = ex.params.get("usr") == null ? null : findUser(ex.params.get("usr"));
        return user != null && user.get("pwd").getAsString().equals(ex.params.get("pwd")) ? user : null;
    }

    private String newPassword(String email) {
        String password = Long.toString(Math.abs(random.nextLong()), 36).substring(0, 8);
        mailbox.put(email, password);
        return sha1(password);
    }

    private static String userJson(JsonObject user) {
        JsonObject json = user.deepCopy();
        json.remove("pwd");
        return json.toString();
    }

    private Answer user(Exchange ex) {
        switch (ex.method) {
            case "GET": {
                JsonObject user = ex.params.get("usr") == null ? null : findUser(ex.params.get("usr"));
                if (user == null) {
                    return error(401, "Unauthorized", "Authentication failed. No match on user: " + ex.params.get("usr"));
                }
                if (!user.get("pwd").getAsString().equals(ex.params.get("pwd"))) {
                    return error(401, "Unauthorized", "Authentication failed.");
                }
                return ok(userJson(user));
            }
            case "POST": {
                String email = ex.params.get("email");
                if (email == null || !email.contains("@")) {
                    return error(400, "Bad Request", "invalid email");
                }
                JsonObject user = findUser(email);
                if (ex.params.containsKey("email_receipts")) {
                    if (user != null) {
                        return error(409, "Conflict", "EXISTING_USER");
                    }
                    user = new JsonObject();
                    user.addProperty("id", nextUserId++);
                    user.addProperty("email", email.toLowerCase(Locale.ROOT));
                    user.addProperty("receipt_email", email.toLowerCase(Locale.ROOT));
                    user.addProperty("can_card", 0);
                    user.addProperty("card_number", "");
                    user.addProperty("pwd", newPassword(email.toLowerCase(Locale.ROOT)));
                    users.add(user);
                    return ok(userJson(user));
                }
                if (user == null) {
                    return error(404, "Not Found", "No user found");
                }
                user.addProperty("pwd", newPassword(user.get("email").getAsString()));
                return ok(quote("OK"));
            }
            case "PUT": {
                JsonObject user = authenticated(ex);
                if (user == null) {
                    return error(401, "Unauthorized", "Authentication failed.");
                }
                String code = ex.params.get("special_fee_code");
                if (code != null && !code.equals("<NULL>")) {
                    JsonObject discount = null;
                    for (JsonElement d : data.getAsJsonArray("discount_codes")) {
                        if (d.getAsJsonObject().get("code").getAsString().equalsIgnoreCase(code)) {
                            discount = d.getAsJsonObject();
                        }
                    }
                    if (discount == null) {
                        return error(400, "Bad Request", "no valid special fee found");
                    }
                    user.addProperty("special_fee_code", discount.get("code").getAsString());
                    user.addProperty("fee_special_name", discount.get("name").getAsString());
                    user.addProperty("fee_special_id", discount.get("id").getAsString());
                } else if (code != null) {
                    user.addProperty("special_fee_code", "");
                    user.addProperty("fee_special_name", "");
                    user.addProperty("fee_special_id", "");
                }
                for (String field : new String[] { "receipt_email", "sas_card" }) {
                    if (ex.params.containsKey(field)) {
                        user.addProperty(field, ex.params.get(field).equals("<NULL>") ? "" : ex.params.get(field));
                    }
                }
                if (ex.params.containsKey("password")) {
                    user.addProperty("pwd", ex.params.get("password"));
                }
                return ok(quote("OK"));
            }
            default:
                return error(405, "Method Not Allowed", "unable to update user");
        }
    }

    private Answer card(Exchange ex) {
        JsonObject user = authenticated(ex);
        if (user == null) {
            return error(401, "Unauthorized", "Authentication failed.");
        }
        if (ex.method.equals("DELETE")) {
            user.addProperty("card_number", "");
            user.addProperty("can_card", 0);
            return ok(quote("deleted"));
        }
        JsonObject redirect = new JsonObject();
        redirect.addProperty("redirectUrl", url() + "api/card/callback/?usr=" + user.get("email").getAsString());
        return ok(redirect.toString());
    }

    /** The card page's last step: billing registers the card only when paid. */
    private Answer cardCallback(Exchange ex) {
        JsonObject user = ex.params.get("usr") == null ? null : findUser(ex.params.get("usr"));
        String status = paid && user != null ? "OK" : "NOT_OK";
        if (status.equals("OK")) {
            // The card number comes from no card the user entered: its last four digits are drawn
            // at random from 1000 to 9999 on each successful callback.
            user.addProperty("card_number", "**** **** **** " + (1000 + random.nextInt(9000)));
            user.addProperty("can_card", 1);
        }
        String page = "<html><body><pre>\"" + status + "\"</pre></body></html>";
        return new Answer(200, "OK", page.getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
    }

    // ---- catalogue

    private JsonObject stop(int id) {
        for (JsonElement s : data.getAsJsonArray("stops")) {
            if (s.getAsJsonObject().get("id").getAsInt() == id) {
                return s.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonArray routeStops(String routeId) {
        JsonArray stops = new JsonArray();
        JsonArray route = data.getAsJsonObject("routes").getAsJsonArray(routeId);
        for (int i = 0; route != null && i < route.size(); i++) {
            JsonObject stop = stop(route.get(i).getAsInt()).deepCopy();
            stop.addProperty("sort_order", i);
            stop.addProperty("special", "none");
            stop.addProperty("deleted", 0);
            stops.add(stop);
        }
        return stops;
    }

    private JsonArray lines(int productId) {
        JsonArray lines = new JsonArray();
        for (JsonElement l : data.getAsJsonArray("lines")) {
            JsonObject line = l.getAsJsonObject().deepCopy();
            if (line.remove("product_id").getAsInt() == productId) {
                line.add("from_route", routeStops(line.get("from_route_id").getAsString()));
                line.add("to_route", routeStops(line.get("to_route_id").getAsString()));
                lines.add(line);
            }
        }
        return lines;
    }

    private JsonObject product(int productId) {
        for (JsonElement p : data.getAsJsonArray("products")) {
            if (p.getAsJsonObject().get("id").getAsInt() == productId) {
                return p.getAsJsonObject();
            }
        }
        return null;
    }

    private int discountPercent(String discountId) {
        for (JsonElement d : data.getAsJsonArray("discount_codes")) {
            if (d.getAsJsonObject().get("id").getAsString().equals(discountId)) {
                return d.getAsJsonObject().get("percent").getAsInt();
            }
        }
        return 0;
    }

    /** The product's fee types, less the discount of the user's special fee when one is given. */
    private JsonArray fees(int productId, String discountId) {
        int percent = discountPercent(discountId);
        JsonArray fees = new JsonArray();
        for (JsonElement f : data.getAsJsonArray("fees")) {
            JsonObject fee = f.getAsJsonObject().deepCopy();
            if (fee.remove("product_id").getAsInt() == productId) {
                fee.addProperty("price", fee.get("price").getAsInt() * (100 - percent) / 100);
                fee.addProperty("price_roundtrip", fee.get("price_roundtrip").getAsInt() * (100 - percent) / 100);
                fees.add(fee);
            }
        }
        return fees;
    }

    private JsonObject fee(int feeId) {
        for (JsonElement f : data.getAsJsonArray("fees")) {
            if (f.getAsJsonObject().get("id").getAsInt() == feeId) {
                return f.getAsJsonObject();
            }
        }
        return null;
    }

    /** Order lines with their fee's name and prices; null when a fee is unknown. */
    private JsonArray priceOrderLines(JsonArray orderLines, String discountId) {
        int percent = discountPercent(discountId);
        JsonArray priced = new JsonArray();
        for (JsonElement o : orderLines) {
            JsonObject fee = fee(o.getAsJsonObject().get("fee_id").getAsInt());
            if (fee == null) {
                return null;
            }
            JsonObject line = new JsonObject();
            line.addProperty("fee_id", fee.get("id").getAsInt());
            line.addProperty("count", o.getAsJsonObject().get("count").getAsInt());
            line.addProperty("price", fee.get("price").getAsInt() * (100 - percent) / 100);
            line.addProperty("price_roundtrip", fee.get("price_roundtrip").getAsInt() * (100 - percent) / 100);
            line.addProperty("name", fee.get("name").getAsString());
            line.addProperty("fee_type_description", fee.get("fee_type_description").getAsString());
            priced.add(line);
        }
        return priced;
    }

    private Answer cartRules(Exchange ex) {
        JsonArray result = new JsonArray();
        for (JsonElement t : JsonParser.parseString(ex.params.get("tickets")).getAsJsonArray()) {
            JsonArray lines = priceOrderLines(t.getAsJsonObject().getAsJsonArray("ticket_order_lines"), ex.params.get("special"));
            if (lines == null) {
                return error(400, "Bad Request", "unknown fee");
            }
            JsonObject ticket = new JsonObject();
            ticket.add("ticket_order_lines", lines);
            result.add(ticket);
        }
        JsonObject tickets = new JsonObject();
        tickets.add("tickets", result);
        JsonObject answer = new JsonObject();
        answer.add("data", tickets);
        return ok(answer.toString());
    }

    // ---- tickets

    private static String now(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        return format.format(new Date());
    }

    private String todaysColor() {
        JsonArray colors = data.getAsJsonArray("colors");
        return colors.get(Calendar.getInstance().get(Calendar.DAY_OF_WEEK) % colors.size()).getAsString();
    }

    private Answer buy(Exchange ex) {
        JsonObject user = authenticated(ex);
        if (user == null) {
            return error(401, "Unauthorized", "Authentication failed.");
        }
        if (ex.params.containsKey("sPaymentType")) {
            return error(400, "Bad Request", "Payment type not available");
        }
        JsonObject order = JsonParser.parseString(ex.params.get("ticket")).getAsJsonObject();
        JsonObject product = product(order.get("product_id").getAsInt());
        String discountId = user.has("fee_special_id") ? user.get("fee_special_id").getAsString() : null;
        JsonArray lines = priceOrderLines(order.getAsJsonArray("ticket_order_lines"), discountId);
        if (product == null || lines == null || lines.size() == 0) {
            return error(400, "Bad Request", "Error: Unable to register transaction");
        }
        if (!paid || user.get("can_card").getAsInt() == 0) {
            return error(406, "Not Acceptable", "NETS TICKET UNPAYED");
        }
        boolean roundTrip = order.get("roundtrip").getAsInt() == 1;
        int price = 0;
        for (JsonElement l : lines) {
            JsonObject line = l.getAsJsonObject();
            price += line.get(roundTrip ? "price_roundtrip" : "price").getAsInt() * line.get("count").getAsInt();
        }
        long now = System.currentTimeMillis() / 1000;
        JsonObject ticket = new JsonObject();
        int id = nextTicketId++;
        ticket.addProperty("id", id);
        ticket.addProperty("user_id", user.get("id").getAsString());
        ticket.addProperty("device_hash", ex.params.getOrDefault("device_hash", ""));
        ticket.addProperty("hash", order.has("hash") ? order.get("hash").getAsString() : "");
        ticket.addProperty("creation", now("yyyy-MM-dd HH:mm:ss"));
        ticket.addProperty("creation_timestamp_utc", now);
        ticket.addProperty("activation_timestamp_utc", 0);
        ticket.addProperty("valid", product.get("valid").getAsInt());
        ticket.addProperty("active", product.get("active").getAsInt());
        ticket.addProperty("price", price);
        ticket.addProperty("tax", price * 12 / 112);
        ticket.addProperty("product_id", product.get("id").getAsInt());
        ticket.addProperty("type_code", product.get("type_code").getAsString());
        ticket.addProperty("line_id", order.get("line_id").getAsInt());
        ticket.addProperty("roundtrip", roundTrip ? 1 : 0);
        ticket.addProperty("purchase_type", ex.params.containsKey("device_hash") ? "mobile" : "web");
        for (String end : new String[] { "from", "to" }) {
            int stopId = order.get(end + "_bus_stop_id").getAsInt();
            JsonObject stop = stop(stopId);
            ticket.addProperty(end + "_bus_stop_id", stopId);
            ticket.addProperty(end + "_stop", stop == null ? "" : stop.get("name").getAsString());
            ticket.addProperty(end + "_zone_id", stop == null ? 0 : stop.get("zone_id").getAsInt());
        }
        for (JsonElement l : lines) {
            l.getAsJsonObject().addProperty("ticket_id", id);
        }
        ticket.add("ticket_order_lines", lines);
        tickets.add(ticket);
        return ok(withPayload(ticket, ex.params.get("public_key"), ticket.get("device_hash").getAsString()).toString());
    }

    /** The ticket with its payload encrypted for the phone with this public key and device hash. */
    private JsonObject withPayload(JsonObject ticket, String publicKeyPem, String deviceHash) {
        JsonObject copy = ticket.deepCopy();
        JsonObject payload = new JsonObject();
        payload.addProperty("active", ticket.get("active").getAsInt());
        payload.addProperty("valid", ticket.get("valid").getAsInt());
        payload.addProperty("creation", ticket.get("creation").getAsString());
        payload.addProperty("hash", ticket.get("hash").getAsString());
        payload.addProperty("active_expiration_time", "");
        JsonArray colors = new JsonArray();
        JsonObject color = new JsonObject();
        color.addProperty("date", now("yyyy-MM-dd"));
        color.addProperty("hex", todaysColor());
        color.addProperty("valid", 1);
        colors.add(color);
        payload.add("colors", colors);
        copy.addProperty("payload", encrypt(payload.toString(), publicKeyPem, deviceHash));
        return copy;
    }

    /**
     * The payload as the app decrypts it: c1 is a random AES key string under the device's RSA key,
     * c2 the payload under AES-256-CBC with key md5hex(key string + device hash) and as IV the first
     * 16 characters of that key's SHA-1 hex.
     */
    private String encrypt(String payload, String publicKeyPem, String deviceHash) {
        try {
            String aesKey = Long.toString(Math.abs(random.nextLong()), 36);
            String pem = publicKeyPem.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
            PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(pem)));
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.ENCRYPT_MODE, publicKey);
            String c1 = Base64.getEncoder().encodeToString(rsa.doFinal(aesKey.getBytes(StandardCharsets.UTF_8)));
            String key = hex(MessageDigest.getInstance("MD5").digest((aesKey + deviceHash).getBytes(StandardCharsets.UTF_8)));
            byte[] iv = sha1(key).substring(0, 16).getBytes(StandardCharsets.UTF_8);
            Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
            aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"), new IvParameterSpec(iv));
            String c2 = Base64.getEncoder().encodeToString(aes.doFinal(payload.getBytes(StandardCharsets.UTF_8)));
            JsonObject encrypted = new JsonObject();
            encrypted.addProperty("c1", c1);
            encrypted.addProperty("c2", c2);
            return encrypted.toString();
        } catch (Exception e) {
            throw new IllegalArgumentException("public key", e);
        }
    }

    private Answer ticketList(Exchange ex, String deviceHash, String publicKeyPem) {
        JsonObject user = authenticated(ex);
        if (user == null) {
            return error(401, "Unauthorized", "Authentication failed.");
        }
        long now = System.currentTimeMillis() / 1000;
        JsonArray valid = new JsonArray();
        JsonArray active = new JsonArray();
        JsonArray expired = new JsonArray();
        long lastModified = 0;
        for (JsonObject ticket : tickets) {
            if (!ticket.get("user_id").getAsString().equals(user.get("id").getAsString())) {
                continue;
            }
            long activation = ticket.get("activation_timestamp_utc").getAsLong();
            lastModified = Math.max(lastModified, Math.max(activation, ticket.get("creation_timestamp_utc").getAsLong()));
            JsonObject listed = withPayload(ticket, publicKeyPem, deviceHash);
            if (activation > 0) {
                (activation + ticket.get("active").getAsLong() > now ? active : expired).add(listed);
            } else {
                (ticket.get("creation_timestamp_utc").getAsLong() + ticket.get("valid").getAsLong() > now ? valid : expired).add(listed);
            }
        }
        JsonObject list = new JsonObject();
        list.add("valid", valid);
        list.add("active", active);
        list.add("expired", expired);
        JsonArray colors = new JsonArray();
        JsonObject color = new JsonObject();
        color.addProperty("hex", todaysColor());
        colors.add(color);
        list.add("colors", colors);
        Answer answer = ok(list.toString());
        SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        http.setTimeZone(TimeZone.getTimeZone("GMT"));
        answer.headers.put("Last-Modified", http.format(new Date(lastModified * 1000)));
        return answer;
    }

    private Answer activate(Exchange ex, int ticketId) {
        JsonObject user = authenticated(ex);
        if (user == null) {
            return error(401, "Unauthorized", "Authentication failed.");
        }
        JsonObject ticket = null;
        for (JsonObject t : tickets) {
            if (t.get("id").getAsInt() == ticketId && t.get("user_id").getAsString().equals(user.get("id").getAsString())) {
                ticket = t;
            }
        }
        long now = System.currentTimeMillis() / 1000;
        if (ticket == null || ticket.get("creation_timestamp_utc").getAsLong() + ticket.get("valid").getAsLong() < now) {
            return error(400, "Bad Request", "invalid ticket");
        }
        // a ticket bought on the web is bound to the first device that activates it
        String device = ticket.get("device_hash").getAsString();
        boolean sameDevice = device.equals(ex.params.get("device_hash"));
        if (ticket.get("activation_timestamp_utc").getAsLong() > 0) {
            return sameDevice ? error(409, "Conflict", "already activated") : error(400, "Bad Request", "activated on other device");
        }
        if (!sameDevice && !device.isEmpty()) {
            return error(400, "Bad Request", "unknown device");
        }
        String checksum = ticket.get("id").getAsInt() + "_" + ticket.get("creation").getAsString() + "_";
        if (ticket.get("from_bus_stop_id").getAsInt() > 0 && ticket.get("to_bus_stop_id").getAsInt() > 0) {
            checksum += ticket.get("from_bus_stop_id").getAsInt() + "_" + ticket.get("to_bus_stop_id").getAsInt() + "_";
        }
        checksum += ticket.get("product_id").getAsInt() + "_" + ticket.get("user_id").getAsString() + "_" + ticket.get("id").getAsInt();
        if (!hash("SHA-256", checksum).equals(ex.params.get("checksum"))) {
            return error(400, "Bad Request", "invalid activation");
        }
        ticket.addProperty("activation_timestamp_utc", now);
        ticket.addProperty("activation", ex.params.get("activation"));
        ticket.addProperty("device_hash", ex.params.get("device_hash"));
        JsonObject answer = new JsonObject();
        answer.addProperty("hex", todaysColor());
        answer.addProperty("activation_timestamp_utc", now);
        JsonArray array = new JsonArray();
        array.add(answer);
        return ok(array.toString());
    }

    // ---- timetable and vehicles

    private String timetableXml() {
        JsonObject timetable = data.getAsJsonObject("timetable");
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><timetable><stops>");
        for (JsonElement s : timetable.getAsJsonArray("stops")) {
            xml.append("<stop><id>").append(s.getAsJsonObject().get("id").getAsInt()).append("</id><name>")
                    .append(s.getAsJsonObject().get("name").getAsString()).append("</name></stop>");
        }
        xml.append("</stops>");
        for (JsonElement q : timetable.getAsJsonArray("sequences")) {
            xml.append("<sequence><direction>").append(q.getAsJsonObject().get("direction").getAsInt()).append("</direction>");
            for (JsonElement s : q.getAsJsonObject().getAsJsonArray("stops")) {
                JsonObject stop = s.getAsJsonObject();
                xml.append("<stop><stopid>").append(stop.get("stopid").getAsInt()).append("</stopid>");
                for (String kind : new String[] { "departure", "arrival" }) {
                    if (stop.has(kind)) {
                        for (JsonElement t : stop.getAsJsonArray(kind)) {
                            xml.append('<').append(kind).append("><content>").append(t.getAsJsonObject().get("content").getAsString())
                                    .append("</content><daytype>").append(t.getAsJsonObject().get("daytype").getAsString())
                                    .append("</daytype></").append(kind).append('>');
                        }
                    }
                }
                xml.append("</stop>");
            }
            xml.append("</sequence>");
        }
        return xml.append("</timetable>").toString();
    }

    private Answer vehicles(Exchange ex) {
        JsonObject saga = data.getAsJsonObject("saga");
        if (!saga.get("customer_id").getAsString().equals(ex.params.get("CustomerId"))
                || !saga.get("username").getAsString().equals(ex.params.get("UserName"))
                || !saga.get("password").getAsString().equals(ex.params.get("Password"))) {
            return new Answer(401, "Unauthorized", "<error>Unauthorized</error>".getBytes(StandardCharsets.UTF_8), "text/xml");
        }
        SimpleDateFormat gmt = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><SAGAsystem><AnyWrapper>");
        for (JsonElement v : data.getAsJsonArray("vehicles")) {
            JsonObject vehicle = v.getAsJsonObject();
            // Plate, position, speed and course come unchanged from data.json on every call, and
            // LastGPStime is always the moment of the request, so the vehicles never appear to
            // move.
            xml.append("<VehicleUnit><Plate>").append(vehicle.get("plate").getAsString()).append("</Plate><LastGPStime>")
                    .append(gmt.format(new Date())).append("</LastGPStime><LastLatitude>").append(vehicle.get("latitude").getAsDouble())
                    .append("</LastLatitude><LastLongitude>").append(vehicle.get("longitude").getAsDouble())
                    .append("</LastLongitude><LastSpeed>").append(vehicle.get("speed").getAsDouble())
                    .append("</LastSpeed><LastCourse>").append(vehicle.get("course").getAsDouble()).append("</LastCourse></VehicleUnit>");
        }
        xml.append("</AnyWrapper></SAGAsystem>");
        return new Answer(200, "OK", xml.toString().getBytes(StandardCharsets.UTF_8), "text/xml; charset=utf-8");
    }

    // ---- hashing

    private static String sha1(String text) {
        return hash("SHA-1", text);
    }

    private static String hash(String algorithm, String text) {
        try {
            return hex(MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] digest) {
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}

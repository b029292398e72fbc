// The local stand-in for the app's server, used by the tests and the launcher: plain Java on the JDK's
// HTTP server, state in memory, seeded from seed.json beside this class. It serves every endpoint that
// app.api and app.auth call under baseUrl() = http://127.0.0.1:PORT/WebAPI, with their request fields,
// Cookie (ASP_COOKIE=<access token>) and Basic checks, status codes and response keys.
//
// Endpoints for the receipt and news repositories (GET with the cookie; 401 when it is missing, unknown
// or expired; pages count from 1, newest first):
//   {base}/api/controllers/receipt/GetReceipts/{page}/{pageSize} -> {"value":[ReceiptDto]} (ReceiptODataResponse)
//   {base}/api/controllers/receipt/GetLastReceipt -> the ReceiptDto of the user's latest finished transaction, or null
//   {base}/api/controllers/receipt/GetReceipt/{transactionGuid} -> that ReceiptDto, or null
//   {base}/api/controllers/news/GetNews/{page}/{pageSize} -> {"value":[NewsDto]} (NewsODataResponse)
// ReceiptDto keys: Guid (the transaction), UserId, StartDateTime, EndDateTime, Status, Receipt; the text
// starts with a "{FONT:B}" line and holds "{QR:<transactionGuid>;<total>;<currency>}".
// PACE station detail (JSON:API, no cookie): GET paceUrl() + stationGuid, paceUrl() =
// http://127.0.0.1:PORT/poi/beta/gas-stations/. Card payment page (billing stand-in): the RedirectUrl of
// ReservePump and AliasInsert, {base}/payment/page/{token}; a GET redirects to that URL + "/abort"
// (unpaid) unless a test called setPaymentsPaid(true), then to + "/success". {base}/media/{file}: the files
// of the media folder beside seed.json (plain placeholders for the vehicle logo and instruction video the
// seed names).
package backend;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public final class LocalBackend {
    private static final String PACE_PATH = "/poi/beta/gas-stations/", JSON = "application/json; charset=utf-8";
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    private static final List<String> UNAUTHORIZED = List.of("RESERVED", "INDOOR_RESERVED", "WAITING_FOR_MOBILEAUTH_RESPONSE");

    private enum Auth { NONE, BASIC, COOKIE }

    private interface Endpoint {
        Object call(Req r);
    }

    private record Route(Auth auth, int args, Endpoint endpoint) {
    }

    private static final class HttpFailure extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        HttpFailure(int status) {
            super("HTTP " + status);
            this.status = status;
        }
    }

    private static final class User {
        final Map<String, Object> m; // the seed record: its profile keys are those of the login answer
        final List<String> favorites = new ArrayList<>();
        final List<Map<String, Object>> fleetCards, onlineCards;
        final Map<String, String> devices = new LinkedHashMap<>(); // DeviceIMEI -> push token
        String resetCode;
        boolean codeVerified;
        int failedLogins;
        long lockedUntil;

        User(Map<String, Object> m) {
            this.m = m;
            fleetCards = list(m, "fleetCards");
            onlineCards = list(m, "onlineCards");
            for (Object f : m.get("favorites") instanceof List<?> l ? l : List.of()) {
                favorites.add(String.valueOf(f));
            }
        }

        String get(String key) {
            return str(m, key);
        }

        boolean guest() {
            return get("AccountType").equals("Guest");
        }
    }

    private static final class Session {
        User user;
        String device, accessToken = id(), refreshToken = id();
        long expires;
        boolean open = true, psp;
    }

    private static final class Payment {
        final String token = id();
        User user;
        Tx tx; // null for an alias (card) payment
        boolean paid, used;
    }

    private static final class Tx {
        final String guid = id(), kind;
        final User user;
        final Map<String, Object> station, pump; // pump: the fuel pump or the charging point
        final long started = System.currentTimeMillis();
        String state, matchCode, directId;
        Map<String, Object> card, product;
        Payment payment;
        int preAuth;

        Tx(String kind, User user, Map<String, Object> station, Map<String, Object> pump, String state) {
            this.kind = kind;
            this.user = user;
            this.station = station;
            this.pump = pump;
            this.state = state;
        }

        boolean open() {
            return !state.equals("RECEIPT_RECEIVED") && !state.equals("CANCELLED");
        }
    }

    private final class Req {
        final Map<String, String> form = new HashMap<>();
        final Headers headers;
        final String base;
        Object json;
        List<String> args;
        Session session;

        Req(HttpExchange ex) {
            headers = ex.getRequestHeaders();
            base = host(ex) + prefix;
        }

        String p(String key) {
            return form.getOrDefault(key, "");
        }

        User user() {
            return session.user;
        }
    }

    private final String basicToken, prefix, defaultMandator;
    private final long accessTokenMillis, lockoutMillis;
    private final List<Map<String, Object>> stations, receipts, news;
    private final List<User> users = new ArrayList<>();
    private final List<Session> sessions = new ArrayList<>();
    private final List<Tx> transactions = new ArrayList<>();
    private final Map<String, Payment> payments = new HashMap<>();
    private final Map<String, String[]> evseSelections = new HashMap<>(); // DirectId -> user guid, EvseID
    private final Map<String, Route> routes = new HashMap<>();
    private final Random random = new Random();
    private final HttpServer server;
    private Map<String, String> lastContactMail;
    private boolean paymentsPaid;

    // ---- Public API for tests and the launcher ----

    /** Starts a backend on a free loopback port; basicToken is the client credential the app sends. */
    public static LocalBackend start(String basicToken) {
        return start(basicToken, 0);
    }

    public static LocalBackend start(String basicToken, int port) {
        try {
            return new LocalBackend(basicToken, port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Standalone: java -cp target/classes backend.LocalBackend [port]; the Basic credential comes from seed.json. */
    public static void main(String[] args) {
        LocalBackend backend = start(null, args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Local backend: " + backend.baseUrl() + "  PACE: " + backend.paceUrl());
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + prefix;
    }

    public String paceUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PACE_PATH;
    }

    public void stop() {
        server.stop(0);
    }

    /** Billing stand-in: payment pages answer unpaid (abort) until a test sets them paid. */
    public synchronized void setPaymentsPaid(boolean paid) {
        paymentsPaid = paid;
    }

    /** Makes every access token expired now; refresh tokens stay valid. */
    public synchronized void expireAccessTokens() {
        sessions.forEach(s -> s.expires = 0);
    }

    public synchronized List<String> favorites(String userName) {
        return new ArrayList<>(user(userName).favorites);
    }

    /** Fleet card Guids, then online card AliasIds. */
    public synchronized List<String> cards(String userName) {
        return cardIds(userName, false);
    }

    public synchronized List<String> defaultCards(String userName) {
        return cardIds(userName, true);
    }

    /** FirstName, LastName, Email and Message of the last contact e-mail, or null. */
    public synchronized Map<String, String> lastContactMail() {
        return lastContactMail;
    }

    public synchronized List<String> subscribedDevices(String userName) {
        return new ArrayList<>(user(userName).devices.values());
    }

    /** The states of the user's transactions, oldest first (e.g. RECEIPT_RECEIVED, CANCELLED). */
    public synchronized List<String> transactionStates(String userName) {
        User u = user(userName);
        return transactions.stream().filter(t -> t.user == u).map(t -> t.state).collect(Collectors.toList());
    }

    /** The code last "mailed" by SendForgotPasswordEmailWithCode, or null. */
    public synchronized String resetCode(String userName) {
        return user(userName).resetCode;
    }

    // ---- Set-up ----

    @SuppressWarnings("unchecked")
    private LocalBackend(String basicToken, int port) throws IOException {
        Map<String, Object> seed;
        try (InputStream in = LocalBackend.class.getResourceAsStream("seed.json")) {
            seed = (Map<String, Object>) Json.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        Map<String, Object> settings = (Map<String, Object>) seed.get("settings");
        this.basicToken = basicToken != null ? basicToken : str(settings, "basicToken");
        prefix = str(settings, "pathPrefix");
        defaultMandator = str(settings, "defaultMandator");
        accessTokenMillis = num(settings.get("accessTokenSeconds")) * 1000;
        lockoutMillis = num(settings.get("lockoutSeconds")) * 1000;
        stations = list(seed, "stations");
        receipts = list(seed, "receipts");
        news = list(seed, "news");
        stations.forEach(st -> completeStation(st, (Map<String, Object>) seed.get("products")));
        list(seed, "users").forEach(m -> users.add(new User(m)));
        registerRoutes();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::dispatch);
        server.start();
    }

    /** Fills in the keys the app requires that the seed leaves out, and expands the product codes. */
    @SuppressWarnings("unchecked")
    private static void completeStation(Map<String, Object> st, Map<String, Object> catalog) {
        Map<String, Object> defaults = obj("Type", "StandardStation", "EnviromentInUse", "Outdoor", "Protocol", "",
                "CeWpPOIID", "", "CeWProviderId", "", "MandatorCurrency", "EUR", "PreAuthAmount", 50L, "HasStationPIN", false,
                "Pumps", new ArrayList<>());
        defaults.forEach(st::putIfAbsent);
        st.putIfAbsent("Currency", st.get("MandatorCurrency"));
        for (Map<String, Object> pump : list(st, "Pumps")) {
            List<Object> products = new ArrayList<>();
            for (Object code : (List<Object>) pump.get("Products")) {
                Map<String, Object> product = Json.copy((Map<String, Object>) catalog.get(code));
                product.putAll(obj("ProductCode", code, "Currency", st.get("MandatorCurrency")));
                product.putIfAbsent("VehicleProductMappings", new ArrayList<>());
                list(product, "VehicleProductMappings").forEach(mapping -> mapping.putAll(obj("ProductCode", code,
                        "AdditionalProductText", product.get("AdditionalProductText"), "StationGuid", st.get("Guid"))));
                products.add(product);
            }
            pump.put("Products", products);
        }
        long number = 1;
        for (Map<String, Object> point : list(st, "ChargingPoints")) {
            point.putAll(obj("PumpIdentifier", st.get("Protocol"), "PumpNumber", number++, "Products", new ArrayList<>()));
        }
    }

    private void registerRoutes() {
        on("POST controllers/account/login", Auth.BASIC, 0, this::login);
        on("POST controllers/account/LogInGuest", Auth.BASIC, 0, this::guestLogin);
        on("POST controllers/account/DeleteSession", r -> {
            r.session.open = false;
            return simple("success", "SESSION_DELETED");
        });
        on("POST controllers/account/SendForgotPasswordEmailWithCode", Auth.NONE, 0, this::sendResetCode);
        on("POST controllers/account/CheckCode", Auth.NONE, 0, this::checkCode);
        on("POST controllers/account/ChangeForgotPassword", Auth.NONE, 0, this::changeForgotPassword);
        on("GET controllers/account/ChangePaymentMethod", r -> {
            r.session.psp = !r.session.psp;
            return obj("Success", true, "PaymentType", r.session.psp ? "PSP" : "FLEETCARD");
        });
        on("POST controllers/user/RegisterCustomerWithPasswordByEmail", Auth.NONE, 0, this::register);
        on("POST controllers/user/EditPasswordWithoutEmail", r -> r.user().get("password").equals(r.p("OldPassword"))
                ? newPassword(r.user(), r.p("NewPassword"), r.p("ConfirmPassword")) : simple("false", "WRONG_PASSWORD"));
        on("POST controllers/user/SendContactEmail", Auth.NONE, 0, this::contact);
        on("GET controllers/user/GetUserCards", r -> fleetCardsOut(r.user()));
        on("POST device/Subscribe", this::subscribe);
        on("GET device/Unsubscribe", r -> r.user().devices.remove(r.session.device) != null
                ? simple("success", "UNSUBSCRIBED") : simple("not_subscribed", "NOT_SUBSCRIBED"));
        on("POST controllers/station/GetMixedStationsMobileImproved", this::mixedStations);
        on("POST controllers/station/GetStationsBasedOnProduct", this::stationsByProduct);
        on("POST controllers/station/GetDetailsForStations", this::stationDetails);
        on("POST controllers/station/CheckMatchingPPOIOptimized", r -> {
            Map<String, Object> st = station("CardAcceptorID", r.p("CardAcceptorId"));
            return st == null || str(st, "CeWpPOIID").isEmpty() ? null
                    : obj("pPOIId", st.get("CeWpPOIID"), "providerId", st.get("CeWProviderId"));
        });
        on("POST controllers/station/ValidateStationPin", r -> {
            Map<String, Object> st = station("Guid", r.p("Guid"));
            return st == null ? null : !flag(st, "HasStationPIN") || r.p("StationPIN").equals(st.get("StationPIN"));
        });
        on("GET controllers/station/GetProductsForStations", r -> products());
        on("POST controllers/station/ChangeStatusFavoriteStation", this::toggleFavorite);
        on("POST controllers/station/GetChargingPoints", r -> stations.stream()
                .filter(st -> r.p("StationGuid").isEmpty() || st.get("Guid").equals(r.p("StationGuid")))
                .flatMap(st -> list(st, "ChargingPoints").stream()).map(cp -> without(cp, "UnitPrice"))
                .collect(Collectors.toList()));
        on("POST controllers/filling/ReservePump", this::reservePump);
        on("POST controllers/filling/ReserveIndoor", this::reserveIndoor);
        on("POST controllers/filling/AuthorizeCard", r -> authorize(r, false));
        on("POST controllers/filling/AuthorizeIndoor", r -> authorize(r, true));
        on("GET controllers/filling/AuthorizeMileageCard", r ->
                tx(r.user(), t -> t.open() && UNAUTHORIZED.contains(t.state)) == null ? fail(1003)
                : r.session.psp || defaultCard(r.user().fleetCards) != null ? obj("Status", "success") : fail(1005));
        on("POST controllers/filling/FillingStatus", r -> poll(r.p("ModelGuid").isEmpty()
                ? tx(r.user(), t -> true) : tx(r.user(), t -> t.guid.equals(r.p("ModelGuid")))));
        on("POST controllers/filling/IndoorStatus", r -> poll(tx(r.user(), t -> r.p("TransactionMatchCode").equals(t.matchCode))));
        on("GET controllers/filling/AbortTransaction", this::abort);
        on("POST controllers/Charging/AuthorizeRemoteStart", this::remoteStart);
        on("POST controllers/Charging/AuthorizeRemoteStop", r -> {
            Tx t = tx(r.user(), x -> x.open() && x.kind.equals("CHARGING")
                    && (x.guid.equals(r.p("TransactionId")) || r.p("EvseId").equals(x.pump.get("EvseID"))));
            if (t == null) {
                return obj("Status", "failure");
            }
            stopCharging(t);
            return obj("Status", "success", "TransactionGuid", t.guid);
        });
        on("POST controllers/ochp/SelectEvse", this::selectEvse);
        on("POST controllers/ochp/ControlEvse", this::controlEvse);
        on("GET controllers/card/GetCardsForUser", r -> obj("fleetCards", fleetCardsOut(r.user()), "onlineCards", r.user().onlineCards));
        on("POST controllers/card/SetCardDefault", r -> setDefault(r.user(), r.p("ModelGuid")));
        on("POST payment/AliasInsert", r -> {
            Payment p = newPayment(r.user(), null);
            return obj("Success", "success", "Message", "REDIRECT", "Token", p.token, "RedirectUrl", pageUrl(r, p));
        });
        on("POST payment/AliasAssertInsert", this::assertAlias);
        on("POST payment/AliasDelete", r -> r.user().onlineCards.removeIf(c -> isCard(c, r.p("CardAlias")))
                ? simple("success", "ALIAS_DELETED") : simple("failure", "CARD_NOT_FOUND"));
        on("POST payment/AliasDefault", r -> setDefault(r.user(), r.p("CardAlias")));
        on("GET controllers/receipt/GetReceipts", Auth.COOKIE, 2, r -> page(receiptsOf(r.user()), r));
        on("GET controllers/receipt/GetReceipt", Auth.COOKIE, 1, r -> receiptOf(r.user(), r.args.get(0)));
        on("GET controllers/receipt/GetLastReceipt", r -> {
            Tx last = tx(r.user(), t -> t.state.equals("RECEIPT_RECEIVED"));
            return last == null ? null : receiptOf(r.user(), last.guid);
        });
        on("GET controllers/news/GetNews", Auth.COOKIE, 2, r -> page(newsOf(r.user()), r));
    }

    /** A route that needs the cookie and has no path arguments. */
    private void on(String key, Endpoint endpoint) {
        on(key, Auth.COOKIE, 0, endpoint);
    }

    private void on(String key, Auth auth, int args, Endpoint endpoint) {
        routes.put(key, new Route(auth, args, endpoint));
    }

    // ---- HTTP ----

    private void dispatch(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (this) {
                if (path.startsWith(PACE_PATH)) {
                    paceStation(ex, path.substring(PACE_PATH.length()));
                } else if (path.startsWith(prefix + "/payment/page/")) {
                    paymentPage(ex, path);
                } else if (path.startsWith(prefix + "/media/") && !path.contains("..")) {
                    media(ex, path.substring(prefix.length() + 7));
                } else if (path.startsWith(prefix + "/api/")) {
                    api(ex, path.substring(prefix.length() + 5), body);
                } else {
                    send(ex, 404, "text/plain", "Not found");
                }
            }
        }
    }

    private void api(HttpExchange ex, String path, String body) throws IOException {
        Req r = new Req(ex);
        List<String> parts = List.of(path.split("/"));
        Route route = null;
        for (int n = parts.size(); n > 0 && route == null; n--) {
            route = routes.get(ex.getRequestMethod() + " " + String.join("/", parts.subList(0, n)));
            route = route != null && route.args() == parts.size() - n ? route : null;
            r.args = parts.subList(n, parts.size());
        }
        if (route == null) {
            send(ex, 404, JSON, Json.write(obj("Message", "No resource matches " + path)));
            return;
        }
        try {
            String type = r.headers.getFirst("Content-Type");
            if (type != null && type.startsWith("application/json")) {
                r.json = body.isBlank() ? null : Json.parse(body);
            } else if (!body.isEmpty()) {
                for (String pair : body.split("&")) {
                    String[] kv = pair.split("=", 2);
                    r.form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                            kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
                }
            }
            if (route.auth() == Auth.BASIC && !("Basic " + basicToken).equals(r.headers.getFirst("Authorization"))) {
                throw new HttpFailure(401);
            } else if (route.auth() == Auth.COOKIE) {
                r.session = sessionFor(r.headers.getFirst("Cookie"));
            }
            send(ex, 200, JSON, Json.write(route.endpoint().call(r)).replace("{base}", r.base));
        } catch (HttpFailure f) {
            send(ex, f.status, JSON, Json.write(obj("Message", "Authorization has been denied for this request.")));
        } catch (RuntimeException e) { // a request the backend cannot serve: shown on stderr for the test's author
            e.printStackTrace();
            send(ex, 400, JSON, Json.write(obj("Message", String.valueOf(e))));
        }
    }

    private Session sessionFor(String cookies) {
        for (String cookie : (cookies == null ? "" : cookies).split(";")) {
            String token = cookie.trim().startsWith("ASP_COOKIE=") ? cookie.trim().substring(11) : null;
            for (Session s : sessions) {
                if (s.open && s.accessToken.equals(token) && s.expires > System.currentTimeMillis()) {
                    return s;
                }
            }
        }
        throw new HttpFailure(401);
    }

    private String host(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        return "http://" + (host != null ? host : "127.0.0.1:" + server.getAddress().getPort());
    }

    private static void media(HttpExchange ex, String file) throws IOException {
        try (InputStream in = LocalBackend.class.getResourceAsStream("media/" + file)) {
            if (in == null) {
                send(ex, 404, "text/plain", "Not found");
            } else {
                send(ex, 200, URLConnection.guessContentTypeFromName(file), in.readAllBytes());
            }
        }
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        send(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        ex.getResponseBody().write(bytes);
    }

    /** The billing stand-in's page: redirects to /success when payments are set paid, else to /abort. */
    private void paymentPage(HttpExchange ex, String path) throws IOException {
        String[] parts = path.substring((prefix + "/payment/page/").length()).split("/");
        Payment p = payments.get(parts[0]);
        if (p == null) {
            send(ex, 404, "text/html", "<html><body>Unknown payment</body></html>");
        } else if (parts.length == 1) {
            p.paid = paymentsPaid;
            ex.getResponseHeaders().set("Location", host(ex) + path + (p.paid ? "/success" : "/abort"));
            send(ex, 302, "text/html", "");
        } else {
            send(ex, 200, "text/html", "<html><body>Payment " + parts[1] + "</body></html>");
        }
    }

    /** PACE POI API shape (JSON:API); sent without a charset, as the app re-decodes it as UTF-8 itself. */
    private void paceStation(HttpExchange ex, String id) throws IOException {
        Map<String, Object> st = station("Guid", id);
        if (st == null) {
            send(ex, 404, "application/vnd.api+json", Json.write(obj("errors", List.of(obj("status", "404", "title", "Not Found")))));
            return;
        }
        Map<String, Object> address = obj("city", st.get("Town"), "countryCode", st.getOrDefault("CountryCode", "DE"),
                "houseNo", st.getOrDefault("HouseNo", ""), "postalCode", st.get("PostCode"), "street", st.get("Street1"));
        Map<String, Object> prices = new LinkedHashMap<>();
        list(st, "Pumps").stream().flatMap(pump -> list(pump, "Products").stream()).forEach(p -> prices.put(str(p, "Guid"),
                obj("id", p.get("Guid"), "type", "fuelPrice", "attributes", obj("currency", st.get("MandatorCurrency"),
                        "fuelType", p.get("ProductCode"), "price", parse(str(p, "UnitPrice")), "productName", p.get("AdditionalProductText")))));
        Map<String, Object> data = obj("id", st.get("Guid"), "type", "gasStation", "Type", st.get("Type"),
                "EnviromentInUse", st.get("EnviromentInUse"), "attributes", obj("address", address, "brand",
                        st.getOrDefault("Brand", st.get("MandatorName")), "latitude", st.get("GPSLat"), "longitude", st.get("GPSLong"),
                        "stationName", st.get("Name")));
        send(ex, 200, "application/vnd.api+json", Json.write(obj("data", data, "included", new ArrayList<>(prices.values()))));
    }

    // ---- Account ----

    private Object login(Req r) {
        long now = System.currentTimeMillis();
        if (r.p("GrantType").equals("refresh_token")) {
            Session s = sessions.stream().filter(x -> x.open && x.refreshToken.equals(r.p("RefreshToken"))).findFirst()
                    .orElseThrow(() -> new HttpFailure(401));
            if (s.expires <= now) { // a token still valid is handed out again, so parallel refreshes agree
                s.accessToken = id();
                s.expires = now + accessTokenMillis;
            }
            return sessionJson(s);
        }
        User u = named(r.p("Username"));
        if (u != null && u.lockedUntil > now) {
            return lockedOut(u, now);
        } else if (u == null || !u.get("password").equals(r.p("Password"))) {
            if (u != null && num(u.m.get("lockoutAfter")) > 0 && ++u.failedLogins >= num(u.m.get("lockoutAfter"))) {
                u.failedLogins = 0;
                u.lockedUntil = now + lockoutMillis;
                return lockedOut(u, now);
            }
            return obj("login", "InvalidCredentials", "status", "InvalidCredentials");
        }
        u.failedLogins = 0;
        String device = r.p("DeviceIMEI");
        if (!r.p("TryAgainLogin").equals("true") && sessions.stream().anyMatch(s -> s.open && s.user == u && !s.device.equals(device))) {
            return obj("login", "OpenSession", "status", "OpenSession");
        }
        return newSession(u, device, r.p("IsPSP").equals("true"));
    }

    private Object guestLogin(Req r) {
        String name = "guest-" + r.p("Username");
        User u = users.stream().filter(x -> x.guest() && x.get("userName").equals(name)).findFirst().orElse(null);
        if (u == null) {
            users.add(u = newUser(name, "", "", "", "", "Guest"));
        }
        return newSession(u, r.p("DeviceIMEI"), true);
    }

    private User newUser(String name, String email, String password, String firstName, String lastName, String accountType) {
        return new User(obj("userGuid", id(), "userName", name, "password", password, "firstName", firstName, "lastName", lastName,
                "email", email, "AccountType", accountType, "mandatorGuid", defaultMandator,
                "MandatorGuids", List.of(defaultMandator), "functionsList", List.of("Fuel")));
    }

    private Object newSession(User u, String device, boolean psp) {
        sessions.stream().filter(s -> s.user == u).forEach(s -> s.open = false);
        Session s = new Session();
        s.user = u;
        s.device = device;
        s.psp = psp;
        s.expires = System.currentTimeMillis() + accessTokenMillis;
        sessions.add(s);
        return sessionJson(s);
    }

    private static Object lockedOut(User u, long now) {
        long seconds = (u.lockedUntil - now + 999) / 1000;
        return obj("login", "LockedOut", "status", "LockedOut", "remainingTime", seconds / 60, "secondsLockedOut", seconds % 60);
    }

    /** The UserSession shape: the seed's profile keys, tokens, derived flags and the user's open transaction. */
    private Map<String, Object> sessionJson(Session s) {
        User u = s.user;
        Map<String, Object> card = s.psp ? null : defaultCard(u.fleetCards);
        Map<String, Object> m = without(u.m, "password", "lockoutAfter", "favorites", "fleetCards", "onlineCards");
        m.putAll(obj("login", "success", "status", "success", "access_token", s.accessToken, "refresh_token", s.refreshToken,
                "allowNotifications", !u.devices.isEmpty(), "hasCardAlias", !u.onlineCards.isEmpty(), "hasNews", !newsOf(u).isEmpty(),
                "MultipleCards", u.fleetCards.size() + u.onlineCards.size() > 1,
                "ignorePin", !flag(card, "RequestPIN"), "requestMileage", flag(card, "RequestMileage")));
        Tx t = tx(u, Tx::open);
        if (t != null) {
            m.putAll(obj("transactionGuid", t.guid, "TransactionMatchCode", t.matchCode, "DirectId", t.directId,
                    "evseId", t.pump == null ? null : t.pump.get("EvseID"), "station", stationOut(t.station, u), "pump", t.pump));
        }
        return m;
    }

    private Object sendResetCode(Req r) {
        User u = named(r.p("UserName"));
        if (u == null) {
            return simple("false", "NO_USERNAME");
        }
        StringBuilder code = new StringBuilder();
        while (code.length() < 6) {
            code.append("ABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt(random.nextInt(32)));
        }
        u.resetCode = code.toString();
        u.codeVerified = false;
        return simple("true", "EMAIL_SENT");
    }

    private Object checkCode(Req r) {
        User u = named(r.p("UserName"));
        if (u == null || u.resetCode == null || !u.resetCode.equalsIgnoreCase(r.p("Code"))) {
            return simple("false", "INVALID_CODE");
        }
        u.codeVerified = true;
        return simple("true", "CODE_VERIFIED");
    }

    private Object changeForgotPassword(Req r) {
        User u = named(r.p("UserName"));
        if (u == null || !u.codeVerified) {
            return simple("false", u == null ? "NO_USERNAME" : "INVALID_CODE");
        }
        Map<String, Object> result = newPassword(u, r.p("Password"), r.p("ConfirmPassword"));
        if (result.get("Success").equals("true")) {
            u.resetCode = null;
            u.codeVerified = false;
            u.lockedUntil = 0;
        }
        return result;
    }

    private static Map<String, Object> newPassword(User u, String password, String confirm) {
        if (password.isEmpty() || !password.equals(confirm)) {
            return simple("false", password.isEmpty() ? "INVALID_MODEL" : "WRONG_CONFIRM_PASSWORD");
        }
        u.m.put("password", password);
        return simple("true", "PASSWORD_CHANGED");
    }

    private Object register(Req r) {
        String email = r.p("Email");
        if (!isEmail(email) || r.p("FirstName").isEmpty() || r.p("LastName").isEmpty() || r.p("Password").isEmpty()) {
            return simple("false", "INVALID_MODEL");
        } else if (named(email) != null) {
            return simple("false", "EMAIL_IN_USE");
        } else if (!r.p("Password").equals(r.p("ConfirmPassword"))) {
            return simple("false", "WRONG_CONFIRM_PASSWORD");
        }
        users.add(newUser(email, email, r.p("Password"), r.p("FirstName"), r.p("LastName"), r.p("IsPSP").equals("true") ? "PSP" : "FLEET"));
        return simple("true", "REGISTRATION_SUCCESSFUL");
    }

    private Object contact(Req r) {
        Map<String, String> mail = new LinkedHashMap<>();
        for (String key : List.of("FirstName", "LastName", "Email", "Message")) {
            if (r.p(key).isBlank()) {
                return simple("false", "INVALID_MODEL");
            }
            mail.put(key, r.p(key));
        }
        if (!isEmail(mail.get("Email"))) {
            return simple("false", "INVALID_MODEL");
        }
        lastContactMail = mail;
        return simple("true", "EMAIL_SENT");
    }

    private Object subscribe(Req r) {
        String token = r.p("DeviceToken");
        if (token.isEmpty()) {
            return simple("failure", "NO_TOKEN");
        }
        return token.equals(r.user().devices.put(r.session.device, token))
                ? simple("already_exists", "ALREADY_SUBSCRIBED") : simple("success", "SUBSCRIBED");
    }

    // ---- Stations ----

    private Object mixedStations(Req r) {
        double lat = parse(r.p("Latitude")), lng = parse(r.p("Longitude")), range = parse(r.p("Range"));
        List<String> mandators = indexed(r, "MandatorGuids");
        List<Map<String, Object>> found = stations.stream()
                .filter(st -> r.p("ChargingStations").equals("true") || !st.get("Type").equals("ChargingStation"))
                .filter(st -> mandators.isEmpty() || mandators.contains(st.get("MandatorGuid")))
                .filter(st -> Double.isNaN(range) || distance(lat, lng, st) <= range)
                .sorted(Comparator.comparingDouble(st -> distance(lat, lng, st))).collect(Collectors.toList());
        return found.isEmpty() ? null : favoritesFirst(found, r.user());
    }

    private Object stationsByProduct(Req r) {
        List<String> mandators = indexed(r, "MandatorGuids");
        return favoritesFirst(stations.stream()
                .filter(st -> mandators.isEmpty() || mandators.contains(st.get("MandatorGuid")))
                .filter(st -> list(st, "Pumps").stream().flatMap(p -> list(p, "Products").stream())
                        .anyMatch(p -> r.p("ProductCode").equals(p.get("ProductCode"))))
                .sorted(Comparator.comparing(st -> str(st, "Name"))).collect(Collectors.toList()), r.user());
    }

    /** Body {"stations":[{"Guid","Type"}]}; answers a top-level array of those stations. */
    @SuppressWarnings("unchecked")
    private Object stationDetails(Req r) {
        List<Object> out = new ArrayList<>();
        if (r.json instanceof Map<?, ?> body && body.get("stations") instanceof List<?> wanted) {
            for (Object w : wanted) {
                Map<String, Object> st = station("Guid", str((Map<String, Object>) w, "Guid"));
                if (st != null) {
                    out.add(stationOut(st, r.user()));
                }
            }
        }
        return out;
    }

    private static List<Object> favoritesFirst(List<Map<String, Object>> found, User u) {
        List<Object> out = new ArrayList<>();
        found.stream().filter(st -> u.favorites.contains(st.get("Guid"))).forEach(st -> out.add(stationOut(st, u)));
        found.stream().filter(st -> !u.favorites.contains(st.get("Guid"))).forEach(st -> out.add(stationOut(st, u)));
        return out;
    }

    private static Map<String, Object> stationOut(Map<String, Object> st, User u) {
        Map<String, Object> out = without(st, "StationPIN", "ChargingPoints", "HouseNo", "CountryCode", "Brand");
        out.put("IsFavorite", u.favorites.contains(st.get("Guid")));
        return out;
    }

    private List<Object> products() {
        Map<Object, Object> byCode = new LinkedHashMap<>();
        stations.stream().flatMap(st -> list(st, "Pumps").stream()).flatMap(pump -> list(pump, "Products").stream())
                .forEach(p -> byCode.putIfAbsent(p.get("ProductCode"), obj("Guid", p.get("Guid"), "AdditionalProductText",
                        p.get("AdditionalProductText"), "ProductCode", p.get("ProductCode"), "UnitMeasure", p.get("UnitMeasure"),
                        "UnitPrice", p.get("UnitPrice"))));
        return new ArrayList<>(byCode.values());
    }

    private Object toggleFavorite(Req r) {
        String guid = r.p("StationGuid");
        if (station("Guid", guid) == null) {
            return simple("false", "STATION_NOT_FOUND");
        } else if (r.user().favorites.remove(guid)) {
            return simple("true", "FAVORITE_STATION_REMOVED");
        }
        r.user().favorites.add(guid);
        return simple("true", "FAVORITE_STATION_ADDED");
    }

    // ---- Filling ----

    private Object reservePump(Req r) {
        User u = r.user();
        Map<String, Object> st = station("CardAcceptorID", r.p("cardAcceptorID"));
        Map<String, Object> pump = st == null ? null : list(st, "Pumps").stream()
                .filter(p -> String.valueOf(p.get("PumpNumber")).equals(r.p("pumpNumber"))).findFirst().orElse(null);
        if (pump == null) {
            return fail(1023);
        } else if (transactions.stream().anyMatch(t -> t.open() && t.pump == pump && t.user != u)) {
            return fail(1020); // reserved by another user
        }
        Tx t = newTx("OUTDOOR", r, st, pump, "RESERVED");
        if (t == null) {
            return fail(1005);
        }
        int preAuth = (int) parse(r.p("PreAuthAmount"));
        t.preAuth = preAuth > 0 ? preAuth : (int) num(st.get("PreAuthAmount"));
        Map<String, Object> out = obj("Status", "success", "IgnorePin", !flag(t.card, "RequestPIN"), "RequestMileage", flag(t.card, "RequestMileage"));
        if (r.session.psp) { // paying by online card: the payment page comes first
            t.payment = newPayment(u, t);
            out.putAll(obj("Token", t.payment.token, "RedirectUrl", pageUrl(r, t.payment)));
        }
        return out;
    }

    private Object reserveIndoor(Req r) {
        Map<String, Object> st = station("Guid", r.p("StationGuid"));
        Tx t = st == null || st.get("EnviromentInUse").equals("Outdoor") ? null : newTx("INDOOR", r, st, null, "INDOOR_RESERVED");
        if (t == null) {
            return fail(st == null || st.get("EnviromentInUse").equals("Outdoor") ? 1023 : 1005, "TransactionMatchCode", "");
        }
        t.matchCode = String.valueOf(10000000 + random.nextInt(90000000));
        t.preAuth = (int) num(st.get("PreAuthAmount"));
        return obj("Status", "success", "TransactionMatchCode", t.matchCode, "IgnorePin", !flag(t.card, "RequestPIN"),
                "RequestMileage", flag(t.card, "RequestMileage"));
    }

    /** A new reservation ends the user's earlier ones not yet authorized; paying by fleet card needs a default card. */
    private Tx newTx(String kind, Req r, Map<String, Object> st, Map<String, Object> pump, String state) {
        Map<String, Object> card = r.session.psp ? null : defaultCard(r.user().fleetCards);
        if (!r.session.psp && card == null) {
            return null;
        }
        transactions.stream().filter(t -> t.user == r.user() && UNAUTHORIZED.contains(t.state)).forEach(t -> t.state = "CANCELLED");
        Tx t = new Tx(kind, r.user(), st, pump, state);
        t.card = card;
        transactions.add(t);
        return t;
    }

    private Object authorize(Req r, boolean indoor) {
        Tx t = tx(r.user(), x -> indoor ? x.kind.equals("INDOOR") && UNAUTHORIZED.contains(x.state) : x.state.equals("RESERVED"));
        if (t == null) {
            return fail(1003, "TransactionGuid", "");
        } else if (t.payment != null && !t.payment.paid) {
            return fail(1004, "TransactionGuid", t.guid);
        } else if (flag(t.card, "RequestPIN") && !r.p("PIN").equals(t.card.get("PIN"))) {
            return fail(1017, "TransactionGuid", t.guid); // wrong PIN
        } else if (flag(t.card, "RequestMileage") && !(parse(r.p("Mileage")) >= 0)) {
            return fail(1018, "TransactionGuid", t.guid);
        }
        List<Map<String, Object>> offered = list(t.pump != null ? t.pump : list(t.station, "Pumps").get(0), "Products");
        t.product = offered.stream().filter(p -> r.p("ProductGuid").equals(p.get("Guid"))).findFirst().orElse(offered.get(0));
        t.state = indoor ? "WAITING_FOR_RECEIPT" : "TRIGGER_PULLED";
        return obj("Status", "success", "TransactionGuid", t.guid);
    }

    /** Answers the state and moves the transaction on; the receipt is made when it reaches RECEIPT_RECEIVED. */
    private Object poll(Tx t) {
        if (t == null) {
            return null;
        }
        String reported = t.state;
        t.state = switch (t.state) {
            case "INDOOR_RESERVED" -> "WAITING_FOR_MOBILEAUTH_RESPONSE";
            case "TRIGGER_PULLED" -> "STARTED";
            case "STARTED" -> t.kind.equals("CHARGING") ? "STARTED" : "COMPLETED"; // charging runs until stopped
            case "COMPLETED", "WAITING_FOR_RECEIPT" -> "RECEIPT_RECEIVED";
            default -> t.state;
        };
        if (!reported.equals("RECEIPT_RECEIVED") && t.state.equals("RECEIPT_RECEIVED")) {
            makeReceipt(t);
        }
        return obj("Status", reported, "Code", reported.equals("CANCELLED") ? 1021 : 0);
    }

    private Object abort(Req r) {
        Tx t = tx(r.user(), Tx::open);
        if (t == null || (!UNAUTHORIZED.contains(t.state) && !t.state.equals("TRIGGER_PULLED"))) {
            return fail(t == null ? 1003 : 1022); // nothing to cancel, or fuel already flowing
        }
        t.state = "CANCELLED";
        return obj("Status", "success");
    }

    private void makeReceipt(Tx t) {
        String currency = str(t.station, "MandatorCurrency"), unit, item, price;
        double quantity;
        if (t.kind.equals("CHARGING")) {
            unit = "kWh";
            item = "Charge point " + t.pump.get("Name") + " (" + t.pump.get("EvseID") + ")";
            price = str(t.pump, "UnitPrice");
            double kw = num(list(t.pump, "ChargingFacilities").get(0).get("Power"));
            quantity = Math.max(0.5, kw * (System.currentTimeMillis() - t.started) / 3.6e6);
        } else { // fuel: 80% of the pre-authorised amount is dispensed; a wash is one programme
            unit = str(t.product, "UnitMeasure");
            item = (t.pump == null ? "Shop" : "Pump " + t.pump.get("PumpNumber")) + ": " + t.product.get("AdditionalProductText");
            price = str(t.product, "UnitPrice");
            quantity = t.pump != null && str(t.pump, "PumpIdentifier").contains("Wash") ? 1 : t.preAuth * 0.8 / parse(price);
        }
        String total = String.format(Locale.ROOT, "%.2f", quantity * parse(price)), end = LocalDateTime.now().format(TIME);
        Map<String, Object> online = defaultCard(t.user.onlineCards);
        String paidWith = t.card != null ? str(t.card, "Number") : online != null ? str(online, "DisplayText") : "Online payment";
        String text = String.join("\n", "{FONT:B}", str(t.station, "Name"),
                t.station.get("Street1") + ", " + t.station.get("PostCode") + " " + t.station.get("Town"), end, item,
                String.format(Locale.ROOT, "%.3f %s x %s %s/%s", quantity, unit, price, currency, unit),
                "Total: " + total + " " + currency, "Card: " + paidWith, "{QR:" + t.guid + ";" + total + ";" + currency + "}",
                "Thank you for your visit!");
        String start = LocalDateTime.now().minusNanos((System.currentTimeMillis() - t.started) * 1_000_000L).format(TIME);
        receipts.add(obj("Guid", t.guid, "UserId", t.user.get("userGuid"), "StartDateTime", start, "EndDateTime", end,
                "Status", "COMPLETED", "Receipt", text));
    }

    // ---- Charging ----

    private Map<String, Object> evse(String protocol, String evseId) {
        return stations.stream().filter(st -> st.get("Protocol").equals(protocol)).flatMap(st -> list(st, "ChargingPoints").stream())
                .filter(cp -> evseId.equals(cp.get("EvseID"))).findFirst().orElse(null);
    }

    private Map<String, Object> stationOf(Map<String, Object> point) {
        return stations.stream().filter(st -> list(st, "ChargingPoints").contains(point)).findFirst().orElseThrow();
    }

    private Tx startCharging(Req r, Map<String, Object> point) {
        Tx t = new Tx("CHARGING", r.user(), stationOf(point), point, "STARTED");
        t.card = r.session.psp ? null : defaultCard(r.user().fleetCards);
        transactions.add(t);
        point.put("Status", "Charging");
        return t;
    }

    private static void stopCharging(Tx t) {
        t.state = "COMPLETED";
        t.pump.put("Status", "Available");
    }

    private Object remoteStart(Req r) {
        Map<String, Object> point = evse("OICP", r.p("EvseId"));
        if (point == null || !point.get("Status").equals("Available")
                || (!r.p("StationGuid").isEmpty() && !stationOf(point).get("Guid").equals(r.p("StationGuid")))) {
            return obj("Status", "failure", "TransactionGuid", "");
        }
        return obj("Status", "success", "TransactionGuid", startCharging(r, point).guid);
    }

    private Object selectEvse(Req r) {
        Map<String, Object> point = evse("OCHP", r.p("EvseId"));
        String directId = point != null && point.get("Status").equals("Available") ? id() : "";
        if (!directId.isEmpty()) {
            evseSelections.put(directId, new String[] {r.user().get("userGuid"), str(point, "EvseID")});
        }
        return obj("Body", obj("SelectEvseResponse", obj("Result", obj("ResultCode",
                obj("ResultCodeField", directId.isEmpty() ? "failure" : "ok")), "DirectId", directId)));
    }

    private Object controlEvse(Req r) {
        String[] selection = evseSelections.get(r.p("DirectId"));
        boolean ok = false;
        if (selection != null && selection[0].equals(r.user().get("userGuid"))) {
            Map<String, Object> point = evse("OCHP", selection[1]);
            Tx running = tx(r.user(), t -> t.open() && r.p("DirectId").equals(t.directId));
            if (r.p("Operation").equals("start") && running == null && point.get("Status").equals("Available")) {
                startCharging(r, point).directId = r.p("DirectId");
                ok = true;
            } else if (r.p("Operation").equals("end") && running != null && running.state.equals("STARTED")) {
                stopCharging(running);
                ok = true;
            }
        }
        return obj("Body", obj("ControlEvseResponse", obj("Result", obj("ResultCode", obj("ResultCode", ok ? "ok" : "error")))));
    }

    // ---- Cards ----

    private static List<Object> fleetCardsOut(User u) {
        return u.fleetCards.stream().map(c -> without(c, "PIN")).collect(Collectors.toList());
    }

    /** Whether the card is the one named: a fleet card by its Guid, an online card by its guid or AliasId. */
    private static boolean isCard(Map<String, Object> card, String id) {
        return !id.isEmpty() && (id.equals(card.get("Guid")) || id.equals(card.get("guid")) || id.equals(card.get("AliasId")));
    }

    /** Makes the card with that id the default of its list. */
    private static Object setDefault(User u, String id) {
        for (List<Map<String, Object>> cards : List.of(u.fleetCards, u.onlineCards)) {
            if (cards.stream().anyMatch(c -> isCard(c, id))) {
                cards.forEach(c -> c.put("IsDefault", isCard(c, id)));
                return simple("success", "DEFAULT_CARD_SET");
            }
        }
        return simple("failure", "CARD_NOT_FOUND");
    }

    /** Adds the online card whose payment page was paid. */
    private Object assertAlias(Req r) {
        User u = r.user();
        Payment p = payments.get(r.p("Token"));
        if (p == null || p.user != u || p.tx != null || p.used || !p.paid) {
            return simple("failure", p != null && !p.paid ? "PAYMENT_NOT_COMPLETED" : "TOKEN_NOT_FOUND");
        }
        p.used = true;
        boolean isDefault = r.p("IsDefault").equals("true") || u.onlineCards.isEmpty();
        if (isDefault) {
            u.onlineCards.forEach(c -> c.put("IsDefault", false));
        }
        String last4 = String.format("%04d", Math.floorMod(p.token.hashCode(), 10000));
        u.onlineCards.add(obj("guid", id(), "AliasId", "ALIAS-" + p.token.substring(0, 8).toUpperCase(), "Lifetime", 1600L,
                "PaymentMethod", "VISA", "Name", "Visa", "DisplayText", "Visa " + last4, "MaskedNumber", "xxxx xxxx xxxx " + last4,
                "ExpYear", LocalDateTime.now().getYear() + 3L, "ExpMonth", "12", "HolderName",
                (u.get("firstName") + " " + u.get("lastName")).trim(), "CountryCode", "DE", "UserId", u.get("userGuid"),
                "IsDefault", isDefault));
        return simple("success", "ALIAS_INSERTED");
    }

    private Payment newPayment(User u, Tx t) {
        Payment p = new Payment();
        p.user = u;
        p.tx = t;
        payments.put(p.token, p);
        return p;
    }

    private static String pageUrl(Req r, Payment p) {
        return r.base + "/payment/page/" + p.token;
    }

    // ---- Receipts and news ----

    private List<Map<String, Object>> receiptsOf(User u) {
        return receipts.stream().filter(x -> u.get("userGuid").equals(x.get("UserId")))
                .sorted(Comparator.comparing((Map<String, Object> x) -> str(x, "EndDateTime")).reversed()).collect(Collectors.toList());
    }

    private Map<String, Object> receiptOf(User u, String transactionGuid) {
        return receiptsOf(u).stream().filter(x -> x.get("Guid").equals(transactionGuid)).findFirst().orElse(null);
    }

    private List<Map<String, Object>> newsOf(User u) {
        return news.stream().filter(n -> flag(n, "IsActive"))
                .filter(n -> str(n, "UserGuid").isEmpty() || u.get("userGuid").equals(n.get("UserGuid")))
                .sorted(Comparator.comparing((Map<String, Object> n) -> str(n, "StartDate")).reversed()).collect(Collectors.toList());
    }

    private static Object page(List<?> items, Req r) {
        int size = Math.max(1, (int) parse(r.args.get(1))), from = (Math.max(1, (int) parse(r.args.get(0))) - 1) * size;
        return obj("value", new ArrayList<>(items.subList(Math.min(from, items.size()), Math.min(from + size, items.size()))));
    }

    // ---- Helpers ----

    private User user(String userName) {
        return Objects.requireNonNull(named(userName), () -> "No user " + userName);
    }

    /** A registered user by user name or e-mail. */
    private User named(String name) {
        return users.stream().filter(u -> !u.guest() && (u.get("userName").equalsIgnoreCase(name) || u.get("email").equalsIgnoreCase(name)))
                .findFirst().orElse(null);
    }

    private List<String> cardIds(String userName, boolean defaultsOnly) {
        User u = user(userName);
        List<String> ids = new ArrayList<>();
        u.fleetCards.stream().filter(c -> !defaultsOnly || flag(c, "IsDefault")).forEach(c -> ids.add(str(c, "Guid")));
        u.onlineCards.stream().filter(c -> !defaultsOnly || flag(c, "IsDefault")).forEach(c -> ids.add(str(c, "AliasId")));
        return ids;
    }

    private static Map<String, Object> defaultCard(List<Map<String, Object>> cards) {
        return cards.stream().filter(c -> flag(c, "IsDefault")).findFirst().orElse(null);
    }

    private Map<String, Object> station(String key, String value) {
        return stations.stream().filter(st -> value.equals(st.get(key))).findFirst().orElse(null);
    }

    /** The user's latest transaction that passes the test. */
    private Tx tx(User u, Predicate<Tx> test) {
        Tx found = null;
        for (Tx t : transactions) {
            found = t.user == u && test.test(t) ? t : found;
        }
        return found;
    }

    private static List<String> indexed(Req r, String name) {
        List<String> values = new ArrayList<>();
        for (int i = 0; r.form.containsKey(name + "[" + i + "]"); i++) {
            values.add(r.form.get(name + "[" + i + "]"));
        }
        return values;
    }

    /** Metres between the posted position and the station; 0 when no position was posted. */
    private static double distance(double lat, double lng, Map<String, Object> st) {
        if (Double.isNaN(lat) || Double.isNaN(lng)) {
            return 0;
        }
        double lat2 = Math.toRadians(((Number) st.get("GPSLat")).doubleValue());
        double dLat = lat2 - Math.toRadians(lat), dLng = Math.toRadians(((Number) st.get("GPSLong")).doubleValue() - lng);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat)) * Math.cos(lat2) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    private static boolean isEmail(String s) {
        return s.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    private static Map<String, Object> fail(int code, Object... more) {
        Map<String, Object> map = obj("Status", "failure", "Code", code);
        map.putAll(obj(more));
        return map;
    }

    private static Map<String, Object> simple(String success, String message) {
        return obj("Success", success, "Message", message);
    }

    private static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static Map<String, Object> without(Map<String, Object> map, String... keys) {
        Map<String, Object> copy = new LinkedHashMap<>(map);
        List.of(keys).forEach(copy::remove);
        return copy;
    }

    private static boolean flag(Map<String, Object> map, String key) {
        return map != null && Boolean.TRUE.equals(map.get(key));
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> list(Map<String, Object> map, String key) {
        return map.get(key) instanceof List<?> l ? (List<Map<String, Object>>) l : new ArrayList<>();
    }

    private static String str(Map<String, Object> map, String key) {
        Object value = map == null ? null : map.get(key);
        return value == null ? "" : String.valueOf(value);
    }

    private static long num(Object value) {
        return value instanceof Number n ? n.longValue() : 0;
    }

    private static double parse(String s) {
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    private static String id() {
        return UUID.randomUUID().toString();
    }
}

/*
 * Stand-in for the app's backend API, for tests and the start command. The real backend can't be
 * had, so this small HTTP server on 127.0.0.1 answers the same paths: it keeps all state in
 * memory and computes every answer from the requests it has seen (no canned answers).
 *
 * Port: system property backend.port, else env BACKEND_PORT, else 0 (any free port); port() and
 * baseUrl() tell the bound one, and main prints it (and writes it to the file named by the
 * system property backend.portFile, if set). Map centre for the seeded zones: system property
 * backend.centre or env BACKEND_CENTRE as "lat,lng".
 *
 * Endpoints (details in each handler's header comment):
 *   POST /token                                  TokenHandler   (OAuth2, form-urlencoded)
 *   GET  /v1/parking/settings                    SettingsHandler
 *   POST /v1/parking/auth/{request,confirm,verify,users,reset-pin}, GET .../auth/documents
 *                                                AuthHandler
 *   GET/PUT/DELETE /v1/parking/users/me          UserHandler
 *   GET  /v1/parking/documents, GET/POST /v1/parking/users/acceptance, GET /docs/{id}.html
 *                                                TermsHandler
 *   GET  /v1/parking[/mobile-app-uisvc]/zones[/{id}], GET .../rates, GET /v1/parking/zones/{id}/spaces[/{number}]
 *                                                ZoneHandler
 *   GET/PUT/DELETE /v1/parking/users/me/paypal..., GET /paypal[/return]   UserHandler
 *   /v1/parking/users/me/cards[/{id}|/key], GET .../pci-token, POST /v1/pci/tokens   CardHandler
 *   /v1/parking/users/me/vehicles[/{id}], GET /v1/parking/jurisdictions            VehicleHandler
 *   /v1/parking/users/me/wallets[/{id}[/transactions]], GET /v1/parking/offers      WalletHandler
 *   /v1/parking/quotes[/{id}[/validations]]                                          QuoteHandler
 *   /v1/parking/sessions[/{id}[/extend|/stop|/receipts|/validations]]                SessionHandler
 * Everything except /token and the HTML pages needs "Authorization: Bearer <token>" (an access or
 * id token from /token) and answers 401 otherwise. Errors are JSON: {"error": code, "message": text}.
 *
 * Build: javac -cp gson-2.11.0.jar -d out $(find stubs/backend -name '*.java')
 * Run:   java -cp out:gson-2.11.0.jar -Dbackend.port=8080 backend.BackendServer
 */
package backend;

import com.google.gson.JsonArray;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class BackendServer {
    /** One rate block of a zone: `minutes` long, sold in `increment`-minute steps at `price` each. */
    public record RateBlock(String name, String type, int minutes, int increment, double price) {
        public double pricePerIncrement() { return price; }
    }

    private static final double[] DEFAULT_CENTRE = {41.0340, -73.7629};

    private final State state = new State();
    private final Http.Router router = new Http.Router();
    private final HttpServer server;
    private final ExecutorService pool;

    private BackendServer(int port, double lat, double lng) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        state.baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        state.settings = SettingsHandler.defaults(state.baseUrl, lat, lng);
        seed(lat, lng);

        TermsHandler terms = new TermsHandler(state);
        new TokenHandler(state).register(router);
        new SettingsHandler(state).register(router);
        new AuthHandler(state, terms).register(router);
        new UserHandler(state).register(router);
        terms.register(router);
        new ZoneHandler(state).register(router);
        Payments payments = new Payments(state);
        new CardHandler(state).register(router);
        new VehicleHandler(state).register(router);
        new WalletHandler(state, payments).register(router);
        new QuoteHandler(state).register(router);
        new SessionHandler(state, payments).register(router);

        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-http");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
    }

    public static BackendServer start() { return start(configuredPort()); }

    public static BackendServer start(int port) {
        double[] c = configuredCentre();
        return start(port, c[0], c[1]);
    }

    /** Starts on 127.0.0.1:port (0 = any free port) with the seeded zones around (lat, lng). */
    public static BackendServer start(int port, double lat, double lng) {
        try {
            return new BackendServer(port, lat, lng);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot start the backend on port " + port, e);
        }
    }

    public int port() { return server.getAddress().getPort(); }

    /** "http://127.0.0.1:PORT/" */
    public String baseUrl() { return state.baseUrl; }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    /** backend.port system property, else BACKEND_PORT, else 0. */
    public static int configuredPort() {
        String p = System.getProperty("backend.port", System.getenv("BACKEND_PORT"));
        return p == null || p.isBlank() ? 0 : Integer.parseInt(p.trim());
    }

    private static double[] configuredCentre() {
        String c = System.getProperty("backend.centre", System.getenv("BACKEND_CENTRE"));
        if (c == null || c.isBlank()) return DEFAULT_CENTRE;
        String[] parts = c.split(",");
        return new double[] {Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
    }

    private void seed(double lat, double lng) {
        state.publishDocument("Terms of Service", "Terms of Service");
        state.publishDocument("Privacy Policy", "Privacy Policy");
        state.addZone("101", "Main Street", "lpn", lat + 0.0018, lng + 0.0010, List.of(
                new RateBlock("First hour", "variable", 60, 15, 0.50),
                new RateBlock("After the first hour", "variable", 120, 30, 1.50)));
        state.addZone("102", "City Hall Garage", "space", lat - 0.0040, lng + 0.0035, List.of(
                new RateBlock("First 30 minutes", "free", 30, 30, 0),
                new RateBlock("Hourly", "variable", 240, 60, 2.00)));
        state.addZone("201", "Library Lot", "single", lat + 0.0110, lng - 0.0080, List.of(
                new RateBlock("All day", "flat", 600, 600, 10.00)));
        state.addZone("301", "Riverside", "lpn", lat - 0.0200, lng - 0.0150, List.of(
                new RateBlock("Hourly", "variable", 120, 60, 1.00))).open = false;
        state.addOffer("Parking Wallet", 20.00, 20.35, List.of(new double[] {10.00, 10.35}, new double[] {20.00, 20.35},
                new double[] {50.00, 50.50}));
        state.addOffer("Commuter Wallet", 50.00, 50.00, List.of(new double[] {25.00, 25.00}, new double[] {50.00, 50.00}));
        addValidationCode("HALFOFF", 50, 0);
        addValidationCode("FREEPARK", 100, 0);
        addValidationCode("TWOOFF", 0, 2.00);
    }

    private void handle(HttpExchange ex) throws IOException {
        String query = ex.getRequestURI().getRawQuery();
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI().getRawPath() + (query == null ? "" : "?" + query));
        try {
            Http.Reply reply;
            synchronized (state) {
                reply = router.dispatch(new Http.Req(ex));
            }
            Http.send(ex, reply);
        } catch (Http.ApiError e) {
            Http.sendError(ex, e);
        } catch (RuntimeException e) {
            e.printStackTrace();
            Http.sendError(ex, Http.error(500, "server_error", String.valueOf(e)));
        }
    }

    // ------------------------------------------------------------------ test hooks

    public void setMinVersion(long version) { synchronized (state) { state.settings.addProperty("min_version", version); } }

    public void setCurrentVersion(long version) { synchronized (state) { state.settings.addProperty("current_version", version); } }

    public void forceUpgradeVersions(long... versions) {
        JsonArray a = new JsonArray();
        for (long v : versions) a.add(v);
        synchronized (state) { state.settings.add("force_upgrade_versions", a); }
    }

    /** Sets any settings field (snake_case key) to a value Gson can serialize; null removes it. */
    public void setSetting(String key, Object value) {
        synchronized (state) {
            if (value == null) state.settings.remove(key);
            else state.settings.add(key, Http.GSON.toJsonTree(value));
        }
    }

    /** Lifetime of access and id tokens issued from now on. */
    /** How many refresh_token grants the token endpoint has answered. */
    public int refreshGrants() { synchronized (state) { return state.refreshGrants; } }

    public void setTokenLifetimeSeconds(long seconds) { synchronized (state) { state.tokenLifetimeSeconds = seconds; } }

    public void setRefreshTokenLifetimeSeconds(long seconds) { synchronized (state) { state.refreshLifetimeSeconds = seconds; } }

    /** When false, asking for a code for an e-mail that no account holds answers 404. */
    public void setEmailSignupAllowed(boolean allowed) { synchronized (state) { state.emailSignupAllowed = allowed; } }

    /** The last one-time code issued for a phone number ("+15550100") or e-mail; null if none. */
    public String lastCode(String loginId) {
        synchronized (state) {
            State.Login l = state.logins.get(State.normalize(loginId));
            return l == null ? null : l.code;
        }
    }

    /** Creates an account for a phone number or e-mail with this PIN; returns the user id. */
    public long addUser(String loginId, String pin) {
        synchronized (state) {
            String id = State.normalize(loginId);
            if (state.accountFor(id) != null) throw new IllegalArgumentException(id + " already has an account");
            return state.createAccount(id, pin).id;
        }
    }

    /** Ends every token of the user (access, id and refresh), as a sign-out on another device would. */
    public void revokeTokens(long userId) {
        synchronized (state) { state.tokens.values().removeIf(t -> t.userId() != null && t.userId() == userId); }
    }

    /** As if the person had confirmed the code sent to loginId: returns its new temporary password. */
    public String confirmLogin(String loginId) {
        synchronized (state) {
            String id = State.normalize(loginId);
            State.Login login = state.logins.computeIfAbsent(id, l -> new State.Login(l, l.contains("@")));
            login.temporaryPassword = state.randomString(24);
            return login.temporaryPassword;
        }
    }

    /** Adds a zone; returns its id. type: "lpn" (by plate), "space" or "single". */
    public long addZone(String number, String name, String type, double lat, double lng, RateBlock... blocks) {
        synchronized (state) { return state.addZone(number, name, type, lat, lng, List.of(blocks)).id; }
    }

    public void setZoneOpen(long zoneId, boolean open) { synchronized (state) { state.zones.get(zoneId).open = open; } }

    /** Zones that take wallets only: their quotes offer no card, PayPal or Google Pay option. */
    public void setZoneWalletOnly(long zoneId, boolean walletOnly) { synchronized (state) { state.zones.get(zoneId).walletOnly = walletOnly; } }

    /** Closes or reopens a space of a zone (by its number). */
    public void setSpaceClosed(long zoneId, String number, boolean closed) {
        synchronized (state) {
            for (State.Space s : state.zones.get(zoneId).spaces) if (s.number.equals(number)) s.closed = closed;
        }
    }

    /** How long a quote can be used to start or extend a session. */
    public void setQuoteLifetimeSeconds(long seconds) { synchronized (state) { state.quoteLifetimeSeconds = seconds; } }

    /** Convenience fee added to card, PayPal and Google Pay payments (not wallets). */
    public void setConvenienceFee(double fee) { synchronized (state) { state.convenienceFee = fee; } }

    /** A validation code worth `percent` of the parking fee plus `amount` off (seeded: HALFOFF, FREEPARK, TWOOFF). */
    public void addValidationCode(String code, double percent, double amount) {
        synchronized (state) { state.validationCodes.put(code.toUpperCase(), new State.Validation(code.toUpperCase(), percent, amount)); }
    }

    /** Adds a wallet offer (first charge: `value` of credit for `fee`; reloads as {value, fee} pairs); returns its id. */
    public long addOffer(String name, double value, double fee, double[]... reloads) {
        synchronized (state) { return state.addOffer(name, value, fee, List.of(reloads)).id(); }
    }

    /** Books an "adjustment" of `amount` on a wallet of the user. */
    public void adjustWallet(long userId, long walletId, double amount) {
        synchronized (state) { new Payments(state).book(state.accounts.get(userId).wallets.get(walletId), "adjustment", amount); }
    }

    /** How many receipts were requested for a session of the user. */
    public int receiptsSent(long userId, long sessionId) {
        synchronized (state) { return state.accounts.get(userId).sessions.get(sessionId).receiptsSent; }
    }

    /** Moves a session of the user `minutes` into the past (start, end and purchased end), e.g. to end it. */
    public void shiftSession(long userId, long sessionId, long minutes) {
        synchronized (state) {
            State.Session s = state.accounts.get(userId).sessions.get(sessionId);
            s.start = s.start.minusSeconds(60 * minutes);
            s.end = s.end.minusSeconds(60 * minutes);
            s.purchasedEnd = s.purchasedEnd.minusSeconds(60 * minutes);
        }
    }

    /** As shiftSession, in seconds (a session can be made to end a few seconds from now). */
    public void shiftSessionSeconds(long userId, long sessionId, long seconds) {
        synchronized (state) {
            State.Session s = state.accounts.get(userId).sessions.get(sessionId);
            s.start = s.start.minusSeconds(seconds);
            s.end = s.end.minusSeconds(seconds);
            s.purchasedEnd = s.purchasedEnd.minusSeconds(seconds);
        }
    }

    /** Publishes a new version of a document type ("Terms of Service" / "Privacy Policy"); returns its id. */
    public String publishDocument(String type, String title) {
        synchronized (state) { return state.publishDocument(type, title).id(); }
    }

    /** Stores a card for the user (a number ending in 0002 is declined when it pays); returns its id. */
    public long addCard(long userId, String number, int month, int year) {
        synchronized (state) {
            State.Card c = new State.Card(state.nextId(), number, CardHandler.type(number));
            c.month = month;
            c.year = year;
            c.name = "Test Card";
            c.postalCode = "10601";
            state.accounts.get(userId).cards.put(c.id, c);
            return c.id;
        }
    }

    /** Adds a vehicle for the user (subdivision as "US-NY", or null); returns its id. */
    public long addVehicle(long userId, String plate, String nickname, String country, String subdivision) {
        synchronized (state) {
            State.Vehicle v = new State.Vehicle(state.nextId());
            v.plate = plate;
            v.nickname = nickname;
            v.country = country;
            v.subdivision = subdivision;
            state.accounts.get(userId).vehicles.put(v.id, v);
            return v.id;
        }
    }

    public static void main(String[] args) throws Exception {
        BackendServer s = start(configuredPort());
        System.out.println("Backend listening on " + s.baseUrl());
        String portFile = System.getProperty("backend.portFile");
        if (portFile != null) Files.writeString(Path.of(portFile), String.valueOf(s.port()));
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        new CountDownLatch(1).await();
    }
}

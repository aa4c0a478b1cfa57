package backend;

import static backend.Http.error;

import backend.BackendServer.RateBlock;

import com.google.gson.JsonObject;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Everything the server knows, in memory. Handlers lock on the State instance while they run, so
 * the fields need no further synchronisation.
 */
final class State {
    // ---- configuration (changed through BackendServer hooks) ----
    long tokenLifetimeSeconds = 3600;
    int refreshGrants;
    long refreshLifetimeSeconds = 30L * 24 * 3600;
    long codeLifetimeSeconds = 600;
    int maxCodeAttempts = 5;
    boolean emailSignupAllowed = true;
    long quoteLifetimeSeconds = 300;
    long pciTokenLifetimeSeconds = 900;
    double convenienceFee = 0.35;
    String baseUrl = "http://127.0.0.1/";

    // ---- data ----
    JsonObject settings = new JsonObject();
    final Map<Long, Account> accounts = new LinkedHashMap<>();
    final Map<String, Login> logins = new LinkedHashMap<>();
    final Map<String, Token> tokens = new LinkedHashMap<>();
    final List<Document> documents = new ArrayList<>();
    final Map<Long, Zone> zones = new LinkedHashMap<>();
    final Map<Long, Offer> offers = new LinkedHashMap<>();
    final Map<String, Validation> validationCodes = new LinkedHashMap<>();
    /** PayPal link tokens (from users/me/paypal/token) -> user id, until approved or cancelled. */
    final Map<String, Long> paypalTokens = new LinkedHashMap<>();
    /** Card vault tokens (from POST /v1/pci/tokens), each standing for one stored Google Pay card. */
    final Map<String, Vault> vault = new LinkedHashMap<>();
    private long nextId = 5001; // cards, vehicles, wallets, quotes, sessions, spaces, transactions, PayPal ids
    private long nextUserId = 1001;
    private long nextZoneId = 1;
    private int nextDocumentId = 1;

    private final SecureRandom random = new SecureRandom();
    private final byte[] signingKey = randomBytes(32);

    /** A parker account with everything that belongs to it. */
    static final class Account {
        final long id;
        String firstName, lastName, email, phone;
        String pin;
        final Instant createdAt = Instant.now();
        final Set<String> acceptedDocumentIds = new LinkedHashSet<>();
        String smsReceiptPrefs = "never_set", smsReminderPrefs = "never_set";
        Long paypalId;
        final Map<Long, Card> cards = new LinkedHashMap<>();
        final Map<Long, Vehicle> vehicles = new LinkedHashMap<>();
        final Map<Long, Wallet> wallets = new LinkedHashMap<>();
        final Map<Long, Quote> quotes = new LinkedHashMap<>();
        final Map<Long, Session> sessions = new LinkedHashMap<>();

        Account(long id) { this.id = id; }
    }

    static final class Card {
        final long id;
        final String number, type;
        String name, postalCode;
        int month, year;

        Card(long id, String number, String type) { this.id = id; this.number = number; this.type = type; }

        boolean expired() { return java.time.YearMonth.of(year, month).isBefore(java.time.YearMonth.now()); }
    }

    static final class Vehicle {
        final long id;
        String plate, nickname, country, subdivision;

        Vehicle(long id) { this.id = id; }
    }

    /** A wallet product: first purchase `value` of credit for `fee` (what the funding source pays), reloads from `reloads` ({value, fee} each). */
    record Offer(long id, String name, String currency, double value, double fee, List<double[]> reloads) {}

    static final class Wallet {
        final long id;
        final Offer offer;
        double balance, rechargeAmount;
        boolean autoRecharge;
        Long cardId, paypalId;       // funding source: a card, the PayPal account,
        String thirdParty;           // or "googlepay", paid with a card vault token
        String thirdPartyToken;
        final List<WalletTx> history = new ArrayList<>();

        Wallet(long id, Offer offer) { this.id = id; this.offer = offer; }
    }

    /** type: debit | credit | adjustment | refund; amount is unsigned except for adjustments. */
    record WalletTx(long id, Instant date, String type, double amount, double newBalance) {}

    /** A discount code: `percent` of the parking fee plus a fixed `amount` off. */
    record Validation(String code, double percent, double amount) {}

    record Vault(String token, long userId, String googlePayToken) {}

    static final class Space {
        final long id;
        final String number;
        boolean closed;

        Space(long id, String number) { this.id = id; this.number = number; }
    }

    /** A price for `minutes` of parking in a zone, or for adding them to session `sessionId`. */
    static final class Quote {
        final long id;
        Zone zone;
        Space space;
        Vehicle vehicle;
        Long sessionId;
        int baseMinutes;            // minutes the session had bought when an extension was quoted
        int minutes;                // rounded up to the rate's increments
        double fee;                 // parking fee before validation
        String validationCode;
        java.time.OffsetDateTime end;
        Instant expires;
        boolean used;

        Quote(long id) { this.id = id; }
    }

    static final class Session {
        final long id, userId;
        final Zone zone;
        Map<String, Object> space, vehicle, card; // as they were when the session started
        Long spaceId, vehicleId, cardId, walletId, paypalId;
        String paymentType, thirdParty, token;
        Instant start, end, purchasedEnd;
        int minutes;                // purchased minutes
        final Map<String, Double> fees = new LinkedHashMap<>();
        final List<Map<String, Object>> transactions = new ArrayList<>();
        final Set<String> validationCodes = new LinkedHashSet<>();
        int receiptsSent;

        Session(long id, long userId, Zone zone) { this.id = id; this.userId = userId; this.zone = zone; }

        boolean active() { return Instant.now().isBefore(end); }
    }

    /**
     * A phone number ("+15550100") or e-mail address that asked for one-time codes. A confirmed code
     * gives it a temporary password, which later identifies the login in verify / users / reset-pin.
     * The login is tied to whichever account currently holds that phone or e-mail.
     */
    static final class Login {
        final String id;
        final boolean email;
        String code;
        Instant codeExpires = Instant.EPOCH;
        int failedAttempts;
        String channel = "sms";
        String temporaryPassword;

        Login(String id, boolean email) { this.id = id; this.email = email; }
    }

    /** An issued token. kind is "access", "id" or "refresh"; userId is null for client tokens. */
    record Token(String value, String kind, Long userId, String clientId, String scope, Instant expires) {
        boolean expired() { return !Instant.now().isBefore(expires); }
    }

    /** A terms document; the newest one of each type is the current one. */
    record Document(String id, String type, String title, long major, long minor) {}

    static final class Zone {
        final long id;
        final String uuid, number, name, type;
        final double lat, lng;
        String city = "Testville", region = "NY", country = "US", address = "";
        String timeZone = "America/New_York";
        boolean open = true, walletOnly = false;
        List<RateBlock> blocks = new ArrayList<>();
        final List<Space> spaces = new ArrayList<>();

        Zone(long id, String uuid, String number, String name, String type, double lat, double lng) {
            this.id = id; this.uuid = uuid; this.number = number; this.name = name; this.type = type;
            this.lat = lat; this.lng = lng;
        }
    }

    // ---------------------------------------------------------------- accounts and logins

    /** A new account for a phone number or e-mail; it has accepted the current documents. */
    Account createAccount(String loginId, String pin) {
        Account a = new Account(nextUserId++);
        if (loginId.contains("@")) a.email = loginId; else a.phone = loginId;
        a.pin = pin;
        for (Document d : currentDocuments()) a.acceptedDocumentIds.add(d.id());
        accounts.put(a.id, a);
        return a;
    }

    /** The account that holds this phone number or e-mail, or null. */
    Account accountFor(String loginId) {
        for (Account a : accounts.values()) {
            if (loginId.equals(a.phone) || loginId.equalsIgnoreCase(a.email == null ? "" : a.email)) return a;
        }
        return null;
    }

    Login loginByTemporaryPassword(String temporaryPassword) {
        if (temporaryPassword == null || temporaryPassword.isEmpty()) return null;
        for (Login l : logins.values()) if (temporaryPassword.equals(l.temporaryPassword)) return l;
        return null;
    }

    void deleteAccount(Account a) {
        accounts.remove(a.id);
        tokens.values().removeIf(t -> a.id == (t.userId() == null ? -1 : t.userId()));
    }

    /** A phone number in E.164, with or without its "+" (the app sends both forms). */
    static boolean isPhone(String s) { return s != null && s.matches("\\+?[1-9][0-9]{6,14}"); }

    static boolean isEmail(String s) { return s != null && s.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"); }

    static boolean isPin(String s) { return s != null && s.matches("[0-9]{4,8}"); }

    /** Login ids: phone numbers with their "+", e-mail addresses lower-cased. */
    static String normalize(String loginId) {
        String s = loginId.trim();
        return s.contains("@") ? s.toLowerCase() : s.startsWith("+") ? s : "+" + s;
    }

    // ---------------------------------------------------------------- tokens

    Token issue(String kind, Long userId, String clientId, String scope, long lifetimeSeconds) {
        Instant now = Instant.now();
        String value = kind.equals("id") ? jwt(userId, clientId, now, lifetimeSeconds) : randomString(32);
        Token t = new Token(value, kind, userId, clientId, scope, now.plusSeconds(lifetimeSeconds));
        tokens.put(value, t);
        return t;
    }

    /** The caller's bearer token (an access or id token), or 401. */
    Token requireToken(Http.Req req) {
        String h = req.header("Authorization");
        String value = h != null && h.regionMatches(true, 0, "Bearer ", 0, 7) ? h.substring(7).trim() : null;
        Token t = value == null ? null : tokens.get(value);
        String problem = value == null ? "Missing bearer token"
                : t == null || !(t.kind().equals("access") || t.kind().equals("id")) ? "Unknown token"
                : t.expired() ? "Token expired"
                : t.userId() != null && !accounts.containsKey(t.userId()) ? "User no longer exists" : null;
        if (problem != null) {
            throw error(401, "invalid_token", problem)
                    .header("WWW-Authenticate", "Bearer error=\"invalid_token\", error_description=\"" + problem + "\"");
        }
        return t;
    }

    /** The account behind the caller's token; 403 for a client-only token. */
    Account requireUser(Http.Req req) {
        Token t = requireToken(req);
        if (t.userId() == null) throw error(403, "insufficient_scope", "This endpoint needs a signed-in user");
        return accounts.get(t.userId());
    }

    private String jwt(Long userId, String clientId, Instant now, long lifetime) {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String header = b64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8));
        String payload = b64.encodeToString(Http.GSON.toJson(Http.obj(
                "iss", baseUrl, "sub", String.valueOf(userId), "aud", clientId,
                "iat", now.getEpochSecond(), "exp", now.getEpochSecond() + lifetime,
                "jti", randomString(8))).getBytes(StandardCharsets.UTF_8));
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(signingKey, "HmacSHA256"));
            byte[] sig = mac.doFinal((header + "." + payload).getBytes(StandardCharsets.US_ASCII));
            return header + "." + payload + "." + b64.encodeToString(sig);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- documents

    Document publishDocument(String type, String title) {
        long major = 0;
        for (Document d : documents) if (d.type().equals(type)) major = Math.max(major, d.major());
        Document d = new Document(String.valueOf(nextDocumentId++), type, title, major + 1, 0);
        documents.add(d);
        return d;
    }

    /** The newest document of each type. */
    Collection<Document> currentDocuments() {
        Map<String, Document> byType = new LinkedHashMap<>();
        for (Document d : documents) byType.put(d.type(), d);
        return byType.values();
    }

    Document document(String id) {
        for (Document d : documents) if (d.id().equals(id)) return d;
        return null;
    }

    // ---------------------------------------------------------------- zones

    Zone addZone(String number, String name, String type, double lat, double lng, List<RateBlock> blocks) {
        Zone z = new Zone(nextZoneId++, java.util.UUID.randomUUID().toString(), number, name, type, lat, lng);
        z.blocks = new ArrayList<>(blocks);
        int spaces = type.equals("space") ? 24 : type.equals("single") ? 1 : 0;
        for (int i = 1; i <= spaces; i++) z.spaces.add(new Space(nextId(), String.valueOf(i)));
        zones.put(z.id, z);
        return z;
    }

    /** Open unless closed by a hook or taken by an active session. */
    boolean spaceOpen(Space s) {
        return !s.closed && activeSessionOn(s) == null;
    }

    Session activeSessionOn(Space s) {
        for (Account a : accounts.values())
            for (Session x : a.sessions.values()) if (x.active() && Long.valueOf(s.id).equals(x.spaceId)) return x;
        return null;
    }

    Offer addOffer(String name, double value, double fee, List<double[]> reloads) {
        Offer o = new Offer(nextId(), name, "USD", value, fee, reloads);
        offers.put(o.id(), o);
        return o;
    }

    long nextId() { return nextId++; }

    // ---------------------------------------------------------------- randomness

    String randomCode() { return String.format("%06d", random.nextInt(1_000_000)); }

    String randomString(int bytes) { return Base64.getUrlEncoder().withoutPadding().encodeToString(randomBytes(bytes)); }

    private byte[] randomBytes(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }
}

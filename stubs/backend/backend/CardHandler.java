package backend;

import static backend.Http.error;
import static backend.Http.obj;

import backend.Http.Reply;
import backend.Http.Req;
import com.google.gson.JsonElement;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Saved cards and the card vault (PCI). U = /v1/parking/users/me.
 *
 *   GET    U/cards       -> [card]
 *   GET    U/cards/{id}  -> card; 404 unknown
 *   GET    U/cards/key   -> {"card_key"} (a fresh key; the app caches it for good, so any key or
 *                           none is accepted on POST)
 *   POST   U/cards       {"number", "cvv" (3-4 digits), "month", "year", "postal_code", "name", "card_key"}
 *                        -> 201 card. 400 "Invalid card number" (Luhn, 13-19 digits),
 *                           "Invalid card type" (not visa/mastercard/amex/discover), "Invalid card
 *                           expiration date" (month 1-12, not in the past), "Invalid card CVV"
 *                           (3-4 digits); 409 the user already has this number.
 *                           A number ending in 0002 is stored but declined when it pays.
 *   PUT    U/cards/{id}  {"month", "year", "postal_code", "name"} -> card; 400 bad expiry; 404
 *   DELETE U/cards/{id}  -> 204 (wallets funded by it lose their funding source); 404
 *
 *   GET  U/pci-token      -> {"token", "expires_in"}: a bearer token for the vault only
 *   POST /v1/pci/tokens   {"google_pay_token"} with "Authorization: Bearer <pci token>"
 *                         -> {"token"}: a vault token for the stored card, accepted as a
 *                         "googlepay" payment token of that user. 401 without a live pci token,
 *                         400 empty google_pay_token.
 *
 * card = {"id", "type", "tail", "name", "month", "year", "postal_code"}
 */
final class CardHandler {
    private static final String U = "/v1/parking/users/me";
    private final State state;

    CardHandler(State state) { this.state = state; }

    void register(Http.Router r) {
        r.on("GET", U + "/cards", this::list)
         .on("POST", U + "/cards", this::add)
         .on("GET", U + "/cards/key", req -> { state.requireUser(req); return Reply.json(obj("card_key", state.randomString(24))); })
         .on("GET", U + "/cards/(\\d+)", req -> Reply.json(json(find(state.requireUser(req), req.param(0)))))
         .on("PUT", U + "/cards/(\\d+)", this::update)
         .on("DELETE", U + "/cards/(\\d+)", this::delete)
         .on("GET", U + "/pci-token", this::pciToken)
         .on("POST", "/v1/pci/tokens", this::tokenize);
    }

    private Reply list(Req req) {
        List<Object> out = new ArrayList<>();
        for (State.Card c : state.requireUser(req).cards.values()) out.add(json(c));
        return Reply.json(out);
    }

    private Reply add(Req req) {
        State.Account a = state.requireUser(req);
        String number = req.str("number") == null ? "" : req.str("number").replaceAll("[\\s-]", "");
        if (!number.matches("[0-9]{13,19}") || !luhn(number)) throw error(400, "invalid_card", "Invalid card number");
        String type = type(number);
        if (type == null) throw error(400, "invalid_card", "Invalid card type");
        String cvv = req.str("cvv");
        if (cvv == null || !cvv.matches("[0-9]{3,4}")) throw error(400, "invalid_card", "Invalid card CVV");
        for (State.Card c : a.cards.values()) {
            if (c.number.equals(number)) throw error(409, "card_exists", "This card has already been added");
        }
        State.Card c = new State.Card(state.nextId(), number, type);
        edit(req, c);
        a.cards.put(c.id, c);
        return Reply.json(201, json(c));
    }

    private Reply update(Req req) {
        State.Card c = find(state.requireUser(req), req.param(0));
        edit(req, c);
        return Reply.json(json(c));
    }

    /** Sets expiry, postal code and name, checked first. */
    private static void edit(Req req, State.Card c) {
        int month = integer(req, "month"), year = integer(req, "year");
        if (year < 100) year += 2000;
        if (month < 1 || month > 12 || YearMonth.of(year, month).isBefore(YearMonth.now()) || year > YearMonth.now().getYear() + 20) {
            throw error(400, "invalid_card", "Invalid card expiration date");
        }
        c.month = month;
        c.year = year;
        c.postalCode = blank(req.str("postal_code", "postalCode"));
        c.name = blank(req.str("name"));
    }

    private Reply delete(Req req) {
        State.Account a = state.requireUser(req);
        State.Card c = find(a, req.param(0));
        a.cards.remove(c.id);
        for (State.Wallet w : a.wallets.values()) if (Long.valueOf(c.id).equals(w.cardId)) w.cardId = null;
        return Reply.empty();
    }

    private Reply pciToken(Req req) {
        State.Account a = state.requireUser(req);
        State.Token t = state.issue("pci", a.id, "pci", "pci", state.pciTokenLifetimeSeconds);
        return Reply.json(obj("token", t.value(), "expires_in", state.pciTokenLifetimeSeconds));
    }

    private Reply tokenize(Req req) {
        String h = req.header("Authorization");
        State.Token t = h == null || !h.regionMatches(true, 0, "Bearer ", 0, 7) ? null : state.tokens.get(h.substring(7).trim());
        if (t == null || !t.kind().equals("pci") || t.expired() || !state.accounts.containsKey(t.userId())) {
            throw error(401, "invalid_token", "A card vault token is needed").header("WWW-Authenticate", "Bearer");
        }
        String gpay = blank(req.str("google_pay_token", "googlePayToken"));
        if (gpay == null) throw error(400, "invalid_request", "google_pay_token is required");
        State.Vault v = new State.Vault("vault_" + state.randomString(18), t.userId(), gpay);
        state.vault.put(v.token(), v);
        return Reply.json(obj("token", v.token()));
    }

    static State.Card find(State.Account a, String id) {
        State.Card c = a.cards.get(Long.parseLong(id));
        if (c == null) throw error(404, "card_not_found", "Card not found");
        return c;
    }

    static Map<String, Object> json(State.Card c) {
        return obj("id", c.id, "type", c.type, "tail", c.number.substring(c.number.length() - 4), "name", c.name,
                "month", c.month, "year", c.year, "postal_code", c.postalCode);
    }

    /** The card type from the number's prefix (the app's patterns), or null. */
    static String type(String n) {
        if (n.matches("3[47][0-9]{13}")) return "amex";
        if (n.matches("4[0-9]{12}([0-9]{3}){0,2}")) return "visa";
        if (n.matches("(5[1-5]|2720|222[1-9]|22[3-9]|2[3-6]|27[01])[0-9]{12,14}") && n.length() == 16) return "mastercard";
        if (n.matches("(6011|65)[0-9]{12,15}")) return "discover";
        return null;
    }

    static boolean luhn(String n) {
        int sum = 0;
        for (int i = 0; i < n.length(); i++) {
            int d = n.charAt(n.length() - 1 - i) - '0';
            if (i % 2 == 1 && (d *= 2) > 9) d -= 9;
            sum += d;
        }
        return sum % 10 == 0;
    }

    private static int integer(Req req, String key) {
        JsonElement e = req.json().get(key);
        try {
            return Integer.parseInt(e.getAsString().trim());
        } catch (RuntimeException ex) {
            throw error(400, "invalid_request", key + " must be a number");
        }
    }

    private static String blank(String s) { return s == null || s.trim().isEmpty() ? null : s.trim(); }
}

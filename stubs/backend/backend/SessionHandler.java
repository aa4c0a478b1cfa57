package backend;

import static backend.Http.error;
import static backend.Http.obj;
import static backend.ZoneHandler.money;
import static backend.ZoneHandler.time;

import backend.Http.Reply;
import backend.Http.Req;
import com.google.gson.JsonObject;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Parking sessions of the signed-in user. S = /v1/parking/sessions.
 *
 *   GET  S[?active=true]   -> [session], newest first; active = not yet ended
 *   GET  S/{id}            -> session; 404 not the user's
 *   POST S {"quote_id", "payment"?, "validation_code"?, "lat"?, "lng"?} -> 201 session from now
 *        for the quote's minutes. payment = {"payment_type": "credit_card" | card type | "wallet" |
 *        "paypal" | "googlepay", "payment_method_id" (card / wallet / PayPal id), "token" (card
 *        vault token for googlepay), "wallet" (a new wallet to buy: {"offer_id", "balance",
 *        "card_id", "google_pay_token", ...}, which then pays)}. Wallets pay the fee without the
 *        convenience fee. No payment is needed when nothing is owed.
 *        Errors (message): 404 "Quote not found"; 400 "Quote Expired"; 409 "Duplicate transaction"
 *        (quote used); 400 "Invalid session" (an extension quote); 400 "Zone closed";
 *        400 "Invalid validation code"; 409 "Repark lockout" (an active session in the zone for
 *        the same vehicle or space); 409 "Space closed" (taken by another user); 400 "Invalid card
 *        type" (a card-like payment in a wallet-only zone); 400 "Payment type required";
 *        402 "Card declined" / "Invalid card expiration date" / "Auto recharge disabled";
 *        400 "PayPal account not linked" / "Invalid payment token"; 404 card/wallet/offer.
 *   POST S/{id}/extend {"quote_id", "payment"?: {"payment_type", "payment_method_account_id",
 *        "third_party_funding_source": {"account_nonce"}} or a session payment} -> session with
 *        end and purchased end moved by the quote's minutes and its fees added; no payment = the
 *        way the session was paid. 400 "Invalid session" (ended, or the quote is not for this
 *        session); 400 "Quote Expired" (also when the session changed since the quote); payment
 *        errors as above.
 *   POST S/{id}/stop       -> {"session"} ended now; 400 already ended
 *   POST S/{id}/receipts   -> 204 (counted on the session)
 *   POST S/{id}/validations {"validation_code"} -> session with the discount taken off its fee
 *        (wallet payments refunded); 400 "Invalid validation code"; 409 code already applied.
 *
 * session = {"id", "user_id", "currency", "start_time", "end_time", "purchased_end_time", "total",
 *            "third_party", "fees": [{"type", "amount"}], "transactions": [{"id", "quote_id",
 *            "amount", "payment_type"}], "zone", "space", "vehicle", "card", "wallet"}
 */
final class SessionHandler {
    private static final String S = "/v1/parking/sessions";
    private final State state;
    private final Payments payments;

    SessionHandler(State state, Payments payments) {
        this.state = state;
        this.payments = payments;
    }

    void register(Http.Router r) {
        r.on("GET", S, this::list)
         .on("POST", S, this::start)
         .on("GET", S + "/(\\d+)", req -> {
             State.Account a = state.requireUser(req);
             return Reply.json(json(a, find(a, req.param(0))));
         })
         .on("POST", S + "/(\\d+)/extend", this::extend)
         .on("POST", S + "/(\\d+)/stop", this::stop)
         .on("POST", S + "/(\\d+)/receipts", req -> {
             find(state.requireUser(req), req.param(0)).receiptsSent++;
             return Reply.empty();
         })
         .on("POST", S + "/(\\d+)/validations", this::validate);
    }

    private Reply list(Req req) {
        State.Account a = state.requireUser(req);
        boolean activeOnly = "true".equalsIgnoreCase(req.query.get("active"));
        List<State.Session> found = new ArrayList<>();
        for (State.Session s : a.sessions.values()) if (!activeOnly || s.active()) found.add(s);
        found.sort(Comparator.comparing((State.Session s) -> s.start).thenComparing(s -> s.id).reversed());
        List<Object> out = new ArrayList<>();
        for (State.Session s : found) out.add(json(a, s));
        return Reply.json(out);
    }

    private Reply start(Req req) {
        State.Account a = state.requireUser(req);
        JsonObject b = req.json();
        State.Quote q = quote(a, b);
        if (q.sessionId != null) throw error(400, "invalid_session", "Invalid session");
        checkUsable(q);
        String code = b.has("validation_code") && !b.get("validation_code").isJsonNull()
                ? QuoteHandler.code(state, b.get("validation_code").getAsString()) : q.validationCode;
        for (State.Session x : a.sessions.values()) {
            boolean sameCar = q.vehicle != null && Long.valueOf(q.vehicle.id).equals(x.vehicleId);
            boolean sameSpace = q.space != null && Long.valueOf(q.space.id).equals(x.spaceId);
            if (x.active() && x.zone == q.zone && (sameCar || sameSpace)) throw error(409, "repark_lockout", "Repark lockout");
        }
        if (q.space != null && (q.space.closed || state.activeSessionOn(q.space) != null)) {
            throw error(409, "space_closed", "Space closed");
        }
        QuoteHandler.Price price = QuoteHandler.price(state, q.fee, code);
        Payments.Pay pay = Payments.parse(b.get("payment"));
        if (q.zone.walletOnly && pay != null && !pay.wallet() && price.card() > 0) {
            throw error(400, "invalid_payment_type", "Invalid card type");
        }
        Payments.Paid paid = payments.pay(a, pay, price.of(pay));

        State.Session s = new State.Session(state.nextId(), a.id, q.zone);
        s.start = Instant.now();
        s.end = s.purchasedEnd = s.start.plusSeconds(60L * q.minutes);
        s.minutes = q.minutes;
        if (q.space != null) { s.spaceId = q.space.id; s.space = obj("id", q.space.id, "number", q.space.number, "is_open", false); }
        if (q.vehicle != null) { s.vehicleId = q.vehicle.id; s.vehicle = VehicleHandler.json(q.vehicle); }
        s.paymentType = paid.type();
        s.cardId = paid.cardId();
        s.walletId = paid.walletId();
        s.paypalId = paid.paypalId();
        s.thirdParty = paid.type().equals("googlepay") || paid.type().equals("paypal") ? paid.type() : null;
        if (s.cardId != null) s.card = CardHandler.json(a.cards.get(s.cardId));
        if (code != null) s.validationCodes.add(code);
        charge(s, q, price, paid);
        a.sessions.put(s.id, s);
        return Reply.json(201, json(a, s));
    }

    private Reply extend(Req req) {
        State.Account a = state.requireUser(req);
        State.Session s = find(a, req.param(0));
        State.Quote q = quote(a, req.json());
        if (!Long.valueOf(s.id).equals(q.sessionId) || !s.active()) throw error(400, "invalid_session", "Invalid session");
        checkUsable(q);
        if (q.baseMinutes != s.minutes) throw error(400, "quote_expired", "Quote Expired");
        Payments.Pay pay = Payments.parse(req.json().get("payment"));
        if (pay == null) pay = Payments.again(s);
        if (pay.type().equals("wallet") && pay.methodId() == null) pay = new Payments.Pay("wallet", s.walletId, pay.token(), null);
        QuoteHandler.Price price = QuoteHandler.price(state, q.fee, q.validationCode);
        Payments.Paid paid = payments.pay(a, pay, price.of(pay));
        s.end = s.end.plusSeconds(60L * q.minutes);
        s.purchasedEnd = s.purchasedEnd.plusSeconds(60L * q.minutes);
        s.minutes += q.minutes;
        charge(s, q, price, paid);
        return Reply.json(json(a, s));
    }

    private Reply stop(Req req) {
        State.Account a = state.requireUser(req);
        State.Session s = find(a, req.param(0));
        if (!s.active()) throw error(400, "session_ended", "Session already ended");
        s.end = Instant.now();
        return Reply.json(obj("session", json(a, s)));
    }

    private Reply validate(Req req) {
        State.Account a = state.requireUser(req);
        State.Session s = find(a, req.param(0));
        String code = QuoteHandler.code(state, req.str("validation_code", "validationCode"));
        if (!s.validationCodes.add(code)) throw error(409, "validation_used", "Validation code already applied");
        double fee = s.fees.getOrDefault("fee", 0.0), left = money(fee + s.fees.getOrDefault("validation", 0.0));
        double discount = Math.min(left, QuoteHandler.price(state, fee, code).discount());
        s.fees.merge("validation", -discount, (x, y) -> money(x + y));
        State.Wallet w = s.walletId == null ? null : a.wallets.get(s.walletId);
        if (w != null && discount > 0) payments.book(w, "refund", discount);
        s.transactions.add(obj("id", state.nextId(), "quote_id", null, "amount", -discount, "payment_type", s.paymentType));
        return Reply.json(json(a, s));
    }

    private static State.Quote quote(State.Account a, JsonObject b) {
        Long id = QuoteHandler.num(b, "quote_id");
        if (id == null) throw error(400, "invalid_request", "quote_id is required");
        State.Quote q = a.quotes.get(id);
        if (q == null) throw error(404, "quote_not_found", "Quote not found");
        return q;
    }

    private static void checkUsable(State.Quote q) {
        if (q.used) throw error(409, "duplicate_transaction", "Duplicate transaction");
        if (Instant.now().isAfter(q.expires)) throw error(400, "quote_expired", "Quote Expired");
        if (!q.zone.open) throw error(400, "zone_closed", "Zone closed");
    }

    /** Books a paid quote on the session: its fees (merged by type) and a transaction. */
    private void charge(State.Session s, State.Quote q, QuoteHandler.Price price, Payments.Paid paid) {
        boolean card = !paid.type().equals("wallet") && !paid.type().equals("none");
        s.fees.merge("fee", price.fee(), (x, y) -> money(x + y));
        if (price.discount() > 0) s.fees.merge("validation", -price.discount(), (x, y) -> money(x + y));
        if (card && price.convenience() > 0) s.fees.merge("convenience", price.convenience(), (x, y) -> money(x + y));
        s.transactions.add(obj("id", state.nextId(), "quote_id", q.id, "amount", card ? price.card() : price.net(),
                "payment_type", paid.type()));
        q.used = true;
    }

    static State.Session find(State.Account a, String id) {
        State.Session s = id != null && id.matches("\\d{1,18}") ? a.sessions.get(Long.parseLong(id)) : null;
        if (s == null) throw error(404, "session_not_found", "Session not found");
        return s;
    }

    static Map<String, Object> json(State.Account a, State.Session s) {
        List<Object> fees = new ArrayList<>();
        double total = 0;
        for (Map.Entry<String, Double> f : s.fees.entrySet()) {
            fees.add(obj("type", f.getKey(), "amount", f.getValue()));
            total += f.getValue();
        }
        State.Wallet w = s.walletId == null ? null : a.wallets.get(s.walletId);
        String tz = s.zone.timeZone;
        return obj("id", s.id, "user_id", s.userId, "currency", "USD", "start_time", time(s.start, tz),
                "end_time", time(s.end, tz), "purchased_end_time", time(s.purchasedEnd, tz), "total", money(total),
                "third_party", s.thirdParty, "fees", fees, "transactions", s.transactions,
                "zone", ZoneHandler.json(s.zone, null), "space", s.space, "vehicle", s.vehicle, "card", s.card,
                "wallet", w == null ? null : WalletHandler.json(a, w));
    }
}

package backend;

import static backend.Http.error;
import static backend.Http.obj;
import static backend.ZoneHandler.money;

import backend.Http.Reply;
import backend.Http.Req;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Quotes: the price of parking for a duration, from the zone's rate blocks.
 *
 *   POST /v1/parking/quotes {"rate_created_at", "duration" (minutes; none = the shortest),
 *        "zone_id", "vehicle_id", "space_id", "session_id", "user_id", "calculation_option"}
 *        -> 201 quote. The duration is rounded up to the rate's increments.
 *        session_id: a quote for adding the duration to that active session (its zone, space
 *        and vehicle; priced after the minutes it has bought).
 *        No zone_id (the app's rate picker sends only duration): the zone, space and vehicle of
 *        the user's previous quote. calculation_option "quick_park": a missing space/vehicle
 *        comes from the user's last session in the zone.
 *        Errors (message): 400 "Zone closed"; 400 "Invalid session" (session not the user's or
 *        ended); 400 "Invalid duration" / "Duration exceeds the maximum"; 400 "Vehicle required"
 *        (plate zones) / "Space required" (space zones); 400 "Space closed" (taken by someone
 *        else or closed); 404 zone, vehicle or space unknown.
 *   GET  /v1/parking/quotes/{id}             -> quote; 404 not the user's
 *   POST /v1/parking/quotes/{id}/validations {"validation_code"} -> that quote (same id) with the
 *        code applied and its totals lowered; 400 "Invalid validation code", 400 "Quote Expired", 409 "Duplicate transaction"
 *        (quote already used)
 *
 * A quote expires after State.quoteLifetimeSeconds (hook setQuoteLifetimeSeconds).
 * quote = {"id", "zone_id", "space_id", "vehicle_id", "session_id", "duration", "currency",
 *          "timezone", "end_time", "expires_at", "merchant_of_record", "validation_code",
 *          "payment_options": [payment option]}
 * Payment options, each with "total", "adjustments" (minus the discount) and "items"
 * ([{"type": "fee" | "validation" | "convenience", "amount"}]): cards (["visa", "mastercard",
 * "amex", "discover"]), ["paypal"], ["googlepay"] (these three add the convenience fee and are
 * left out in wallet-only zones), ["wallet"] when the user has wallets ("wallet_items",
 * "recharge_required", "auto_recharge_enabled", "has_funding_source"), and ["offer"] per offer
 * ("offer", "offer_balance", "offer_cost" = the offer's fee). A code adds "validation" to the card-like options;
 * a fully validated quote gets a ["validation"] option first, with total 0.
 */
final class QuoteHandler {
    private final State state;

    QuoteHandler(State state) { this.state = state; }

    /** A quote's money: parking fee, validation discount and the convenience fee of card-like payments. */
    record Price(double fee, double discount, double convenience) {
        double net() { return money(fee - discount); }
        double card() { return money(net() + convenience); }
        double of(Payments.Pay p) { return p != null && p.wallet() ? net() : card(); }
    }

    void register(Http.Router r) {
        r.on("POST", "/v1/parking/quotes", this::create)
         .on("GET", "/v1/parking/quotes/(\\d+)", req -> {
             State.Account a = state.requireUser(req);
             return Reply.json(json(a, find(a, req.param(0))));
         })
         .on("POST", "/v1/parking/quotes/(\\d+)/validations", this::validate);
    }

    private Reply create(Req req) {
        State.Account a = state.requireUser(req);
        JsonObject b = req.json();
        Long zoneId = num(b, "zone_id"), vehicleId = num(b, "vehicle_id"), spaceId = num(b, "space_id"), duration = num(b, "duration");
        State.Quote q = new State.Quote(state.nextId());
        OffsetDateTime from = OffsetDateTime.now();
        if (num(b, "session_id") != null) {
            State.Session s = a.sessions.get(num(b, "session_id"));
            if (s == null || !s.active()) throw error(400, "invalid_session", "Invalid session");
            q.zone = s.zone;
            q.sessionId = s.id;
            q.baseMinutes = s.minutes;
            q.vehicle = s.vehicleId == null ? null : a.vehicles.get(s.vehicleId);
            q.space = space(s.zone, s.spaceId);
            from = OffsetDateTime.ofInstant(s.end, ZoneId.systemDefault());
        } else {
            State.Quote last = null;
            for (State.Quote x : a.quotes.values()) if (x.sessionId == null) last = x;
            if (zoneId == null && last == null) throw error(400, "invalid_request", "zone_id is required");
            q.zone = zoneId == null ? last.zone : state.zones.get(zoneId);
            if (q.zone == null) throw error(404, "zone_not_found", "Zone not found");
            if (zoneId == null) {
                if (vehicleId == null && last.vehicle != null) vehicleId = last.vehicle.id;
                if (spaceId == null && last.space != null) spaceId = last.space.id;
            }
            if ("quick_park".equals(str(b, "calculation_option")) && vehicleId == null && spaceId == null) {
                for (State.Session s : a.sessions.values()) {
                    if (s.zone == q.zone) { vehicleId = s.vehicleId; spaceId = s.spaceId; }
                }
            }
            if (vehicleId != null && (q.vehicle = a.vehicles.get(vehicleId)) == null) throw error(404, "vehicle_not_found", "Vehicle not found");
            if (spaceId != null && (q.space = space(q.zone, spaceId)) == null) throw error(404, "space_not_found", "Space not found");
            if (q.zone.type.equals("single") && q.space == null && !q.zone.spaces.isEmpty()) q.space = q.zone.spaces.get(0);
            if (q.zone.type.equals("lpn") && q.vehicle == null) throw error(400, "vehicle_required", "Vehicle required");
            if (q.zone.type.equals("space") && q.space == null) throw error(400, "space_required", "Space required");
            State.Session taken = q.space == null ? null : state.activeSessionOn(q.space);
            if (q.space != null && (q.space.closed || (taken != null && taken.userId != a.id))) {
                throw error(400, "space_closed", "Space closed");
            }
        }
        if (!q.zone.open || q.zone.blocks.isEmpty()) throw error(400, "zone_closed", "Zone closed");
        if (duration != null && duration <= 0) throw error(400, "invalid_duration", "Invalid duration");
        double[] upTo = ZoneHandler.price(q.zone, q.baseMinutes + (duration == null ? 1 : duration.intValue()));
        if (upTo == null) throw error(400, "invalid_duration", "Duration exceeds the maximum");
        double[] before = q.baseMinutes == 0 ? new double[] {0, 0} : ZoneHandler.price(q.zone, q.baseMinutes);
        q.minutes = (int) upTo[0] - q.baseMinutes;
        q.fee = money(upTo[1] - before[1]);
        q.end = from.atZoneSameInstant(ZoneId.of(q.zone.timeZone)).toOffsetDateTime().plusMinutes(q.minutes).withNano(0);
        q.expires = Instant.now().plusSeconds(state.quoteLifetimeSeconds);
        a.quotes.put(q.id, q);
        return Reply.json(201, json(a, q));
    }

    private Reply validate(Req req) {
        State.Account a = state.requireUser(req);
        State.Quote old = find(a, req.param(0));
        String code = code(state, req.str("validation_code", "validationCode"));
        if (old.used) throw error(409, "duplicate_transaction", "Duplicate transaction");
        if (Instant.now().isAfter(old.expires)) throw error(400, "quote_expired", "Quote Expired");
        old.validationCode = code;
        return Reply.json(json(a, old));
    }

    /** The known, normalised validation code, or 400 "Invalid validation code". */
    static String code(State state, String code) {
        String c = code == null ? "" : code.trim().toUpperCase();
        if (!state.validationCodes.containsKey(c)) throw error(400, "invalid_validation_code", "Invalid validation code");
        return c;
    }

    static Price price(State state, double fee, String code) {
        State.Validation v = code == null ? null : state.validationCodes.get(code);
        double discount = v == null ? 0 : Math.min(fee, money(fee * v.percent() / 100 + v.amount()));
        return new Price(fee, discount, money(fee - discount) > 0 ? state.convenienceFee : 0);
    }

    static State.Quote find(State.Account a, String id) {
        State.Quote q = a.quotes.get(Long.parseLong(id));
        if (q == null) throw error(404, "quote_not_found", "Quote not found");
        return q;
    }

    private static State.Space space(State.Zone z, Long id) {
        for (State.Space s : z.spaces) if (id != null && s.id == id) return s;
        return null;
    }

    Map<String, Object> json(State.Account a, State.Quote q) {
        Price p = price(state, q.fee, q.validationCode);
        List<Object> options = new ArrayList<>();
        List<Object> items = new ArrayList<>(List.of(obj("type", "fee", "amount", p.fee())));
        if (q.validationCode != null) items.add(obj("type", "validation", "amount", -p.discount()));
        List<Object> cardItems = new ArrayList<>(items);
        if (p.convenience() > 0) cardItems.add(obj("type", "convenience", "amount", p.convenience()));
        List<String> extra = q.validationCode == null ? List.of() : List.of("validation");
        if (q.validationCode != null && p.net() <= 0) options.add(option(List.of("validation"), 0, p, items));
        if (!q.zone.walletOnly) {
            List<String> cards = new ArrayList<>(Payments.CARD_TYPES);
            cards.addAll(extra);
            options.add(option(cards, p.card(), p, cardItems));
            for (String m : List.of("paypal", "googlepay")) {
                List<String> methods = new ArrayList<>(List.of(m));
                methods.addAll(extra);
                options.add(option(methods, p.card(), p, cardItems));
            }
        }
        if (!a.wallets.isEmpty()) {
            Map<String, Object> o = option(List.of("wallet"), p.net(), p, items);
            boolean covered = false, auto = false, funded = false;
            List<Long> ids = new ArrayList<>();
            for (State.Wallet w : a.wallets.values()) {
                ids.add(w.id);
                covered |= w.balance >= p.net();
                auto |= w.autoRecharge;
                funded |= w.cardId != null || w.paypalId != null || w.thirdParty != null;
            }
            o.put("wallet_items", ids);
            o.put("recharge_required", !covered);
            o.put("auto_recharge_enabled", auto);
            o.put("has_funding_source", funded);
            options.add(o);
        }
        for (State.Offer offer : state.offers.values()) {
            Map<String, Object> o = option(List.of("offer"), p.net(), p, items);
            o.put("offer", WalletHandler.offer(offer));
            o.put("offer_balance", offer.value());
            o.put("offer_cost", offer.fee());
            options.add(o);
        }
        return obj("id", q.id, "zone_id", q.zone.id, "space_id", q.space == null ? null : q.space.id,
                "vehicle_id", q.vehicle == null ? null : q.vehicle.id, "session_id", q.sessionId, "duration", q.minutes,
                "currency", "USD", "timezone", q.zone.timeZone, "end_time", q.end.format(java.time.format.DateTimeFormatter.ISO_OFFSET_DATE_TIME),
                "expires_at", ZoneHandler.time(q.expires, q.zone.timeZone), "merchant_of_record", true, "validation_code", q.validationCode,
                "payment_options", options);
    }

    private static Map<String, Object> option(List<String> methods, double total, Price p, List<Object> items) {
        return obj("payment_methods", methods, "total", total, "adjustments", p.discount() > 0 ? -p.discount() : 0, "items", items,
                "offer", null, "offer_balance", null, "offer_cost", 0, "wallet_items", null,
                "recharge_required", false, "auto_recharge_enabled", false, "has_funding_source", false);
    }

    static Long num(JsonObject b, String key) {
        JsonElement e = b.get(key);
        if (e == null || e.isJsonNull()) return null;
        try {
            return e.getAsLong();
        } catch (RuntimeException ex) {
            throw error(400, "invalid_request", key + " must be a number");
        }
    }

    static String str(JsonObject b, String key) {
        JsonElement e = b.get(key);
        return e == null || e.isJsonNull() || !e.isJsonPrimitive() ? null : e.getAsString();
    }
}

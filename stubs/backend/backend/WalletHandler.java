package backend;

import static backend.Http.error;
import static backend.Http.obj;

import backend.Http.Reply;
import backend.Http.Req;
import com.google.gson.JsonElement;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Prepaid wallets and the offers that sell them. U = /v1/parking/users/me.
 *
 *   GET  /v1/parking/offers               -> [offer] (one operator's offers)
 *   GET  U/wallets[?include_credit=false] -> [wallet]; false leaves out wallets with no balance
 *   GET  U/wallets/{id}                   -> wallet; 404 unknown
 *   POST U/wallets {"offer_id", "payment": {"payment_type", "payment_method_id", "token"}, "amount", "total"}
 *        -> 201 wallet with balance = amount when that is one of the offer's values, else the
 *        offer's first charge; the payment (card / paypal / googlepay) pays its fee and becomes
 *        the funding source. 400 "Payment type required" without a payment; 404 unknown offer;
 *        payment errors as in Payments.
 *   PUT  U/wallets/{id} {"payment"?, "auto_recharge", "recharge_amount"} -> wallet. A payment
 *        replaces the funding source; auto-reload needs a funding source and an amount > 0 (400).
 *   GET  U/wallets/{id}/transactions -> [{"id", "date", "type" (debit|credit|adjustment|refund),
 *        "amount", "new_balance"}], newest first
 *
 * wallet = {"id", "balance", "recharge_amount", "auto_recharge", "card", "paypal_id", "third_party", "offer"}
 * offer  = {"id", "name", "currency", "initial_charge": {"value", "fee"}, "payment_methods",
 *           "accepted_cards", "charge_options": [{"value", "fee"}]}; a fee is what the funding
 *           source pays for `value` of credit
 */
final class WalletHandler {
    private static final String U = "/v1/parking/users/me";
    private final State state;
    private final Payments payments;

    WalletHandler(State state, Payments payments) {
        this.state = state;
        this.payments = payments;
    }

    void register(Http.Router r) {
        r.on("GET", "/v1/parking/offers", req -> {
             state.requireToken(req);
             List<Object> out = new ArrayList<>();
             for (State.Offer o : state.offers.values()) out.add(offer(o));
             return Reply.json(out);
         })
         .on("GET", U + "/wallets", this::list)
         .on("POST", U + "/wallets", this::create)
         .on("GET", U + "/wallets/(\\d+)", req -> {
             State.Account a = state.requireUser(req);
             return Reply.json(json(a, find(a, req.param(0))));
         })
         .on("PUT", U + "/wallets/(\\d+)", this::update)
         .on("GET", U + "/wallets/(\\d+)/transactions", this::transactions);
    }

    private Reply list(Req req) {
        State.Account a = state.requireUser(req);
        boolean withEmpty = !"false".equalsIgnoreCase(req.query.get("include_credit"));
        List<Object> out = new ArrayList<>();
        for (State.Wallet w : a.wallets.values()) if (withEmpty || w.balance > 0) out.add(json(a, w));
        return Reply.json(out);
    }

    private Reply create(Req req) {
        State.Account a = state.requireUser(req);
        JsonElement offer = req.json().get("offer_id");
        if (offer == null || offer.isJsonNull()) throw error(400, "invalid_request", "offer_id is required");
        JsonElement amount = req.json().get("amount");
        Double value = amount == null || amount.isJsonNull() ? null : amount.getAsDouble();
        State.Wallet w = payments.buyWallet(a, offer.getAsLong(), Payments.parse(req.json().get("payment")), value);
        return Reply.json(201, json(a, w));
    }

    private Reply update(Req req) {
        State.Account a = state.requireUser(req);
        State.Wallet w = find(a, req.param(0));
        Payments.Pay p = Payments.parse(req.json().get("payment"));
        JsonElement auto = req.json().get("auto_recharge"), amount = req.json().get("recharge_amount");
        boolean autoRecharge = auto != null && !auto.isJsonNull() ? auto.getAsBoolean() : w.autoRecharge;
        double recharge = amount != null && !amount.isJsonNull() ? amount.getAsDouble() : w.rechargeAmount;
        State.Wallet probe = new State.Wallet(w.id, w.offer); // checked on a copy: errors change nothing
        probe.cardId = w.cardId; probe.paypalId = w.paypalId; probe.thirdParty = w.thirdParty;
        if (p != null) payments.fund(a, probe, p);
        boolean funded = probe.cardId != null || probe.paypalId != null || probe.thirdParty != null;
        if (autoRecharge && (!funded || recharge <= 0)) {
            throw error(400, "invalid_request", "Automatic reload needs a funding source and an amount");
        }
        if (recharge < 0) throw error(400, "invalid_request", "recharge_amount must not be negative");
        w.cardId = probe.cardId; w.paypalId = probe.paypalId; w.thirdParty = probe.thirdParty;
        if (probe.thirdPartyToken != null) w.thirdPartyToken = probe.thirdPartyToken;
        w.autoRecharge = autoRecharge;
        w.rechargeAmount = ZoneHandler.money(recharge);
        return Reply.json(json(a, w));
    }

    private Reply transactions(Req req) {
        State.Wallet w = find(state.requireUser(req), req.param(0));
        List<Object> out = new ArrayList<>();
        for (int i = w.history.size() - 1; i >= 0; i--) {
            State.WalletTx t = w.history.get(i);
            out.add(obj("id", t.id(), "date", t.date().atZone(ZoneId.systemDefault()).toOffsetDateTime().withNano(0).toString(),
                    "type", t.type(), "amount", t.amount(), "new_balance", t.newBalance()));
        }
        return Reply.json(out);
    }

    static State.Wallet find(State.Account a, String id) {
        State.Wallet w = a.wallets.get(Long.parseLong(id));
        if (w == null) throw error(404, "wallet_not_found", "Wallet not found");
        return w;
    }

    static Map<String, Object> json(State.Account a, State.Wallet w) {
        State.Card c = w.cardId == null ? null : a.cards.get(w.cardId);
        return obj("id", w.id, "balance", w.balance, "recharge_amount", w.rechargeAmount, "auto_recharge", w.autoRecharge,
                "card", c == null ? null : CardHandler.json(c), "paypal_id", w.paypalId, "third_party", w.thirdParty,
                "offer", offer(w.offer));
    }

    static Map<String, Object> offer(State.Offer o) {
        List<Object> reloads = new ArrayList<>();
        for (double[] r : o.reloads()) reloads.add(obj("value", r[0], "fee", r[1]));
        List<String> methods = new ArrayList<>(Payments.CARD_TYPES);
        methods.add("paypal");
        methods.add("googlepay");
        return obj("id", o.id(), "name", o.name(), "currency", o.currency(),
                "initial_charge", obj("value", o.value(), "fee", o.fee()),
                "payment_methods", methods, "accepted_cards", Payments.CARD_TYPES, "charge_options", reloads);
    }
}

package backend;

import static backend.Http.error;
import static backend.ZoneHandler.money;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.time.Instant;
import java.util.List;

/**
 * Charging money, shared by sessions and wallets. Nothing real is charged: a card is "charged"
 * when it exists, has not expired and its number does not end in 0002 (always declined); PayPal
 * when the user has linked an account; Google Pay when the token is a card vault token of the
 * user (POST /v1/pci/tokens). Wallets are debited, reloading first when auto-reload is on.
 *
 * Messages of payment errors are the ones the app matches: "Card declined", "Invalid card
 * expiration date", "Auto recharge disabled" (all 402).
 */
final class Payments {
    static final List<String> CARD_TYPES = List.of("visa", "mastercard", "amex", "discover");

    /**
     * How something is paid. From a session/wallet body's "payment" (payment_type, payment_method_id,
     * token, wallet = a new wallet to buy) or an extension's (payment_type,
     * payment_method_account_id = token, third_party_funding_source.account_nonce = token).
     * type: "credit_card" or a card type, "wallet", "paypal", "googlepay"; "none" for nothing owed.
     */
    record Pay(String type, Long methodId, String token, JsonObject purchase) {
        boolean wallet() { return type.equals("wallet") || purchase != null; }
    }

    /** What paid: stored on the session so that extensions can charge it again. */
    record Paid(String type, Long cardId, Long walletId, Long paypalId, String token) {}

    private final State state;

    Payments(State state) { this.state = state; }

    static Pay parse(JsonElement e) {
        if (e == null || !e.isJsonObject()) return null;
        JsonObject p = e.getAsJsonObject();
        String token = str(p, "token");
        if (token == null) token = str(p, "payment_method_account_id");
        JsonElement third = p.get("third_party_funding_source");
        String nonce = third != null && third.isJsonObject() ? str(third.getAsJsonObject(), "account_nonce") : null;
        String type = str(p, "payment_type");
        JsonObject purchase = p.get("wallet") != null && p.get("wallet").isJsonObject() ? p.getAsJsonObject("wallet") : null;
        if (type == null && nonce != null) type = "wallet"; // a wallet reloaded through a third party
        if (type == null) return null;
        return new Pay(type.toLowerCase(), QuoteHandler.num(p, "payment_method_id"), token != null ? token : nonce, purchase);
    }

    /** The way a session was first paid, for an extension that names none. */
    static Pay again(State.Session s) {
        Long id = s.cardId != null ? s.cardId : s.walletId != null ? s.walletId : s.paypalId;
        return new Pay(s.paymentType, id, null, null);
    }

    /** Charges `amount` (0 = nothing owed: no payment needed). */
    Paid pay(State.Account a, Pay p, double amount) {
        if (amount <= 0) return new Paid("none", null, null, null, null);
        if (p == null || p.type.equals("none")) throw error(400, "payment_required", "Payment type required");
        if (p.purchase != null) {
            JsonElement offer = p.purchase.get("offer_id");
            if (offer == null || offer.isJsonNull()) throw error(400, "invalid_request", "wallet.offer_id is required");
            Double value = p.purchase.has("balance") && !p.purchase.get("balance").isJsonNull() ? p.purchase.get("balance").getAsDouble() : null;
            Long cardId = p.purchase.has("card_id") && !p.purchase.get("card_id").isJsonNull() ? p.purchase.get("card_id").getAsLong() : p.methodId;
            String token = p.token != null ? p.token : str(p.purchase, "google_pay_token");
            State.Wallet w = buyWallet(a, offer.getAsLong(), new Pay(p.type, cardId, token, null), value);
            debit(a, w, amount, null);
            return new Paid("wallet", null, w.id, null, null);
        }
        switch (p.type) {
            case "wallet": {
                State.Wallet w = a.wallets.get(p.methodId);
                if (w == null) throw error(404, "wallet_not_found", "Wallet not found");
                debit(a, w, amount, p.token);
                return new Paid("wallet", null, w.id, null, null);
            }
            case "paypal":
                return new Paid("paypal", null, null, paypal(a, p.methodId), null);
            case "googlepay":
                return new Paid("googlepay", null, null, null, googlePay(a, p.token));
            default:
                if (!p.type.equals("credit_card") && !CARD_TYPES.contains(p.type)) {
                    throw error(400, "invalid_payment_type", "Invalid card type");
                }
                return new Paid("credit_card", card(a, p.methodId).id, null, null, null);
        }
    }

    /** A usable card of the user, or the error the app shows for it. */
    State.Card card(State.Account a, Long id) {
        State.Card c = id == null ? null : a.cards.get(id);
        if (c == null) throw error(404, "card_not_found", "Card not found");
        if (c.expired()) throw error(402, "card_expired", "Invalid card expiration date");
        if (c.number.endsWith("0002")) throw error(402, "card_declined", "Card declined");
        return c;
    }

    private long paypal(State.Account a, Long id) {
        if (a.paypalId == null || (id != null && id != 0 && !id.equals(a.paypalId))) {
            throw error(400, "paypal_not_linked", "PayPal account not linked");
        }
        return a.paypalId;
    }

    private String googlePay(State.Account a, String token) {
        State.Vault v = token == null ? null : state.vault.get(token);
        if (v == null || v.userId() != a.id) throw error(400, "invalid_payment_token", "Invalid payment token");
        return token;
    }

    /**
     * Buys a wallet through an offer: credit `value` when it is the offer's first charge or one of
     * its reload amounts, else the first charge; the funding source pays its fee (the price of that credit) and
     * stays on the wallet for reloads.
     */
    State.Wallet buyWallet(State.Account a, long offerId, Pay funding, Double value) {
        State.Offer o = state.offers.get(offerId);
        if (o == null) throw error(404, "offer_not_found", "Offer not found");
        double credit = o.value();
        for (double[] r : o.reloads()) if (value != null && money(value) == r[0]) credit = r[0];
        if (funding == null || funding.type.equals("none")) throw error(400, "payment_required", "Payment type required");
        State.Wallet w = new State.Wallet(state.nextId(), o);
        fund(a, w, funding);
        charge(a, w, null);
        w.rechargeAmount = o.reloads().isEmpty() ? o.value() : o.reloads().get(0)[0];
        a.wallets.put(w.id, w);
        book(w, "credit", credit);
        return w;
    }

    /** Sets the wallet's funding source from a payment (card, PayPal or Google Pay). */
    void fund(State.Account a, State.Wallet w, Pay p) {
        if (p.type.equals("wallet")) throw error(400, "invalid_payment_type", "A wallet cannot fund a wallet");
        w.cardId = null;
        w.paypalId = null;
        w.thirdParty = null;
        if (p.type.equals("paypal")) w.paypalId = paypal(a, p.methodId);
        else if (p.type.equals("googlepay")) { w.thirdPartyToken = googlePay(a, p.token); w.thirdParty = "googlepay"; }
        else if (p.type.equals("credit_card") || CARD_TYPES.contains(p.type)) w.cardId = card(a, p.methodId).id;
        else throw error(400, "invalid_payment_type", "Invalid card type");
    }

    /** Charges the wallet's funding source (for Google Pay: the given vault token, else the stored one). */
    private void charge(State.Account a, State.Wallet w, String token) {
        if (w.cardId != null) card(a, w.cardId);
        else if (w.paypalId != null) paypal(a, w.paypalId);
        else if ("googlepay".equals(w.thirdParty)) googlePay(a, token != null ? token : w.thirdPartyToken);
        else throw error(402, "no_funding_source", "Wallet has no funding source");
    }

    /** Takes `amount` from the wallet, reloading it first (as often as needed) when auto-reload is on. */
    void debit(State.Account a, State.Wallet w, double amount, String token) {
        long need = Math.round((amount - w.balance) * 100), step = Math.round(w.rechargeAmount * 100);
        if (need > 0) {
            if (!w.autoRecharge || step <= 0) throw error(402, "auto_recharge_disabled", "Auto recharge disabled");
            charge(a, w, token);
            for (long i = 0; i < (need + step - 1) / step; i++) book(w, "credit", w.rechargeAmount);
        }
        book(w, "debit", -amount);
    }

    /** Changes the balance by `amount` and records it (unsigned except for adjustments: the app adds the sign). */
    void book(State.Wallet w, String type, double amount) {
        w.balance = money(w.balance + amount);
        double shown = type.equals("adjustment") ? amount : Math.abs(amount);
        w.history.add(new State.WalletTx(state.nextId(), Instant.now(), type, money(shown), w.balance));
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() || !e.isJsonPrimitive() || e.getAsString().isEmpty() ? null : e.getAsString();
    }
}

package backend;

import static backend.Http.error;
import static backend.Http.obj;

import backend.Http.Reply;
import backend.Http.Req;
import java.util.Map;

/**
 * The signed-in user (a user token is needed; a client-only token gets 403).
 *
 *   GET    /v1/parking/users/me  -> user
 *   PUT    /v1/parking/users/me  {"first_name", "last_name", "phone", "email", "user_settings":
 *                                 {"sms_receipt_prefs", "sms_reminder_prefs"}} (camelCase accepted;
 *                                 absent = unchanged, "" or null = cleared) -> user
 *                                 400 malformed phone/e-mail, both cleared, or a preference not
 *                                 "enabled" | "disabled" | "never_set";
 *                                 409 another user holds the phone or e-mail
 *   DELETE /v1/parking/users/me  -> 204; the user's tokens stop working at once
 *
 *   GET    /v1/parking/users/me/paypal/token -> {"token"}: opens the PayPal stand-in page
 *   DELETE /v1/parking/users/me/paypal       -> 204 unlinks (wallets funded by it lose it); 404 none
 *   GET    /paypal?token=...   (no bearer; the app's WebView) a page with two links:
 *          approve -> /paypal/return?token=...&paypal_success=1 (links a new PayPal id to the user)
 *          cancel  -> /paypal/return?token=...&paypal_canceled=1
 *          The app reads those markers from the loaded URL. 404 page for an unknown token.
 *
 * user = {"id", "first_name", "last_name", "email", "phone", "paypal_id", "status", "created_at",
 *         "user_settings": {"sms_receipt_prefs", "sms_reminder_prefs"}}
 */
final class UserHandler {
    private final State state;

    UserHandler(State state) { this.state = state; }

    void register(Http.Router r) {
        r.on("GET", "/v1/parking/users/me", req -> Reply.json(json(state.requireUser(req))))
         .on("PUT", "/v1/parking/users/me", this::update)
         .on("DELETE", "/v1/parking/users/me", this::delete)
         .on("GET", "/v1/parking/users/me/paypal/token", req -> {
             String token = state.randomString(18);
             state.paypalTokens.put(token, state.requireUser(req).id);
             return Reply.json(obj("token", token));
         })
         .on("DELETE", "/v1/parking/users/me/paypal", this::unlinkPayPal)
         .on("GET", "/paypal", this::payPalPage)
         .on("GET", "/paypal/return", this::payPalReturn);
    }

    private Reply unlinkPayPal(Req req) {
        State.Account a = state.requireUser(req);
        if (a.paypalId == null) throw error(404, "paypal_not_linked", "No PayPal account is linked");
        for (State.Wallet w : a.wallets.values()) if (a.paypalId.equals(w.paypalId)) w.paypalId = null;
        a.paypalId = null;
        return Reply.empty();
    }

    private Reply payPalPage(Req req) {
        String token = req.query.getOrDefault("token", "");
        if (!state.paypalTokens.containsKey(token)) return page(404, "PayPal", "This PayPal link has expired.");
        String t = java.net.URLEncoder.encode(token, java.nio.charset.StandardCharsets.UTF_8);
        return page(200, "PayPal", "<p>Link your PayPal account?</p>"
                + "<p><a id=\"approve\" href=\"/paypal/return?token=" + t + "&amp;paypal_success=1\">Agree and link</a></p>"
                + "<p><a id=\"cancel\" href=\"/paypal/return?token=" + t + "&amp;paypal_canceled=1\">Cancel</a></p>");
    }

    private Reply payPalReturn(Req req) {
        Long userId = state.paypalTokens.remove(req.query.getOrDefault("token", ""));
        State.Account a = userId == null ? null : state.accounts.get(userId);
        if (a == null) return page(404, "PayPal", "This PayPal link has expired.");
        if (!"1".equals(req.query.get("paypal_success"))) return page(200, "PayPal", "PayPal was not linked.");
        a.paypalId = state.nextId();
        return page(200, "PayPal", "PayPal account linked.");
    }

    private static Reply page(int status, String title, String body) {
        return new Reply(status, "<!doctype html><html><head><meta charset=\"utf-8\"><title>" + title
                + "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>", "text/html; charset=utf-8");
    }

    private Reply update(Req req) {
        State.Account a = state.requireUser(req);
        String email = a.email, phone = a.phone;
        if (req.has("email")) email = blankToNull(req.str("email"));
        if (req.has("phone", "phone_number", "phoneNumber")) phone = blankToNull(req.str("phone", "phone_number", "phoneNumber"));
        if (email != null && !State.isEmail(email)) throw error(400, "invalid_email", "Malformed e-mail address");
        if (phone != null && !State.isPhone(phone)) throw error(400, "invalid_phone", "Malformed phone number");
        if (email == null && phone == null) throw error(400, "invalid_request", "A user needs a phone number or an e-mail");
        if (email != null) email = State.normalize(email);
        for (State.Account other : state.accounts.values()) {
            if (other == a) continue;
            if (email != null && email.equalsIgnoreCase(other.email == null ? "" : other.email)) {
                throw error(409, "email_taken", "Another user already uses this e-mail address");
            }
            if (phone != null && phone.equals(other.phone)) {
                throw error(409, "phone_taken", "Another user already uses this phone number");
            }
        }
        String receipts = a.smsReceiptPrefs, reminders = a.smsReminderPrefs;
        com.google.gson.JsonElement us = req.json().has("user_settings") ? req.json().get("user_settings") : req.json().get("userSettings");
        if (us != null && us.isJsonObject()) {
            receipts = pref(us.getAsJsonObject(), "sms_receipt_prefs", receipts);
            reminders = pref(us.getAsJsonObject(), "sms_reminder_prefs", reminders);
        }
        a.email = email;
        a.phone = phone;
        a.smsReceiptPrefs = receipts;
        a.smsReminderPrefs = reminders;
        if (req.has("first_name", "firstName")) a.firstName = blankToNull(req.str("first_name", "firstName"));
        if (req.has("last_name", "lastName")) a.lastName = blankToNull(req.str("last_name", "lastName"));
        return Reply.json(json(a));
    }

    private Reply delete(Req req) {
        state.deleteAccount(state.requireUser(req));
        return Reply.empty();
    }

    private static String pref(com.google.gson.JsonObject o, String key, String current) {
        com.google.gson.JsonElement e = o.get(key);
        if (e == null || e.isJsonNull()) return current;
        String v = e.isJsonPrimitive() ? e.getAsString().toLowerCase() : "";
        if (!v.matches("enabled|disabled|never_set")) throw error(400, "invalid_request", key + " must be enabled, disabled or never_set");
        return v;
    }

    static Map<String, Object> json(State.Account a) {
        return obj("id", a.id, "first_name", a.firstName, "last_name", a.lastName, "email", a.email,
                "phone", a.phone, "paypal_id", a.paypalId, "status", "active", "created_at", a.createdAt.toString(),
                "user_settings", obj("sms_receipt_prefs", a.smsReceiptPrefs, "sms_reminder_prefs", a.smsReminderPrefs));
    }

    private static String blankToNull(String s) {
        return s == null || s.trim().isEmpty() ? null : s.trim();
    }
}

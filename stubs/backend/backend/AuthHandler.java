package backend;

import static backend.Http.error;
import static backend.Http.obj;

import backend.Http.Reply;
import backend.Http.Req;
import java.time.Instant;

/*
 * Sign-in by one-time code. Paths and JSON bodies, for writing the app's AuthService to match.
 * Every call needs "Authorization: Bearer <access token>" (a client_credentials token is enough).
 * Request bodies are JSON; snake_case keys are shown, the camelCase spelling of each key
 * (phoneNumber, confirmationToken, documentIds) is accepted too.
 *
 * AuthService.request     POST /v1/parking/auth/request
 *     {"phone_number": "+15550100", "retry": false}   or   {"email": "a@b.example"}
 *     -> 204. Issues a 6-digit code (printed to stdout, see BackendServer.lastCode); retry=true
 *        re-sends the current code by voice call. 400 if neither/both or malformed
 *        (phone must be E.164: "+" and 7-15 digits); 404 for an e-mail with no account
 *        when e-mail sign-up is switched off (hook setEmailSignupAllowed(false)).
 * AuthService.confirm     POST /v1/parking/auth/confirm
 *     {"phone_number" | "email": ..., "confirmation_token": "<the 6-digit code>"}
 *     -> 200 {"login_id": "+15550100", "temporary_password": "<opaque>",
 *             "existing_user": true|false, "user_id": 1001|null}
 *        existing_user tells EXISTING (enter PIN -> verify) from NEW (create PIN -> users).
 *        The temporary password is what the app passes as confirmationToken from here on, and
 *        stores for auto-login. A new confirm replaces the login's previous temporary password.
 *        400 invalid_code (wrong, expired, never requested, or too many attempts).
 * AuthService.verify      POST /v1/parking/auth/verify
 *     {"phone_number" | "email": ... (may be "" or absent), "confirmation_token": "<temporary
 *      password>", "pin": "1234"}
 *     -> 200 {"user_id": 1001, "password": "<temporary password>"}; then POST /token with
 *        grant_type=password, username=user_id, password=password.
 *        Without a confirmation_token the login is found by phone/e-mail alone.
 *        400 invalid_confirmation_token (unknown, or not the given phone/e-mail);
 *        422 "Failed to retrieve account information for parker" (no account holds that
 *        phone/e-mail); 403 "Invalid PIN" (wrong PIN).
 * AuthService.createUser  POST /v1/parking/auth/users
 *     {"phone_number" | "email": ..., "confirmation_token": "<temporary password>", "pin": "1234"}
 *     -> 201 {"user_id": 1001, "password": "<temporary password>"}; the new user has accepted the
 *        current documents. 400 malformed PIN (4-8 digits) / invalid_confirmation_token;
 *        409 account_exists.
 * AuthService.resetPin    POST /v1/parking/auth/reset-pin
 *     {"pin": "5678", "confirmation_token": "<temporary password>"}
 *     -> 204. 400 malformed PIN; 409 cannot_reset (token unknown, or no account for its login).
 * AuthService.getDocumentsAsync  GET /v1/parking/auth/documents
 *     -> 200, the same list as GET /v1/parking/documents.
 */
final class AuthHandler {
    private final State state;
    private final TermsHandler terms;

    AuthHandler(State state, TermsHandler terms) {
        this.state = state;
        this.terms = terms;
    }

    void register(Http.Router r) {
        r.on("POST", "/v1/parking/auth/request", this::request)
         .on("POST", "/v1/parking/auth/confirm", this::confirm)
         .on("POST", "/v1/parking/auth/verify", this::verify)
         .on("POST", "/v1/parking/auth/users", this::createUser)
         .on("POST", "/v1/parking/auth/reset-pin", this::resetPin)
         .on("GET", "/v1/parking/auth/documents", terms::documents);
    }

    private Reply request(Req req) {
        state.requireToken(req);
        String loginId = loginId(req, true);
        boolean email = loginId.contains("@");
        if (email && !state.emailSignupAllowed && state.accountFor(loginId) == null) {
            throw error(404, "not_found", "No account uses this e-mail address");
        }
        State.Login login = state.logins.computeIfAbsent(loginId, id -> new State.Login(id, email));
        com.google.gson.JsonElement r = req.json().get("retry");
        boolean retry = r != null && r.isJsonPrimitive() && r.getAsBoolean();
        boolean live = login.code != null && Instant.now().isBefore(login.codeExpires);
        if (!(retry && live)) {
            login.code = state.randomCode();
            login.failedAttempts = 0;
        }
        login.codeExpires = Instant.now().plusSeconds(state.codeLifetimeSeconds);
        login.channel = email ? "email" : retry ? "voice" : "sms";
        System.out.println("CODE " + loginId + " " + login.code + " (" + login.channel + ")");
        return Reply.empty();
    }

    private Reply confirm(Req req) {
        state.requireToken(req);
        String loginId = loginId(req, true);
        String code = req.str("confirmation_token", "confirmationToken", "code");
        State.Login login = state.logins.get(loginId);
        if (login == null || login.code == null || code == null) throw invalidCode();
        if (!Instant.now().isBefore(login.codeExpires) || !login.code.equals(code.trim())) {
            if (++login.failedAttempts >= state.maxCodeAttempts) login.code = null;
            throw invalidCode();
        }
        login.code = null; // one-time
        login.temporaryPassword = state.randomString(24);
        State.Account account = state.accountFor(loginId);
        return Reply.json(obj("login_id", loginId, "temporary_password", login.temporaryPassword,
                "existing_user", account != null, "user_id", account == null ? null : account.id));
    }

    private Reply verify(Req req) {
        state.requireToken(req);
        String loginId = loginId(req, false);
        String token = req.str("confirmation_token", "confirmationToken");
        State.Login login;
        if (token != null && !token.isEmpty()) {
            login = loginForToken(token, loginId);
        } else if (loginId != null) {
            login = state.logins.computeIfAbsent(loginId, id -> new State.Login(id, id.contains("@")));
        } else {
            throw error(400, "invalid_request", "confirmation_token or phone_number/email is required");
        }
        State.Account account = state.accountFor(login.id);
        if (account == null) {
            throw error(422, "parker_not_found", "Failed to retrieve account information for parker");
        }
        if (!account.pin.equals(req.str("pin"))) throw error(403, "invalid_pin", "Invalid PIN");
        if (login.temporaryPassword == null) login.temporaryPassword = state.randomString(24);
        return Reply.json(obj("user_id", account.id, "password", login.temporaryPassword));
    }

    private Reply createUser(Req req) {
        state.requireToken(req);
        String loginId = loginId(req, false);
        String pin = req.str("pin");
        if (!State.isPin(pin)) throw error(400, "invalid_pin", "PIN must be 4 to 8 digits");
        State.Login login = loginForToken(req.str("confirmation_token", "confirmationToken"), loginId);
        if (state.accountFor(login.id) != null) {
            throw error(409, "account_exists", "An account already uses " + login.id);
        }
        State.Account a = state.createAccount(login.id, pin);
        return Reply.json(201, obj("user_id", a.id, "password", login.temporaryPassword));
    }

    private Reply resetPin(Req req) {
        state.requireToken(req);
        String pin = req.str("pin");
        if (!State.isPin(pin)) throw error(400, "invalid_pin", "PIN must be 4 to 8 digits");
        State.Login login = state.loginByTemporaryPassword(req.str("confirmation_token", "confirmationToken"));
        State.Account account = login == null ? null : state.accountFor(login.id);
        if (account == null) throw error(409, "cannot_reset", "The PIN cannot be reset for this login");
        account.pin = pin;
        return Reply.empty();
    }

    /** The login a temporary password belongs to; it must match loginId when one is given. */
    private State.Login loginForToken(String token, String loginId) {
        State.Login login = state.loginByTemporaryPassword(token);
        if (login == null || (loginId != null && !login.id.equals(loginId))) {
            throw error(400, "invalid_confirmation_token", "Unknown or mismatched confirmation token");
        }
        return login;
    }

    /** The phone number or e-mail in the body, validated and normalised; null if optional and absent. */
    private static String loginId(Req req, boolean required) {
        String phone = req.str("phone_number", "phoneNumber");
        String email = req.str("email");
        if (phone != null && phone.isEmpty()) phone = null;
        if (email != null && email.isEmpty()) email = null;
        if (phone != null && email != null) throw error(400, "invalid_request", "Send phone_number or email, not both");
        if (phone == null && email == null) {
            if (required) throw error(400, "invalid_request", "phone_number or email is required");
            return null;
        }
        if (phone != null && !State.isPhone(phone.trim())) throw error(400, "invalid_phone", "Malformed phone number");
        if (email != null && !State.isEmail(email.trim())) throw error(400, "invalid_email", "Malformed e-mail address");
        return State.normalize(phone != null ? phone : email);
    }

    private static Http.ApiError invalidCode() {
        return error(400, "invalid_code", "Invalid or expired confirmation code");
    }
}

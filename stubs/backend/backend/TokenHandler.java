package backend;

import static backend.Http.error;
import static backend.Http.obj;

import backend.Http.Reply;
import backend.Http.Req;
import java.util.Map;

/**
 * POST /token, an OAuth2 token endpoint taking form-urlencoded fields (grant_type, client_id,
 * client_secret, scope, plus username/password or refresh_token).
 *
 *   client_credentials -> {access_token, token_type, expires_in, scope}            (no user)
 *   password           -> {access_token, id_token, refresh_token, token_type, expires_in, scope}
 *                         username = the user_id from auth/verify or auth/users,
 *                         password = the password those calls returned (the temporary password)
 *   refresh_token      -> same as password; the old refresh token stops working (rotation)
 *
 * Client-credential answers carry no id_token on purpose: the app treats a stored id_token as
 * "signed in". Errors: 400 invalid_request / unsupported_grant_type / invalid_grant,
 * 401 invalid_client (empty client_id or client_secret).
 */
final class TokenHandler {
    private final State state;

    TokenHandler(State state) { this.state = state; }

    void register(Http.Router r) {
        r.on("POST", "/token", this::token);
    }

    private Reply token(Req req) {
        Map<String, String> f = req.form();
        String grant = f.get("grant_type");
        String clientId = f.getOrDefault("client_id", "");
        String scope = f.getOrDefault("scope", "").trim();
        if (grant == null || grant.isEmpty()) throw error(400, "invalid_request", "grant_type is required");
        if (clientId.isEmpty() || f.getOrDefault("client_secret", "").isEmpty()) {
            throw error(401, "invalid_client", "client_id and client_secret are required")
                    .header("WWW-Authenticate", "Basic realm=\"token\"");
        }
        switch (grant) {
            case "client_credentials": {
                State.Token access = state.issue("access", null, clientId, scope, state.tokenLifetimeSeconds);
                return Reply.json(obj("access_token", access.value(), "token_type", "Bearer",
                        "expires_in", state.tokenLifetimeSeconds, "scope", scope));
            }
            case "password": {
                String username = required(f, "username");
                String password = required(f, "password");
                State.Account account = null;
                try {
                    account = state.accounts.get(Long.parseLong(username.trim()));
                } catch (NumberFormatException ignored) {
                    // not a user id: falls through to invalid_grant
                }
                State.Login login = state.loginByTemporaryPassword(password);
                if (account == null || login == null || state.accountFor(login.id) != account) {
                    throw error(400, "invalid_grant", "Invalid username or password");
                }
                return userTokens(account.id, clientId, scope);
            }
            case "refresh_token": {
                state.refreshGrants++;
                State.Token old = state.tokens.get(required(f, "refresh_token"));
                if (old == null || !old.kind().equals("refresh") || old.expired()
                        || !old.clientId().equals(clientId) || !state.accounts.containsKey(old.userId())) {
                    throw error(400, "invalid_grant", "Refresh token is invalid or expired");
                }
                state.tokens.remove(old.value());
                return userTokens(old.userId(), clientId, scope.isEmpty() ? old.scope() : scope);
            }
            default:
                throw error(400, "unsupported_grant_type", "Unsupported grant_type: " + grant);
        }
    }

    private Reply userTokens(long userId, String clientId, String scope) {
        long life = state.tokenLifetimeSeconds;
        Map<String, Object> body = obj(
                "access_token", state.issue("access", userId, clientId, scope, life).value(),
                "id_token", state.issue("id", userId, clientId, scope, life).value(),
                "token_type", "Bearer",
                "expires_in", life,
                "scope", scope);
        if (scope.isEmpty() || scope.contains("offline_access")) {
            body.put("refresh_token", state.issue("refresh", userId, clientId, scope, state.refreshLifetimeSeconds).value());
        }
        return Reply.json(body);
    }

    private static String required(Map<String, String> f, String name) {
        String v = f.get(name);
        if (v == null || v.isEmpty()) throw error(400, "invalid_request", name + " is required");
        return v;
    }
}

package backend;

import static backend.Http.error;
import static backend.Http.obj;

import backend.Http.Reply;
import backend.Http.Req;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Terms documents and their acceptance per user.
 *
 *   GET  /v1/parking/documents         -> [document]  current document of each type
 *   GET  /v1/parking/users/acceptance  -> [document]  current documents the user has not accepted
 *   POST /v1/parking/users/acceptance  {"documentIds": ["1","2"]} (or "document_ids")
 *                                      -> ["1","2"]; 400 if the list is missing or an id is unknown
 *   GET  /docs/{id}.html               -> the document as a small HTML page (no token needed)
 *   GET  /pages/{name}.html            -> a small HTML page, target of the in-app links
 *
 * document = {"id", "type" ("Terms of Service" | "Privacy Policy"), "title", "major", "minor",
 *             "environment", "source", "content" (the document as HTML, also served at /docs/{id}.html)}
 */
final class TermsHandler {
    private final State state;

    TermsHandler(State state) { this.state = state; }

    void register(Http.Router r) {
        r.on("GET", "/v1/parking/documents", this::documents)
         .on("GET", "/v1/parking/users/acceptance", this::unaccepted)
         .on("POST", "/v1/parking/users/acceptance", this::accept)
         .on("GET", "/docs/([^/]+)\\.html", this::page)
         .on("GET", "/pages/([A-Za-z0-9_-]+)\\.html", this::linkPage);
    }

    Reply documents(Req req) {
        state.requireToken(req);
        List<Object> out = new ArrayList<>();
        for (State.Document d : state.currentDocuments()) out.add(json(d));
        return Reply.json(out);
    }

    private Reply unaccepted(Req req) {
        State.Account a = state.requireUser(req);
        List<Object> out = new ArrayList<>();
        for (State.Document d : state.currentDocuments()) {
            if (!a.acceptedDocumentIds.contains(d.id())) out.add(json(d));
        }
        return Reply.json(out);
    }

    private Reply accept(Req req) {
        State.Account a = state.requireUser(req);
        JsonElement ids = req.json().has("documentIds") ? req.json().get("documentIds") : req.json().get("document_ids");
        if (ids == null || !ids.isJsonArray()) throw error(400, "invalid_request", "documentIds must be a list");
        List<String> accepted = new ArrayList<>();
        for (JsonElement e : (JsonArray) ids) {
            String id = e.isJsonPrimitive() ? e.getAsString() : null;
            if (id == null || state.document(id) == null) throw error(400, "unknown_document", "Unknown document id: " + e);
            accepted.add(id);
        }
        a.acceptedDocumentIds.addAll(accepted);
        return Reply.json(accepted);
    }

    private Reply page(Req req) {
        State.Document d = state.document(req.param(0));
        if (d == null) throw error(404, "not_found", "No such document");
        return Reply.html(html(d));
    }

    /** The document as HTML, with the support phone and e-mail of the settings as tel: and mailto: links. */
    private String html(State.Document d) {
        String phone = state.settings.has("support_phone") ? state.settings.get("support_phone").getAsString() : "";
        String email = state.settings.has("support_email") ? state.settings.get("support_email").getAsString() : "";
        return "<!doctype html><html><head><meta charset=\"utf-8\"><title>" + d.title() + "</title></head>"
                + "<body><h1>" + d.title() + "</h1><p>" + d.type() + ", version " + d.major() + "." + d.minor()
                + ".</p><p>Test document served by the stand-in backend.</p><p>Questions: <a href=\"tel:" + phone
                + "\">" + phone + "</a>, <a href=\"mailto:" + email + "\">" + email + "</a></p></body></html>";
    }

    private Reply linkPage(Req req) {
        String title = req.param(0).replace('-', ' ');
        return Reply.html("<!doctype html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head>"
                + "<body><h1>" + title + "</h1><p>Test page served by the stand-in backend.</p></body></html>");
    }

    private Map<String, Object> json(State.Document d) {
        return obj("id", d.id(), "type", d.type(), "title", d.title(), "major", d.major(), "minor", d.minor(),
                "environment", "test", "source", "backend-stub", "content", html(d));
    }
}

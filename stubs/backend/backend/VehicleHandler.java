package backend;

import static backend.Http.error;
import static backend.Http.obj;

import backend.Http.Reply;
import backend.Http.Req;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Saved vehicles and the jurisdictions that issue plates. U = /v1/parking/users/me.
 *
 *   GET    /v1/parking/jurisdictions -> [{"code": "US", "name", "subdivisions": [{"code": "US-NY", "name"}]}]
 *   GET    U/vehicles       -> [vehicle]
 *   GET    U/vehicles/{id}  -> vehicle; 404 unknown
 *   POST   U/vehicles       {"license_plate_number", "nickname", "country_code", "subdivision" ("US-NY"
 *                           or null)} -> 201 vehicle
 *   PUT    U/vehicles/{id}  same body -> vehicle; 404 unknown
 *   DELETE U/vehicles/{id}  -> 204; 404 unknown
 *       400 empty or malformed plate (letters, digits, space and '-', at most 10), unknown country
 *       or subdivision; 409 the user has the plate already in that subdivision.
 *       Plates are stored upper-cased.
 *
 * vehicle = {"id", "license_plate_number", "nickname",
 *            "jurisdiction": {"name" (subdivision's, else country's), "country_code", "subdivision"}}
 */
final class VehicleHandler {
    private static final String U = "/v1/parking/users/me";
    /** Country code -> {name, {subdivision code -> name}}. */
    static final Map<String, Map.Entry<String, Map<String, String>>> JURISDICTIONS = new LinkedHashMap<>();

    static {
        JURISDICTIONS.put("US", Map.entry("United States", ordered(
                "CA", "California", "CT", "Connecticut", "FL", "Florida", "IL", "Illinois", "MA", "Massachusetts",
                "NJ", "New Jersey", "NY", "New York", "PA", "Pennsylvania", "TX", "Texas", "WA", "Washington")));
        JURISDICTIONS.put("CA", Map.entry("Canada", ordered(
                "AB", "Alberta", "BC", "British Columbia", "NS", "Nova Scotia", "ON", "Ontario", "QC", "Quebec")));
    }

    private final State state;

    VehicleHandler(State state) { this.state = state; }

    void register(Http.Router r) {
        r.on("GET", "/v1/parking/jurisdictions", this::jurisdictions)
         .on("GET", U + "/vehicles", this::list)
         .on("POST", U + "/vehicles", req -> {
             State.Account a = state.requireUser(req);
             State.Vehicle v = edit(a, new State.Vehicle(state.nextId()), req);
             a.vehicles.put(v.id, v);
             return Reply.json(201, json(v));
         })
         .on("GET", U + "/vehicles/(\\d+)", req -> Reply.json(json(find(state.requireUser(req), req.param(0)))))
         .on("PUT", U + "/vehicles/(\\d+)", req -> {
             State.Account a = state.requireUser(req);
             return Reply.json(json(edit(a, find(a, req.param(0)), req)));
         })
         .on("DELETE", U + "/vehicles/(\\d+)", req -> {
             State.Account a = state.requireUser(req);
             a.vehicles.remove(find(a, req.param(0)).id);
             return Reply.empty();
         });
    }

    private Reply jurisdictions(Req req) {
        state.requireToken(req);
        List<Object> out = new ArrayList<>();
        JURISDICTIONS.forEach((code, c) -> {
            List<Object> subs = new ArrayList<>();
            c.getValue().forEach((sub, name) -> subs.add(obj("code", code + "-" + sub, "name", name)));
            out.add(obj("code", code, "name", c.getKey(), "subdivisions", subs));
        });
        return Reply.json(out);
    }

    private Reply list(Req req) {
        List<Object> out = new ArrayList<>();
        for (State.Vehicle v : state.requireUser(req).vehicles.values()) out.add(json(v));
        return Reply.json(out);
    }

    private static State.Vehicle edit(State.Account a, State.Vehicle v, Req req) {
        String plate = req.str("license_plate_number", "licensePlateNumber");
        plate = plate == null ? "" : plate.trim().toUpperCase().replaceAll("\\s+", " ");
        if (plate.isEmpty()) throw error(400, "invalid_plate", "License plate number is required");
        if (!plate.matches("[A-Z0-9 -]{1,10}")) throw error(400, "invalid_plate", "Invalid license plate number");
        String country = req.str("country_code", "countryCode");
        country = country == null ? "" : country.trim().toUpperCase();
        if (!JURISDICTIONS.containsKey(country)) throw error(400, "invalid_jurisdiction", "Unknown country: " + country);
        String sub = req.str("subdivision");
        sub = sub == null || sub.isBlank() ? null : sub.trim().toUpperCase();
        if (sub != null && !sub.contains("-")) sub = country + "-" + sub;
        if (sub != null && !(sub.startsWith(country + "-") && JURISDICTIONS.get(country).getValue().containsKey(sub.substring(3)))) {
            throw error(400, "invalid_jurisdiction", "Unknown subdivision: " + sub);
        }
        String key = plate.replaceAll("[ -]", "");
        for (State.Vehicle o : a.vehicles.values()) {
            if (o != v && o.plate.replaceAll("[ -]", "").equals(key) && o.country.equals(country)
                    && java.util.Objects.equals(o.subdivision, sub)) {
                throw error(409, "vehicle_exists", "This vehicle has already been added");
            }
        }
        v.plate = plate;
        v.country = country;
        v.subdivision = sub;
        String nick = req.str("nickname");
        v.nickname = nick == null || nick.isBlank() ? null : nick.trim();
        return v;
    }

    static State.Vehicle find(State.Account a, String id) {
        State.Vehicle v = a.vehicles.get(Long.parseLong(id));
        if (v == null) throw error(404, "vehicle_not_found", "Vehicle not found");
        return v;
    }

    static Map<String, Object> json(State.Vehicle v) {
        Map.Entry<String, Map<String, String>> c = JURISDICTIONS.get(v.country);
        String name = v.subdivision != null ? c.getValue().get(v.subdivision.substring(3)) : c.getKey();
        return obj("id", v.id, "license_plate_number", v.plate, "nickname", v.nickname,
                "jurisdiction", obj("name", name, "country_code", v.country, "subdivision", v.subdivision));
    }

    private static Map<String, String> ordered(String... kv) {
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }
}

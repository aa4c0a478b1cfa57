package backend;

import static backend.Http.error;
import static backend.Http.obj;

import backend.Http.Reply;
import backend.Http.Req;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Zones and their rates. Both path families answer alike: P is "/v1/parking" (ZoneServiceLegacy)
 * or "/v1/parking/mobile-app-uisvc" (ZoneServiceUisvc).
 *
 *   GET P/zones?lat&lng[&distance][&offset][&limit][&map_only]  nearby zones, nearest first;
 *       distance = radius in metres (none: no radius), limit default 20; X-Total-Count header
 *   GET P/zones?number&lat&lng[&map_only]   zones whose number equals `number`, nearest first
 *   GET P/zones/{id}                        one zone; 404 if unknown
 *       400 when lat/lng is missing or not a number
 *
 *   GET /v1/parking/rates?zone_id={id}[&space_id|&vehicle_id]            (RateService.getLegacyRate)
 *   GET /v1/parking/mobile-app-uisvc/rates?zone_id={uuid or id}[&space_number][&vehicle_plate]
 *       [&vehicle_state][&vehicle_country]                              (RateService.getRate)
 *       -> rate, computed now from the zone's rate blocks. 400 without zone_id, 404 unknown zone;
 *       With session_id / internal_session_id (a session of the signed-in user; 404 otherwise)
 *       instead: the rate for adding time to it (the chain after its bought minutes, from its end).
 *
 *   GET /v1/parking/zones/{zone_id}/spaces[?offset=0][&limit=20] -> [space] ordered by number
 *   GET /v1/parking/zones/{zone_id}/spaces/{number}              -> space; 404 zone or space unknown
 *       space = {"id", "number", "is_open"}; open unless closed by a hook or taken by an active
 *       session. "space" zones hold spaces 1-24, "single" zones space 1.
 *
 * zone = {"id", "uuid", "number", "name", "type" ("lpn" | "space" | "single"), "time_zone",
 *         "is_open", "info", "distance" (metres from lat/lng; null for by-id or lat=lng=0),
 *         "location": {"lat", "lng", "address", "city", "state", "country"},
 *         "settings": {"parking_enabled", "sms_enabled", "sms_receipts_enabled_by_default",
 *                      "sms_reminders_enabled_by_default", "is_commercial", "extensions_enabled",
 *                      "alpha_numeric_spaces_enabled"},
 *         "occupancy": {"open"}, "notifications": [], "locked": {"type": ""}}
 * rate = {"zone_id", "zone_uuid", "currency", "timezone", "is_open", "has_valid_rates",
 *         "closed_reason_code" (null | "ZONE_CLOSED"), "created_at", "min_duration",
 *         "max_duration" (minutes), "block_chains": [{"type", "max_fare", "blocks": [{"name",
 *         "label", "type" ("free" | "variable" | "flat"), "increment" (minutes), "parking_fee"
 *         (for the whole block), "start_time", "end_time"}]}],
 *         "increments": [{"duration", "parking_fee" (total)}],
 *         "shortcuts": [{"name", "label", "description", "duration", "parking_fee"}]}
 */
final class ZoneHandler {
    private static final DateTimeFormatter ISO = DateTimeFormatter.ISO_OFFSET_DATE_TIME;
    private final State state;

    ZoneHandler(State state) { this.state = state; }

    void register(Http.Router r) {
        for (String p : new String[] {"/v1/parking", "/v1/parking/mobile-app-uisvc"}) {
            r.on("GET", p + "/zones", this::zones).on("GET", p + "/zones/(\\d+)", this::zone);
        }
        r.on("GET", "/v1/parking/rates", this::rates).on("GET", "/v1/parking/mobile-app-uisvc/rates", this::rates);
        r.on("GET", "/v1/parking/zones/(\\d+)/spaces", this::spaces).on("GET", "/v1/parking/zones/(\\d+)/spaces/([^/]+)", this::space);
    }

    private State.Zone zoneOr404(String id) {
        State.Zone z = state.zones.get(Long.parseLong(id));
        if (z == null) throw error(404, "zone_not_found", "No zone with id " + id);
        return z;
    }

    private Reply spaces(Req req) {
        state.requireToken(req);
        List<State.Space> all = new ArrayList<>(zoneOr404(req.param(0)).spaces);
        all.sort(Comparator.comparing((State.Space s) -> s.number.length()).thenComparing(s -> s.number));
        int offset = (int) Math.max(0, req.queryLong("offset") == null ? 0 : req.queryLong("offset"));
        int limit = (int) Math.max(0, req.queryLong("limit") == null ? 20 : req.queryLong("limit"));
        List<Object> out = new ArrayList<>();
        for (int i = offset; i < all.size() && out.size() < limit; i++) out.add(space(all.get(i)));
        return Reply.json(out);
    }

    private Reply space(Req req) {
        state.requireToken(req);
        String number = java.net.URLDecoder.decode(req.param(1), java.nio.charset.StandardCharsets.UTF_8).trim();
        for (State.Space s : zoneOr404(req.param(0)).spaces) if (s.number.equalsIgnoreCase(number)) return Reply.json(space(s));
        throw error(404, "space_not_found", "Space not found");
    }

    Map<String, Object> space(State.Space s) { return obj("id", s.id, "number", s.number, "is_open", state.spaceOpen(s)); }

    private Reply zones(Req req) {
        state.requireToken(req);
        Double lat = req.queryDouble("lat"), lng = req.queryDouble("lng");
        if (lat == null || lng == null) throw error(400, "invalid_request", "lat and lng are required");
        String number = req.query.get("number");
        Long radius = req.queryLong("distance");
        List<State.Zone> found = new ArrayList<>();
        for (State.Zone z : state.zones.values()) {
            if (number != null ? z.number.equalsIgnoreCase(number.trim())
                    : radius == null || metres(lat, lng, z.lat, z.lng) <= radius) found.add(z);
        }
        found.sort(Comparator.comparingDouble(z -> metres(lat, lng, z.lat, z.lng)));
        int offset = (int) Math.max(0, req.queryLong("offset") == null ? 0 : req.queryLong("offset"));
        int limit = number != null ? Integer.MAX_VALUE
                : (int) Math.max(0, req.queryLong("limit") == null ? 20 : req.queryLong("limit"));
        req.ex.getResponseHeaders().set("X-Total-Count", String.valueOf(found.size()));
        List<Object> out = new ArrayList<>();
        for (int i = offset; i < found.size() && out.size() < limit; i++) {
            State.Zone z = found.get(i);
            boolean located = lat != 0 || lng != 0; // the app sends 0,0 when it has no location
            out.add(json(z, located ? metres(lat, lng, z.lat, z.lng) : null));
        }
        return Reply.json(out);
    }

    private Reply zone(Req req) {
        state.requireToken(req);
        return Reply.json(json(zoneOr404(req.param(0)), null));
    }

    private Reply rates(Req req) {
        state.requireToken(req);
        String sessionId = req.query.getOrDefault("internal_session_id", req.query.get("session_id"));
        if (sessionId != null) { // the rate for adding time to a session of the caller
            State.Session s = SessionHandler.find(state.requireUser(req), sessionId);
            return Reply.json(rate(s.zone, s.minutes, OffsetDateTime.ofInstant(
                    s.end.isAfter(java.time.Instant.now()) ? s.end : java.time.Instant.now(), ZoneId.of(s.zone.timeZone)).withNano(0)));
        }
        String zoneId = req.query.get("zone_id");
        if (zoneId == null || zoneId.isEmpty()) throw error(400, "invalid_request", "zone_id is required");
        for (State.Zone z : state.zones.values()) {
            if (zoneId.equals(z.uuid) || zoneId.equals(String.valueOf(z.id))) return Reply.json(rate(z));
        }
        throw error(404, "zone_not_found", "No zone with id " + zoneId);
    }

    static Map<String, Object> json(State.Zone z, Double distance) {
        return obj("id", z.id, "uuid", z.uuid, "number", z.number, "name", z.name, "type", z.type,
                "time_zone", z.timeZone, "is_open", z.open, "info", info(z),
                "distance", distance == null ? null : Math.round(distance * 10) / 10.0,
                "location", obj("lat", z.lat, "lng", z.lng, "address", z.address, "city", z.city,
                        "state", z.region, "country", z.country),
                "settings", obj("parking_enabled", z.open, "sms_enabled", true,
                        "sms_receipts_enabled_by_default", true, "sms_reminders_enabled_by_default", false,
                        "is_commercial", false, "extensions_enabled", true, "alpha_numeric_spaces_enabled", false),
                "occupancy", obj("open", z.open),
                "notifications", List.of(),
                "locked", obj("type", ""));
    }

    /** The zone's rate as of now: its blocks laid end to end from the current time. */
    static Map<String, Object> rate(State.Zone z) {
        return rate(z, 0, OffsetDateTime.now(ZoneId.of(z.timeZone)).withNano(0));
    }

    /**
     * The rate for adding time after `bought` minutes already bought, from `from` on: the zone's
     * block chain with its first `bought` minutes cut off (bought 0 = a new session from now).
     */
    static Map<String, Object> rate(State.Zone z, int bought, OffsetDateTime from) {
        OffsetDateTime now = OffsetDateTime.now(ZoneId.of(z.timeZone)).withNano(0), t = from;
        List<Object> blocks = new ArrayList<>(), increments = new ArrayList<>(), shortcuts = new ArrayList<>();
        int cum = 0, duration = 0;
        double total = 0, base = 0, fee = 0;
        for (BackendServer.RateBlock b : z.open ? z.blocks : List.<BackendServer.RateBlock>of()) {
            int step = b.type().equals("flat") ? b.minutes() : b.increment(), inBlock = 0;
            double stepPrice = b.type().equals("free") ? 0 : b.pricePerIncrement();
            for (int i = 0; i < b.minutes() / step; i++) {
                cum += step;
                total += stepPrice;
                if (cum <= bought) { base = total; continue; }
                inBlock++;
                duration = cum - bought;
                fee = total - base;
                increments.add(obj("duration", duration, "parking_fee", money(fee)));
                if (duration % 60 == 0) shortcuts.add(shortcut(duration, fee));
            }
            if (inBlock == 0) continue;
            OffsetDateTime end = t.plusMinutes((long) inBlock * step);
            blocks.add(obj("name", b.name(), "label", label(b), "type", b.type(), "increment", step,
                    "parking_fee", money(inBlock * stepPrice), "start_time", t.format(ISO), "end_time", end.format(ISO)));
            t = end;
        }
        if (duration % 60 != 0) shortcuts.add(shortcut(duration, fee));
        boolean valid = !increments.isEmpty();
        return obj("zone_id", z.id, "zone_uuid", z.uuid, "currency", "USD", "timezone", z.timeZone,
                "is_open", z.open, "has_valid_rates", valid, "closed_reason_code", valid ? null : "ZONE_CLOSED",
                "created_at", now.format(ISO), "current_time", now.format(ISO),
                "min_duration", valid ? ((Map<?, ?>) increments.get(0)).get("duration") : 0,
                "max_duration", duration,
                "block_chains", valid ? List.of(obj("type", "standard", "max_fare", money(fee), "blocks", blocks)) : List.of(),
                "increments", increments,
                "shortcuts", valid ? shortcuts : List.of());
    }

    /**
     * Minutes and fee for parking `minutes` in the zone, rounded up to the next increment of its
     * chain: {rounded minutes, fee}; null when the chain is shorter than that (or the zone closed).
     */
    static double[] price(State.Zone z, int minutes) {
        int cum = 0;
        double total = 0;
        for (BackendServer.RateBlock b : z.open ? z.blocks : List.<BackendServer.RateBlock>of()) {
            int step = b.type().equals("flat") ? b.minutes() : b.increment();
            for (int i = 0; i < b.minutes() / step; i++) {
                cum += step;
                total += b.type().equals("free") ? 0 : b.pricePerIncrement();
                if (cum >= minutes) return new double[] {cum, money(total)};
            }
        }
        return null;
    }

    private static Map<String, Object> shortcut(int minutes, double fee) {
        String span = minutes / 60 > 0 ? (minutes / 60) + " hr" + (minutes % 60 > 0 ? " " + minutes % 60 + " min" : "") : minutes + " min";
        return obj("name", (minutes / 60 > 0 ? minutes / 60 + "h" : "") + (minutes % 60 > 0 ? minutes % 60 + "m" : ""),
                "label", span, "description", span + " for " + dollars(fee), "duration", minutes, "parking_fee", money(fee));
    }

    private static String label(BackendServer.RateBlock b) {
        switch (b.type()) {
            case "free": return "Free";
            case "flat": return dollars(b.pricePerIncrement()) + " flat";
            default: return dollars(b.pricePerIncrement()) + " / " + b.increment() + " min";
        }
    }

    private static String info(State.Zone z) {
        if (!z.open || z.blocks.isEmpty()) return "Closed. Check signage.";
        StringBuilder s = new StringBuilder();
        for (BackendServer.RateBlock b : z.blocks) s.append(s.length() == 0 ? "" : "; ").append(b.name()).append(": ").append(label(b));
        return s.toString();
    }

    private static String dollars(double d) { return String.format(Locale.US, "$%.2f", d); }

    /** An instant as ISO-8601 with the offset of time zone `tz`, whole seconds. */
    static String time(java.time.Instant t, String tz) {
        return t == null ? null : OffsetDateTime.ofInstant(t, ZoneId.of(tz)).withNano(0).format(ISO);
    }

    static double money(double d) { return Math.round(d * 100) / 100.0; }

    /** Great-circle distance in metres. */
    static double metres(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6_371_000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}

/*
 * Serves the settings object held in State, deep-copying it on each request so changes to the
 * reply never reach the stored object; defaults builds a starting object from fixed values plus
 * the given base URL and map coordinates, converted to a Gson JsonObject.
 */
package backend;

import static backend.Http.obj;

import backend.Http.Reply;
import com.google.gson.JsonObject;
import java.util.List;

/**
 * GET /v1/parking/settings -> the app settings object kept in State.settings (snake_case keys).
 * Served without a token: the app asks for them at start, before it holds one. The defaults below list every field the app reads from its
 * AppSettings; hooks on BackendServer change them (setMinVersion, forceUpgradeVersions, setSetting).
 */
final class SettingsHandler {
    private final State state;

    SettingsHandler(State state) { this.state = state; }

    void register(Http.Router r) {
        r.on("GET", "/v1/parking/settings", req -> Reply.json(state.settings.deepCopy()));
    }

    static JsonObject defaults(String baseUrl, double lat, double lng) {
        Object settings = obj(
                // version gate (ForceUpgradeChecker / SplashViewModel)
                "min_version", 1L,
                "current_version", 1L,
                "force_upgrade_versions", List.of(),
                // login / account
                "countries", List.of("US", "CA"),
                "country_code", "US",
                "allowed_codes", List.of("US", "CA"),
                "supported_languages", List.of("en", "es", "fr"),
                "account_key", "test-account",
                // support and resources
                "contact_us_enabled", true,
                "support_phone", "+15555550100",
                "support_email", "support@example.com",
                "show_resources", true,
                "in_app_links", List.of(
                        obj("header", "Help", "links", List.of(
                                obj("title", "How to park", "url", baseUrl + "pages/how-to-park.html"),
                                obj("title", "Parking rules", "url", baseUrl + "pages/parking-rules.html"))),
                        obj("header", "City", "links", List.of(
                                obj("title", "Permits", "url", baseUrl + "pages/permits.html")))),
                // map / find parking
                "enabled", true,
                "find_parking_enabled", true,
                "find_parking_zoom", 14.0,
                "nearby_zones_enabled", true,
                "nearby_enabled", true,
                "nearby_zones_radius", 1000,
                "follow_location", true,
                "search_active", true,
                "default_location", List.of(lat, lng),
                "default_location_label", "Downtown",
                "location_phrase", "Zone",
                "custom_city_name", "Testville",
                "map_style_uri", "mapbox://styles/mapbox/streets-v11",
                "static_pois_geo_json", "{\"type\":\"FeatureCollection\",\"features\":[]}",
                "map_legend_pins", List.of(obj("names", List.of(obj("localeIdentifier", "en",
                        "localizedTitle", "Zone", "localizedMessage", "Pay-by-phone parking zone")), "color", "2E7D32")),
                "display_disclaimer", obj("show_on_new_session", false, "show_on_quick_park_here_again", false,
                        "show_on_zone_info_park_here", false, "show_on_continue_in_rate_picker", false),
                // parking flow
                "setup_complete", true,
                "validated", false,
                "requires_alphanumeric_plates", true,
                "card_hidden", false,
                "review_enabled", true,
                "operator_enabled", true,
                "session_settings", obj("use_purchased_end_time", false),
                "billing_settings", obj("show_on_continue_in_rate_picker", false),
                "zone_settings", obj("show_alphanumeric_for_enter_zone", false),
                "feature_flags", obj("quick_park_use_purchased_end_time", false, "show_alphanumeric_for_enter_zone", false),
                "session_notification_thresholds", List.of(obj("session", 30, "notification", 5),
                        obj("session", 120, "notification", 15)));
        return Http.GSON.toJsonTree(settings).getAsJsonObject();
    }
}

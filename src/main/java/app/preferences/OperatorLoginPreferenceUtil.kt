/*
 * Reads per-build settings from string resources looked up by name in the app package, and returns
 * a fixed default when no resource of that name exists. Every getter repeats the same steps.
 * getIdentifier turns a companion constant into an id, and 0 means the resource is absent.
 * Otherwise the string is read and, where needed, parsed into a number, a Boolean, or an enum
 * through LoginType.fromValue or RoundingType.fromValue. Nothing is cached, so each call does a
 * fresh lookup. The JvmName-annotated properties just forward to the matching get methods.
 */
package app.preferences

import android.content.Context
import com.passportparking.mobile.parkwhiteplains.R

class OperatorLoginPreferenceUtil(private val context: Context) {

    /**
     * Each constant must equal the name of a string resource for its setting to be found.
     * Otherwise the getter falls back to its default.
     */
    companion object {
        const val COLUMN_COUNTRY_CODE = "countryCode"
        const val COLUMN_COUNTRY_ISO = "countryIso"
        const val COLUMN_IS_NEARBY_ZONES_DEFAULT = "nearbyZonesDefaultValue"
        const val COLUMN_IS_PCI_REGION = "pciRegion"
        const val COLUMN_LOCATION_TYPE = "locationType"
        const val COLUMN_LOGIN_TYPE = "loginType"
        const val COLUMN_IS_SHOW_ALPHANUMERIC_FOR_ENTER_ZONE_DEFAULT = "showAlphanumericForEnterZoneDefaultValue"
        const val COLUMN_MONEY_ROUNDING_NEAREST_VALUE = "moneyRoundingNearestValue"
        const val COLUMN_MONEY_ROUNDING_TYPE = "moneyRoundingType"
        const val COLUMN_SHOW_RECEIVE_CODE_SCREEN = "showReceiveCodeScreen"
        const val COLUMN_SINGLE_ZONE = "singleZone"
        const val COLUMN_STATE_CODE = "stateCode"
        const val HAS_UISVC_RATES = "hasUisvcRates"
        const val HAS_UISVC_ZONES = "hasUisvcZones"
        const val IS_RETRY_POPUP_ENABLED = "isRetryPopupEnabled"
        const val IS_TERMS_SCREEN_BEFORE_GET_STARTED_SCREEN = "isTermsScreenBeforeGetStartedScreen"
        const val SKIP_PRIVACY_POLICY_SCREEN = "skipPrivacyPolicyScreen"
        const val SETUP_PROFILE_SCREEN_DURING_ONBOARDING = "setupProfileScreenDuringOnboarding"
        const val USE_SEPARATE_TERMS_AND_POLICY_SCREENS = "useSeparateTermsAndPolicyScreens"
    }

    /**
     * The JVM getter is renamed because a property named countryCode would otherwise compile to
     * getCountryCode() and clash with the method below. The next three properties have the same
     * rename.
     */
    @get:JvmName("countryCodeProperty")
    val countryCode: String? get() = getCountryCode()

    @get:JvmName("countryIsoProperty")
    val countryIso: String get() = getCountryIso()

    @get:JvmName("singleZoneProperty")
    val singleZone: Long? get() = getSingleZone()

    @get:JvmName("loginTypeProperty")
    val loginType: LoginType get() = getLoginType()

    /**
     * Returns null when no countryCode resource exists, otherwise the resource text as written.
     */
    fun getCountryCode(): String? {
        val id = context.resources.getIdentifier(
            COLUMN_COUNTRY_CODE,
            "string", context.packageName
        )

        return if (id == 0) {
            null
        } else {
            context.resources.getString(id)
        }
    }

    /**
     * Falls back to uppercase "US" when the resource is absent.
     */
    fun getCountryIso(): String {
        val id = context.resources.getIdentifier(
            COLUMN_COUNTRY_ISO,
            "string", context.packageName
        )

        return if (id == 0) {
            "US"
        } else {
            context.resources.getString(id)
        }
    }

    /**
     * The context parameter defaults to the stored one, and both the lookup and the returned
     * strings use whichever context is passed. Example: "lot" returns the localized lot string. A
     * missing resource, or any unlisted value such as "Lot" with different case, returns the zone
     * string.
     */
    fun getLocationLabel(context: Context = this.context): String {
        val id = context.resources.getIdentifier(
            COLUMN_LOCATION_TYPE,
            "string", context.packageName
        )

        return when {
            id == 0 -> context.getString(R.string.zone)
            context.resources.getString(id) == "lot" -> context.getString(R.string.lot)
            context.resources.getString(id) == "location_id" -> context.getString(R.string.location_id)
            context.resources.getString(id) == "location" -> context.getString(R.string.location)
            else -> context.getString(R.string.zone)
        }
    }

    /**
     * Gives the same result as getLocationLabel called with the stored context.
     */
    fun getLocation(): String = getLocationLabel()

    /**
     * Gives the same result as getLocation.
     */
    fun getLocationPhrase(): String = getLocationLabel()

    /**
     * Defaults to 1 when absent. A present value goes through toFloat, so text that is not a
     * number throws NumberFormatException.
     */
    fun getMoneyRoundingNearestValue(): Float {
        val id = context.resources.getIdentifier(
            COLUMN_MONEY_ROUNDING_NEAREST_VALUE,
            "string", context.packageName
        )
        return if (id == 0) {
            1F
        } else {
            val stringValue = context.resources.getString(id)
            stringValue.toFloat()
        }
    }

    /**
     * A missing resource and unrecognised text both give NONE.
     */
    fun getMoneyRoundingType(): RoundingType {
        val id = context.resources.getIdentifier(
            COLUMN_MONEY_ROUNDING_TYPE,
            "string", context.packageName
        )
        return if (id == 0) {
            RoundingType.NONE
        } else {
            val stringValue = context.resources.getString(id)
            RoundingType.fromValue(stringValue)
        }
    }

    /**
     * This is the only flag here that defaults to true when absent. A present value counts as true
     * only if it is exactly "true".
     */
    fun isNearbyZonesDefault(): Boolean {
        val id = context.resources.getIdentifier(
            COLUMN_IS_NEARBY_ZONES_DEFAULT,
            "string", context.packageName
        )
        return if (id == 0) {
            true
        } else {
            context.resources.getString(id).equals("true")
        }
    }

    /**
     * Computed on every access, with a lowercase "us" default, unlike getCountryIso's "US".
     */
    val pciRegion: String get() {
        val id = context.resources.getIdentifier(
            COLUMN_IS_PCI_REGION,
            "string", context.packageName
        )

        return if (id == 0) {
            "us"
        } else {
            context.resources.getString(id)
        }
    }

    /**
     * Falls back to BOTH when absent. Present text goes through LoginType.fromValue, which also
     * falls back to BOTH.
     */
    fun getLoginType(): LoginType {
        val id = context.resources.getIdentifier(
            COLUMN_LOGIN_TYPE,
            "string", context.packageName
        )

        return if (id == 0) {
            LoginType.BOTH
        } else {
            val loginType = context.resources.getString(id)
            LoginType.fromValue(loginType)
        }
    }

    /**
     * Only the exact lowercase text "true" turns this on, so "True" reads as false.
     */
    fun isShowAlphanumericForEnterZoneDefault(): Boolean {
        val isShowReceiveCodeScreen = context.resources.getIdentifier(
            COLUMN_IS_SHOW_ALPHANUMERIC_FOR_ENTER_ZONE_DEFAULT,
            "string", context.packageName
        )

        return if (isShowReceiveCodeScreen == 0) {
            false
        } else {
            context.resources.getString(isShowReceiveCodeScreen).equals("true")
        }
    }

    fun isShowReceiveCodeScreen(): Boolean {
        val isShowReceiveCodeScreen = context.resources.getIdentifier(
            COLUMN_SHOW_RECEIVE_CODE_SCREEN,
            "string", context.packageName
        )

        return if (isShowReceiveCodeScreen == 0) {
            false
        } else {
            context.resources.getString(isShowReceiveCodeScreen).equals("true")
        }
    }

    /**
     * Returns null when absent, and HistoryViewModel's hasSingleZone tests for exactly that. A
     * present value that is not a whole number makes toLong throw NumberFormatException.
     */
    fun getSingleZone(): Long? {
        val id = context.resources.getIdentifier(
            COLUMN_SINGLE_ZONE,
            "string", context.packageName
        )

        return if (id == 0) {
            null
        } else {
            val singleZone = context.resources.getString(id)
            singleZone.toLong()
        }
    }

    /**
     * Returns null when absent and is computed on every access, like countryCode.
     */
    val stateCode: String? get() {
        val id = context.resources.getIdentifier(
            COLUMN_STATE_CODE,
            "string", context.packageName
        )

        return if (id == 0) {
            null
        } else {
            context.resources.getString(id)
        }
    }

    /**
     * toBoolean ignores case, so "TRUE" turns this flag on. The equals("true") flags need
     * lowercase.
     */
    fun hasUisvcRates(): Boolean {
        val id = context.resources.getIdentifier(
            HAS_UISVC_RATES,
            "string", context.packageName
        )

        return if (id == 0) {
            false
        } else {
            val hasUisvcRates = context.resources.getString(id)
            hasUisvcRates.toBoolean()
        }
    }

    /**
     * Parsed the same case-insensitive way as hasUisvcRates.
     */
    fun hasUisvcZones(): Boolean {
        val hasUisvcZones = context.resources.getIdentifier(
            HAS_UISVC_ZONES,
            "string", context.packageName
        )

        return if (hasUisvcZones == 0) {
            false
        } else {
            val hasUisvcZonesString = context.resources.getString(hasUisvcZones)
            hasUisvcZonesString.toBoolean()
        }
    }

    /**
     * This and each flag below default to false and need the exact text "true".
     */
    fun isRetryPopupEnabled(): Boolean {
        val id = context.resources.getIdentifier(
            IS_RETRY_POPUP_ENABLED,
            "string", context.packageName
        )

        return if (id == 0) {
            false
        } else {
            context.resources.getString(id).equals("true")
        }
    }

    fun isTermsScreenBeforeGetStartedScreen(): Boolean {
        val id = context.resources.getIdentifier(
            IS_TERMS_SCREEN_BEFORE_GET_STARTED_SCREEN,
            "string", context.packageName
        )

        return if (id == 0) {
            false
        } else {
            context.resources.getString(id).equals("true")
        }
    }

    fun isSkipPrivacyPolicyScreen(): Boolean {
        val id = context.resources.getIdentifier(
            SKIP_PRIVACY_POLICY_SCREEN,
            "string", context.packageName
        )

        return if (id == 0) {
            false
        } else {
            context.resources.getString(id).equals("true")
        }
    }

    fun isSetupProfileScreenDuringOnboarding(): Boolean {
        val id = context.resources.getIdentifier(
            SETUP_PROFILE_SCREEN_DURING_ONBOARDING,
            "string", context.packageName
        )

        return if (id == 0) {
            false
        } else {
            context.resources.getString(id).equals("true")
        }
    }

    fun isUseSeparateTermsAndPolicyScreens(): Boolean {
        val id = context.resources.getIdentifier(
            USE_SEPARATE_TERMS_AND_POLICY_SCREENS,
            "string", context.packageName
        )

        return if (id == 0) {
            false
        } else {
            context.resources.getString(id).equals("true")
        }
    }
}

package io.parking.core.data.usersettings;

import android.content.SharedPreferences;

/**
 * Settings kept on the device for the user: the login phone, e-mail and country last used, the
 * last card paid with, and per-user flags keyed by the user id.
 */
public class UserSettingsProvider {
    private static final String KEY_EMAIL = "user_email";
    private static final String KEY_PHONE = "user_phone";
    private static final String KEY_ISO = "user_iso";
    private static final String KEY_LAST_USED_CARD = "last_used_card";
    private static final String KEY_TERMS_UPDATED = "terms_updated_";
    private static final String KEY_ONBOARDING_COMPLETED = "onboarding_completed_";
    private static final String KEY_RATE_PICKER_HINT = "rate_picker_hint_shown_";

    private final SharedPreferences preferences;

    public UserSettingsProvider(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public String getUserEmail() {
        return preferences.getString(KEY_EMAIL, "");
    }

    public void setUserEmail(String email) {
        preferences.edit().putString(KEY_EMAIL, email).apply();
    }

    public String getUserPhone() {
        return preferences.getString(KEY_PHONE, "");
    }

    public void setUserPhone(String phone) {
        preferences.edit().putString(KEY_PHONE, phone).apply();
    }

    /**
     * The country of the login phone number, e.g. "US"; "" before one was chosen.
     */
    public String getUserIso() {
        return preferences.getString(KEY_ISO, "");
    }

    public void setUserIso(String iso) {
        preferences.edit().putString(KEY_ISO, iso).apply();
    }

    /**
     * Null when no card was used yet or the last one was cleared.
     */
    public Long getLastUsedCard() {
        return preferences.contains(KEY_LAST_USED_CARD) ? preferences.getLong(KEY_LAST_USED_CARD, 0L) : null;
    }

    public void setLastUsedCard(Long cardId) {
        if (cardId == null) {
            preferences.edit().remove(KEY_LAST_USED_CARD).apply();
        } else {
            preferences.edit().putLong(KEY_LAST_USED_CARD, cardId).apply();
        }
    }

    /**
     * True while the user has documents to accept.
     */
    public boolean getTermsUpdated(long userId) {
        return preferences.getBoolean(KEY_TERMS_UPDATED + userId, false);
    }

    public void setTermsUpdated(long userId, boolean updated) {
        preferences.edit().putBoolean(KEY_TERMS_UPDATED + userId, updated).apply();
    }

    public boolean getOnboardingFlowCompleted(long userId) {
        return preferences.getBoolean(KEY_ONBOARDING_COMPLETED + userId, false);
    }

    public void setOnboardingFlowCompleted(long userId, boolean completed) {
        preferences.edit().putBoolean(KEY_ONBOARDING_COMPLETED + userId, completed).apply();
    }

    /**
     * Whether the rate picker hint was shown for this id, separately for single and multi-zone
     * pickers.
     */
    public boolean getRatePickerHintShown(long id, Boolean isMultiZone) {
        return preferences.getBoolean(ratePickerHintKey(id, isMultiZone), false);
    }

    public void setRatePickerHintShown(long id, Boolean isMultiZone) {
        preferences.edit().putBoolean(ratePickerHintKey(id, isMultiZone), true).apply();
    }

    private static String ratePickerHintKey(long id, Boolean isMultiZone) {
        return KEY_RATE_PICKER_HINT + id + "_" + Boolean.TRUE.equals(isMultiZone);
    }
}

package app.sms

/**
 * Result of an update by SmsPreferencesUpdater; sealed apart from the loader's SmsActionResult so
 * that each handler's when stays exhaustive.
 */
sealed class SmsUpdateResult

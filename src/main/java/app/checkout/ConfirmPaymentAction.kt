package app.checkout

/**
 * What the confirm screen does once a session is created: DisplayAppReview, DisplaySmsPreferences
 * or DisplayNothing, as chosen by AfterSessionCreatedCoordinator.
 */
sealed class ConfirmPaymentAction

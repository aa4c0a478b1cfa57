package app.tracking

import app.di.Injector

/**
 * Called while a screen is set up; gives it its dependencies.
 */
object ScreenTracker {
    fun trackScreen(screen: Any) = Injector.inject(screen)
}

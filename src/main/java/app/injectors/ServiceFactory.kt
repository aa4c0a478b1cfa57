/*
 * Creates navigation helpers, returning a new instance on every call.
 */
package app.injectors

import app.navigation.LoginNavigator
import app.navigation.MainNavigationEventHandler

class ServiceFactory {
    fun createMainNavigationEventHandler() = MainNavigationEventHandler()
    fun createLoginNavigator() = LoginNavigator()
}

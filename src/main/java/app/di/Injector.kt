package app.di

import android.app.Application

/** The one entry point to the Dagger graph: fills the @Inject fields of screens and activities. */
object Injector {

    lateinit var component: AppComponent
        private set

    fun init(application: Application) {
        component = DaggerAppComponent.factory().create(application)
    }

    /** Calls the component's inject method whose parameter is the target's own class. */
    fun inject(target: Any) {
        AppComponent::class.java.methods
            .firstOrNull { it.name == "inject" && it.parameterTypes.singleOrNull() == target.javaClass }
            ?.invoke(component, target)
    }
}

package screens

import android.content.Context
import androidx.fragment.app.Fragment
import app.di.Injector
import com.google.android.material.appbar.MaterialToolbar

/**
 * Base of the app's fragment screens: they are injected when attached to their activity.
 */
abstract class BaseScreenController : Fragment() {

    override fun onAttach(context: Context) {
        Injector.inject(this)
        super.onAttach(context)
    }

    /**
     * Called each time the toolbar is bound, after its menu is cleared.
     */
    open fun configureToolbar(toolbar: MaterialToolbar) {}
}

/*
 * Shows the settings screen as a Conductor controller. createView inflates the layout, and each
 * onAttach sets up the toolbar, wires the row click listeners and writes the chosen language name
 * into its text view. The language row opens language selection through the injected navigation
 * handler. initPayments also reports this controller to AnalyticsTracker.
 */
package settings

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat

import com.bluelinelabs.conductor.Controller
import com.google.android.material.appbar.MaterialToolbar
import com.passportparking.mobile.parkwhiteplains.R

import app.payment2.BasePaymentController
import app.resources.ViewIds

import app.navigation.MainNavigationEventHandler

import analytics.AnalyticsTracker

import app.locale.LocaleUtils
import util.capitalizeFirst

import java.util.Locale
import javax.inject.Inject

class SettingsController : BasePaymentController() {
    /**
     * Both lateinit fields must be injected before onAttach runs, or reading them throws.
     */
    @Inject lateinit var mainNavigationEventHandler: MainNavigationEventHandler
    @Inject lateinit var viewModel: SettingsViewModel


    private var screenName2: String = "settings"

    /**
     * RETAIN_DETACH keeps the inflated view while the controller is detached, so onAttach can run
     * again on the same view and reassign its listeners.
     */
    init {
        setRetainViewMode(Controller.RetainViewMode.RETAIN_DETACH)
    }

    private fun onRowClicked(view: View) {
        // The notify switch is also routed here but matches no branch, so only the language row
        // triggers an action.
        when (view.id) {
            R.id.langStringContainer -> {
                analytics.trackEvent("select_language", null)
                mainNavigationEventHandler.openLanguageSelection(router = router)
            }
        }
    }

    private fun setupClickListeners() {
        val mainView = view
        val options =
            listOf(mainView?.findViewById<LinearLayout>(R.id.langStringContainer),
                mainView?.findViewById<SwitchCompat>(R.id.notifySwitch))
        options.forEach { option ->
            option?.setOnClickListener(::onRowClicked)
        }
    }


    private fun showSelectedLanguage(mainView: View) {
        // A stored value such as "de" is shown as Deutsch, the language's name in its own language
        // with the first letter capitalised. An empty value falls back to the current locale of
        // the app context, but only when a context is attached.
        var selectedLanguage = Locale(viewModel.getSelectedLanguage())
        if (viewModel.getSelectedLanguage() == "") {
            applicationContext?.let { context ->
                selectedLanguage = LocaleUtils.currentLocale(context)
            }
        }
        mainView.findViewById<TextView>(ViewIds.choosedLanguageTextView).text =
            selectedLanguage.getDisplayLanguage(selectedLanguage).capitalizeFirst()
    }

    override fun onAttach(view: View) {
        super.onAttach(view)

        val toolbar: MaterialToolbar = view.findViewById(ViewIds.settingsMainToolbar)
        setupToolbar(toolbar)


        setupClickListeners()

        showSelectedLanguage(view)
    }

    override val screenName get() = screenName2

    public override fun createView(inflater: LayoutInflater, container: ViewGroup): View {
        return inflater.inflate(R.layout.view_settings, container, false)
    }

    override fun initPayments() {
        super.initPayments()
        AnalyticsTracker.track(this)
    }
}

/*
 * Lists the supported languages and applies the user's pick. The view model supplies the list as
 * observed settings and stores the choice. Picking a row saves it and recreates the hosting
 * activity. The adapter marks as current the saved language, or the device locale's language when
 * none is saved.
 */
package app.ui.language

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapters.LanguageAdapter
import analytics.AnalyticsTracker
import app.locale.LocaleUtils
import app.payment2.BasePaymentController
import app.resources.ViewIds
import app.sessions.ui.addIfNotNull
import com.passportparking.mobile.parkwhiteplains.R
import javax.inject.Inject

class LanguageSelectionFragment : BasePaymentController() {

    override val screenName = "select_language"

    /**
     * Must be injected before onViewCreated reaches setupRecyclerView.
     */
    @Inject lateinit var languageViewModel: LanguageViewModel

    private lateinit var languageAdapter: LanguageAdapter


    private fun setupRecyclerView(view: View) {
        val layoutManager = LinearLayoutManager(activity)
        val currentLanguage = getCurrentLanguage()
        view.findViewById<RecyclerView>(ViewIds.languageList).apply {
            adapter = createLanguageAdapter(currentLanguage)
            this.layoutManager = layoutManager
        }
    }

    private fun createLanguageAdapter(currentLanguage: String): LanguageAdapter {
        // Each view creation builds a new adapter into this field, and a null activity makes the
        // cast throw.
        languageAdapter = LanguageAdapter(activity as Activity)
        languageAdapter.setCurrentLanguage(currentLanguage)
        // With this controller as the lifecycle owner, only resources that carry data replace the
        // list, so states without data leave it unchanged.
        languageViewModel.languages.observe(this) {
            it?.apply {
                it.data?.apply {
                    languageAdapter.setLanguages(supportedLanguages)
                }
            }
        }

        // The subscription joins disposables, and each selection is saved before the router's
        // activity is recreated.
        disposables.addIfNotNull(languageAdapter.selections().subscribe {
            languageViewModel.setSelectedLanguage(it)
            this.router.activity?.recreate()
        })
        return languageAdapter
    }

    private fun getCurrentLanguage(): String {
        return languageViewModel.selectedLanguage.let {
            val context = applicationContext
            // An empty saved value means no choice, so the device locale's code such as "en" is
            // used; with no context the empty string is kept.
            if (context != null && it.isEmpty()) {
                LocaleUtils.getLocale(context).language
            } else {
                it
            }
        }
    }


    override fun initPayments() {
        super.initPayments()
        AnalyticsTracker.track(this)
    }

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)
        view.findViewById<ImageButton>(ViewIds.backButton).setOnClickListener {
            registerRouterListener()
        }
        setupRecyclerView(view)
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View {
        return inflater.inflate(R.layout.view_language_selection, container, false)
    }
}

/*
 * Holds the state for the document acceptance screens and gives access to the terms repository. On
 * construction it reads the stored acceptance flag and operator preferences to choose the first
 * screen, then publishes it through the state LiveData. The fragment reads and replaces the shared
 * documents list, switches screens through showPrivacyPolicy and showTermsAndConditions, and
 * submits accepted ids through acceptDocuments.
 */
package legal

import android.content.SharedPreferences
import android.view.View
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import io.reactivex.disposables.Disposable
import com.passportparking.mobile.parkwhiteplains.R
import io.parking.core.data.Resource
import io.parking.core.data.termsconditions.TermsAndConditions
import io.parking.core.data.termsconditions.TermsAndConditionsRepository
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import app.preferences.OperatorLoginPreferenceUtil
import account.AccountStore
import app.coroutines.CoroutineContextProvider
import utils.DateUtils

class TermsViewModel @Inject constructor(
    private val termsRepository: TermsAndConditionsRepository,
    private val coroutineContextProvider: CoroutineContextProvider,
    val sharedPreferences: SharedPreferences,
    val preferences: OperatorLoginPreferenceUtil
) : ViewModel() {

    /**
     * The getter calls the repository on every read rather than caching the result.
     */
    val documentsLiveData
        get() = termsRepository.getDocuments()

    val unacceptedDocuments: LiveData<Resource<List<TermsAndConditions>>>
        get() = termsRepository.getUnacceptedDocuments()

    /**
     * A mutable list shared with the fragment, which either appends defaults to it or replaces it
     * wholesale.
     */
    var documents = mutableListOf<TermsAndConditions>()

    val state: MutableLiveData<DocumentAcceptViewState>
        get() = stateLiveData

    private val stateLiveData = MutableLiveData<DocumentAcceptViewState>()

    /**
     * Assigning this also publishes to stateLiveData. The screen-switching methods write
     * stateLiveData directly, so after those calls this field still holds the value from init.
     */
    private var currentState: DocumentAcceptViewState = DocumentAcceptViewState()
        set(value) {
            field = value
            stateLiveData.value = value
        }

    data class DocumentAcceptViewState(
        val screen: ScreenType = ScreenType.DEFAULT_DOCUMENTS_SCREEN,
        val changeScene: Boolean = true
    )

    init {
        val hasAcceptedDocuments = AccountStore(sharedPreferences).hasAcceptedDocuments()
        val wasReturningUser = preferences.isSkipPrivacyPolicyScreen()

        /**
         * With separate screens, a user who has already accepted the terms and does not skip
         * privacy starts on the privacy screen. For example, accepted=true with skip=false gives
         * PRIVACY_POLICY_SCREEN, while accepted=true with skip=true gives
         * TERMS_AND_CONDITIONS_SCREEN.
         */
        currentState = when {
            preferences.isUseSeparateTermsAndPolicyScreens() -> {
                DocumentAcceptViewState(
                    screen = if (hasAcceptedDocuments && !wasReturningUser) {
                        ScreenType.PRIVACY_POLICY_SCREEN
                    } else {
                        ScreenType.TERMS_AND_CONDITIONS_SCREEN
                    },
                    changeScene = true
                )
            }

            else -> {
                DocumentAcceptViewState(
                    screen = ScreenType.DEFAULT_DOCUMENTS_SCREEN,
                    changeScene = true
                )
            }
        }
    }

    fun insertUnacceptedDocuments(unacceptedDocs: List<TermsAndConditions>) : Job {
        // Runs on the provider's io context inside viewModelScope, so the insert is cancelled if
        // the ViewModel is cleared.
        return viewModelScope.launch(coroutineContextProvider.io) {
            termsRepository.insertUnacceptedDocuments(unacceptedDocs)
        }
    }

    fun acceptDocuments(docs: List<String>): Disposable {
        return termsRepository.acceptDocs(docs)
    }

    fun showPrivacyPolicy() {
        // copy keeps changeScene as it is. If the state were null, it would stay null.
        stateLiveData.value = stateLiveData.value?.copy(screen = ScreenType.PRIVACY_POLICY_SCREEN)
    }

    fun showTermsAndConditions() {
        stateLiveData.value = stateLiveData.value?.copy(screen = ScreenType.TERMS_AND_CONDITIONS_SCREEN)
    }

    /**
     * Each call appends two more entries, so repeated calls leave duplicates. Lookups by type only
     * ever use the first match.
     */
    fun addDefaultDocuments(view : View) {
        var defaultDocText = view.resources.getString(R.string.terms_and_conditions)
        // Content is set from a string resource, so the fragment shows this text inline instead of
        // falling back to the asset file.
        documents.add(
            TermsAndConditions(
                "",
                "",
                "Terms of Service",
                "0",
                0,
                1,
                null,
                defaultDocText,
                DateUtils.now().toEpochSecond()
            )
        )

        defaultDocText = view.resources.getString(R.string.privacy_policy)
        documents.add(
            TermsAndConditions(
            "",
            "",
            "Privacy Policy",
            "0",
            0,
            1,
            null,
            defaultDocText,
            DateUtils.now().toEpochSecond()
        ))
    }
}

/*
 * Holds the one app-wide Dagger graph, built from the Application given to its factory plus the
 * four listed modules, and the ways code reaches into it. A few provision methods hand objects out
 * directly, and the many inject overloads fill the @Inject fields of screens and activities.
 * Injector.init must build the component before Injector.inject or any provision call runs,
 * because Injector.component is lateinit. Injector picks an overload by the exact runtime class,
 * so a new screen needs a method here whose parameter is that concrete class. Without one,
 * Injector.inject finds no match and returns without injecting anything and without failing.
 */
package app.di

import android.app.Application
import app.account.AccountFragment
import app.account2.ProfileController
import app.addcard.AddCardController
import app.auth.PinEntryController
import app.checkout.ConfirmPaymentFragment
import app.checkout.ConfirmWalletPaymentController
import app.checkout.PaymentMethodFragment
import app.findparking.FindParkingFragment
import app.findparking.NearbyZonesBottomSheet
import app.findparking.NearbyZonesSheetFragment
import app.findparking.PoiDetailSheetFragment
import app.findparking.ZoneDetailBottomSheetFragment
import app.history.HistoryFragment
import app.login.EmailLoginController
import app.login.GetStartedPhoneController
import app.login.ReceiveCodeController
import app.login.country.CountrySelectController
import app.login.country.CountrySelectFragment
import app.parking.session.SessionDetailController
import app.payment.checkout.PaymentListFragment
import app.payment.details.PaymentDetailsFragment
import app.payment.details.WalletOnboardingFragment
import app.paypal.AddPayPalFragment
import app.paypal2.EditPayPalFragment
import app.quote.ExtendSessionController
import app.review.AppReviewFragment
import app.review.ReviewDialogFragment
import app.screens.BottomSheetController
import app.screens.WebViewController
import app.session.BasePaymentController
import app.sms.SmsPreferencesController
import app.sms.SmsPreferencesFragment
import app.ui.language.LanguageSelectionFragment
import app.vehicles.VehicleListFragment
import app.wallet.PurchaseWalletController
import app.wallet.SelectWalletController
import app.wallet.history.WalletTransactionsFragment
import app.wallet2.EditWalletController
import dagger.BindsInstance
import dagger.Component
import io.parking.core.ui.activities.controller.ControllerActivity
import io.parking.core.ui.activities.main.MainActivity
import io.parking.core.ui.activities.onboarding.OnBoardingActivity
import io.parking.core.ui.scenes.pager.PagerActivity
import io.parking.core.ui.scenes.splash.SplashFragment
import legal.DocumentAcceptFragment
import login.EnterCodeFragment
import parking.reducer.EntryFragment
import jurisdiction.JurisdictionSearchFragment
import resources.ResourcesFragment
import settings.SettingsController
import support.SupportController
import vehicle.AddVehicleController
import zoneinfo.ZoneInfoScreen
import javax.inject.Singleton

/**
 * The app graph. [Injector.inject] calls the method whose parameter is the target's own class, so
 * every concrete screen has its own method; the fields of its base classes are filled through it.
 */
@Singleton
@Component(modules = [AppModule::class, NetworkModule::class, DataModule::class, ViewModelModule::class])
interface AppComponent {

    /**
     * Dagger generates DaggerAppComponent.factory() from this interface, and Injector.init calls
     * it. Each create call yields a separate graph with its own set of singletons.
     */
    @Component.Factory
    interface Factory {
        fun create(@BindsInstance application: Application): AppComponent
    }

    fun authClient(): io.parking.core.data.auth.AuthClient
    /**
     * SplashViewModel's provider in ViewModelModule is unscoped, so every call here builds a new
     * instance.
     */
    fun splashViewModel(): io.parking.core.ui.scenes.splash.SplashViewModel
    fun authorizationTracker(): app.diagnostics.AuthorizationTracker

    // Activities
    fun inject(x: ControllerActivity)
    fun inject(x: MainActivity)
    fun inject(x: OnBoardingActivity)
    fun inject(x: PagerActivity)

    // Fragments
    fun inject(x: AccountFragment)
    /**
     * Injector compares each parameter type with target.javaClass by equality. This overload
     * therefore runs only for an object whose runtime class is exactly BasePaymentController.
     */
    fun inject(x: BasePaymentController)
    fun inject(x: CountrySelectFragment)
    fun inject(x: FindParkingFragment)
    fun inject(x: NearbyZonesBottomSheet)
    fun inject(x: NearbyZonesSheetFragment)
    fun inject(x: PoiDetailSheetFragment)
    fun inject(x: ReviewDialogFragment)
    fun inject(x: SmsPreferencesFragment)
    fun inject(x: ZoneDetailBottomSheetFragment)

    // Controllers
    fun inject(x: AddCardController)
    fun inject(x: AddPayPalFragment)
    fun inject(x: AddVehicleController)
    fun inject(x: AppReviewFragment)
    fun inject(x: BottomSheetController)
    fun inject(x: ConfirmPaymentFragment)
    fun inject(x: ConfirmWalletPaymentController)
    fun inject(x: CountrySelectController)
    fun inject(x: DocumentAcceptFragment)
    fun inject(x: EditPayPalFragment)
    fun inject(x: EditWalletController)
    fun inject(x: EmailLoginController)
    fun inject(x: EnterCodeFragment)
    fun inject(x: EntryFragment)
    fun inject(x: ExtendSessionController)
    fun inject(x: GetStartedPhoneController)
    fun inject(x: HistoryFragment)
    fun inject(x: LanguageSelectionFragment)
    fun inject(x: PaymentDetailsFragment)
    fun inject(x: PaymentListFragment)
    fun inject(x: PaymentMethodFragment)
    fun inject(x: PinEntryController)
    fun inject(x: ProfileController)
    fun inject(x: PurchaseWalletController)
    fun inject(x: JurisdictionSearchFragment)
    fun inject(x: ReceiveCodeController)
    fun inject(x: ResourcesFragment)
    fun inject(x: SelectWalletController)
    fun inject(x: SessionDetailController)
    fun inject(x: SettingsController)
    fun inject(x: SmsPreferencesController)
    fun inject(x: SplashFragment)
    fun inject(x: SupportController)
    fun inject(x: VehicleListFragment)
    fun inject(x: WalletOnboardingFragment)
    fun inject(x: WalletTransactionsFragment)
    fun inject(x: WebViewController)
    fun inject(x: ZoneInfoScreen)
}

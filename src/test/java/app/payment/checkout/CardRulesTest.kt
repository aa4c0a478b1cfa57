/*
 * Unit checks of three pieces of card entry, run under Robolectric for the Android text classes.
 * They cover detectType's choice of CardType from a number's leading digits and each type's
 * digit-group pattern, the expiry checks in isInvalidExpiry, MonthInputFilter and
 * ExpiryDateTextWatcher, and how PaymentStateReducer handles fetch actions. Each test builds its
 * objects directly, with no backend.
 */
package app.payment.checkout

import android.text.SpannableStringBuilder
import android.widget.EditText
import org.robolectric.RuntimeEnvironment
import app.input.ExpiryDateTextWatcher
import app.input.MonthInputFilter
import app.payment.checkout.PaymentStateReducer.Companion.ActionAvailableCardsFetched
import app.payment.checkout.PaymentStateReducer.Companion.ActionUserFetched
import app.payment2.Action
import io.parking.core.data.Resource
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CardRulesTest {

    @Test
    fun detectsCardTypeAndGroupsDigits() {
        assertEquals(CardType.VISA, detectType("4111111111111111"))
        assertEquals(CardType.MASTERCARD, detectType("5555555555554444"))
        // 2221 is taken as Mastercard while 2721 below is OTHER, the two ends just inside and just
        // past the 2-series range.
        assertEquals(CardType.MASTERCARD, detectType("2221000000000009"))
        assertEquals(CardType.AMEX, detectType("378282246310005"))
        assertEquals(CardType.DISCOVER, detectType("6011111111111117"))
        assertEquals(CardType.DISCOVER, detectType("6500000000000002"))
        assertEquals(CardType.OTHER, detectType("2721000000000000"))
        assertEquals(CardType.OTHER, detectType(""))
        // An Amex pattern has 15 digit slots and a Visa one has 16, matching the number lengths
        // above.
        assertEquals(15, CardType.AMEX.formatPattern!!.count { it == '#' })
        assertEquals(16, CardType.VISA.formatPattern!!.count { it == '#' })
    }

    @Test
    fun parsesAndFiltersExpiry() {
        assertFalse(isInvalidExpiry("12/30"))
        assertTrue(isInvalidExpiry("12/"))
        assertTrue(isInvalidExpiry("1230"))
        assertTrue(isInvalidExpiry(""))

        // Appends keys one at a time into a buffer carrying MonthInputFilter, so the filter judges
        // each keystroke against the text so far, as typing in a field would.
        fun typed(vararg keys: String) = SpannableStringBuilder().apply {
            filters = arrayOf(MonthInputFilter())
            keys.forEach { append(it) }
        }.toString()
        // A second key that would make a month past 12 is dropped, so 1 then 3 leaves "1", while a
        // leading 0 is kept for 09.
        assertEquals("1", typed("1", "3"))
        assertEquals("12", typed("1", "2"))
        assertEquals("09", typed("0", "9"))

        // An EditText is used here because ExpiryDateTextWatcher is a TextWatcher and needs a
        // field to listen to.
        val field = EditText(RuntimeEnvironment.getApplication()).apply { addTextChangedListener(ExpiryDateTextWatcher()) }
        field.text.append("5")
        // A lone digit above 1 becomes a zero-padded month with the slash added, so 5 gives "05/".
        assertEquals("05/", field.text.toString())
        field.setText("")
        field.text.append("1"); field.text.append("2")
        assertEquals("12/", field.text.toString())
        // Deleting the slash also takes the digit before it, so "12/" falls back to "1".
        field.text.delete(2, 3)
        assertEquals("1", field.text.toString())
    }

    @Test
    fun reducerTakesEachFetchAndIgnoresOthers() {
        val reducer = PaymentStateReducer()
        val start = CheckoutViewModel.ViewState(hasGPay = true)
        val cards = Resource.success<List<io.parking.core.data.payments.cards.Card>?>(emptyList())
        // The reducer stores the very Resource it was given and leaves hasGPay untouched.
        val withCards = reducer.reduce(start, ActionAvailableCardsFetched(cards))
        assertSame(cards, withCards.availableCards)
        assertTrue(withCards.hasGPay)
        val failed = Resource.error<io.parking.core.data.user.User>("x", null, Resource.Error(500))
        // A user fetch is stored even when its Resource is an error.
        assertSame(failed, reducer.reduce(withCards, ActionUserFetched(failed)).user)
        // Any other action, even one with a null payload, returns the same state object.
        assertSame(withCards, reducer.reduce(withCards, object : Action<String>("other") {}))
        assertSame(start, reducer.reduce(start, object : Action<String>(null) {}))
    }
}

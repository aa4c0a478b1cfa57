package eb

import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.google.i18n.phonenumbers.Phonenumber
import javax.inject.Inject

/**
 * Phone number parsing and formatting through libphonenumber.
 */
class PhoneNumberHelper @Inject constructor() {

    private val util = PhoneNumberUtil.getInstance()

    /**
     * Reads the number; without a leading country code it is taken as a number of the region.
     */
    @Throws(NumberParseException::class)
    fun parse(phone: String, defaultRegion: String): Phonenumber.PhoneNumber = util.parse(phone, defaultRegion)

    fun getRegionCodeForCountryCode(countryCode: Int): String = util.getRegionCodeForCountryCode(countryCode)

    /**
     * The number as dialled within the region, digits only.
     */
    @Suppress("UNUSED_PARAMETER")
    fun getNationalNumber(number: Phonenumber.PhoneNumber, regionCode: String): String =
        util.getNationalSignificantNumber(number)

    /**
     * The number with its country code, e.g. "+14155550123".
     */
    fun getPhoneNumberWithCode(number: Phonenumber.PhoneNumber): String =
        util.format(number, PhoneNumberUtil.PhoneNumberFormat.E164)
}

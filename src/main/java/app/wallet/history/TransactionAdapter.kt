/*
 * Shows a wallet's transaction history as a RecyclerView list, with one row per transaction giving
 * the weekday, the day number, a type-specific description, a type label and the balance after it.
 * Each transaction's month and year is compared with the previous one, which splits rows into two
 * view types. onCreateViewHolder fixes the month banner's visibility per type, and bind fills the
 * banner only when it is visible. The list is replaced wholesale through setTransactions. Grouping
 * assumes the list is already in date order, because only adjacent items are compared.
 */
package app.wallet.history

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.currency.CurrencyFormatter
import app.resources.ViewIds
import com.passportparking.mobile.parkwhiteplains.R
import io.parking.core.data.wallet.Wallet
import org.threeten.bp.ZonedDateTime
import org.threeten.bp.format.DateTimeFormatter

/**
 * walletCurrency is passed to CurrencyFormatter for both the amount and the balance of every row.
 */
class TransactionAdapter(private val appContext: Context, val walletCurrency: String) : RecyclerView.Adapter<TransactionAdapter.TransactionViewHolder>() {
    private var transactions: List<Wallet.Transaction> = ArrayList()

    override fun onBindViewHolder(holder: TransactionViewHolder, position: Int) {
        holder.bind(transactions[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TransactionViewHolder {
        // Banner visibility is decided once, per view type, because RecyclerView reuses a holder
        // only for positions of the same type, so bind never has to reset it.
        return TransactionViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.view_wallet_transaction_item, parent, false)).also {
            it.itemView.findViewById<TextView>(ViewIds.dateBanner).visibility =
                when (viewType) {
                    DateBannerType.DATE_LEAD.ordinal -> View.VISIBLE
                    DateBannerType.DATE_MEMBER.ordinal -> View.GONE
                    else -> View.GONE
                }
        }
    }

    fun setTransactions(value: List<Wallet.Transaction>) {
        transactions = value
        // Rebinds every row and recomputes view types, so the banners follow the new list.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return transactions.size
    }

    // The first transaction of each month carries the month banner.
    override fun getItemViewType(position: Int): Int {
        // Position 0 is always a lead. For position 3, if items 3 and 2 fall in the same month and
        // year it is a member; otherwise it starts a new month group.
        if (position != 0 && (position < 1 || SameMonthComparator(transactions[position], transactions[position - 1]))) {
            return DateBannerType.DATE_MEMBER.ordinal
        } else {
            return DateBannerType.DATE_LEAD.ordinal
        }
    }

    /**
     * Compares the year as well as the month, so the same month in two different years counts as
     * separate groups. Each call parses both date strings with ZonedDateTime.parse, which throws
     * if a string is not in zoned ISO form.
     */
    private object SameMonthComparator : (Wallet.Transaction, Wallet.Transaction) -> Boolean {
        override fun invoke(firstItem: Wallet.Transaction, secondItem: Wallet.Transaction): Boolean {
            val dt1 = ZonedDateTime.parse(firstItem.date)
            val dt2 = ZonedDateTime.parse(secondItem.date)

            return dt1.month == dt2.month && dt1.year == dt2.year
        }
    }

    inner class TransactionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(item: Wallet.Transaction) {
            val transactionDate = ZonedDateTime.parse(item.date)
            val transactionDateBanner = itemView.findViewById<TextView>(ViewIds.dateBanner)

            // Member rows have their banner gone, so only lead rows get the "MMM y" month label.
            if (transactionDateBanner.visibility == View.VISIBLE)
                transactionDateBanner.text = transactionDate.format(DateTimeFormatter.ofPattern("MMM y"))

            itemView.findViewById<TextView>(ViewIds.transactionDay).text = transactionDate.format(DateTimeFormatter.ofPattern("E"))
            itemView.findViewById<TextView>(ViewIds.transactionDayNumber).text = transactionDate.format(DateTimeFormatter.ofPattern("d"))
            itemView
                .findViewById<TextView>(ViewIds.transactionText)
                .text =
                item.let {
                    // The formatted amount is inserted into a charge, reload, adjust or refund
                    // string, chosen by transaction type.
                    val amount = CurrencyFormatter.format(it.amount, walletCurrency, itemView.context)
                    when (it.type) {
                        Wallet.Transaction.Type.DEBIT -> itemView.context.getString(R.string.wallet_transaction_charge, amount)
                        Wallet.Transaction.Type.CREDIT -> itemView.context.getString(R.string.wallet_transaction_reload, amount)
                        Wallet.Transaction.Type.ADJUSTMENT -> itemView.context.getString(R.string.wallet_transaction_adjust, amount)
                        Wallet.Transaction.Type.REFUND -> itemView.context.getString(R.string.wallet_transaction_refund, amount)
                    }
                }

            itemView
                .findViewById<TextView>(ViewIds.transactionType)
                .text =
                item.let {
                    when (it.type) {
                        Wallet.Transaction.Type.DEBIT -> itemView.context.getString(R.string.wallet_transaction_debit)
                        Wallet.Transaction.Type.CREDIT -> itemView.context.getString(R.string.wallet_transaction_credit)
                        Wallet.Transaction.Type.ADJUSTMENT -> itemView.context.getString(R.string.wallet_transaction_adjustment)
                        Wallet.Transaction.Type.REFUND -> itemView.context.getString(R.string.wallet_transaction_refund_secondary)
                    }
                }
            // Shows newBalance, the wallet balance after this transaction, in the same currency.
            itemView
                .findViewById<TextView>(ViewIds.balance)
                .text = itemView.context.getString(R.string.wallet_balance,
                CurrencyFormatter.format(item.newBalance, walletCurrency, itemView.context))
        }
    }

    private enum class DateBannerType {
        DATE_LEAD,
        DATE_MEMBER
    }
}

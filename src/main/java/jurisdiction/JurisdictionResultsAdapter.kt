/*
 * Shows jurisdiction search results in a RecyclerView: each row inflates the result layout, shows
 * the result's label highlighted against the current query, and hands the tapped result to
 * listener. The fragment sets query before new results are posted, so the rebinding that follows
 * picks it up.
 */
package jurisdiction

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import app.payment2.BaseListAdapter
import com.passportparking.mobile.parkwhiteplains.R
import app.currency.CurrencyFormatter
import app.resources.ViewIds

class JurisdictionResultsAdapter() :
    BaseListAdapter<JurisdictionResult, JurisdictionResultsAdapter.ResultViewHolder>(DIFF_CALLBACK) {

    companion object {
        /**
         * Both checks use data-class equality, so a result whose fields change counts as a
         * different item rather than an updated one.
         */
        private val DIFF_CALLBACK =
            object : DiffUtil.ItemCallback<JurisdictionResult>() {
                override fun areContentsTheSame(
                    old: JurisdictionResult,
                    new: JurisdictionResult
                ): Boolean {
                    return old == new
                }

                override fun areItemsTheSame(
                    old: JurisdictionResult,
                    new: JurisdictionResult
                ): Boolean {
                    return old == new
                }
            }
    }

    /**
     * Read on every bind; changing it alone redraws nothing until rows are bound again.
     */
    var query: String = ""

    inner class ResultViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(resultJurisdiction: JurisdictionResult) {
            itemView.findViewById<TextView>(ViewIds.resultText).run {
                text = CurrencyFormatter.highlight(resultJurisdiction.toString(), query)
            }
            itemView.setOnClickListener {
                // The click listener is reset on each bind so a recycled row reports its current
                // result.
                listener.onNext(resultJurisdiction)
            }
        }
    }

    override fun onBindViewHolder(holder: ResultViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ResultViewHolder {
        return ResultViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.view_jurisdiction_search_result,
                parent,
                false
            )
        )
    }
}

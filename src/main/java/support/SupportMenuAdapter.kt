/*
 * Lists the support menu rows and turns taps into SupportEventType values. The constructor adds
 * FAQ, terms and privacy rows in that order, and adds contact-us last only when enableContactUs is
 * true. Callers may append contactUsItem themselves later. Each bound row pushes its event into a
 * subject, and eventStream exposes that subject throttled, so only the first tap within each
 * second passes.
 */
package support

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.resources.ViewIds
import com.passportparking.mobile.parkwhiteplains.R
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.TimeUnit

class SupportMenuAdapter(context: Context, enableContactUs: Boolean?) : RecyclerView.Adapter<SupportMenuAdapter.MenuViewHolder>() {

    private val clickSubject: PublishSubject<SupportEventType> = PublishSubject.create()
    /**
     * throttleFirst drops every event for 1000 ms after one passes, across all event types, so a
     * double tap opens only one screen.
     */
    val eventStream: Observable<SupportEventType> = clickSubject.throttleFirst(1000, TimeUnit.MILLISECONDS)

    data class SupportMenuItem(val name: String, val event: SupportEventType)

    /**
     * Public and mutable so the controller can append contact-us after settings load; item count
     * and binding read it directly.
     */
    var menuItems =
            ArrayList<SupportMenuItem>()

    /**
     * Kept as one instance so the constructor or the controller can add the same row.
     */
    val contactUsItem = SupportMenuItem(
            context.getString(R.string.contact_us),
            SupportEventType.CONTACT_US
    )

    init {
        menuItems.add(
                SupportMenuItem(
                        context.getString(R.string.faq),
                        SupportEventType.FAQ
                )
        )
        menuItems.add(
                SupportMenuItem(
                        context.getString(R.string.terms_and_conditions),
                        SupportEventType.TERMS
                )
        )
        menuItems.add(
                SupportMenuItem(
                        context.getString(R.string.privacy_policy),
                        SupportEventType.PRIVACY
                )
        )
        enableContactUs?.let {
            if (enableContactUs) {
                menuItems.add(contactUsItem)
            }
        }
    }

    inner class MenuViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(item: SupportMenuItem) {
            itemView.findViewById<TextView>(ViewIds.menuItemTitle).text = item.name
            // The listener is reset on every bind, so a recycled row emits the event of its
            // current item.
            itemView.setOnClickListener { clickSubject.onNext(item.event) }
        }
    }

    override fun onBindViewHolder(holder: MenuViewHolder, position: Int) {
        holder.bind(menuItems[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MenuViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.view_menu_item, parent, false)
        return MenuViewHolder(view)
    }

    override fun getItemCount(): Int {
        return menuItems.size
    }

    enum class SupportEventType {
        FAQ, TERMS, PRIVACY, CONTACT_US
    }

}

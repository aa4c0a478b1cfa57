/*
 * Builds and runs a dialog that lets the user pick one zone when a zone number matches several
 * zones. showZoneOptions opens it only while no dialog is flagged as showing. Setup fills a sized
 * list with unselected ZoneSelection rows and keeps confirm disabled until a row is tapped. A Ref
 * cell shared by the row and confirm handlers holds the current choice. Confirm sends that zone to
 * the view model and cancel asks for a recent-zones retry; dismissal goes through a listener that
 * clears the showing flag.
 */
package app.createsession

import android.content.DialogInterface
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import app.dialog.AlertBuilder
import app.zone.ZoneMultiAdapter
import app.zone.ZoneSelection
import com.passportparking.mobile.parkwhiteplains.R
import io.parking.core.data.zone.Zone
import kotlin.jvm.internal.Ref
import parking.reducer.CreateSessionViewModel
import parking.reducer.EntryFragment

/**
 * Sets both flags that the confirm button starts without, once a row has been picked.
 */
private fun enableButton(button: Button) {
    button.isEnabled = true
    button.isClickable = true
}

private fun EntryFragment.setUpMultiZoneOptionDialog(
        zoneNumber: String,
        zones: ArrayList<Zone>,
        view: View,
        alertDialog: AlertDialog
) {
    // Shared between the item click handler and the confirm handler
    val selectedZone = Ref.ObjectRef<ZoneSelection?>()

    val confirmButton = view.findViewById<Button>(R.id.buttonConfirm)
    val cancelButton = view.findViewById<Button>(R.id.buttonCancel)
    val zoneOptionTitle = view.findViewById<TextView>(R.id.zoneMultiOptionTitle)
    val zoneOptionSubtitle = view.findViewById<TextView>(R.id.zoneMultiOptionSubtitle)
    val listView = view.findViewById<ListView>(R.id.zoneMultliZoneListView)

    zoneOptionTitle.text = resources?.getString(R.string.multiple_zone_results_title, zoneNumber)
    zoneOptionSubtitle.text = resources?.getString(R.string.select_desired_location)


    // Holds one ZoneSelection per zone, all unselected at first; the adapter renders this list,
    // and the isSelected flags are later changed in place.
    val zoneOptions = ArrayList<ZoneSelection>(zones.map { ZoneSelection(it, false) })
    val zoneListAdapter = ZoneMultiAdapter(activity as AppCompatActivity, zoneOptions)

    val lvParams = listView.layoutParams
    // Converts a 76dp row height to pixels for the display density; at density 2.0 this gives
    // 152px.
    val rowHeightPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
            76f, resources?.displayMetrics)

    // With more than three rows, the list is two and a half rows tall, so it is cut mid-row: 152px
    // rows give 380px. With three or fewer, every row fits exactly: two rows give 304px.
    if (zoneOptions.size > 3) {
        val peekingListHeight: Double = 2.5
        lvParams.height = (rowHeightPx * peekingListHeight).toInt()
    } else {
        lvParams.height = (zoneOptions.size * rowHeightPx.toInt())
    }
    // The new height only takes effect once the params are reassigned and a layout is requested.
    listView.layoutParams = lvParams
    listView.requestLayout()
    listView.adapter = zoneListAdapter
    listView.choiceMode = ListView.CHOICE_MODE_SINGLE

    listView.setOnItemClickListener { adapterView, view, i, l ->
        onZoneOptionSelected(
                selectedZone,
                zoneOptions,
                zoneListAdapter,
                confirmButton,
                adapterView,
                view,
                i,
                l
        )
    }

    // Confirm stays off until onZoneOptionSelected enables it, so it cannot fire while nothing is
    // chosen.
    confirmButton?.isEnabled = false
    confirmButton?.isClickable = false

    confirmButton.setOnClickListener { onZoneConfirmClicked(zoneNumber, selectedZone, alertDialog, it) }
    cancelButton.setOnClickListener { onZoneCancelClicked(zoneNumber, alertDialog, it) }
    alertDialog.setOnDismissListener { onZoneDialogDismissed(it) }

}

@Suppress("UNUSED_PARAMETER")
private fun EntryFragment.onZoneOptionSelected(
        selectedZone: Ref.ObjectRef<ZoneSelection?>,
        zoneOptions: ArrayList<ZoneSelection>,
        zoneListAdapter: ZoneMultiAdapter,
        confirmButton: Button,
        p0: AdapterView<*>,
        view: View,
        rowIndex: Int,
        p3: Long
) {
    // Clears the previous choice, found in zoneOptions by equality, so at most one row carries
    // isSelected.
    selectedZone.element?.apply { zoneOptions[zoneOptions.indexOf(this)].isSelected = false }
    selectedZone.element = zoneOptions[rowIndex]
    zoneOptions[rowIndex].isSelected = true
    // Rows are redrawn from their flags; the tapped row's check icon is then set and tinted with
    // the accent color directly.
    zoneListAdapter.notifyDataSetChanged()

    (view.findViewById(R.id.zoneSelectCheckBoxImage) as ImageView).apply {
        setImageDrawable(ContextCompat.getDrawable(activity!!, R.drawable.ic_check))
        setColorFilter(
                ContextCompat.getColor(activity!!, R.color.colorAccent),
                android.graphics.PorterDuff.Mode.SRC_IN
        )
    }
    enableButton(confirmButton)
}

private fun EntryFragment.onZoneConfirmClicked(
        zoneNumber: String,
        selectedZone: Ref.ObjectRef<ZoneSelection?>,
        alertDialog: AlertDialog,
        p0: View
) {
    analytics.logEvent(
            "create_session_zone_from_mutli_zones_confirm",
            bundleOf("zone_number" to zoneNumber)
    )
    // Does nothing while no row is chosen; otherwise it sends the zone on, and the dismissal runs
    // the dismiss listener.
    selectedZone.element?.apply {
        viewModel.requestZoneSelection(zone)
        alertDialog.dismiss()
    }
}

private fun EntryFragment.onZoneCancelClicked(
        zoneNumber: String,
        alertDialog: AlertDialog,
        view: View
) {
    analytics.logEvent(
            "create_session_zone_from_mutli_zones_cancel",
            bundleOf("zone_number" to zoneNumber)
    )
    // Cancel requests the recent zones again before closing the dialog.
    viewModel.requestRecentZonesRetry()
    alertDialog.dismiss()
    setDialogShowing(false)
}

private fun EntryFragment.onZoneDialogDismissed(dialogInterface: DialogInterface) {
    setDialogShowing(false)
}

fun EntryFragment.showZoneOptions(state: CreateSessionViewModel.ViewState) {
    // Repeated states with multiple zones do not stack dialogs while one is flagged as showing.
    if (!isDialogShowing()) {
        showMultiZoneOptionDialog(state.multiOptionZones)
    }
}

private fun EntryFragment.showMultiZoneOptionDialog(zones: List<Zone>?) {
    activity?.apply {
        // The zone text label serves both as the title argument and as the analytics zone_number.
        val zoneNumber = zoneText?.text.toString()
        val alertDialogBuilder = AlertBuilder(this)
        val inflater = this.layoutInflater
        // Inflated with the fragment view as parent only for layout params; false keeps it
        // unattached, so the dialog hosts it.
        val alertDialogView = inflater.inflate(
                R.layout.view_zone_multi_option_alert, view as ViewGroup, false
        )
        val alertDialog = alertDialogBuilder.setView(alertDialogView).create()

        analytics.logEvent(
                "create_session_zone_from_mutli_zones_alert",
                bundleOf("zone_number" to zoneNumber)
        )

        setUpMultiZoneOptionDialog(zoneNumber, zones as ArrayList<Zone>, alertDialogView, alertDialog)


        alertDialog.show()
        // Marked showing after show(); cancel and the dismiss listener reset it.
        setDialogShowing(true)

    }

}

/*
 * A bottom sheet built in code from a serialized option list in its arguments. Tapping an option
 * writes the option's text id into an activity-scoped BottomSheetOptionsViewModel and then
 * dismisses the sheet. The opener reads the choice by observing selectedOption on the same
 * activity's view model. LiveData keeps the last value, so an observer that starts later still
 * gets the last pick.
 */
package bottomsheet

import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import java.io.Serializable

/**
 * Activity-wide record of the option picked in a [BottomSheetOptionsFragment], by its text id.
 */
class BottomSheetOptionsViewModel : ViewModel() {

    val options = MutableLiveData<Int>()

    fun selectedOption(): LiveData<Int> = options
}

/**
 * A bottom sheet listing options; a tap records the option's text id and closes the sheet.
 */
class BottomSheetOptionsFragment : BottomSheetDialogFragment() {

    /**
     * Both fields are resource ids. Serializable lets the list go into the arguments Bundle.
     */
    data class BottomSheetOption(val icon: Int, val text: Int) : Serializable

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        // 16dp in pixels; for example, at density 2.0 it is 32 px.
        val padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, context.resources.displayMetrics).toInt()
        val list = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        @Suppress("UNCHECKED_CAST", "DEPRECATION")
        val options = arguments?.getSerializable(KEY_OPTIONS) as? ArrayList<BottomSheetOption> ?: arrayListOf()
        options.forEach { option ->
            list.addView(TextView(context).apply {
                setText(option.text)
                gravity = Gravity.CENTER_VERTICAL
                setPadding(padding, padding, padding, padding)
                compoundDrawablePadding = padding
                // The icon goes on the start side, so it is on the right in right-to-left layouts.
                setCompoundDrawablesRelativeWithIntrinsicBounds(option.icon, 0, 0, 0)
                setOnClickListener { onOptionSelected(option) }
            })
        }
        return list
    }

    private fun onOptionSelected(option: BottomSheetOption) {
        // Scoped to the activity, so this is the same instance the opener observes.
        ViewModelProvider(requireActivity() as FragmentActivity)
            .get(BottomSheetOptionsViewModel::class.java)
            .options.value = option.text
        dismiss()
    }

    companion object {
        private const val KEY_OPTIONS = "options"

        fun newInstance(options: ArrayList<BottomSheetOption>) = BottomSheetOptionsFragment().apply {
            arguments = Bundle().apply { putSerializable(KEY_OPTIONS, options) }
        }

        fun create(options: ArrayList<BottomSheetOption>) = newInstance(options)
    }
}

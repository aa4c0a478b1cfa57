package pickers

import app.cardpicker.CardPicker

interface BasePicker {

    /**
     * A picker listener that ignores moves; only selections and the list ends matter.
     */
    interface Listener<X> : CardPicker.Listener<X> {
        override fun onItemMoved() {}
    }
}

package pickers

import app.alvibex.AlviBex

interface BasePicker {

    /**
     * A picker listener that ignores moves; only selections and the list ends matter.
     */
    interface Listener<X> : AlviBex.Listener<X> {
        override fun onItemMoved() {}
    }
}

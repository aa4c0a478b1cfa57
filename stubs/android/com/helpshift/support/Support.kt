// Stand-in for the Helpshift support SDK (com.helpshift.support.Support; only an old 4.9.1 AAR built on
// android.support is served): the two calls the support screen makes. The SDK's own FAQ and conversation
// screens are remote content, so here they open nothing.
package com.helpshift.support

import android.app.Activity

object Support {
    @JvmStatic
    fun showFAQs(activity: Activity, config: Map<String, Any>) {}

    @JvmStatic
    fun showConversation(activity: Activity, config: Map<String, Any>) {}
}

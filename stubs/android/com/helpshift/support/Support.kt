// Stand-in for the Helpshift support SDK (com.helpshift.support.Support; only an old 4.9.1 AAR built on
// android.support is served): the two calls the support screen makes. The SDK's own FAQ and conversation
// screens are remote content, so here each shows a plain dialog titled with the page asked for, listing
// the config the app passed.
package com.helpshift.support

import android.app.Activity
import android.app.AlertDialog

object Support {
    @JvmStatic
    fun showFAQs(activity: Activity, config: Map<String, Any>) = show(activity, "FAQ", config)

    @JvmStatic
    fun showConversation(activity: Activity, config: Map<String, Any>) = show(activity, "Conversation", config)

    private fun show(activity: Activity, page: String, config: Map<String, Any>) {
        AlertDialog.Builder(activity).setTitle(page)
            .setMessage(config.entries.joinToString("\n") { "${it.key}: ${it.value}" })
            .setPositiveButton(android.R.string.ok, null).show()
    }
}

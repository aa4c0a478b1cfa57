/*
 * Shows HTML in a WebView, taken either from an inline string passed as content or from a file in
 * the app's assets passed as filename. When both are given, content is used. The WebView stays
 * invisible until a page finishes loading. Links the page navigates to are handed to external
 * activities: tel: links open the dialer, and anything else goes to an ACTION_VIEW intent.
 */
package app.screens

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import app.payment2.BasePaymentController
import app.resources.ViewIds
import com.google.android.material.appbar.MaterialToolbar
import com.passportparking.mobile.parkwhiteplains.R
import java.io.IOException
import timber.log.Timber

class WebViewController : BasePaymentController {

    override val tag: String = "webview"

    constructor() : super()

    /**
     * Conductor recreates controllers through this Bundle constructor, so the content or filename
     * survives in args.
     */
    constructor(args: Bundle) : super(args)


    override fun onViewBound(view: View) {
        super.onViewBound(view)
        val toolbar = view.findViewById<View>(ViewIds.toolbar) as MaterialToolbar
        setupToolbar(toolbar)

        (view.findViewById<View>(ViewIds.webView) as WebView).visibility = View.INVISIBLE
        (view.findViewById<View>(ViewIds.webView) as WebView).webViewClient =
                object : WebViewClient() {
                    override fun onPageFinished(view: WebView?, url: String?) {
                        super.onPageFinished(view, url)
                        // The view passed in is the WebView itself, and findViewById also matches
                        // a view's own id, so this makes that WebView visible.
                        view?.findViewById<WebView>(ViewIds.webView)?.visibility = View.VISIBLE
                    }

                    // Returning true stops the WebView from loading the URL itself; the dial
                    // intent goes through the controller's startActivity, and the other intent
                    // goes through the WebView's context.
                    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                        if (url.startsWith("tel:")) {
                            val intent = Intent(Intent.ACTION_DIAL, Uri.parse(url))
                            startActivity(intent)
                        } else {
                            view.context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                        }
                        return true
                    }
                }

        // content takes precedence when both keys exist, and a null content string is replaced by
        // an empty string.
        if (args.containsKey("content")) {
            (view.findViewById<View>(ViewIds.webView) as WebView).loadDataWithBaseURL(null, args.getString("content")
                    ?: "", "text/html; charset=utf-8", null, null)
        } else if (args.containsKey("filename")) {
            try {
                (view.findViewById<View>(ViewIds.webView) as WebView).loadUrl("file:///android_asset/" + args
                        .getString("filename"))
            } catch (e: IOException) {
                Timber.e(e)
            }
        }
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View {
        return inflater.inflate(R.layout.view_web, container, false)
    }

    companion object {

        /**
         * Only non-null arguments are stored, so passing neither leaves the bundle empty and
         * onViewBound loads nothing.
         */
        fun newInstance(content: String? = null, filename: String? = null): WebViewController {
            val args = Bundle()
            filename?.apply {
                args.putString("filename", filename)
            }
            content?.apply {
                args.putString("content", content)
            }
            return WebViewController(args)
        }

    }
}

/*
 * Runs a travel portal inside one activity built from WebViews. A fixed base tab at index 0 shows
 * an embedded flight-search widget or a page picked from a menu, and pages that open new windows
 * get popup tabs added after it. webViews and tabButtons are parallel lists kept index-aligned,
 * and currentTabIndex points into them. Every add, close and reset ends in switchToTab, which sets
 * visibility, button colours and the close button from the current index. The menus and the logo
 * go through resetToHome or loadInMainTab, which close every popup and wipe cookies, cache and web
 * storage before loading the base tab.
 */
package com.valdara.app

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.os.Message
import android.view.Gravity
import android.view.View
import android.view.Window
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import java.net.URISyntaxException

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

/**
 * The view fields are lateinit and assigned in onCreate, so no tab method may run before onCreate
 * has found them.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var webViewContainer: FrameLayout
    private lateinit var tabContainer: LinearLayout
    private lateinit var btnCloseTab: Button

    /**
     * Parallel to tabButtons: index i in both lists is the same tab, and index 0 is always the
     * base search WebView.
     */
    private val webViews = mutableListOf<WebView>()
    /**
     * Entry 0 is a button that is never added to tabContainer; it only keeps indices aligned with
     * webViews, and switchToTab never styles it.
     */
    private val tabButtons = mutableListOf<Button>()
    /**
     * Only switchToTab writes this, after its range check, so it stays a valid index into
     * webViews.
     */
    private var currentTabIndex = 0
    /**
     * Numbers popup titles; it only rises as popups open and returns to zero on resetToHome or
     * loadInMainTab, so closing one tab does not renumber the others.
     */
    private var popupCount = 0

    /**
     * Page that resetToHome loads into the base tab; the async loader script fills the widget div,
     * which needs the JavaScript and DOM storage that setupWebView turns on.
     */
    private val widgetHtml = """<!DOCTYPE html>
<html>
<head>
    <meta name="viewport" content="width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no">
    <style>
        body, html { margin: 0; padding: 0; height: 100%; background: #F4F6F9; }
        .widget-container { padding: 12px; }
    </style>
</head>
<body>
    <div class="widget-container">
        <div data-skyscanner-widget="FlightSearchWidget"
             data-locale="en-US"
             data-market="CA"
             data-currency="CAD"
             data-media-partner-id="MEDIA_PARTNER_ID"
             data-hide-powered-by="true"
             data-z-index="1"></div>
        <script src="https://widgets.skyscanner.net/widget-server/js/loader.js" async></script>
    </div>
</body>
</html>"""

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        // The wipe below runs before any WebView exists, so its loop does nothing here and only
        // cookies and web storage are cleared.
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Purge all cookies and cache immediately
        wipeAllIncognitoData()

        webViewContainer = findViewById(R.id.webViewContainer)
        tabContainer = findViewById(R.id.tabContainer)
        btnCloseTab = findViewById(R.id.btnCloseTab)

        val mainLayout = findViewById<LinearLayout>(R.id.mainLayout)
        // Pads the root layout by the system bar insets so the tabs and web content are not drawn
        // under the status or navigation bars; the insets are returned unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(mainLayout) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        val imgLogo = findViewById<ImageView>(R.id.imgLogo)
        // The logo and the Flights tab both return to the widget page through resetToHome.
        imgLogo.setOnClickListener {
            resetToHome()
        }

        // X button closes the current popup tab
        btnCloseTab.setOnClickListener {
            closeTab(currentTabIndex)
        }

        findViewById<Button>(R.id.tabFlights).setOnClickListener {
            resetToHome()
        }

        findViewById<Button>(R.id.tabDeals).setOnClickListener {
            openDealsMenu()
        }

        findViewById<Button>(R.id.tabInsurance).setOnClickListener {
            openInsuranceMenu()
        }

        findViewById<Button>(R.id.tabContact).setOnClickListener {
            openContactMenu()
        }

        // Single base webview
        createBaseSearchWebView()
        // Order matters: resetToHome loads into webViews[0], which createBaseSearchWebView has
        // just added.
        resetToHome()
    }

    /**
     * Base and popup WebViews get the same setup; multiple-window support plus automatic window
     * opening route window.open and new-window links to onCreateWindow below instead of loading
     * them in place.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView(webView: WebView) {
        val settings = webView.settings

        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.databaseEnabled = true
        settings.setSupportMultipleWindows(true)
        settings.javaScriptCanOpenWindowsAutomatically = true

        // Ensure NO LEFTOVER CACHE, HISTORY, OR LOGINS
        settings.cacheMode = WebSettings.LOAD_NO_CACHE
        settings.saveFormData = false
        // With LOAD_NO_CACHE set above, the tab loads pages from the network rather than from the
        // cache.
        webView.clearCache(true)
        webView.clearHistory()
        webView.clearFormData()
        webView.clearSslPreferences()

        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                // A null request yields the string "null", which matches no prefix and falls
                // through to an in-place load.
                val url = request?.url.toString()
                // Hand WhatsApp, intent, phone and e-mail links to external apps; load everything else here
                if (url.startsWith("whatsapp://") || url.startsWith("intent://") || url.startsWith("tel:") || url.startsWith("mailto:")) {
                    // Failures to resolve the intent are handled inside safeOpenIntent. Returning
                    // true stops the WebView from trying to load a scheme it cannot display.
                    // parseUri gives the plain view intent for WhatsApp, phone and e-mail links, and the
                    // intent that an intent:// link describes, which may only reach browsable activities,
                    // as from a browser. A malformed intent:// link is handed on as a plain view.
                    val intent = try {
                        Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                    } catch (_: URISyntaxException) {
                        Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    }
                    // Clearing component and selector leaves the intent to resolve only by action,
                    // data and categories, so the link cannot name a particular activity; apply
                    // changes intent itself.
                    if (url.startsWith("intent://")) intent.apply { addCategory(Intent.CATEGORY_BROWSABLE); component = null; selector = null }
                    safeOpenIntent(intent)
                    return true
                }
                // false lets the WebView load http, https and any other scheme on its own.
                return false
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            override fun onCreateWindow(
                view: WebView?,
                isDialog: Boolean,
                isUserGesture: Boolean,
                resultMsg: Message?
            ): Boolean {
                // The count goes up before the title is built, so the first popup after a reset is
                // titled Option 1.
                popupCount++
                addNewTab("✈️ Option $popupCount", resultMsg)
                // Returning true commits to delivering a WebView through resultMsg, which
                // addNewTab does.
                return true
            }

            // Called when window.close() is called inside a webview
            override fun onCloseWindow(window: WebView) {
                // indexOf gives -1 for a view not in the list, which the guard below also rejects.
                val index = webViews.indexOf(window)
                // Guard: only close popup tabs, never the base search tab
                if (index > 0) closeTab(index)
            }
        }
    }

    /**
     * Clears per-view cache, history, form data and SSL choices on every open WebView, then
     * cookies and web storage, which are shared by every tab at once; flush persists the emptied
     * cookie store.
     */
    private fun wipeAllIncognitoData() {
        // Clear all webviews
        for (wv in webViews) {
            wv.clearCache(true)
            wv.clearHistory()
            wv.clearFormData()
            wv.clearSslPreferences()
        }

        // Wipe app-wide cookies
        CookieManager.getInstance().removeAllCookies(null)
        CookieManager.getInstance().flush()

        // Wipe local storage (IndexedDB, LocalStorage)
        WebStorage.getInstance().deleteAllData()
    }

    /**
     * Must run once, before any addNewTab, so the base view sits at index 0 in both lists; the
     * placeholder Button keeps tabButtons as long as webViews.
     */
    private fun createBaseSearchWebView() {
        val searchWebView = WebView(this)
        setupWebView(searchWebView)
        searchWebView.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        webViewContainer.addView(searchWebView)
        webViews.add(searchWebView)
        tabButtons.add(Button(this)) // Placeholder for index 0
    }

    /**
     * Appends a popup tab at the end of both lists, hands its WebView to the opening page through
     * resultMsg, then shows it.
     */
    private fun addNewTab(title: String, resultMsg: Message?) {
        val newWebView = WebView(this)
        setupWebView(newWebView)

        newWebView.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )

        webViewContainer.addView(newWebView)
        webViews.add(newWebView)

        // With the base tab and two popups open, the list holds 3 after the add, so newIndex is 2.
        val newIndex = webViews.size - 1

        val tabBtn = Button(this).apply {
            text = title
            isAllCaps = false
            textSize = 11f
            setTypeface(null, Typeface.BOLD)
            setPadding(28, 0, 28, 0)
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT
            ).apply { setMargins(0, 0, 8, 0) }
            setOnClickListener {
                // Resolve current index dynamically so it stays correct after closures
                val idx = webViews.indexOf(newWebView)
                switchToTab(idx)
            }
        }
        tabContainer.addView(tabBtn)
        tabButtons.add(tabBtn)

        if (resultMsg != null) {
            // The window-creation message carries a WebViewTransport; setting its webView and
            // sending the message lets the opener load its popup into the new view. With a null
            // message the tab stays blank.
            val transport = resultMsg.obj as WebView.WebViewTransport
            transport.webView = newWebView
            resultMsg.sendToTarget()
        }

        switchToTab(newIndex)
    }

    /**
     * Out-of-range indices return without changing anything. Only the chosen WebView stays visible
     * and the rest are GONE, so the FrameLayout shows one tab.
     */
    private fun switchToTab(index: Int) {
        if (index < 0 || index >= webViews.size) return
        currentTabIndex = index

        for (i in webViews.indices) {
            webViews[i].visibility = if (i == index) View.VISIBLE else View.GONE
            // Index 0 is skipped because its button is the unattached placeholder; the size check
            // covers the two lists differing in length.
            if (i > 0 && i < tabButtons.size) {
                if (i == index) {
                    tabButtons[i].setBackgroundColor(Color.parseColor("#FF6B00"))
                    tabButtons[i].setTextColor(Color.WHITE)
                } else {
                    tabButtons[i].setBackgroundColor(Color.parseColor("#003366"))
                    tabButtons[i].setTextColor(Color.parseColor("#B0BEC5"))
                }
            }
        }

        // Show X only on popup tabs, hide on base search tab
        btnCloseTab.visibility = if (index > 0) View.VISIBLE else View.GONE
    }

    private fun closeTab(index: Int) {
        // Guard: never close the base search tab (index 0)
        if (index <= 0 || index >= webViews.size) return
        // The view is detached before destroy, and both lists drop the same index so they stay
        // aligned.
        val wv = webViews[index]
        wv.clearCache(true)
        wv.clearHistory()
        webViewContainer.removeView(wv)
        wv.destroy()
        webViews.removeAt(index)

        val btn = tabButtons[index]
        tabContainer.removeView(btn)
        // For the switch below, with tabs 0 to 3 and current 2: closing 3 keeps 2, closing 2 shows
        // 1, and closing 1 sets current to 1, the same view one index lower.
        tabButtons.removeAt(index)

        // Closing the current tab shows the one before it (index is at least 1, so index - 1 is
        // valid); closing another tab keeps the current one, one lower if it came after the closed tab.
        switchToTab(if (index <= currentTabIndex) currentTabIndex - 1 else currentTabIndex)
    }

    /**
     * Popups are closed from the last index down, so each closeTab removes the current end and no
     * index shifts under the loop.
     */
    private fun resetToHome() {
        while (webViews.size > 1) {
            closeTab(webViews.size - 1)
        }
        popupCount = 0
        wipeAllIncognitoData() // Force erase previous searches/trackers
        // Loading with an https base URL gives the widget page that origin, so its script and
        // relative requests resolve against that site.
        webViews[0].loadDataWithBaseURL("https://travel-portal.example", widgetHtml, "text/html", "UTF-8", null)
        switchToTab(0)
    }

    /**
     * Only ActivityNotFoundException is caught, and it is shown as a short toast.
     */
    private fun safeOpenIntent(intent: Intent) {
        try {
            startActivity(intent)
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(this, "No supported app found for this action.", Toast.LENGTH_SHORT).show()
        }
    }

    // --- TAB MENUS ---
    
    private fun openInsuranceMenu() {
        // Each pair is a label and the action run after the dialog closes; every plan opens in the
        // base tab.
        val options = listOf(
            "🎓 International Students" to { loadInMainTab("https://rimi-forms.policy-dashboard.com/en/rimissis?&sales_channel=online&tracking_code=TRACKING_CODE") },
            "🍁 Canadian Travelers" to { loadInMainTab("https://rimi-forms.policy-dashboard.com/en/rimicanuckvoyage?&sales_channel=online&tracking_code=TRACKING_CODE") },
            "👨‍👩‍👧‍👦 Super Visa / Visitors" to { loadInMainTab("https://rimi-forms.policy-dashboard.com/en/rimivisitorstocanada?&sales_channel=online&tracking_code=TRACKING_CODE") }
        )
        showBottomMenu("Select Insurance Plan", options)
    }

    private fun openDealsMenu() {
        // Each deal page replaces whatever the base tab shows, after popups are closed and storage
        // wiped.
        val options = listOf(
            "✈️ Airline Discount Codes" to { loadInMainTab("https://travel-portal.example/best-flight-search-engines/") },
            "🎒 Travel Products" to { loadInMainTab("https://travel-portal.example/economy-class-comfort-products/") },
            "🎫 Airline Vouchers" to { loadInMainTab("https://travel-portal.example/sell-airline-voucher/") }
        )
        showBottomMenu("Deals & Offers", options)
    }

    private fun openContactMenu() {
        // The chat, phone and e-mail entries leave the app through safeOpenIntent; ACTION_DIAL
        // opens the dialer with the number filled in, and SENDTO with mailto limits handlers to
        // e-mail apps. The last entry loads in the base tab.
        val options = listOf(
            "💬 WhatsApp" to { safeOpenIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/message/EXAMPLEID"))) },
            "📞 Call 555-010-0199" to { safeOpenIntent(Intent(Intent.ACTION_DIAL, Uri.parse("tel:5550100199"))) },
            "✉️ Email Us" to { safeOpenIntent(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:info@travel-portal.example"))) },
            "📄 Privacy Policy" to { loadInMainTab("https://travel-portal.example/privacy-policy/") }
        )
        showBottomMenu("Information & Contact", options)
    }

    /**
     * Same steps as resetToHome, but the base tab loads a URL instead of the widget page; wiping
     * before loadUrl starts the page without cookies or stored data from earlier visits.
     */
    private fun loadInMainTab(url: String) {
        // Close all popup tabs first — guard in closeTab prevents touching base tab
        while (webViews.size > 1) {
            closeTab(webViews.size - 1)
        }
        popupCount = 0
        wipeAllIncognitoData()
        webViews[0].loadUrl(url)
        switchToTab(0)
    }

    /**
     * Builds a dialog with no title bar in code: a title line, then a scrollable column with one
     * button per item in list order, in a full-width window pinned to the bottom.
     */
    private fun showBottomMenu(titleText: String, items: List<Pair<String, () -> Unit>>) {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        
        val container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(50, 50, 50, 50)
            setBackgroundColor(Color.parseColor("#F4F6F9"))
        }

        val title = TextView(this).apply {
            text = titleText
            textSize = 16f
            setTextColor(Color.parseColor("#001F3F"))
            setTypeface(null, Typeface.BOLD)
            setPadding(0, 0, 0, 32)
        }
        container.addView(title)

        val scrollView = ScrollView(this)
        val scrollLayout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
        }

        for (item in items) {
            val btn = Button(this).apply {
                text = item.first
                isAllCaps = false
                textSize = 14f
                setTypeface(null, Typeface.BOLD)
                gravity = Gravity.START or Gravity.CENTER_VERTICAL
                setPadding(36, 28, 36, 28)
                setTextColor(Color.WHITE)
                setBackgroundColor(Color.parseColor("#003366"))
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    setMargins(0, 0, 0, 20)
                }
                setOnClickListener {
                    // The dialog is dismissed before the action runs, so it is gone when the
                    // action opens another app or loads a page.
                    dialog.dismiss()
                    item.second()
                }
            }
            scrollLayout.addView(btn)
        }
        scrollView.addView(scrollLayout)
        container.addView(scrollView)

        dialog.setContentView(container)
        dialog.window?.setLayout(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        dialog.window?.setGravity(Gravity.BOTTOM)
        dialog.show()
    }

    override fun onStop() {
        // Runs each time the activity leaves the screen, so cookies and storage are empty when the
        // user returns, while open pages stay loaded in their views.
        super.onStop()
        wipeAllIncognitoData() // Wipe everything when app goes to background
    }

    override fun onDestroy() {
        // The wipe runs first, while the WebViews still exist to have their caches cleared.
        wipeAllIncognitoData() // Final privacy wipe
        // Every web view is detached, then torn down, as in closeTab.
        webViews.forEach { webViewContainer.removeView(it); it.destroy() }
        super.onDestroy()
    }

    override fun onBackPressed() {
        // currentTabIndex is only set by switchToTab after a bounds check, and every close
        // switches to a tab that is still open, so this lookup stays in range.
        val currentWebView = webViews[currentTabIndex]
        // Back walks the current tab's history first, then closes a popup tab, and only on the
        // base tab with no history falls to the default handling.
        when {
            currentWebView.canGoBack() -> currentWebView.goBack()
            currentTabIndex > 0        -> closeTab(currentTabIndex)
            else                       -> super.onBackPressed()
        }
    }
}

/*
 * Robolectric tests that start the app's launcher activity and drive its header tabs, popup
 * WebView tabs, dialog menus, link handling, back navigation and cookie wiping. Each test gets a
 * fresh activity from launchController. It reads the screen through buttonsShown and webViews, and
 * fakes a page's window.open with openPopup. Clicks go through click, which idles the main looper
 * so that posted work finishes before the asserts run. In every test the first child of the
 * WebView container is the base tab, and any later children are popups in the order they opened.
 */
package com.valdara.app

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Starts the activity that the manifest names for MAIN/LAUNCHER, as Android does. */
fun launchController(): ActivityController<Activity> {
    val app = RuntimeEnvironment.getApplication()
    // The launch intent is resolved from the manifest's MAIN/LAUNCHER entry, and the non-null
    // assertion fails the test if no such entry exists.
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    @Suppress("UNCHECKED_CAST")
    val activityClass = Class.forName(intent.component!!.className) as Class<Activity>
    // setup() takes the activity through create, start, resume and visible, so the tests begin
    // with a fully shown screen.
    return Robolectric.buildActivity(activityClass, intent).setup()
}

/**
 * Walks the tree depth first and returns button texts in child order. A view that is not shown is
 * skipped together with its whole subtree, because isShown also checks the view's ancestors.
 */
fun buttonsShown(view: View): List<String> = when {
    !view.isShown -> emptyList()
    view is Button -> listOf(view.text.toString())
    view is ViewGroup -> (0 until view.childCount).flatMap { buttonsShown(view.getChildAt(it)) }
    else -> emptyList()
}

/**
 * Casts every child of the container to WebView, so any other view type placed there throws
 * ClassCastException. The list order follows child order.
 */
fun webViews(activity: Activity): List<WebView> {
    val container = activity.findViewById<FrameLayout>(R.id.webViewContainer)
    return (0 until container.childCount).map { container.getChildAt(it) as WebView }
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val site = "https://travel-portal.example"

    /**
     * Idling the main looper runs anything the click handler posted before the caller asserts.
     */
    private fun click(activity: Activity, id: Int) {
        activity.findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Checks only the button's own visibility, not its ancestors', unlike buttonsShown.
     */
    private fun closeShown(activity: Activity) = activity.findViewById<View>(R.id.btnCloseTab).visibility == View.VISIBLE

    /** A page's window.open(): WebView calls onCreateWindow with a message that carries a transport. */
    private fun openPopup(activity: Activity): WebView {
        val opener = webViews(activity)[0]
        // The transport starts empty and is filled with the new WebView by the chrome client
        // inside onCreateWindow.
        val transport = opener.WebViewTransport()
        val message = Message.obtain(Handler(Looper.getMainLooper()), 0, transport)
        // The call must return true, which means the client accepted the new window.
        assertTrue(shadowOf(opener).webChromeClient.onCreateWindow(opener, false, true, message))
        shadowOf(Looper.getMainLooper()).idle()
        // This is read only after idling, so a WebView that the client set on the transport is
        // visible to the test.
        return transport.webView
    }

    /** Opens a header tab's menu; checks its title and returns the dialog and its item buttons. */
    private fun openMenu(activity: Activity, tabId: Int, title: String): Pair<Dialog, List<Button>> {
        click(activity, tabId)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        val views = mutableListOf<View>()
        fun walk(view: View) {
            views += view
            if (view is ViewGroup) (0 until view.childCount).forEach { walk(view.getChildAt(it)) }
        }
        // Collects the whole dialog view tree, starting from the decor view.
        walk(dialog.window!!.decorView)
        // Button extends TextView, so buttons are excluded to make sure the title match comes from
        // a plain label.
        assertTrue(views.any { it is TextView && it !is Button && it.text == title })
        // The buttons are returned in tree order, so each index matches the menu item's position.
        return dialog to views.filterIsInstance<Button>()
    }

    private fun linkIsOverridden(webView: WebView, url: String): Boolean {
        // Every method called on the proxy returns the parsed Uri, which fits getUrl. This works
        // as long as the client under test reads only that method.
        val request = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, _, _ ->
            Uri.parse(url)
        } as WebResourceRequest
        return shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, request)
    }

    @Test
    fun startShowsHeaderAndWidgetPage() {
        val activity = launchController().get()
        // The four header buttons must appear exactly, in this order, with no other visible button
        // on screen.
        assertEquals(listOf("Flights", "Deals", "Insurance", "Contact"), buttonsShown(activity.window.decorView))
        assertFalse(closeShown(activity))
        // single() also asserts that exactly one WebView exists at start.
        val page = shadowOf(webViews(activity).single()).lastLoadDataWithBaseURL
        assertEquals(site, page.baseUrl)
        assertTrue(page.data.contains("FlightSearchWidget"))
    }

    @Test
    fun logoAndFlightsCloseEveryPopupAndReloadTheWidget() {
        val activity = launchController().get()
        // The logo and the Flights tab both run the same scenario, closing two popups at once.
        for (id in listOf(R.id.imgLogo, R.id.tabFlights)) {
            openPopup(activity)
            openPopup(activity)
            val before = shadowOf(webViews(activity)[0]).lastLoadDataWithBaseURL
            click(activity, id)
            val base = webViews(activity).single()
            // assertNotSame compares identities, so this passes even when the same HTML is loaded
            // again, as long as a new load was recorded.
            assertNotSame(before, shadowOf(base).lastLoadDataWithBaseURL)
            assertEquals(View.VISIBLE, base.visibility)
            assertEquals(0, activity.findViewById<LinearLayout>(R.id.tabContainer).childCount)
            assertFalse(closeShown(activity))
            // the next popup counts from 1 again
            openPopup(activity)
            assertEquals(listOf("✈️ Option 1"), buttonsShown(activity.findViewById(R.id.tabContainer)))
            // Clicking again removes the popup so the next loop pass starts from one base tab.
            click(activity, id)
        }
    }

    @Test
    fun dealsAndInsuranceItemsLoadTheirPagesInTheBaseTab() {
        val activity = launchController().get()
        // Maps each tab id to its dialog title and to URL fragments listed in menu item order.
        val menus = mapOf(
            R.id.tabDeals to ("Deals & Offers" to listOf("best-flight-search-engines", "economy-class-comfort-products", "sell-airline-voucher")),
            R.id.tabInsurance to ("Select Insurance Plan" to listOf("/rimissis?", "/rimicanuckvoyage?", "/rimivisitorstocanada?"))
        )
        for ((tabId, menu) in menus) {
            for ((index, page) in menu.second.withIndex()) {
                // A popup is opened first so the test can check that choosing an item also closes
                // every popup, leaving one WebView.
                openPopup(activity)
                val (dialog, items) = openMenu(activity, tabId, menu.first)
                assertEquals(3, items.size)
                items[index].performClick()
                shadowOf(Looper.getMainLooper()).idle()
                assertFalse(dialog.isShowing)
                val base = webViews(activity).single()
                assertTrue(shadowOf(base).lastLoadedUrl.contains(page))
                assertFalse(closeShown(activity))
            }
        }
    }

    @Test
    fun contactItemsGoToOtherAppsOrShowTheToast() {
        val activity = launchController().get()
        val contact = "Information & Contact"
        val expected = listOf(
            Intent.ACTION_VIEW to "https://wa.me/message/EXAMPLEID",
            Intent.ACTION_DIAL to "tel:5550100199",
            Intent.ACTION_SENDTO to "mailto:info@travel-portal.example"
        )
        for ((index, intent) in expected.withIndex()) {
            openMenu(activity, R.id.tabContact, contact).second[index].performClick()
            // nextStartedActivity removes the intent from the queue, so each pass sees only its
            // own click.
            val started = shadowOf(activity).nextStartedActivity
            assertEquals(intent, started.action to started.dataString)
        }
        // With activity checking on, a start with no matching activity throws, so the app's
        // fallback toast path runs.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        openMenu(activity, R.id.tabContact, contact).second[1].performClick()
        assertEquals("No supported app found for this action.", ShadowToast.getTextOfLatestToast())

        // The fourth contact item loads the privacy page in the base tab instead of starting
        // another app.
        openMenu(activity, R.id.tabContact, contact).second[3].performClick()
        assertEquals("$site/privacy-policy/", shadowOf(webViews(activity)[0]).lastLoadedUrl)
    }

    @Test
    fun popupTabsOpenSwitchAndClose() {
        val activity = launchController().get()
        val tabs = activity.findViewById<LinearLayout>(R.id.tabContainer)
        val first = openPopup(activity)
        openPopup(activity)
        assertEquals(listOf("✈️ Option 1", "✈️ Option 2"), buttonsShown(tabs))
        // Three WebViews exist here: the base plus two popups, and only the newest is visible.
        assertEquals(listOf(View.GONE, View.GONE, View.VISIBLE), webViews(activity).map { it.visibility })
        assertTrue(closeShown(activity))

        // X closes the current popup and shows the tab before it
        click(activity, R.id.btnCloseTab)
        assertEquals(listOf(View.GONE, View.VISIBLE), webViews(activity).map { it.visibility })
        assertTrue(closeShown(activity))

        val third = openPopup(activity)
        // After Option 2 is closed, the next popup is numbered 3. Numbers are not reused until the
        // logo or Flights resets them.
        assertEquals(listOf("✈️ Option 1", "✈️ Option 3"), buttonsShown(tabs))
        tabs.getChildAt(0).performClick()
        assertEquals(View.VISIBLE, first.visibility)
        assertEquals(View.GONE, third.visibility)
        tabs.getChildAt(1).performClick()
        assertEquals(View.VISIBLE, third.visibility)

        // window.close(): a popup closes its own tab, the base tab stays
        val chrome = shadowOf(third).webChromeClient
        // The popup closes itself, while the second call on the base tab must leave it in place.
        chrome.onCloseWindow(third)
        chrome.onCloseWindow(webViews(activity)[0])
        // The base tab and the first popup remain, in their original order.
        assertEquals(listOf(webViews(activity)[0], first), webViews(activity))
        assertEquals(listOf("✈️ Option 1"), buttonsShown(tabs))
    }

    @Test
    fun outsideSchemesGoToOtherAppsAndWebLinksLoadHere() {
        val activity = launchController().get()
        for (webView in listOf(webViews(activity)[0], openPopup(activity))) {
            for (url in listOf("whatsapp://send?text=hi", "tel:5550100199", "mailto:a@b.example")) {
                assertTrue(linkIsOverridden(webView, url))
                // The started intent carries the link unchanged as its data.
                assertEquals(url, shadowOf(activity).nextStartedActivity.dataString)
            }
            // an intent:// link goes to the data and app that it names
            assertTrue(linkIsOverridden(webView, "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end"))
            val started = shadowOf(activity).nextStartedActivity
            // The fragment's scheme replaces intent:, and the package entry becomes the intent's
            // target package.
            assertEquals("zxing://scan/" to "com.example.scanner", started.dataString to started.`package`)
            // Returning false leaves an ordinary site link to load inside the WebView, and the
            // null check confirms no app was started.
            assertFalse(linkIsOverridden(webView, "$site/deals/"))
            assertNull(shadowOf(activity).nextStartedActivity)
        }
    }

    @Test
    fun backGoesBackThenClosesPopupThenLeaves() {
        val activity = launchController().get()
        val base = webViews(activity)[0]
        shadowOf(base).pushEntryToHistory("$site/a/")
        shadowOf(base).pushEntryToHistory("$site/b/")
        // Shadow history is [a, b] at b, so back goes to a, after which the base tab can no longer
        // go back.
        activity.onBackPressed()
        assertEquals("$site/a/", base.url)

        openPopup(activity)
        // The popup has no history, so back closes it instead of leaving.
        activity.onBackPressed()
        assertEquals(1, webViews(activity).size)
        assertFalse(activity.isFinishing)

        // With one tab left and no history, back finishes the activity.
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun cookiesAreWipedOnStopOnHomeAndAtStart() {
        val cookies = CookieManager.getInstance()
        val controller = launchController()
        cookies.setCookie(site, "search=YYZ")
        // Stopping the activity must wipe the cookie set just before.
        controller.pause().stop()
        assertNull(cookies.getCookie(site))

        controller.start().resume()
        cookies.setCookie(site, "search=YYZ")
        click(controller.get(), R.id.imgLogo)
        assertNull(cookies.getCookie(site))

        cookies.setCookie(site, "search=YYZ")
        // CookieManager is a shared instance, so a new launch in the same test must also clear the
        // cookie left from before.
        launchController()
        assertNull(cookies.getCookie(site))
    }
}

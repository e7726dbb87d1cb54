package com.valdara.app

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Not a test: the README's start command. Starts the launcher activity and prints what the screen shows. */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        // Launches through the same launcher intent as the tests, so it shows what a user's launch
        // shows.
        val activity = launchController().get()
        val closeTab = activity.findViewById<android.view.View>(R.id.btnCloseTab)
        println("Started ${activity.javaClass.name}")
        println("Buttons shown: ${buttonsShown(activity.window.decorView).joinToString(" · ")}")
        println("Close-tab X shown: ${closeTab.isShown}")
        val page = shadowOf(webViews(activity)[0]).lastLoadDataWithBaseURL
        // Only the length is printed, not the page itself, which can be long.
        println("Base tab loaded: ${page.mimeType} page with base URL ${page.baseUrl} (${page.data.length} chars)")
    }
}

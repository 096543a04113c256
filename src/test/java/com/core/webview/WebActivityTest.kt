/*
 * Robolectric tests for WebActivity. The start test chains MainActivity into WebActivity and
 * checks the loaded URL, WebView settings and push registration. The other tests call the
 * WebView's chrome and view clients directly to check the progress spinner, the notification
 * permission request, the file chooser, cookie persistence and back navigation. Call launch first,
 * because web and page always read the current activity a.
 */
package com.core.webview

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Activity.*
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.*
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.preference.PreferenceManager
import com.pushexpress.sdk.main.SdkPushExpress
import java.lang.reflect.Proxy
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebActivityTest {
    private lateinit var a: WebActivity
    /**
     * This assumes WebActivity places its WebView as the first child of clView.
     */
    private val web get() = a.findViewById<ConstraintLayout>(R.id.clView).getChildAt(0) as WebView
    private val page get() = shadowOf(web)

    private fun launch(intent: Intent = Intent()) {
        a = Robolectric.buildActivity(WebActivity::class.java, intent).setup().get()
    }

    @Test
    fun start() {
        // These values exercise encoding: a space becomes "+", "&" becomes "%26", and fields left
        // unset show up as empty parameters in the expected URL.
        DataCommon.instance = DataCommon().apply { uid_id = "u 1"; ads_id = "a&b"; nm_5 = "5" }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(main.isFinishing)
        val next = shadowOf(main).nextStartedActivity
        assertEquals(WebActivity::class.java.name, next.component?.className)
        launch(next)
        println("WebView loaded " + page.lastLoadedUrl)
        // The same install id from the default preferences is expected both as the URL path
        // segment and as the push external id.
        val id = getInstallId(PreferenceManager.getDefaultSharedPreferences(a))
        assertEquals("http://localhost:8080/$id?uid_id=u+1&ads_id=a%26b&utm_camp=&nm_full=&nm_1=&nm_2=&nm_3=&nm_4=&nm_5=5",
            page.lastLoadedUrl)
        assertTrue(web.settings.run { javaScriptEnabled && domStorageEnabled && allowFileAccess })
        assertEquals(id, SdkPushExpress.installExternalId)
        assertEquals(a.getString(R.string.pushexpress_id), SdkPushExpress.appId)
        assertTrue(SdkPushExpress.isActive)
    }

    @Test
    fun fullProgress() {
        launch()
        // Full progress must hide the spinner and request POST_NOTIFICATIONS. After the permission
        // is granted, a fresh launch must request nothing.
        page.webChromeClient.onProgressChanged(web, 100)
        assertEquals(View.GONE, a.findViewById<View>(R.id.clProgress).visibility)
        assertArrayEquals(arrayOf(POST_NOTIFICATIONS), shadowOf(a).lastRequestedPermission.requestedPermissions)
        shadowOf(a.application).grantPermissions(POST_NOTIFICATIONS)
        launch()
        page.webChromeClient.onProgressChanged(web, 100)
        assertNull(shadowOf(a).lastRequestedPermission)
    }

    @Test
    fun fileChooser() {
        // Stands in for the device's WebView provider.
        val types = arrayOf("", "\$Statics").map { Class.forName("android.webkit.WebViewFactoryProvider$it") }
        val provider = Proxy.newProxyInstance(javaClass.classLoader, types.toTypedArray()) { self, _, args ->
            if (args == null) self else (args[1] as Intent?)?.data?.let { arrayOf(it) }
        }
        // Replacing WebViewFactory's cached provider makes FileChooserParams.parseResult go
        // through the proxy.
        Class.forName("android.webkit.WebViewFactory").getDeclaredField("sProviderInstance")
            .apply { isAccessible = true }.set(null, provider)
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = 0
            override fun getAcceptTypes() = arrayOf<String>()
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
        }
        launch()
        var picked: Array<Uri>? = null
        val open = { p: WebChromeClient.FileChooserParams? ->
            page.webChromeClient.onShowFileChooser(web, { picked = it }, p) }
        // With no params, no chooser can be built, so the handler must decline.
        assertFalse(open(null))
        assertTrue(open(params))
        val chooser = shadowOf(a).nextStartedActivityForResult.intent
        shadowOf(a).receiveResult(chooser, RESULT_OK, Intent().setData(Uri.EMPTY))
        assertArrayEquals(arrayOf(Uri.EMPTY), picked)
        open(params)
        // A cancel with no data reaches the proxy as a null intent, so the callback gets null.
        shadowOf(a).receiveResult(chooser, RESULT_CANCELED, null)
        assertNull(picked)
        // From here, starting an activity that no app resolves fails, so showing the chooser must
        // return false.
        shadowOf(a.application).checkActivities(true)
        assertFalse(open(params))
    }

    @Test
    fun cookies() {
        launch()
        val url = page.lastLoadedUrl
        val cookies = CookieManager.getInstance()
        cookies.setCookie(url, "a=1")
        cookies.setCookie(url, "b=2")
        // The cookies are wiped after the page finishes. The relaunch must restore "a=1; b=2", so
        // WebActivity has to keep them across that wipe.
        page.webViewClient.onPageFinished(web, url)
        cookies.removeAllCookies(null)
        launch()
        assertEquals("a=1; b=2", cookies.getCookie(url))
    }

    @Test
    fun back() {
        launch()
        page.setCanGoBack(true)
        // When the WebView has history, back navigates inside it. Only without history does back
        // finish the activity.
        a.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, page.goBackInvocations)
        assertFalse(a.isFinishing)
        page.setCanGoBack(false)
        a.onBackPressedDispatcher.onBackPressed()
        assertTrue(a.isFinishing)
    }
}

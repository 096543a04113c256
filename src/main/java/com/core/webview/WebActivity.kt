/*
 * Shows a full-screen WebView whose start address joins a string resource, a per-install ID and an
 * intent extra. initPush runs first and calls getInstallId, which creates and saves the ID on a
 * fresh install, so push registration and the URL use the same value. After each page load, that
 * page's cookies are saved to SharedPreferences. They are put back onto the start URL before the
 * first load. File-chooser requests from pages go through an activity-result launcher and the one
 * pending callback field.
 */
package com.core.webview

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager

import com.pushexpress.sdk.main.SdkPushExpress
import java.util.UUID

class WebActivity : AppCompatActivity() {

    private lateinit var preferences: SharedPreferences
    private lateinit var webView: WebView
    /**
     * Holds at most one pending file-chooser callback. It is cleared after it gets an answer, so
     * the WebView is never answered twice.
     */
    private var callback: ValueCallback<Array<Uri>>? = null

    /**
     * Registered as a field initializer, so it exists before the activity starts. parseResult
     * turns the returned intent into URIs. Any result other than OK sends null, which the WebView
     * takes as a cancelled chooser.
     */
    private val activityResultLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (it.resultCode == RESULT_OK) {
                val results = WebChromeClient.FileChooserParams.parseResult(it.resultCode, it.data)
                callback?.onReceiveValue(results)
            } else {
                callback?.onReceiveValue(null)
            }
            callback = null
        }

    /**
     * The answer is ignored. While the permission is not granted, the request is made again on
     * every page that finishes loading.
     */
    private val requestPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web)
        preferences = PreferenceManager.getDefaultSharedPreferences(this)
        initPush(preferences)
        webView = WebView(this).apply {
            layoutParams = ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT,
                ConstraintLayout.LayoutParams.MATCH_PARENT
            )
            id = ConstraintLayout.generateViewId()
        }
        val clView = findViewById<ConstraintLayout>(R.id.clView)
        clView.addView(webView)
        setupWebView()

        // Back steps through the WebView history and only closes the activity once there is no
        // earlier page.
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    if (webView.canGoBack()) {
                        webView.goBack()
                    } else {
                        finish()
                    }
                }
            })
    }

    private fun setupWebView() = with(webView) {
        settings.javaScriptEnabled = true
        settings.displayZoomControls = false
        settings.allowFileAccess = true
        settings.builtInZoomControls = true
        settings.domStorageEnabled = true
        settings.setSupportZoom(true)
        val url = intent.getStringExtra("INTENT_KEY_URL")
        // Cookies are put back before loadUrl so the first request carries them. Both calls build
        // the same URL.
        restoreCookies(getString(R.string.product_url) + getInstallId(preferences) + url)
        loadUrl(getString(R.string.product_url) + getInstallId(preferences) + url)
        webChromeClient = createWebChromeClient()
        webViewClient = createWebViewClient()
    }

    private fun createWebChromeClient() = object : WebChromeClient() {
        override fun onProgressChanged(view: WebView, newProgress: Int) {
            // A value of 100 means the page has finished loading. The progress overlay is hidden,
            // and on Android 13 and later, where notification posting is a runtime permission, it
            // is requested if it is not yet granted.
            if (newProgress == 100) {
                findViewById<ConstraintLayout>(R.id.clProgress).visibility = View.GONE
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                    ContextCompat.checkSelfPermission(
                        this@WebActivity,
                        Manifest.permission.POST_NOTIFICATIONS
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    requestPermissionLauncher.launch(
                        Manifest.permission.POST_NOTIFICATIONS
                    )
                }
            }
        }

        override fun onShowFileChooser(
            webView: WebView?,
            filePathCallback: ValueCallback<Array<Uri>>?,
            fileChooserParams: FileChooserParams?
        ): Boolean {
            // Answers any earlier, unanswered callback with null before replacing it, so that
            // request is closed.
            callback?.onReceiveValue(null)
            callback = filePathCallback
            val intent = fileChooserParams?.createIntent() ?: return false
            try {
                activityResultLauncher.launch(intent)
            } catch (_: ActivityNotFoundException) {
                callback = null
                return false
            }
            return true
        }
    }

    private fun createWebViewClient() = object : WebViewClient() {
        override fun onPageFinished(view: WebView, url: String) {
            // Saves the finished page's cookies, then writes the cookie store to disk.
            saveCookies(url)
            CookieManager.getInstance().flush()
        }
    }

    private fun initPush(preferences: SharedPreferences) {
        SdkPushExpress.initialize(getString(R.string.pushexpress_id))
        SdkPushExpress.setExternalId(getInstallId(preferences))
        SdkPushExpress.activate()
    }

    /**
     * Keeps only the latest page's cookie string under the single "cookies" key, overwriting the
     * previous one. A null string from getCookie removes the key.
     */
    private fun saveCookies(url: String?) {
        val cookieManager = CookieManager.getInstance()
        val cookies = cookieManager.getCookie(url)
        preferences.edit().putString("cookies", cookies).apply()
    }

    /**
     * Splits the saved header on ";" and sets each pair on url. For example, "a=1; b=2" becomes
     * "a=1" and " b=2", with a leading space on the second.
     */
    private fun restoreCookies(url: String?) {
        val savedCookies = preferences.getString("cookies", null)
        savedCookies?.let {
            val cookieManager = CookieManager.getInstance()
            val cookiesList = it.split(";")
            for (cookie in cookiesList) {
                cookieManager.setCookie(url, cookie)
            }
            cookieManager.flush()
        }
    }
}

/**
 * Returns the saved ID, or on the first call creates a random UUID and stores it. apply() updates
 * the in-memory preferences at once, so later calls in the same process get the same value.
 */
fun getInstallId(preferences: SharedPreferences): String =
    preferences.getString("install_id", null)
        ?: UUID.randomUUID().toString().also { preferences.edit().putString("install_id", it).apply() }

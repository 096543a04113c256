/*
 * Builds a query string from DataCommon.instance, URL-encoding each value, and passes it to
 * WebActivity as the INTENT_KEY_URL extra. It then finishes, so only WebActivity remains.
 */
package com.core.webview

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import java.net.URLEncoder

class MainActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val d = DataCommon.instance
        // The pair order sets the parameter order, and pairs are joined with "&". For example,
        // uid_id "u 1" becomes "?uid_id=u+1".
        val query = listOf(
            "uid_id" to d.uid_id, "ads_id" to d.ads_id, "utm_camp" to d.utm_camp, "nm_full" to d.nm_full,
            "nm_1" to d.nm_1, "nm_2" to d.nm_2, "nm_3" to d.nm_3, "nm_4" to d.nm_4, "nm_5" to d.nm_5
        ).joinToString("&", "?") { (key, value) -> "$key=" + URLEncoder.encode(value, "UTF-8") }
        startActivity(Intent(this, WebActivity::class.java).putExtra("INTENT_KEY_URL", query))
        finish()
    }
}

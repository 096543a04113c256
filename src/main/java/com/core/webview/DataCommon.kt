/*
 * Holds a single mutable shared instance of nine string fields, each starting empty, reachable
 * through the companion object.
 */
package com.core.webview

class DataCommon {
    var uid_id: String = ""
    var ads_id: String = ""
    var utm_camp: String = ""
    var nm_full: String = ""
    var nm_1: String = ""
    var nm_2: String = ""
    var nm_3: String = ""
    var nm_4: String = ""
    var nm_5: String = ""

    companion object {
        var instance: DataCommon = DataCommon()
    }
}

// Stand-in for the Push Express SDK (served by no registry here): keeps what the app registers.
package com.pushexpress.sdk.main

object SdkPushExpress {
    var appId = ""
    var installExternalId = ""
    var isActive = false

    fun initialize(appId: String) { this.appId = appId }
    fun setExternalId(id: String) { installExternalId = id }
    fun activate() { isActive = true }
}

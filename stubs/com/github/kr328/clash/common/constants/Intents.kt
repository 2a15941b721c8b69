// Stand-in for the proxy core's intent actions (not served by any registry).
package com.github.kr328.clash.common.constants

object Intents {
    const val ACTION_PROFILE_CHANGED = "com.github.kr328.clash.intent.action.PROFILE_CHANGED"
    const val ACTION_OVERRIDE_CHANGED = "com.github.kr328.clash.intent.action.OVERRIDE_CHANGED"
    const val ACTION_PROFILE_LOADED = "com.github.kr328.clash.intent.action.PROFILE_LOADED"
}

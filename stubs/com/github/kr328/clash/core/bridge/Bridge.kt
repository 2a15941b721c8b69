// Stand-in for the proxy core's native bridge (not served by any registry): there is no native library.
package com.github.kr328.clash.core.bridge

object Bridge {
    fun nativeCoreVersion(): String = "stand-in core (no native library)"
}

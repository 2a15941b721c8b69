// Stand-in for the proxy service's status holder (not served by any registry).
package com.github.kr328.clash.service

object StatusProvider {
    @Volatile
    var currentProfile: String? = null
}

/*
 * Passes selectorGroup and selectorProxy to patchSelector on the remote service's clash() object
 * and returns its Boolean.
 */
package app.clash.service

import com.solsanex.app.ClashVpnManager

/**
 * Selector patch 执行器
 *
 * 通过 ClashManager 调用 patchSelector(group, proxy)。
 */
internal class SelectorPatcher(
    private val vpnManager: ClashVpnManager,
    private val selectorGroup: String,
    private val selectorProxy: String
) {
    fun execute(): Boolean {
        // Throws when remoteService or clash() is null; this class does not bind the service
        // itself.
        val clash = vpnManager.remoteService?.clash()
            ?: throw Exception("ClashManager 为 null")
        return clash.patchSelector(selectorGroup, selectorProxy)
    }
}

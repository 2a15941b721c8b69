/*
 * Reads the tunnel mode stored in the Persist override slot and maps it to a lowercase string.
 */
package app.clash.service

import com.github.kr328.clash.core.Clash
import com.github.kr328.clash.core.model.TunnelState
import com.solsanex.app.ClashVpnManager

/**
 * 代理模式读取器
 */
class ProxyModeReader(private val manager: ClashVpnManager) {

    /**
     * Throws if no service is bound.
     */
    suspend fun read(): String {
        val clashManager = manager.remoteService?.clash()
            ?: throw Exception("ClashManager 为 null")

        val currentMode = clashManager.queryOverride(Clash.OverrideSlot.Persist).mode ?: return "rule"
        // Rule, Global and Direct map to their names; an unset mode or any other value returns
        // "rule".
        return when (currentMode) {
            TunnelState.Mode.Rule -> "rule"
            TunnelState.Mode.Global -> "global"
            TunnelState.Mode.Direct -> "direct"
            else -> "rule"
        }
    }
}

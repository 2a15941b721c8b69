/*
 * Runs action on the bound service's Clash manager and returns its result. It throws when the
 * service is unbound or when clash() yields null, and exceptions from action pass through.
 */
package app.clash.service

import com.github.kr328.clash.service.remote.IClashManager
import com.solsanex.app.ClashVpnManager

internal suspend fun <T> withClashManagerAction(
    manager: ClashVpnManager,
    action: suspend (IClashManager) -> T
): T {
    if (!manager.isBound || manager.remoteService == null) {
        throw Exception("RemoteService 未绑定")
    }

    val clash = manager.remoteService?.clash() ?: throw Exception("ClashManager 为 null")
    return action(clash)
}

/*
 * Returns the named proxy group from the bound service's Clash manager, in default sort order.
 */
package app.clash.service

import com.github.kr328.clash.core.model.ProxyGroup
import com.github.kr328.clash.core.model.ProxySort
import com.solsanex.app.ClashVpnManager

/**
 * 代理组获取器
 */
class ProxyGroupFetcher(private val manager: ClashVpnManager, private val groupName: String) {

    suspend fun fetch(): ProxyGroup {
        val clashManager = manager.remoteService?.clash()
            ?: throw Exception("ClashManager 为 null")

        // A missing service and a null query result both throw with the same message.
        return clashManager.queryProxyGroup(groupName, ProxySort.Default)
            ?: throw Exception("ClashManager 为 null")
    }
}

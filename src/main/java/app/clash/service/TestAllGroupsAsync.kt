/*
 * Queries all proxy group names and starts one async health check per group in the given scope, so
 * the checks run concurrently; awaitAll returns their Ints in group order, and the list is empty
 * when there are no groups.
 */
package app.clash.service

import com.solsanex.app.ClashVpnManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

internal suspend fun testAllGroupsAsync(manager: ClashVpnManager, scope: CoroutineScope): List<Int> {
    val clash = manager.remoteService?.clash() ?: throw Exception("ClashManager 为 null")

    // 获取所有代理组
    val groups = clash.queryProxyGroupNames(false)
    val jobs = groups.map { groupName ->
        scope.async { proxyGroupHealthCheck(groupName, clash) }
    }

    // 等待所有测试完成
    return jobs.awaitAll()
}

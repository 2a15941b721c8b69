/*
 * Reports, through the callback, which proxy node the Clash core is currently using, as a JSON
 * result. fetch gets the ClashManager from the manager's remote service and polls the group-name
 * list until the core answers with a non-empty list. It then reads the tunnel mode, and direct
 * mode ends early with a null proxyName. Otherwise it takes the current node of the first Selector
 * group, falls back to the first group with a non-empty current node, and reports "未知节点" if
 * neither is found. Each early exit calls the callback once before returning.
 */
package app.clash.service

import android.util.Log
import com.alibaba.fastjson.JSONObject
import com.solsanex.app.ClashVpnManager

class CurrentProxyQuery(
    private val manager: ClashVpnManager,
    private val callback: (JSONObject) -> Unit
) {
    
    suspend fun fetch() {
        // 获取 ClashManager，服务未绑定时为 null
        val remoteService = manager.remoteService
        val clashManager = remoteService?.clash()
        
        if (clashManager == null) {
            Log.w("NetClashMeta", "⚠️ ClashManager 为 null")
            callback(manager.createErrorResult("ClashManager 为 null"))
            return
        }
        
        // 确保内核已完全启动（等待最多 2 秒）
        var coreReady = false
        var retryCount = 0
        // Polls at most 10 times with 200 ms between tries, so about 2 seconds in all; a thrown
        // exception and an empty list both count as a failed try. For example, if groups first
        // appear on the fourth try, the wait is 600 ms.
        while (!coreReady && retryCount < 10) {
            try {
                // 尝试查询代理组，如果成功说明内核已就绪
                val groups = clashManager.queryProxyGroupNames(false)
                if (groups.isNotEmpty()) {
                    coreReady = true
                    Log.d("NetClashMeta", "  ✅ Clash 内核已就绪")
                } else {
                    kotlinx.coroutines.delay(200)
                    retryCount++
                }
            } catch (e: Exception) {
                kotlinx.coroutines.delay(200)
                retryCount++
            }
        }
        
        if (!coreReady) {
            Log.w("NetClashMeta", "⚠️ Clash 内核未就绪")
            callback(manager.createErrorResult("Clash 内核未就绪"))
            return
        }
        
        // 先获取隧道状态，检查是否为直连模式
        val tunnelState = clashManager.queryTunnelState()
        // Every mode other than Global or Direct is reported as "rule".
        val currentMode = when (tunnelState.mode) {
            com.github.kr328.clash.core.model.TunnelState.Mode.Global -> "global"
            com.github.kr328.clash.core.model.TunnelState.Mode.Direct -> "direct"
            else -> "rule"
        }
        
        Log.d("NetClashMeta", "  内核当前模式: $currentMode")
        
        // 如果是直连模式，返回特殊状态
        if (currentMode == "direct") {
            // proxyName is an explicit null here, unlike the "未知节点" text used below, so a caller
            // can tell direct mode apart from a failed lookup.
            val result = JSONObject().apply {
                put("success", true)
                put("mode", "direct")
                put("proxyName", null)
            }
            Log.d("NetClashMeta", "✅ 直连模式，不显示节点")
            callback(result)
            return
        }
        
        // 获取代理组名称
        val groups = clashManager.queryProxyGroupNames(false)
        var currentProxy: String? = null
        
        Log.d("NetClashMeta", "  查询到 ${groups.size} 个代理组")
        
        // 方式1：尝试找到 Selector 类型的代理组
        for (groupName in groups) {
            try {
                val group = clashManager.queryProxyGroup(groupName, com.github.kr328.clash.core.model.ProxySort.Default)
                Log.d("NetClashMeta", "  代理组: $groupName, 类型: ${group.type}, 当前: ${group.now}")
                
                // 查找 Selector 类型
                if (group.type == com.github.kr328.clash.core.model.Proxy.Type.Selector) {
                    // Only the first Selector group in list order is used, and any later Selector
                    // groups are ignored.
                    currentProxy = group.now
                    Log.d("NetClashMeta", "  ✅ 找到主代理组: $groupName -> ${group.now}")
                    break
                }
            } catch (e: Exception) {
                // 忽略单个代理组的错误，继续查找
                Log.w("NetClashMeta", "⚠️ 跳过代理组: $groupName - ${e.message}")
            }
        }
        
        // 方式2：如果没找到 Selector，使用第一个有当前节点的代理组
        if (currentProxy == null) {
            Log.w("NetClashMeta", "⚠️ 未找到 Selector 类型代理组，尝试使用第一个可用节点")
            for (groupName in groups) {
                try {
                    val group = clashManager.queryProxyGroup(groupName, com.github.kr328.clash.core.model.ProxySort.Default)
                    if (group.now.isNotEmpty()) {
                        currentProxy = group.now
                        Log.d("NetClashMeta", "  使用代理组 $groupName 的节点: $currentProxy")
                        break
                    }
                } catch (e: Exception) {
                    // 忽略
                }
            }
        }
        
        // A missing node still yields success true; mode here can only be "global" or "rule".
        val result = JSONObject().apply {
            put("success", true)
            put("mode", currentMode)
            put("proxyName", currentProxy ?: "未知节点")
        }
        
        if (currentProxy != null) {
            Log.d("NetClashMeta", "✅ 内核当前使用节点: $currentProxy (模式: $currentMode)")
        } else {
            Log.w("NetClashMeta", "⚠️ 未能获取到当前节点 (模式: $currentMode)")
        }
        
        callback(result)
    }
}

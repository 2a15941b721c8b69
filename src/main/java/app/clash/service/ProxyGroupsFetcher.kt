/*
 * Collects every proxy group with its nodes and delivers them through the callback as JSON. fetch
 * first checks that TunService is among the running services. It then makes sure the manager's
 * remote service is bound, binding and polling if needed. Only after both checks does it run
 * QueryProxyGroups on the IO dispatcher. Exceptions raised along the way are caught and reported
 * through manager.createErrorResult.
 */
package app.clash.service

import android.util.Log
import com.alibaba.fastjson.JSONObject
import com.solsanex.app.ClashVpnManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ProxyGroupsFetcher(
    private val manager: ClashVpnManager,
    private val callback: (JSONObject) -> Unit
) {
    
    suspend fun fetch() {
        try {
            Log.d("NetClashMeta", "📊 获取所有代理组及节点信息...")
            
            // 检查 VPN 是否正在运行
            val activityManager = manager.context.getSystemService(android.content.Context.ACTIVITY_SERVICE) as android.app.ActivityManager
            val runningServices = activityManager.getRunningServices(Integer.MAX_VALUE)
            // The VPN counts as running only if a running service's class name equals TunService's
            // class name.
            val isVpnRunning = runningServices.any { it.service.className == com.github.kr328.clash.service.TunService::class.java.name }
            
            Log.d("NetClashMeta", "  VPN 运行状态: $isVpnRunning")
            
            if (!isVpnRunning) {
                Log.w("NetClashMeta", "⚠️ VPN 未运行，无法获取代理组信息")
                // This reply has its own shape, with an empty groups array, unlike the
                // createErrorResult replies used elsewhere.
                callback(com.alibaba.fastjson.JSONObject().apply {
                    put("success", false)
                    put("message", "VPN 未运行，请先启动 VPN")
                    put("groups", com.alibaba.fastjson.JSONArray())
                })
                return
            }
            
            // 确保 RemoteService 已绑定
            if (!manager.isBound || manager.remoteService == null) {
                Log.d("NetClashMeta", "  RemoteService 未绑定，尝试绑定...")
                manager.bindRemoteService()
                
                // 等待绑定完成（最多等待1秒）
                var waitCount = 0
                // Waits up to 10 checks at 100 ms, about 1 second; both isBound and remoteService
                // must be set before the wait stops early.
                while ((!manager.isBound || manager.remoteService == null) && waitCount < 10) {
                    kotlinx.coroutines.delay(100)
                    waitCount++
                }
                
                if (!manager.isBound || manager.remoteService == null) {
                    Log.e("NetClashMeta", "❌ 无法绑定到 RemoteService")
                    callback(manager.createErrorResult("无法连接到 VPN 服务"))
                    return
                }
            }
            
            // 查询所有代理组
            val groups = withContext(Dispatchers.IO) {
                QueryProxyGroups(manager).run()
            }
            
            val result = JSONObject().apply {
                put("success", true)
                put("groups", groups)
            }
            
            Log.d("NetClashMeta", "✅ 成功获取 ${groups.size} 个代理组的完整信息")
            callback(result)
            
        } catch (e: Exception) {
            // Covers the service check, the binding wait and the query; the exception message is
            // appended to the error text.
            Log.e("NetClashMeta", "❌ 获取代理组信息失败", e)
            e.printStackTrace()
            callback(manager.createErrorResult("获取失败: ${e.message}"))
        }
    }
}

/*
 * Loads one named proxy group from the bound VPN service and turns it into a fastjson object for
 * the callback. It first binds if needed, then fetches the group through ProxyGroupFetcher on the
 * IO dispatcher and maps each proxy to its name, type and delay. The success path and every
 * failure path end in a callback call.
 */
package app.clash.service

import android.util.Log
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.solsanex.app.ClashVpnManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * 代理组详情获取器
 */
class ProxyGroupDetailFetcher(private val manager: ClashVpnManager, private val groupName: String, private val callback: (Any?) -> Unit) {

    suspend fun fetch() {
        try {
            if (!manager.isBound || manager.remoteService == null) {
                manager.bindRemoteService()
                var retryCount = 0
                while (!manager.isBound || manager.remoteService == null) {
                    // Ten polls of 100 ms, about 1 s, a shorter wait than in CurrentNodeFetcher.
                    if (retryCount >= 10) break
                    delay(100)
                    retryCount++
                }
                if (!manager.isBound || manager.remoteService == null) {
                    callback(manager.createErrorResult("无法连接到 VPN 服务"))
                    return
                }
            }

            // Exceptions thrown by ProxyGroupFetcher, such as a null Clash manager, reach the
            // catch block below.
            val proxyGroup = withContext(Dispatchers.IO) {
                ProxyGroupFetcher(manager, groupName).fetch()
            }

            val proxiesArray = JSONArray()
            proxyGroup.proxies.forEach { proxy ->
                val proxyObj = JSONObject()
                proxyObj["name"] = proxy.name
                // The type is sent as its toString text.
                proxyObj["type"] = proxy.type.toString()
                proxyObj["delay"] = proxy.delay
                proxiesArray.add(proxyObj)
            }

            // Result shape: success true, groupName, group type, the selected proxy taken from
            // now, and the proxies array, which is empty for a group with no proxies.
            val result = JSONObject()
            result["success"] = true
            result["groupName"] = groupName
            result["type"] = proxyGroup.type.toString()
            result["current"] = proxyGroup.now
            result["proxies"] = proxiesArray

            Log.d("NetClashMeta", "✅ 获取代理组详情: $groupName (${proxyGroup.proxies.size}个节点)")
            callback(result)

        } catch (e: Exception) {
            Log.e("NetClashMeta", "❌ 获取代理组详情失败: $groupName", e)
            // The group name is logged but not included in the error result.
            callback(manager.createErrorResult("获取失败: ${e.message}"))
        }
    }
}

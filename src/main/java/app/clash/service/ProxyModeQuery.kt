/*
 * Reads the current proxy mode with ProxyModeReader and reports it as JSON with success and mode.
 * It binds the remote service first if needed; if binding does not finish in time it sends an
 * error result from vpnManager and returns without reading. Reading runs on the IO dispatcher,
 * while callback runs on the dispatcher execute was called from.
 */
package app.clash.service

import android.util.Log
import com.alibaba.fastjson.JSONObject
import com.solsanex.app.ClashVpnManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * 查询代理模式服务
 *
 * 1. 确保 RemoteService 已绑定
 * 2. 在 IO 线程读取当前代理模式
 * 3. 通过回调返回 JSON 结果
 */
internal class ProxyModeQuery(
    private val vpnManager: ClashVpnManager,
    private val callback: (Any?) -> Unit
) {
    suspend fun execute() {
        try {
            if (!vpnManager.isBound || vpnManager.remoteService == null) {
                vpnManager.bindRemoteService()
                var retry = 0
                // Re-checks before each 100 ms delay and breaks when retry reaches 10, so it waits
                // at most about one second.
                while (!vpnManager.isBound || vpnManager.remoteService == null) {
                    if (retry++ >= 10) break
                    delay(100L)
                }
                if (!vpnManager.isBound || vpnManager.remoteService == null) {
                    callback(vpnManager.createErrorResult("无法连接到 VPN 服务"))
                    return
                }
            }
            val currentMode = withContext(Dispatchers.IO) {
                ProxyModeReader(vpnManager).read()
            }

            val r = JSONObject()
            r["success"] = true
            r["mode"] = currentMode
            Log.d("NetClashMeta", "✅ 当前代理模式: $currentMode")
            callback(r)
        } catch (e: Exception) {
            Log.e("NetClashMeta", "❌ 获取代理模式失败", e)
            callback(vpnManager.createErrorResult("获取失败: ${e.message}"))
        }
    }
}

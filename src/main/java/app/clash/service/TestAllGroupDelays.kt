/*
 * Health-checks every proxy group. It binds the remote service if needed, runs testAllGroupsAsync
 * on the IO dispatcher, and then reports to the callback. A binding failure or any exception
 * produces an error result instead.
 */
package app.clash.service

import android.util.Log
import com.alibaba.fastjson.JSONObject
import com.solsanex.app.ClashVpnManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun testAllGroupDelays(
    manager: ClashVpnManager,
    callback: (JSONObject) -> Unit
) {
    try {
        Log.d("NetClashMeta", "🔍 开始测试所有代理组延迟...")

        if (!manager.isBound || manager.remoteService == null) {
            // 绑定服务
            manager.bindRemoteService()

            // 等待服务绑定完成
            var retry = 0
            // Up to 10 polls 100 ms apart, about one second, before giving up.
            while (!manager.isBound || manager.remoteService == null) {
                delay(100)
                retry++
                if (retry >= 10) break
            }

            if (!manager.isBound || manager.remoteService == null) {
                callback(manager.createErrorResult("无法连接到 VPN 服务"))
                return
            }
        }

        // 使用协程处理异步操作
        withContext(Dispatchers.IO) {
            testAllGroupsAsync(manager, this)
        }

        val result = JSONObject()
        result.put("success", true)
        result.put("message", "全部延迟测试已开始")

        Log.d("NetClashMeta", "✅ 全部代理组延迟测试已开始")
        callback(result)

    } catch (e: Exception) {
        Log.e("NetClashMeta", "❌ 测试全部代理组延迟失败", e)
        callback(manager.createErrorResult("测试失败: ${e.message}"))
    }
}

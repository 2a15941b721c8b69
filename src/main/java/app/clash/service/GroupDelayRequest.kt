/*
 * Starts a health check for one proxy group. It makes sure the remote VPN service is bound,
 * reports success to the callback at once, and then runs groupDelayTest in a coroutine launched on
 * scope with the IO dispatcher. The callback therefore only confirms that the check was started;
 * the later outcome is only logged.
 */
package app.clash.service

import android.util.Log
import com.alibaba.fastjson.JSONObject
import com.solsanex.app.ClashVpnManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 处理请求单个代理组的延迟信息
 */
internal suspend fun groupDelayRequest(
    manager: ClashVpnManager,
    groupName: String,
    callback: (JSONObject) -> Unit,
    scope: CoroutineScope
) {
    try {
        Log.d("NetClashMeta", "🔍 开始测试代理组延迟: $groupName")

        // 确保服务已连接
        if (!manager.isBound || manager.remoteService == null) {
            manager.bindRemoteService()
            // Polls every 100 ms and gives up after 10 tries, so binding gets about one second
            // before the error result is sent.
            var retry = 0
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

        // 立即返回成功响应
        val result = JSONObject()
        result.put("success", true)
        result.put("groupName", groupName)
        result.put("message", "延迟测试已开始")
        callback(result)

        // 在后台线程进行耗时操作
        scope.launch(Dispatchers.IO) {
            groupDelayTest(manager, groupName)
        }

    } catch (e: Exception) {
        Log.e("NetClashMeta", "❌ 测试代理组延迟失败: $groupName", e)
        e.printStackTrace()
        callback(manager.createErrorResult("测试失败: ${e.message}"))
    }
}

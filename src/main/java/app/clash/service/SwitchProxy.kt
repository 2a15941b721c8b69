/*
 * Changes the selected proxy of one proxy group and reports the outcome as JSON through callback.
 * The remote service binding is checked first, with a short wait if it is missing. The switch runs
 * on the IO dispatcher through SelectorPatcher, whose Boolean result decides everything that
 * follows. The selection is saved only when that result is true.
 */
package app.clash.service

import android.util.Log
import com.alibaba.fastjson.JSONObject
import com.solsanex.app.ClashVpnManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * 切换代理
 *
 * 功能:
 * - 切换指定代理组的代理
 * - 切换成功后保存代理选择
 *
 * 参数:
 * - groupName: 代理组名称
 * - proxyName: 代理名称
 * - manager: ClashVpnManager 实例
 * - callback: 回调函数,返回切换结果
 */
class SwitchProxy(
    private val groupName: String,
    private val proxyName: String,
    private val manager: ClashVpnManager,
    private val callback: (JSONObject) -> Unit
) {
    suspend fun run() {
        try {
            Log.d("NetClashMeta", "🔄 切换代理: $groupName -> $proxyName")
            
            // 检查 Service 连接状态
            if (!manager.isBound || manager.remoteService == null) {
                // Binding completes asynchronously, so the loop below polls isBound and
                // remoteService instead of relying on this call returning.
                manager.bindRemoteService()
                
                // 等待绑定完成（最多 1 秒）
                var retries = 0
                // Polls at most 10 times, 100 ms apart, so the wait is about 1 second, and it
                // exits as soon as both are ready.
                while ((!manager.isBound || manager.remoteService == null) && retries < 10) {
                    delay(100)
                    retries++
                }
                
                // If the binding still isn't ready after the wait, the run ends with an error and
                // no switch is attempted.
                if (!manager.isBound || manager.remoteService == null) {
                    callback(manager.createErrorResult("无法连接到 VPN 服务"))
                    return
                }
            }

            // 在 IO 线程执行切换，返回是否成功
            val success = withContext(Dispatchers.IO) {
                SelectorPatcher(manager, groupName, proxyName).execute()
            }

            if (success) {
                // Saving only on success keeps the stored selection from naming a proxy that was
                // never applied.
                manager.saveProxySelection(groupName, proxyName)
            }

            val result = JSONObject().apply {
                put("success", success)
                put("groupName", groupName)
                put("proxyName", proxyName)
                put("message", if (success) "切换成功" else "切换失败")
            }

            if (success) {
                Log.d("NetClashMeta", "✅ 切换代理成功: $groupName -> $proxyName")
            } else {
                Log.d("NetClashMeta", "❌ 切换代理失败: $groupName -> $proxyName")
            }

            // Both outcomes return groupName and proxyName, so the caller can match the result to
            // its request.
            callback(result)

        } catch (e: Exception) {
            Log.e("NetClashMeta", "❌ 切换代理失败", e)
            callback(manager.createErrorResult("切换失败: ${e.message}"))
        }
    }
}

/*
 * Makes sure the remote VPN service is bound, then hands the query for the node in use to
 * CurrentProxyQuery on the IO dispatcher. If binding times out after about four seconds, or any
 * step throws, the caller gets an error result through the callback.
 */
package app.clash.service

import android.util.Log
import com.solsanex.app.ClashVpnManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * 当前使用节点获取器
 */
class CurrentNodeFetcher(
    private val manager: ClashVpnManager,
    private val callback: (Any?) -> Unit
) {

    suspend fun fetch() {
        try {
            Log.d("NetClashMeta", "📊 获取当前使用的节点...")

            // 如果 RemoteService 未绑定，尝试绑定
            if (!manager.isBound || manager.remoteService == null) {
                Log.d("NetClashMeta", "  RemoteService 未绑定，尝试绑定...")
                manager.bindRemoteService()

                // 等待绑定完成（最多等待 4 秒）
                var retryCount = 0
                // Polls every 200 ms for at most 20 rounds, so about 4 s in all, and stops as soon
                // as both the bound flag and remoteService are set.
                while (!manager.isBound || manager.remoteService == null) {
                    if (retryCount >= 20) break
                    delay(200)
                    retryCount++
                    if (retryCount % 5 == 0) {
                        // Logs only on rounds 5, 10, 15 and 20.
                        Log.d("NetClashMeta", "  等待 RemoteService 绑定... (${retryCount}/20)")
                    }
                }

                // 再次检查绑定状态
                if (!manager.isBound || manager.remoteService == null) {
                    // The loop may have ended on the retry limit, so the state is checked again;
                    // on failure no query runs.
                    val errorMsg = "无法连接到 VPN 服务"
                    Log.w("NetClashMeta", "⚠️ RemoteService 绑定超时")
                    callback(manager.createErrorResult(errorMsg))
                    return
                }

                Log.d("NetClashMeta", "  ✅ RemoteService 绑定成功")
            }

            // 在 IO 线程执行阻塞操作，不阻塞主线程
            withContext(Dispatchers.IO) {
                // This method sends nothing itself on success; the callback is passed on to
                // CurrentProxyQuery.
                CurrentProxyQuery(manager, callback).fetch()
            }

        } catch (e: Exception) {
            // Any exception from binding or the query becomes an error result carrying its
            // message, so fetch reports failure through the callback instead of throwing.
            Log.e("NetClashMeta", "❌ 获取当前节点失败", e)
            callback(manager.createErrorResult("获取失败: ${e.message}"))
        }
    }
}

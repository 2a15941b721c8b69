/*
 * Runs Clash.load on the config directory and awaits it, then posts a success result to callback
 * on the main dispatcher.
 */
package app.clash.service

import android.util.Log
import com.github.kr328.clash.core.Clash
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 加载配置执行器
 *
 * 1. 调用 Clash.load() 重新加载配置目录
 * 2. 成功后在主线程通过 ConfigReloadSuccess 回调结果
 * 3. 失败时抛出异常（由上层捕获并回调错误信息）
 */
internal class ConfigLoader(
    private val configFile: File,
    private val callback: (Any?) -> Unit
) {
    suspend fun execute() {
        try {
            Clash.load(configFile).await()
            Log.d("NetClashMeta", "✅ 配置热重载成功")
            withContext(Dispatchers.Main) {
                ConfigReloadSuccess(callback).execute()
            }
        } catch (e: Exception) {
            Log.e("NetClashMeta", "❌ 配置热重载失败", e)
            // Keeps only the message text; ConfigHotReload catches this and reports failure, which
            // also happens if the success callback throws.
            throw Exception("配置重载失败: ${e.message}")
        }
    }
}

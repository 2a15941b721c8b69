/*
 * Reloads the clash config directory under the app's files dir while the app runs. It binds the
 * remote service first if needed, checks that config.yaml exists, then hands the directory to
 * ConfigLoader on the IO dispatcher. Errors from binding, the file check or the loader are caught
 * here and reported through ConfigReloadFailure on the main dispatcher.
 */
package app.clash.service

import android.util.Log
import com.solsanex.app.ClashVpnManager
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * 热重载配置执行器
 *
 * 1. 等待 RemoteService 绑定就绪
 * 2. 验证配置文件存在
 * 3. 调用 ConfigLoader 在 IO 线程重新加载配置
 * 4. 失败时在主线程通过 ConfigReloadFailure 回调错误信息
 */
internal class ConfigHotReload(
    private val vpnManager: ClashVpnManager,
    private val callback: (Any?) -> Unit
) {
    suspend fun execute() {
        try {
            Log.d("NetClashMeta", "🔄 开始热重载配置...")
            if (!vpnManager.isBound || vpnManager.remoteService == null) {
                vpnManager.bindRemoteService()
                var retry = 0
                // Re-checks before each 200 ms delay and breaks once retry reaches 20, so it waits
                // at most 20 delays, about 4 seconds.
                while (!vpnManager.isBound || vpnManager.remoteService == null) {
                    if (retry++ >= 20) break
                    delay(200L)
                }
                // Needed because the loop's break exits whether or not binding finished.
                if (!vpnManager.isBound || vpnManager.remoteService == null) {
                    throw Exception("RemoteService 未绑定")
                }
            }
            // This is the directory; only its config.yaml is checked, but the whole directory goes
            // to the loader.
            val configFile = File(vpnManager.context.filesDir, "clash")
            if (!File(configFile, "config.yaml").exists()) {
                throw Exception("配置文件不存在")
            }
            withContext(Dispatchers.IO) {
                ConfigLoader(configFile, callback).execute()
            }
        } catch (e: Exception) {
            Log.e("NetClashMeta", "❌ 热重载配置失败", e)
            withContext(Dispatchers.Main) {
                ConfigReloadFailure(callback, e).execute()
            }
        }
    }
}

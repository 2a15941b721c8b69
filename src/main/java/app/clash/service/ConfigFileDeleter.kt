/*
 * Removes clash/config.yaml under the app's files directory and reports the result once through
 * the callback on Dispatchers.Main. A missing file still counts as success, with deleted false. A
 * failed delete, or any other exception, becomes a failure response through DeleteFailureCallback.
 * The deleted flag is a Ref.BooleanRef handed to DeleteSuccessCallback, so it must be set before
 * that callback runs.
 */
package app.clash.service

import com.alibaba.fastjson.JSONObject
import com.solsanex.app.ClashVpnManager

import java.io.File

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 配置文件删除器
 *
 * 删除本地的 config.yaml 文件
 *
 * @param manager VPN 管理器
 * @param callback 回调函数
 */
class ConfigFileDeleter(
    private val manager: ClashVpnManager,
    private val callback: (JSONObject) -> Unit
) {
    /**
     * 删除配置文件
     */
    suspend fun delete() {
        try {
            android.util.Log.d("NetClashMeta", "🗑️ 删除本地配置文件...")

            val clashDir = File(manager.context.filesDir, "clash")
            val configFile = File(clashDir, "config.yaml")
            // Starts false, so a file that never existed is reported as not deleted.
            val deleted = Ref.BooleanRef()

            if (configFile.exists()) {
                // delete() reports failure by returning false rather than throwing, so that case
                // is thrown here and reaches the failure response.
                deleted.element = configFile.delete()
                if (deleted.element) {
                    android.util.Log.d("NetClashMeta", "✅ 配置文件已删除: ${configFile.absolutePath}")
                } else {
                    android.util.Log.w("NetClashMeta", "⚠️ 配置文件删除失败")
                    throw java.io.IOException("无法删除 ${configFile.absolutePath}")
                }
            } else {
                android.util.Log.d("NetClashMeta", "ℹ️ 配置文件不存在")
            }

            // The success and failure paths both switch to Dispatchers.Main before the callback is
            // invoked.
            withContext(Dispatchers.Main) {
                DeleteSuccessCallback(callback, deleted).report()
            }

        } catch (e: Exception) {
            android.util.Log.e("NetClashMeta", "❌ 删除配置文件失败", e)
            withContext(Dispatchers.Main) {
                DeleteFailureCallback(callback, e).report()
            }
        }
    }
}

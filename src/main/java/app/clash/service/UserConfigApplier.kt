/*
 * Loads clash/user_prefs.json and, once the remote VPN service is bound, applies it through up to
 * three ProxySettingsApplier attempts run on Dispatchers.IO. Each attempt shares the applied flag
 * and retry counter with this loop, which stops as soon as applied turns true. Exceptions are
 * caught and logged here rather than thrown to the caller.
 */
package app.clash.service

import com.alibaba.fastjson.JSON
import com.solsanex.app.ClashVpnManager

import java.io.File

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * 用户配置应用器
 *
 * 应用用户保存的代理模式和代理选择配置
 *
 * @param manager VPN 管理器
 */
class UserConfigApplier(private val manager: ClashVpnManager) {
    /**
     * 应用用户配置
     */
    suspend fun apply() {
        try {
            val file = File(manager.context.filesDir, "clash/user_prefs.json")
            if (!file.exists()) {
                android.util.Log.d("NetClashMeta", "📝 无用户配置，使用默认设置")
                return
            }

            android.util.Log.d("NetClashMeta", "📝 准备应用用户配置...")
            delay(1500)

            // After requesting a bind, it polls up to 50 times at 200 ms intervals, about 10
            // seconds, before giving up.
            if (!manager.isBound || manager.remoteService == null) {
                manager.bindRemoteService()
                var bindWaitCount = 0
                while (!manager.isBound || manager.remoteService == null) {
                    if (bindWaitCount >= 50) {
                        android.util.Log.w("NetClashMeta", "⚠️ 无法连接到 VPN 服务，跳过应用用户配置")
                        return
                    }
                    delay(200)
                    bindWaitCount++
                }
            }

            // Unreadable or malformed JSON is caught by the outer handler.
            val config = JSON.parseObject(file.readText())
            android.util.Log.d("NetClashMeta", "📝 开始应用用户配置...")

            val applied = Ref.BooleanRef()
            val retryCount = Ref.IntRef()

            while (!applied.element && retryCount.element < 3) {
                // The counter is incremented before the attempt, so attempts are numbered 1 to 3
                // in the logs.
                retryCount.element++
                try {
                    withContext(Dispatchers.IO) {
                        ProxySettingsApplier(manager, retryCount, config, applied).applySettings()
                    }

                    // No wait follows the third attempt, since the loop ends anyway.
                    if (!applied.element && retryCount.element < 3) {
                        android.util.Log.w("NetClashMeta", "⚠️ 应用用户配置失败，等待 1 秒后重试...")
                        delay(1000)
                    }
                } catch (e: Exception) {
                    android.util.Log.e("NetClashMeta", "❌ 应用用户配置异常 (尝试 ${retryCount.element}/3)", e)
                    // An exception uses up an attempt, just like a result that leaves applied
                    // false.
                    if (retryCount.element < 3) {
                        delay(1000)
                    }
                }
            }

            if (applied.element) {
                android.util.Log.d("NetClashMeta", "✅ 用户配置已成功应用")
            } else {
                android.util.Log.e("NetClashMeta", "❌ 用户配置应用失败，已尝试 3 次")
            }

        } catch (e: Exception) {
            android.util.Log.e("NetClashMeta", "❌ 应用用户配置失败", e)
        }
    }
}

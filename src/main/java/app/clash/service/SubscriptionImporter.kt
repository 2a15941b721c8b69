/*
 * Downloads a subscription config over HTTP, merges it with a local template through ConfigMerger,
 * saves the result as config.yaml under the app's clash directory, and asks a running VPN to
 * reload it. The class holds the URL, the refresh flag, the manager (whose context, binding state
 * and remote service it reads) and the callback that gets the outcome. importSubscription runs the
 * steps in a fixed order: skip check, download, template load, merge, save,
 * manager.ensureDefaultConfig, then an optional hot reload through Clash.load. Each failing step
 * hands its own result object to callback on the main thread and stops the import there.
 */
package app.clash.service

import android.util.Log
import com.github.kr328.clash.core.Clash
import com.solsanex.app.ClashVpnManager
import com.solsanex.app.ConfigMerger
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * All four constructor values are fixed for the object's life, and callback is handed to whichever
 * result object the import ends on.
 */
class SubscriptionImporter(
    private val subscriptionUrl: String,
    private val forceRefresh: Boolean,
    private val manager: ClashVpnManager,
    private val callback: (Any?) -> Unit
) {
    /**
     * Reports the outcome through callback on the main thread, by the reporter of the step that
     * ended the import, and never throws. Each failure path calls it once and then returns.
     */
    suspend fun importSubscription() {
        try {
            Log.d("NetClashMeta", "=== 开始下载并处理配置文件 ===")
            Log.d("NetClashMeta", "订阅地址: $subscriptionUrl")
            Log.d("NetClashMeta", "强制更新: $forceRefresh")
            
            val configDir = File(manager.context.filesDir, "clash")
            val configFile = File(configDir, "config.yaml")
            val providersDir = File(configDir, "providers")
            
            // 检查配置是否已存在
            if (!forceRefresh && configFile.exists() && configFile.length() > 0) {
                // A non-empty saved file counts as done unless forceRefresh is set. Nothing is
                // downloaded, merged or hot-reloaded, and callback gets a success with skipped=true.
                Log.d("NetClashMeta", "配置已存在，跳过下载: ${configDir.absolutePath}")
                withContext(Dispatchers.Main) {
                    ConfigAlreadyExists(callback, configFile).run()
                }
                return
            }
            
            Log.d("NetClashMeta", "\n[1/5] 下载订阅配置...")
            
            // 下载订阅配置
            var connection: HttpURLConnection? = null
            // The try is an expression that yields the body text or returns from
            // importSubscription. The finally still runs on those early returns, so the connection
            // is disconnected on every path.
            val subscriptionConfig = try {
                val url = URL(subscriptionUrl)
                connection = url.openConnection() as java.net.HttpURLConnection
                
                // Timeouts are in milliseconds: 30 s to connect and 60 s per read. Either one
                // raises SocketTimeoutException.
                connection.connectTimeout = 30000
                connection.readTimeout = 60000
                connection.requestMethod = "GET"
                connection.setRequestProperty("User-Agent", "clash-verge/net-android")
                connection.setRequestProperty("Accept", "*/*")
                connection.setRequestProperty("Connection", "close")
                // With useCaches off and Connection: close, each import makes a fresh request on
                // its own connection.
                connection.useCaches = false
                connection.doInput = true
                
                // Reading responseCode sends the request. Any code other than 200 ends the import,
                // even another 2xx such as 204.
                val responseCode = connection.responseCode
                Log.d("NetClashMeta", "HTTP 响应码: $responseCode")
                
                if (responseCode != java.net.HttpURLConnection.HTTP_OK) {
                    withContext(Dispatchers.Main) {
                        DownloadHttpError(callback, responseCode).run()
                    }
                    return
                }
                
                // The whole body is read into memory as UTF-8, Kotlin's default for
                // bufferedReader. The log divides the character count by 1024 as integers, so a
                // 900-character body logs 0KB.
                val content = connection.inputStream.bufferedReader().use { it.readText() }
                Log.d("NetClashMeta", "✓ 订阅配置下载完成: ${content.length / 1024}KB")
                
                content
            } catch (e: java.net.SocketTimeoutException) {
                Log.e("NetClashMeta", "❌ 下载超时: ${e.message}")
                withContext(Dispatchers.Main) {
                    DownloadTimeout(callback).run()
                }
                return
            } catch (e: java.io.IOException) {
                Log.e("NetClashMeta", "❌ 网络错误: ${e.message}")
                withContext(Dispatchers.Main) {
                    NetworkError(callback, e).run()
                }
                return
            } finally {
                connection?.disconnect()
            }
            
            // A 200 reply with no body ends the import here. A body of only whitespace is not
            // empty, so it goes on to the merge.
            if (subscriptionConfig.isEmpty()) {
                Log.e("NetClashMeta", "❌ 下载的配置为空")
                withContext(Dispatchers.Main) {
                    EmptyConfigDownload(callback).run()
                }
                return
            }
            
            // 读取本地模板配置
            Log.d("NetClashMeta", "\n[2/5] 读取模板配置...")
            // Any exception while loading the template ends the import with ReadTemplateError,
            // before anything is written to disk.
            val template = try {
                val template = ConfigMerger.loadTemplate(manager.context)
                Log.d("NetClashMeta", "✓ 模板配置读取成功: ${template.length / 1024}KB")
                template
            } catch (e: Exception) {
                Log.e("NetClashMeta", "❌ 读取模板失败: ${e.message}")
                withContext(Dispatchers.Main) {
                    ReadTemplateError(callback, e).run()
                }
                return
            }
            
            // 合并订阅配置和模板配置
            Log.d("NetClashMeta", "\n[3/5] 合并配置...")
            // A merge failure likewise returns before the save, so an existing config.yaml is left
            // untouched.
            val finalConfig = try {
                val mergedConfig = ConfigMerger.mergeConfig(subscriptionConfig, template)
                Log.d("NetClashMeta", "✓ 配置合并成功: ${mergedConfig.length / 1024}KB")
                mergedConfig
            } catch (e: Exception) {
                Log.e("NetClashMeta", "❌ 合并配置失败: ${e.message}")
                e.printStackTrace()
                withContext(Dispatchers.Main) {
                    MergeConfigError(callback, e).run()
                }
                return
            }
            
            // 保存最终配置
            Log.d("NetClashMeta", "\n[4/5] 保存配置文件...")
            // The mkdirs results are ignored, since they are false when the directories already
            // exist. writeText replaces the whole file, and an IOException here reaches the outer
            // catch.
            configDir.mkdirs()
            providersDir.mkdirs()
            configFile.writeText(finalConfig)
            // Each pair first clears the permission for everyone and then grants it to the owner
            // only, leaving the file owner read/write. Reversing the order of a pair would clear
            // the owner's permission as well.
            configFile.setReadable(false, false)
            configFile.setReadable(true, true)
            configFile.setWritable(false, false)
            configFile.setWritable(true, true)
            configDir.setReadable(false, false)
            configDir.setReadable(true, true)
            // Execute permission on the directory is what allows it to be traversed. Like read, it
            // ends up owner-only.
            configDir.setExecutable(false, false)
            configDir.setExecutable(true, true)
            
            Log.d("NetClashMeta", "✓ 配置文件已保存: ${configFile.absolutePath}")
            Log.d("NetClashMeta", "✓ 文件大小: ${configFile.length() / 1024}KB")
            Log.d("NetClashMeta", "✓ 文件权限: 可读=${configFile.canRead()}, 可写=${configFile.canWrite()}")
            
            // 检查 GeoIP 数据库文件
            Log.d("NetClashMeta", "\n[5/5] 检查 GeoIP 数据库文件...")
            // This runs only after a successful save, and any exception it throws goes to the
            // outer catch.
            manager.ensureDefaultConfig()
            
            Log.d("NetClashMeta", "\n✅ 配置处理完成")
            Log.d("NetClashMeta", "配置目录: ${configDir.absolutePath}")
            
            // 检查 VPN 是否已运行
            val vpnIsRunning = manager.isVpnRunning()
            Log.d("NetClashMeta", "VPN 运行状态: ${if (vpnIsRunning) "运行中" else "未运行"}")
            
            // ============ 尝试热重载（VPN 运行中时） ============
            var hotReloadSuccess = false
            if (vpnIsRunning) {
                Log.d("NetClashMeta", "\n[6/6] VPN 运行中，执行热重载...")
                
                try {
                    // 确保 RemoteService 已绑定
                    if (!manager.isBound || manager.remoteService == null) {
                        Log.d("NetClashMeta", "  尝试绑定 RemoteService...")
                        // Binding completes asynchronously, so isBound and remoteService are
                        // polled afterwards instead of being trusted right after the call.
                        manager.bindRemoteService()
                        // 等待绑定完成
                        var waitCount = 0
                        // The loop waits at most 20 × 200 ms = 4 s and exits as soon as both the
                        // binding flag and the service are present.
                        while ((!manager.isBound || manager.remoteService == null) && waitCount < 20) {
                            kotlinx.coroutines.delay(200)
                            waitCount++
                        }
                    }
                    
                    // 执行热重载
                    if (manager.isBound && manager.remoteService != null) {
                        Log.d("NetClashMeta", "  调用 Clash.load() 重新加载配置...")
                        // Clash.load is given the directory, not config.yaml itself. await
                        // suspends until the load finishes, and a failure is thrown into the catch
                        // below.
                        val loadResult = Clash.load(configDir)
                        loadResult.await()
                        
                        hotReloadSuccess = true
                        Log.d("NetClashMeta", "✅ 配置热重载成功，无需重启 VPN")
                    } else {
                        Log.w("NetClashMeta", "⚠️ RemoteService 未绑定，跳过热重载")
                    }
                } catch (e: Exception) {
                    Log.w("NetClashMeta", "⚠️ 配置热重载失败: ${e.message}")
                    Log.w("NetClashMeta", "   需要手动重启 VPN 以应用新配置")
                }
            } else {
                Log.d("NetClashMeta", "VPN 未运行，跳过热重载")
            }
            
            // Reports success once the file is saved, whether the hot reload was skipped, failed or
            // succeeded. hotReloadSuccess only picks the message and the hotReloaded flag.
            withContext(Dispatchers.Main) {
                DownloadSuccess(callback, vpnIsRunning, hotReloadSuccess, configFile, configFile).run()
            }
            
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e("NetClashMeta", "❌ 处理配置文件失败: ${e.message}")
            withContext(Dispatchers.Main) {
                ProcessConfigError(callback, e).run()
            }
        }
    }
    
}

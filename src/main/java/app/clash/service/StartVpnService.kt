/*
 * Starts the VPN tunnel service after two gates pass, in this order: the app must hold VPN
 * consent, and the file clash/config.yaml must exist under the app's files directory. Each gate
 * that fails reports its own flag through callback and stops the run. When both pass, a default
 * config is ensured on a background coroutine that is not awaited, and then TunService is started.
 * The JSON given to callback carries success, message and, on the gate paths, needPermission or
 * needConfig.
 */
package app.clash.service

import android.app.Activity
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.util.Log
import com.alibaba.fastjson.JSONObject
import com.github.kr328.clash.service.TunService
import com.solsanex.app.ClashVpnManager
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 启动 VPN 服务
 *
 * 功能:
 * - 检查 VPN 权限
 * - 验证配置文件是否存在
 * - 启动 TunService
 * - 返回启动结果
 *
 * 参数:
 * - manager: ClashVpnManager 实例
 * - callback: 回调函数,返回启动结果
 *
 * 返回:
 * - success: Boolean - 是否成功
 * - needPermission: Boolean? - 如果需要 VPN 权限,返回 true
 * - needConfig: Boolean? - 如果配置文件不存在,返回 true
 * - message: String - 结果消息
 */
class StartVpnService(
    private val manager: ClashVpnManager,
    private val callback: (JSONObject) -> Unit
) {
    /**
     * Returns early at the first gate that fails. A success result means only that the start
     * command was handed to the system, not that the tunnel is up.
     */
    suspend fun run() {
        try {
            val context = manager.context
            Log.d("NetClashMeta", "🔵 准备启动 VPN 服务...")
            
            // 1. 检查 VPN 权限
            val prepareIntent = VpnService.prepare(context)
            // VpnService.prepare returns null once the user has approved this app as the VPN app.
            // A non-null intent is the system consent dialog, which has to be shown before the
            // tunnel may start.
            if (prepareIntent != null) {
                // 需要用户授权
                Log.d("NetClashMeta", "⚠️ 需要 VPN 权限，正在请求...")
                if (context is Activity) {
                    // The grant arrives later in the Activity's onActivityResult with request code
                    // VPN_PERMISSION_REQUEST_CODE; this call reports needPermission so the caller
                    // retries.
                    context.startActivityForResult(prepareIntent, ClashVpnManager.VPN_PERMISSION_REQUEST_CODE)
                    val result = JSONObject().apply {
                        put("success", false)
                        put("needPermission", true)
                        put("message", "需要 VPN 权限，请授权后重试")
                    }
                    callback(result)
                } else {
                    // Only an Activity can launch the consent dialog for a result, so any other
                    // context ends with an error result and no way to ask the user.
                    callback(manager.createErrorResult("无法请求 VPN 权限（Context 不是 Activity）"))
                }
                return
            }
            
            Log.d("NetClashMeta", "✅ VPN 权限已授予")
            
            // 2. 检查配置文件是否存在
            val clashDir = File(context.getFilesDir(), "clash")
            // The path checked is <filesDir>/clash/config.yaml. Only its existence is tested; the
            // content is not read or validated here.
            val configFile = File(clashDir, "config.yaml")
            
            if (!configFile.exists()) {
                // 配置文件不存在
                Log.e("NetClashMeta", "❌ 配置文件不存在: ${configFile.absolutePath}")
                val result = JSONObject().apply {
                    put("success", false)
                    put("needConfig", true)
                    put("message", "配置文件不存在，请先下载订阅配置")
                }
                callback(result)
                return
            }
            
            // The size uses integer division, so 1500 bytes logs as 1KB and any file under 1024
            // bytes logs as 0KB.
            Log.d("NetClashMeta", "✅ 配置文件已就绪: ${configFile.absolutePath} (${configFile.length() / 1024}KB)")
            
            // 3. 确保默认配置存在（后台任务，不阻塞）
            manager.scope.launch(Dispatchers.IO) {
                // This is fire-and-forget on manager.scope. TunService can start before it
                // finishes, and an exception thrown inside it does not reach this method's try
                // block.
                manager.ensureDefaultConfig()
            }
            
            // 4. 启动 VPN 服务
            val intent = Intent(context, TunService::class.java)
            try {
                // From API 26 (O), background starts need startForegroundService, and the started
                // service is then expected to call startForeground promptly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(intent)
                    Log.d("NetClashMeta", "📱 使用 startForegroundService 启动")
                } else {
                    context.startService(intent)
                    Log.d("NetClashMeta", "📱 使用 startService 启动")
                }
            } catch (e: Exception) {
                Log.e("NetClashMeta", "❌ 启动服务异常", e)
                // Unlike the outer catch, this message includes the full stack trace.
                callback(manager.createErrorResult("启动服务失败: ${e.message}\n${e.stackTraceToString()}"))
                return
            }
            
            Log.d("NetClashMeta", "✅ TunService 启动命令已发送")
            val result = JSONObject().apply {
                put("success", true)
                put("message", "VPN 服务启动命令已发送")
            }
            callback(result)
            
        } catch (e: Exception) {
            // Catches failures from the permission check, the file checks and the launch of the
            // background task.
            Log.e("NetClashMeta", "❌ 启动 VPN 失败", e)
            callback(manager.createErrorResult("启动失败: ${e.message}"))
        }
    }
}

/*
 * Wraps a Clash core, which runs behind Android services, in callback-style methods that each
 * report a JSONObject result of the form success plus data or message. Connection state lives in
 * remoteService and isBound: bindRemoteService asks Android to connect, and the profile and proxy
 * methods need remoteService to be non-null by the time they run, otherwise they report
 * "RemoteService 未连接". Profile work goes through remoteService.profile(). Proxy groups, selectors,
 * health checks and tunnel mode go through IClashManager, which withClashManager obtains on the IO
 * dispatcher. The user's mode and per-group selections are written to clash/user_prefs.json so
 * applyUserPreferences can replay them later.
 */
package com.solsanex.app

import clashvpn.RemoteServiceConnection
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.util.Log
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.github.kr328.clash.core.Clash
import com.github.kr328.clash.core.bridge.Bridge
import com.github.kr328.clash.core.model.ProxySort
import com.github.kr328.clash.core.model.TunnelState
import com.github.kr328.clash.service.RemoteService
import com.github.kr328.clash.service.TunService
import com.github.kr328.clash.service.model.Profile
import com.github.kr328.clash.service.remote.IClashManager
import com.github.kr328.clash.service.remote.IRemoteService
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * ClashVpnManager - Clash.Meta 内核管理器
 * 
 * 功能：
 * - 通过 IRemoteService 与 Clash 内核通信
 * - 支持 VPN 启动/停止
 * - 支持配置下载、重载、删除
 * - 支持代理节点管理和切换
 * - 支持延迟测试和代理模式配置
 * 
 * 架构说明：
 * ClashVpnManager -> IRemoteService -> IClashManager
 */
class ClashVpnManager(
    @JvmField val context: Context
) {
    companion object {
        /**
         * One log tag shared by every message in this class, including the init check and all
         * error paths.
         */
        private const val TAG = "NetClashMeta"
        const val VPN_PERMISSION_REQUEST_CODE = 100
    }
    
    /**
     * Main dispatcher means callbacks invoked directly inside scope.launch run on the main thread.
     * SupervisorJob keeps one failed coroutine from cancelling the others. After destroy cancels
     * this scope, new launches do not run.
     */
    @JvmField
    val scope = CoroutineScope(
        Dispatchers.Main + SupervisorJob()
    )
    
    /**
     * Null until a connection is established. withClashManager and the profile methods throw
     * IllegalStateException when it is null, and each caller turns that exception into an error
     * result.
     */
    @JvmField
    var remoteService: IRemoteService? = null
    /**
     * Guards both bind and unbind so repeated calls are no-ops. In this class only
     * unbindRemoteService writes it, setting it to false.
     */
    @JvmField
    var isBound = false
    
    // 服务连接
    private val serviceConnection = RemoteServiceConnection(this)
    
    /**
     * Construction never fails because of the native core. Calling nativeCoreVersion only proves
     * the native library loads, and any failure is just logged.
     */
    init {
        Log.d(TAG, "🚀 ClashVpnManager 初始化")
        
        // 测试 Core 是否能正常加载
        try {
            val coreVersion = Bridge.nativeCoreVersion()
            Log.d(TAG, "✅ ClashMeta Core 版本: $coreVersion")
        } catch (e: Throwable) {
            Log.e(TAG, "❌ ClashMeta Core 加载失败: ${e.message}", e)
        }
    }
    
    /**
     * 绑定 RemoteService
     */
    fun bindRemoteService() {
        // Returning early avoids registering the same connection twice. Note that Android's
        // bindService is asynchronous, so remoteService is not usable right after this method
        // returns.
        if (isBound) {
            return
        }
        
        try {
            val intent = Intent(context, RemoteService::class.java)
            context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
            Log.d(TAG, "📡 正在绑定 RemoteService...")
        } catch (e: Exception) {
            Log.e(TAG, "❌ 绑定 RemoteService 失败", e)
        }
    }
    
    /**
     * 解绑 RemoteService
     */
    fun unbindRemoteService() {
        // Android throws on unbindService for a connection that was never bound, so this check
        // skips that call when nothing is bound.
        if (!isBound) {
            return
        }
        
        try {
            context.unbindService(serviceConnection)
            // Both fields are reset only after unbindService returns normally. If it throws,
            // isBound stays true and remoteService is kept.
            isBound = false
            remoteService = null
            Log.d(TAG, "📡 已解绑 RemoteService")
        } catch (e: Exception) {
            Log.e(TAG, "❌ 解绑 RemoteService 失败", e)
        }
    }
    
    /**
     * 创建错误结果的辅助方法
     */

    fun createErrorResult(message: String) = JSONObject().apply {
        put("success", false)
        put("message", message)
    }
    
    /**
     * 确保默认配置存在（复制 GeoIP 文件等）
     */
    fun ensureDefaultConfig() {
        // Each name is copied from assets/clash/<name> into filesDir/clash/<name>, where the core
        // can read it from disk.
        val geoipFiles = listOf("Country.mmdb", "geoip.metadb", "geosite.dat")

        try {
            val clashDir = File(context.filesDir, "clash")

            if (!clashDir.exists()) {
                clashDir.mkdirs()
                Log.d(TAG, "📁 创建 clash 目录: ${clashDir.absolutePath}")
            }
            
            var allFilesReady = 0
            
            geoipFiles.forEach { filename ->
                try {
                    val destFile = File(clashDir, filename)
                    
                    // 检查文件是否存在且大小合理
                    val needCopy = !destFile.exists() || destFile.length() <= 1024 * 100
                    
                    if (needCopy) {
                        context.assets.open("clash/$filename").use { input ->
                            FileOutputStream(destFile).use { output ->
                                input.copyTo(output)
                            }
                        }
                        // ownerOnly=false makes the file readable by everyone, not just this app's
                        // user.
                        destFile.setReadable(true, false)
                        // Integer division, so any file under 1 MB logs as 0MB.
                        Log.d(TAG, "✅ 复制文件: $filename (${destFile.length() / 1024 / 1024}MB)")
                    } else {
                        Log.d(TAG, "  - $filename 已存在，跳过 (${destFile.length() / 1024 / 1024}MB)")
                    }
                    
                    // Reached only when the copy or skip succeeded. A failing file is logged and
                    // the loop moves on, so the summary can read, for example, 2/3.
                    allFilesReady++
                    
                } catch (e: Exception) {
                    Log.e(TAG, "❌ 复制文件失败: $filename", e)
                }
            }
            
            Log.d(TAG, "✅ GeoIP 文件: $allFilesReady/${geoipFiles.size} 个已就绪")
            
        } catch (e: Exception) {
            Log.e(TAG, "❌ 准备 GeoIP 文件失败", e)
        }
    }

    /**
     * 检查 VPN 是否运行（同步查询系统服务状态）
     */
    fun isVpnRunning(): Boolean {
        // Matches only TunService's class name in the running-services list. That says whether the
        // service process is up, not whether traffic is tunnelled. Any exception reads as not
        // running.
        return try {
            // 使用 ActivityManager 查询服务状态
            val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val runningServices = manager.getRunningServices(Int.MAX_VALUE)
            
            runningServices.any { service ->
                service.service.className == TunService::class.java.name
            }
        } catch (e: Exception) {
            Log.e(TAG, "检查 VPN 状态失败", e)
            false
        }
    }
    
    /**
     * 保存代理模式到用户偏好
     */

    fun saveProxyMode(mode: String) {
        // Read-modify-write of the shared prefs file, so keys such as selectedProxies survive. The
        // mode string is stored exactly as passed, for example "GLOBAL", not normalised. Any error
        // is logged and nothing is reported to the caller.
        try {
            val prefsFile = File(context.filesDir, "clash/user_prefs.json")
            prefsFile.parentFile?.mkdirs()
            
            val prefs = if (prefsFile.exists()) {
                JSON.parseObject(prefsFile.readText())
            } else {
                JSONObject()
            }
            
            prefs["mode"] = mode
            prefsFile.writeText(prefs.toJSONString())
            Log.d(TAG, "💾 已保存代理模式: $mode")
            
        } catch (e: Exception) {
            Log.e(TAG, "❌ 保存代理模式失败", e)
        }
    }
    
    /**
     * 保存代理选择
     */

    fun saveProxySelection(groupName: String, proxyName: String) {
        // Selections are kept under selectedProxies as group -> proxy, so one entry exists per
        // group. Choosing Proxy->HK and then Proxy->JP leaves {"Proxy":"JP"}.
        try {
            val prefsFile = File(context.filesDir, "clash/user_prefs.json")
            prefsFile.parentFile?.mkdirs()
            
            val prefs = if (prefsFile.exists()) {
                JSON.parseObject(prefsFile.readText())
            } else {
                JSONObject()
            }
            
            val selectedProxies = prefs.getJSONObject("selectedProxies") ?: JSONObject()
            selectedProxies[groupName] = proxyName
            prefs["selectedProxies"] = selectedProxies
            
            prefsFile.writeText(prefs.toJSONString())
            Log.d(TAG, "💾 已保存代理选择: $groupName -> $proxyName")
            
        } catch (e: Exception) {
            Log.e(TAG, "❌ 保存代理选择失败", e)
        }
    }

    
    /**
     * 在 IO 线程上通过 IClashManager 执行 RemoteService 操作
     */
    suspend fun <T> withClashManager(block: suspend (IClashManager) -> T): T {
        // The null check runs inside the IO block, so a missing connection is thrown to the
        // caller's try/catch. service.clash() is fetched fresh on each call rather than cached.
        return withContext(Dispatchers.IO) {
            val service = remoteService ?: throw IllegalStateException("RemoteService 未连接")
            block(service.clash())
        }
    }
    
    // ==================== VPN 控制 ====================
    
    fun startVpn(callback: (JSONObject) -> Unit) {
        // Steps run in order: asset files are prepared on IO before the service starts, then
        // binding is requested, then TunService is started. Success only means the start was
        // requested, not that the tunnel is up.
        scope.launch {
            try {
                withContext(Dispatchers.IO) { ensureDefaultConfig() }
                bindRemoteService()
                context.startService(Intent(context, TunService::class.java))
                callback(JSONObject().apply {
                    put("success", true)
                    put("message", "VPN 正在启动")
                })
            } catch (e: Exception) {
                Log.e(TAG, "❌ 启动 VPN 失败", e)
                callback(createErrorResult("启动 VPN 失败: ${e.message}"))
            }
        }
    }
    
    /**
     * Stops TunService only. Any binding to RemoteService is left in place.
     */
    fun stopVpn(callback: (JSONObject) -> Unit) {
        scope.launch {
            try {
                context.stopService(Intent(context, TunService::class.java))
                callback(JSONObject().apply {
                    put("success", true)
                    put("message", "VPN 已停止")
                })
            } catch (e: Exception) {
                Log.e(TAG, "❌ 停止 VPN 失败", e)
                callback(createErrorResult("停止 VPN 失败: ${e.message}"))
            }
        }
    }
    
    /**
     * isVpnRunning is called here on the main thread. isBound reflects this manager's field, not a
     * live check of the connection.
     */
    fun getVpnStatus(callback: (JSONObject) -> Unit) {
        scope.launch {
            try {
                callback(JSONObject().apply {
                    put("success", true)
                    put("isRunning", isVpnRunning())
                    put("isBound", isBound)
                })
            } catch (e: Exception) {
                Log.e(TAG, "❌ 获取 VPN 状态失败", e)
                callback(createErrorResult("获取 VPN 状态失败: ${e.message}"))
            }
        }
    }
    
    // ==================== 订阅管理 ====================
    
    fun downloadConfig(url: String, forceUpdate: Boolean = false, callback: (JSONObject) -> Unit) {
        // The whole launch runs on IO, and the result is posted back to Main at the end. Profiles
        // are matched by source URL, so calling again with the same URL reuses the existing
        // profile instead of creating a duplicate.
        scope.launch(Dispatchers.IO) {
            val result = try {
                val profileManager = remoteService?.profile() ?: throw IllegalStateException("RemoteService 未连接")
                val existing = profileManager.queryAll().firstOrNull { it.source == url }
                // Every created profile gets the fixed name "订阅".
                val uuid = existing?.uuid ?: profileManager.create(Profile.Type.Url, "订阅", url)
                // A new profile is committed straight away. An existing profile is refreshed only
                // when forceUpdate is true, otherwise its stored content is used as is.
                if (existing == null) {
                    profileManager.commit(uuid, null)
                } else if (forceUpdate) {
                    profileManager.update(uuid)
                }
                // If the UUID cannot be queried back, nothing is activated, yet the result below
                // still reports success.
                profileManager.queryByUUID(uuid)?.let { profileManager.setActive(it) }
                JSONObject().apply {
                    put("success", true)
                    put("message", "配置已就绪")
                }
            } catch (e: Exception) {
                Log.e(TAG, "❌ 下载配置失败", e)
                createErrorResult("下载配置失败: ${e.message}")
            }
            // Needed because this coroutine runs on IO, while callers expect callbacks on the main
            // thread like the other methods.
            withContext(Dispatchers.Main) {
                callback(result)
            }
        }
    }
    
    /**
     * Reload works by calling setActive again with the currently active profile. When no profile
     * is active, nothing is applied, yet the result still reports success.
     */
    fun reloadConfig(callback: (JSONObject) -> Unit) {
        scope.launch {
            try {
                withContext(Dispatchers.IO) {
                    val profileManager = remoteService?.profile() ?: throw IllegalStateException("RemoteService 未连接")
                    profileManager.queryActive()?.let { profileManager.setActive(it) }
                }
                callback(JSONObject().apply {
                    put("success", true)
                    put("message", "配置已重载")
                })
            } catch (e: Exception) {
                Log.e(TAG, "❌ 重载配置失败", e)
                callback(createErrorResult("重载配置失败: ${e.message}"))
            }
        }
    }
    
    /**
     * Only the active profile is deleted. With no active profile the call does nothing but still
     * reports success.
     */
    fun deleteConfig(callback: (JSONObject) -> Unit) {
        scope.launch(Dispatchers.IO) {
            val result = try {
                val profileManager = remoteService?.profile() ?: throw IllegalStateException("RemoteService 未连接")
                profileManager.queryActive()?.let { profileManager.delete(it.uuid) }
                JSONObject().apply {
                    put("success", true)
                    put("message", "配置已删除")
                }
            } catch (e: Exception) {
                Log.e(TAG, "❌ 删除配置失败", e)
                createErrorResult("删除配置失败: ${e.message}")
            }
            withContext(Dispatchers.Main) {
                callback(result)
            }
        }
    }
    
    // ==================== 代理管理 ====================
    
    fun getAllProxyGroupsWithNodes(callback: (JSONObject) -> Unit) {
        // All binder calls run in one IO block: the names first, then each group in turn. The JSON
        // is built afterwards on Main. Result shape: groups[] of {name, type, now, proxies[] of
        // {name, type, delay}}.
        scope.launch {
            try {
                val groups = withClashManager { manager ->
                    manager.queryProxyGroupNames(false).map { name ->
                        name to manager.queryProxyGroup(name, ProxySort.Default)
                    }
                }
                val groupArray = JSONArray()
                groups.forEach { (name, group) ->
                    groupArray.add(JSONObject().apply {
                        put("name", name)
                        put("type", group.type.name)
                        put("now", group.now)
                        put("proxies", JSONArray().apply {
                            group.proxies.forEach { proxy ->
                                add(JSONObject().apply {
                                    put("name", proxy.name)
                                    put("type", proxy.type.name)
                                    put("delay", proxy.delay)
                                })
                            }
                        })
                    })
                }
                callback(JSONObject().apply {
                    put("success", true)
                    put("groups", groupArray)
                })
            } catch (e: Exception) {
                Log.e(TAG, "❌ 获取代理组失败", e)
                callback(createErrorResult("获取代理组失败: ${e.message}"))
            }
        }
    }
    
    /**
     * patchSelector's boolean decides the outcome. The selection is persisted only when it returns
     * true. A failed save is logged inside saveProxySelection and does not change the success
     * result.
     */
    fun selectProxy(groupName: String, proxyName: String, callback: (JSONObject) -> Unit) {
        scope.launch {
            try {
                val selected = withClashManager { manager ->
                    manager.patchSelector(groupName, proxyName)
                }
                if (selected) {
                    saveProxySelection(groupName, proxyName)
                    callback(JSONObject().apply {
                        put("success", true)
                        put("group", groupName)
                        put("proxy", proxyName)
                    })
                } else {
                    callback(createErrorResult("切换代理失败: $groupName -> $proxyName"))
                }
            } catch (e: Exception) {
                Log.e(TAG, "❌ 切换代理失败", e)
                callback(createErrorResult("切换代理失败: ${e.message}"))
            }
        }
    }
    
    /**
     * Produces a map of group name -> currently selected proxy, for example {"Proxy":"HK"}. It is
     * read from the core, not from the saved prefs.
     */
    fun getCurrentProxy(callback: (JSONObject) -> Unit) {
        scope.launch {
            try {
                val current = withClashManager { manager ->
                    manager.queryProxyGroupNames(false).map { name ->
                        name to manager.queryProxyGroup(name, ProxySort.Default).now
                    }
                }
                val currentObject = JSONObject()
                current.forEach { (group, now) ->
                    currentObject[group] = now
                }
                callback(JSONObject().apply {
                    put("success", true)
                    put("current", currentObject)
                })
            } catch (e: Exception) {
                Log.e(TAG, "❌ 获取当前代理失败", e)
                callback(createErrorResult("获取当前代理失败: ${e.message}"))
            }
        }
    }
    
    /**
     * Same per-group shape as one entry of getAllProxyGroupsWithNodes. name echoes the requested
     * groupName.
     */
    fun getProxyGroupDetail(groupName: String, callback: (JSONObject) -> Unit) {
        scope.launch {
            try {
                val group = withClashManager { manager ->
                    manager.queryProxyGroup(groupName, ProxySort.Default)
                }
                callback(JSONObject().apply {
                    put("success", true)
                    put("name", groupName)
                    put("type", group.type.name)
                    put("now", group.now)
                    put("proxies", JSONArray().apply {
                        group.proxies.forEach { proxy ->
                            add(JSONObject().apply {
                                put("name", proxy.name)
                                put("type", proxy.type.name)
                                put("delay", proxy.delay)
                            })
                        }
                    })
                })
            } catch (e: Exception) {
                Log.e(TAG, "❌ 获取代理组详情失败", e)
                callback(createErrorResult("获取代理组详情失败: ${e.message}"))
            }
        }
    }
    
    // ==================== 延迟测试 ====================
    
    fun testAllGroupsDelay(callback: (JSONObject) -> Unit) {
        // Groups are checked one after another. An exception from one healthCheck stops the
        // remaining groups and yields an error result. Delays are not returned here; they show up
        // in later group queries.
        scope.launch {
            try {
                withClashManager { manager ->
                    manager.queryProxyGroupNames(false).forEach { name ->
                        manager.healthCheck(name)
                    }
                }
                callback(JSONObject().apply {
                    put("success", true)
                    put("message", "延迟测试已完成")
                })
            } catch (e: Exception) {
                Log.e(TAG, "❌ 延迟测试失败", e)
                callback(createErrorResult("延迟测试失败: ${e.message}"))
            }
        }
    }
    
    /**
     * Reports the group name only. Updated delays are read through getProxyGroupDetail or
     * getAllProxyGroupsWithNodes.
     */
    fun testGroupDelay(groupName: String, callback: (JSONObject) -> Unit) {
        scope.launch {
            try {
                withClashManager { manager ->
                    manager.healthCheck(groupName)
                }
                callback(JSONObject().apply {
                    put("success", true)
                    put("group", groupName)
                })
            } catch (e: Exception) {
                Log.e(TAG, "❌ 延迟测试失败: $groupName", e)
                callback(createErrorResult("延迟测试失败: ${e.message}"))
            }
        }
    }
    
    // ==================== 代理模式 ====================
    
    fun setProxyMode(mode: String, callback: (JSONObject) -> Unit) {
        scope.launch {
            try {
                // Matching is case-insensitive, and any other string falls back to Rule. "GLOBAL"
                // becomes Global, while "rules" or an empty string becomes Rule, yet the raw
                // string is still saved and echoed back.
                val tunnelMode = when (mode.lowercase()) {
                    "global" -> TunnelState.Mode.Global
                    "direct" -> TunnelState.Mode.Direct
                    else -> TunnelState.Mode.Rule
                }
                withClashManager { manager ->
                    val override = manager.queryOverride(Clash.OverrideSlot.Session)
                    override.mode = tunnelMode
                    manager.patchOverride(Clash.OverrideSlot.Session, override)
                }
                // Saved only after the core accepted the patch, so the prefs do not record a mode
                // that failed to apply.
                saveProxyMode(mode)
                callback(JSONObject().apply {
                    put("success", true)
                    put("mode", mode)
                })
            } catch (e: Exception) {
                Log.e(TAG, "❌ 设置代理模式失败", e)
                callback(createErrorResult("设置代理模式失败: ${e.message}"))
            }
        }
    }
    
    fun getProxyMode(callback: (JSONObject) -> Unit) {
        scope.launch {
            try {
                // Name is lowercased, for example Global becomes "global", which setProxyMode
                // accepts again.
                val mode = withClashManager { manager ->
                    manager.queryTunnelState().mode
                }
                callback(JSONObject().apply {
                    put("success", true)
                    put("mode", mode.name.lowercase())
                })
            } catch (e: Exception) {
                Log.e(TAG, "❌ 获取代理模式失败", e)
                callback(createErrorResult("获取代理模式失败: ${e.message}"))
            }
        }
    }
    
    // ==================== 用户配置恢复 ====================
    
    /**
     * 应用用户保存的配置（代理模式 + 代理选择）
     * 从 clash/user_prefs.json 读取并恢复到 Clash 内核
     */
    @Deprecated(message = "用户配置恢复已在 ConfigurationModule 中自动完成")
    fun applyUserPreferences() {
        // setProxyMode starts its own coroutine with an empty callback. The mode is therefore
        // applied concurrently with the selector patches below, and a mode failure does not stop
        // them.
        scope.launch {
            try {
                val prefsFile = File(context.filesDir, "clash/user_prefs.json")
                if (!prefsFile.exists()) {
                    return@launch
                }
                // A null parse result ends the restore silently.
                val prefs = JSON.parseObject(prefsFile.readText()) ?: return@launch
                
                prefs.getString("mode")?.let { mode ->
                    setProxyMode(mode) { }
                }
                
                val selectedProxies = prefs.getJSONObject("selectedProxies")
                if (selectedProxies != null) {
                    // patchSelector's boolean is ignored for each group. An exception on one group
                    // skips the remaining ones and lands in the outer catch.
                    withClashManager { manager ->
                        selectedProxies.forEach { (group, proxy) ->
                            manager.patchSelector(group, proxy.toString())
                        }
                    }
                }
                Log.d(TAG, "✅ 已恢复用户配置")
            } catch (e: Exception) {
                Log.e(TAG, "❌ 恢复用户配置失败", e)
            }
        }
    }

    
    // ==================== 资源清理 ====================
    
    fun destroy() {
        // Cancelling the scope drops pending work, so callbacks of unfinished calls are never
        // invoked. The service binding is not touched here; unbindRemoteService is separate.
        try {
            scope.cancel()
            Log.d(TAG, "💀 ClashVpnManager 已销毁")
        } catch (e: Exception) {
            Log.e(TAG, "❌ 销毁失败", e)
        }
    }
}

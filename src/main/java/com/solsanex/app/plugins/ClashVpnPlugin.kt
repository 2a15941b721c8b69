/*
 * Bridges uni-app JavaScript calls to a Clash-based VPN core and to the Crisp chat SDK, answering
 * through a UniJSCallback with a fastjson JSONObject. Most VPN methods first check their required
 * option strings and get the shared ClashVpnManager through getVpnManager. They then launch a
 * coroutine on that manager's scope, which runs a service object or function from
 * app.clash.service; its result goes through a matching handle…Result method that logs it and
 * forwards it unchanged to JS. These methods return at once and the callback fires later; errors
 * raised before the launch are caught and sent back as success=false with a message. The manager
 * sits in the companion object, so all plugin instances share it until destroy clears it and the
 * next VPN call builds a new one. The Crisp methods and the two fixed-value getters build their
 * result synchronously with a numeric code field and invoke the callback exactly once.
 */
package com.solsanex.app.plugins

import android.app.Activity
import android.content.Intent
import android.util.Log
import app.clash.service.ConfigFileDeleter
import app.clash.service.ConfigHotReload
import app.clash.service.CurrentNodeFetcher
import app.clash.service.ProxyGroupDetailFetcher
import app.clash.service.ProxyGroupsFetcher
import app.clash.service.ProxyModeQuery
import app.clash.service.StartVpnService
import app.clash.service.SubscriptionImporter
import app.clash.service.SwitchProxy
import app.clash.service.SwitchProxyMode
import app.clash.service.groupDelayRequest
import app.clash.service.stopVpnAction
import app.clash.service.testAllGroupDelays
import com.alibaba.fastjson.JSONObject
import com.solsanex.app.ClashVpnManager
import com.solsanex.app.CrispChatActivity
import com.solsanex.app.R
import im.crisp.client.Crisp
import io.dcloud.feature.uniapp.annotation.UniJSMethod
import io.dcloud.feature.uniapp.bridge.UniJSCallback
import io.dcloud.feature.uniapp.common.UniModule
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Clash VPN 插件
 * 通过 UniModule 提供给 uni-app 调用
 */
class ClashVpnPlugin : UniModule() {
    /**
     * State here belongs to the class, not to an instance, so every ClashVpnPlugin object the
     * uni-app runtime creates sees the same manager.
     */
    companion object {
        private const val TAG = "ClashMetaForAndroid"
        /**
         * Null until the first VPN call goes through getVpnManager, and set back to null by
         * destroy.
         */
        private var vpnManager: ClashVpnManager? = null
    }

    /**
     * Logs each instance creation, which shows when the runtime makes several plugin objects that
     * share one manager.
     */
    init {
        Log.d(TAG, "🔌 ClashVpnPlugin 实例已创建")
    }

    /**
     * 获取 VPN 管理器（惰性初始化）
     */
    private fun getVpnManager(): ClashVpnManager {
        // Builds the manager only on first use, from the context of the current uni-app instance,
        // and later calls return the cached one whichever plugin instance asks. A null context
        // throws IllegalStateException, and each caller's catch block turns it into a
        // success=false JSON reply.
        if (vpnManager == null) {
            val context = mUniSDKInstance.context ?: throw IllegalStateException("Context is null")
            vpnManager = ClashVpnManager(context)
            Log.d(TAG, "✅ VPN 管理器已创建，Context: ${context.packageName}")
        }
        // The non-null assertion holds because the branch above either assigned the field or
        // threw.
        return vpnManager!!
    }

    // ===== 私有的结果处理函数 =====

    private fun handleStartVpnResult(callback: UniJSCallback?, result: JSONObject) {
        // Every handle…Result method follows this pattern: log the result with the JS method name,
        // then pass the same JSONObject to the callback. A null callback means the result is only
        // logged.
        Log.d(TAG, "📤 [Plugin] startVpn 返回结果: $result")
        callback?.invoke(result)
    }

    private fun handleSetProxyModeResult(callback: UniJSCallback?, result: JSONObject) {
        Log.d(TAG, "📤 [Plugin] setProxyMode 返回结果: $result")
        callback?.invoke(result)
    }

    private fun handleStopVpnResult(callback: UniJSCallback?, result: JSONObject) {
        Log.d(TAG, "📤 [Plugin] stopVpn 返回结果: $result")
        callback?.invoke(result)
    }

    private fun handleReloadConfigResult(callback: UniJSCallback?, result: JSONObject) {
        Log.d(TAG, "📤 [Plugin] reloadConfig 返回结果: $result")
        callback?.invoke(result)
    }

    private fun handleTestGroupDelayResult(callback: UniJSCallback?, result: JSONObject) {
        Log.d(TAG, "📤 [Plugin] testGroupDelay 返回结果: $result")
        callback?.invoke(result)
    }

    private fun handleGetAllProxyGroupsWithNodesResult(callback: UniJSCallback?, result: JSONObject) {
        Log.d(TAG, "📤 [Plugin] getAllProxyGroupsWithNodes 返回结果: $result")
        callback?.invoke(result)
    }

    private fun handleSelectProxyResult(callback: UniJSCallback?, result: JSONObject) {
        Log.d(TAG, "📤 [Plugin] selectProxy 返回结果: $result")
        callback?.invoke(result)
    }

    private fun handleGetVpnStatusResult(callback: UniJSCallback?, result: JSONObject) {
        Log.d(TAG, "📤 [Plugin] getVpnStatus 返回结果: $result")
        callback?.invoke(result)
    }

    private fun handleGetCurrentProxyResult(callback: UniJSCallback?, result: JSONObject) {
        Log.d(TAG, "📤 [Plugin] getCurrentProxy 返回结果: $result")
        callback?.invoke(result)
    }

    private fun handleTestAllGroupsDelayResult(callback: UniJSCallback?, result: JSONObject) {
        Log.d(TAG, "📤 [Plugin] testAllGroupsDelay 返回结果: $result")
        callback?.invoke(result)
    }

    private fun handleDownloadConfigResult(callback: UniJSCallback?, result: JSONObject) {
        Log.d(TAG, "📤 [Plugin] downloadConfig 返回结果: $result")
        callback?.invoke(result)
    }

    private fun handleGetProxyModeResult(callback: UniJSCallback?, result: JSONObject) {
        Log.d(TAG, "📤 [Plugin] getProxyMode 返回结果: $result")
        callback?.invoke(result)
    }

    private fun handleDeleteConfigResult(callback: UniJSCallback?, result: JSONObject) {
        Log.d(TAG, "📤 [Plugin] deleteConfig 返回结果: $result")
        callback?.invoke(result)
    }

    private fun handleGetProxyGroupDetailResult(callback: UniJSCallback?, result: JSONObject) {
        Log.d(TAG, "📤 [Plugin] getProxyGroupDetail 返回结果: $result")
        callback?.invoke(result)
    }

    // ===== 包装后的 JS 方法 =====

    /**
     * 删除配置文件
     * @param callback 完成回调
     */
    @UniJSMethod(uiThread = false)
    fun deleteConfig(callback: UniJSCallback?) {
        // Returns as soon as the coroutine is launched; the JS callback is invoked later from
        // inside the ConfigFileDeleter completion lambda.
        Log.d(TAG, "📱 [Plugin] deleteConfig 被调用")
        try {
            val manager = getVpnManager()
            // The surrounding try only covers code that runs before launch returns, such as
            // creating the manager. Exceptions thrown later inside the coroutine are handled by
            // the scope, not by this catch.
            manager.scope.launch {
                ConfigFileDeleter(manager) { result ->
                    handleDeleteConfigResult(callback, result)
                }.delete()
            }
        } catch (e: Exception) {
            Log.e(TAG, "❌ [Plugin] deleteConfig 异常", e)
            // The error reply for this method also carries deleted=false next to success and
            // message, so JS can read the same field on both success and failure.
            val errorResult = JSONObject().apply {
                put("success", false)
                put("deleted", false)
                put("message", "删除配置失败: ${e.message}")
            }
            callback?.invoke(errorResult)
        }
    }

    /**
     * 销毁 VPN 管理器（清理资源）
     */
    @UniJSMethod(uiThread = false)
    fun destroy(callback: UniJSCallback?) {
        // When no manager exists yet, nothing is destroyed and the method still reports success.
        // Clearing the field makes the next VPN call create a fresh manager through getVpnManager.
        vpnManager?.destroy()
        vpnManager = null
        Log.d(TAG, "💀 [Plugin] 插件已销毁")
        
        // This reply is built unconditionally, so success is true whether or not a manager
        // existed.
        val result = JSONObject().apply {
            put("success", true)
            put("message", "资源已清理")
        }
        callback?.invoke(result)
    }

    /**
     * 下载订阅配置文件
     * @param options 参数对象 { url: "订阅地址", forceUpdate: false }
     * @param callback 完成回调
     */
    @UniJSMethod(uiThread = false)
    fun downloadConfig(options: JSONObject?, callback: UniJSCallback?) {
        Log.d(TAG, "📱 [Plugin] downloadConfig 被调用")
        try {
            // A null options object and a missing url key both give null here, and an empty string
            // is rejected by the same check.
            val url = options?.getString("url")
            if (url.isNullOrEmpty()) {
                val errorResult = JSONObject().apply {
                    put("success", false)
                    put("message", "订阅地址不能为空")
                }
                callback?.invoke(errorResult)
                return
            }
            
            // Once url passed the check, options cannot be null, so the elvis default only
            // satisfies the nullable type. getBooleanValue yields false when the key is absent, so
            // a plain download is the default.
            val forceUpdate = options?.getBooleanValue("forceUpdate") ?: false
            val manager = getVpnManager()
            // This is the only launch in the class that names a dispatcher: the import runs on
            // Dispatchers.IO instead of the scope's default.
            manager.scope.launch(Dispatchers.IO) {
                // The importer's result is cast to JSONObject. If it were any other type, the
                // ClassCastException would surface inside the coroutine, not in this method's
                // catch.
                SubscriptionImporter(url, forceUpdate, manager) { result ->
                    handleDownloadConfigResult(callback, result as JSONObject)
                }.importSubscription()
            }
        } catch (e: Exception) {
            Log.e(TAG, "❌ [Plugin] downloadConfig 异常", e)
            val errorResult = JSONObject().apply {
                put("success", false)
                put("message", "下载配置失败: ${e.message}")
            }
            callback?.invoke(errorResult)
        }
    }

    /**
     * 获取所有代理组及完整节点列表
     * @param callback 完成回调
     */
    @UniJSMethod(uiThread = false)
    fun getAllProxyGroupsWithNodes(callback: UniJSCallback?) {
        Log.d(TAG, "📱 [Plugin] getAllProxyGroupsWithNodes 被调用")
        try {
            // The result JSON comes entirely from ProxyGroupsFetcher. This layer adds nothing but
            // logging.
            val manager = getVpnManager()
            manager.scope.launch {
                ProxyGroupsFetcher(manager) { result ->
                    handleGetAllProxyGroupsWithNodesResult(callback, result)
                }.fetch()
            }
        } catch (e: Exception) {
            Log.e(TAG, "❌ [Plugin] getAllProxyGroupsWithNodes 异常", e)
            val errorResult = JSONObject().apply {
                put("success", false)
                put("message", "获取代理组信息失败: ${e.message}")
            }
            callback?.invoke(errorResult)
        }
    }

    /**
     * 获取当前选中的节点
     * @param callback 完成回调
     */
    @UniJSMethod(uiThread = false)
    fun getCurrentProxy(callback: UniJSCallback?) {
        Log.d(TAG, "📱 [Plugin] getCurrentProxy 被调用")
        try {
            val manager = getVpnManager()
            manager.scope.launch {
                // The fetcher's result is cast to JSONObject before it is logged and forwarded, as
                // in getProxyMode, getProxyGroupDetail, reloadConfig and downloadConfig.
                CurrentNodeFetcher(manager) { result ->
                    handleGetCurrentProxyResult(callback, result as JSONObject)
                }.fetch()
            }
        } catch (e: Exception) {
            Log.e(TAG, "❌ [Plugin] getCurrentProxy 异常", e)
            val errorResult = JSONObject().apply {
                put("success", false)
                put("message", "获取当前节点失败: ${e.message}")
            }
            callback?.invoke(errorResult)
        }
    }

    /**
     * 获取代理模式
     * @param callback 完成回调
     */
    @UniJSMethod(uiThread = false)
    fun getProxyMode(callback: UniJSCallback?) {
        Log.d(TAG, "📱 [Plugin] getProxyMode 被调用")
        try {
            val manager = getVpnManager()
            manager.scope.launch {
                // Takes no input from JS. The current mode is read through the manager and
                // returned as whatever JSON ProxyModeQuery builds.
                ProxyModeQuery(manager) { result ->
                    handleGetProxyModeResult(callback, result as JSONObject)
                }.execute()
            }
        } catch (e: Exception) {
            Log.e(TAG, "❌ [Plugin] getProxyMode 异常", e)
            val errorResult = JSONObject().apply {
                put("success", false)
                put("message", "获取代理模式失败: ${e.message}")
            }
            callback?.invoke(errorResult)
        }
    }

    /**
     * 检测指定代理组中所有节点的延迟
     * @param options 参数对象 { groupName: "代理组名称" }
     * @param callback 完成回调
     */
    @UniJSMethod(uiThread = false)
    fun testGroupDelay(options: JSONObject?, callback: UniJSCallback?) {
        Log.d(TAG, "📱 [Plugin] testGroupDelay 被调用")
        try {
            // Same rule as the other group methods: null options, a missing key and an empty name
            // all produce the same error reply.
            val groupName = options?.getString("groupName")
            if (groupName.isNullOrEmpty()) {
                val errorResult = JSONObject().apply {
                    put("success", false)
                    put("message", "代理组名称不能为空")
                }
                callback?.invoke(errorResult)
                return
            }
            
            val manager = getVpnManager()
            manager.scope.launch {
                // A top-level function instead of a service object. It receives manager.scope as
                // well, so any further work it starts runs in the same scope this call was
                // launched in.
                groupDelayRequest(manager, groupName, { result ->
                    handleTestGroupDelayResult(callback, result)
                }, manager.scope)
            }
        } catch (e: Exception) {
            Log.e(TAG, "❌ [Plugin] testGroupDelay 异常", e)
            val errorResult = JSONObject().apply {
                put("success", false)
                put("message", "测试延迟失败: ${e.message}")
            }
            callback?.invoke(errorResult)
        }
    }

    /**
     * 检测所有代理组的延迟
     * @param callback 完成回调
     */
    @UniJSMethod(uiThread = false)
    fun testAllGroupsDelay(callback: UniJSCallback?) {
        Log.d(TAG, "📱 [Plugin] testAllGroupsDelay 被调用")
        try {
            val manager = getVpnManager()
            manager.scope.launch {
                // Needs no options. It calls a top-level function with only the manager, and the
                // callback receives its result without a cast.
                testAllGroupDelays(manager) { result ->
                    handleTestAllGroupsDelayResult(callback, result)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "❌ [Plugin] testAllGroupsDelay 异常", e)
            val errorResult = JSONObject().apply {
                put("success", false)
                put("message", "测试延迟失败: ${e.message}")
            }
            callback?.invoke(errorResult)
        }
    }

    /**
     * 获取指定代理组的详细信息
     * @param options 参数对象 { groupName: "代理组名称" }
     * @param callback 完成回调
     */
    @UniJSMethod(uiThread = false)
    fun getProxyGroupDetail(options: JSONObject?, callback: UniJSCallback?) {
        Log.d(TAG, "📱 [Plugin] getProxyGroupDetail 被调用")
        try {
            // Validation matches testGroupDelay: any null or empty groupName stops the call before
            // the manager is touched.
            val groupName = options?.getString("groupName")
            if (groupName.isNullOrEmpty()) {
                val errorResult = JSONObject().apply {
                    put("success", false)
                    put("message", "代理组名称不能为空")
                }
                callback?.invoke(errorResult)
                return
            }
            
            val manager = getVpnManager()
            manager.scope.launch {
                // Argument order here is manager first, then groupName; SwitchProxy in selectProxy
                // takes the names first and the manager last.
                ProxyGroupDetailFetcher(manager, groupName) { result ->
                    handleGetProxyGroupDetailResult(callback, result as JSONObject)
                }.fetch()
            }
        } catch (e: Exception) {
            Log.e(TAG, "❌ [Plugin] getProxyGroupDetail 异常", e)
            val errorResult = JSONObject().apply {
                put("success", false)
                put("message", "获取代理组详情失败: ${e.message}")
            }
            callback?.invoke(errorResult)
        }
    }

    /**
     * 启动 VPN
     * @param options 参数对象（未使用）
     * @param callback 完成回调
     */
    @UniJSMethod(uiThread = false)
    fun startVpn(options: JSONObject?, callback: UniJSCallback?) {
        Log.d(TAG, "📱 [Plugin] startVpn 被调用")
        try {
            // The options argument is ignored. When the reply asks for VPN permission, JS is
            // expected to call onVpnPermissionResult and then call startVpn again.
            val manager = getVpnManager()
            manager.scope.launch {
                StartVpnService(manager) { result ->
                    handleStartVpnResult(callback, result)
                }.run()
            }
        } catch (e: Exception) {
            Log.e(TAG, "❌ [Plugin] startVpn 异常", e)
            val errorResult = JSONObject().apply {
                put("success", false)
                put("message", "启动失败: ${e.message}")
            }
            callback?.invoke(errorResult)
        }
    }

    /**
     * 初始化 Crisp SDK
     * @param websiteId Crisp 平台的 Website ID
     * @param callback 完成回调
     */
    @UniJSMethod(uiThread = true)
    fun initializeCrisp(websiteId: String, callback: UniJSCallback?) {
        // Runs on the UI thread (uiThread = true). Each branch ends in exactly one callback: the
        // early returns invoke before leaving, and every other path reaches the final invoke after
        // the catch.
        val result = JSONObject()
        try {
            // An empty ID is rejected with code 400. Every other failure in this method reports
            // code 500.
            if (websiteId.isEmpty()) {
                result.put("success", false)
                result.put("code", 400)
                result.put("message", "Website ID 不能为空")
                callback?.invoke(result)
                return
            }

            // A null context is answered directly instead of by throwing, so it gets its own
            // "Context is null" message with code 500.
            val ctx = mUniSDKInstance.context
            if (ctx == null) {
                result.put("success", false)
                result.put("code", 500)
                result.put("message", "Context is null")
                callback?.invoke(result)
                return
            }

            // Configured with the application context rather than the activity context taken from
            // the uni-app instance.
            Crisp.configure(ctx.applicationContext, websiteId)

            Log.d(TAG, "✅ Crisp 初始化成功: $websiteId")
            result.put("success", true)
            result.put("code", 200)
            result.put("message", "Crisp 初始化成功")
        } catch (e: Exception) {
            Log.e(TAG, "❌ Crisp 初始化失败", e)
            result.put("success", false)
            result.put("code", 500)
            result.put("message", "初始化失败: ${e.message}")
        }
        callback?.invoke(result)
    }

    /**
     * 打开 Crisp 客服窗口
     * @param callback 完成回调
     */
    @UniJSMethod(uiThread = true)
    fun openCrispChat(callback: UniJSCallback?) {
        // Also runs on the UI thread, because it starts an activity and sets its transition.
        val result = JSONObject()
        try {
            val ctx = mUniSDKInstance.context
            // startActivity and overridePendingTransition are called on an Activity, so a context
            // of any other type, or a null one, ends in the "Activity is null" reply with code
            // 500.
            val activity = ctx as? Activity
            if (activity == null) {
                result.put("success", false)
                result.put("code", 500)
                result.put("message", "Activity is null")
                callback?.invoke(result)
                return
            }

            // 确保 Crisp 已配置
            mUniSDKInstance.context?.let { context ->
                try {
                    // This runs on every open, with its own fixed ID and apart from any ID given
                    // to initializeCrisp. An exception here is only logged as a warning, and the
                    // chat screen still opens.
                    Crisp.configure(context.applicationContext, "YOUR_CRISP_WEBSITE_ID")
                    Log.d(TAG, "✅ Crisp 已配置")
                } catch (e: Exception) {
                    Log.w(TAG, "⚠️ Crisp 配置警告（可能已配置）: ${e.message}")
                }
            }

            val intent = Intent(activity, CrispChatActivity::class.java)
            activity.startActivity(intent)
            // Must come right after startActivity to apply to that transition: the chat screen
            // slides in from the bottom while the current one fades out.
            activity.overridePendingTransition(R.anim.slide_in_bottom, android.R.anim.fade_out)

            Log.d(TAG, "✅ Crisp 客服窗口已打开（从底部弹出）")
            result.put("success", true)
            result.put("code", 200)
            result.put("message", "客服窗口已打开")
        } catch (e: Exception) {
            Log.e(TAG, "❌ 打开 Crisp 失败", e)
            result.put("success", false)
            result.put("code", 500)
            result.put("message", "打开失败: ${e.message}")
        }
        callback?.invoke(result)
    }

    /**
     * 设置 Crisp 聊天用户信息
     * @param email 用户邮箱 (可为空字符串)
     * @param nickname 用户昵称 (可为空字符串)
     * @param phone 用户电话号码 (可为空字符串)
     * @param callback 完成回调
     */
    @UniJSMethod(uiThread = false)
    fun setCrispUserInfo(email: String?, nickname: String?, phone: String?, callback: UniJSCallback?) {
        // Each field is applied only when it is neither null nor empty, so passing "" skips that
        // setter instead of clearing a value. With all three empty, no setter runs and success is
        // still returned.
        val result = JSONObject()
        try {
            if (!email.isNullOrEmpty()) {
                Crisp.setUserEmail(email)
                // The values set are written to the debug log as they are applied.
                Log.d(TAG, "✅ Crisp 用户邮箱已设置: $email")
            }
            
            if (!nickname.isNullOrEmpty()) {
                Crisp.setUserNickname(nickname)
                Log.d(TAG, "✅ Crisp 用户昵称已设置: $nickname")
            }
            
            if (!phone.isNullOrEmpty()) {
                Crisp.setUserPhone(phone)
                Log.d(TAG, "✅ Crisp 用户手机号已设置: $phone")
            }
            
            result.put("success", true)
            result.put("code", 200)
            result.put("message", "用户信息设置成功")
        } catch (e: Exception) {
            Log.e(TAG, "❌ 设置 Crisp 用户信息失败", e)
            result.put("success", false)
            result.put("code", 500)
            result.put("message", "设置失败: ${e.message}")
        }
        callback?.invoke(result)
    }

    /**
     * 重置 Crisp 聊天会话
     * @param callback 完成回调
     */
    @UniJSMethod(uiThread = false)
    fun resetCrispSession(callback: UniJSCallback?) {
        val result = JSONObject()
        try {
            // With a null context the reset is skipped, yet the reply below still reports success.
            mUniSDKInstance.context?.let { context ->
                Crisp.resetChatSession(context.applicationContext)
                Log.d(TAG, "✅ Crisp 会话已重置")
            }
            result.put("success", true)
            result.put("code", 200)
            result.put("message", "会话已重置")
        } catch (e: Exception) {
            Log.e(TAG, "❌ 重置 Crisp 会话失败", e)
            result.put("success", false)
            result.put("code", 500)
            result.put("message", "重置失败: ${e.message}")
        }
        callback?.invoke(result)
    }

    /**
     * 重新加载配置文件
     * @param options 参数对象（保留）
     * @param callback 完成回调
     */
    @UniJSMethod(uiThread = false)
    fun reloadConfig(options: JSONObject?, callback: UniJSCallback?) {
        Log.d(TAG, "📱 [Plugin] reloadConfig 被调用")
        try {
            // The options argument is reserved and not read. Only the manager is handed to
            // ConfigHotReload.
            val manager = getVpnManager()
            manager.scope.launch {
                ConfigHotReload(manager) { result ->
                    handleReloadConfigResult(callback, result as JSONObject)
                }.execute()
            }
        } catch (e: Exception) {
            Log.e(TAG, "❌ [Plugin] reloadConfig 异常", e)
            val errorResult = JSONObject().apply {
                put("success", false)
                put("message", "热重载失败: ${e.message}")
            }
            callback?.invoke(errorResult)
        }
    }

    /**
     * 选择指定代理组的节点
     * @param options 参数对象 { groupName: "代理组名称", proxyName: "节点名称" }
     * @param callback 完成回调
     */
    @UniJSMethod(uiThread = false)
    fun selectProxy(options: JSONObject?, callback: UniJSCallback?) {
        Log.d(TAG, "📱 [Plugin] selectProxy 被调用")
        try {
            // Both names are read before either is checked, so one combined message covers a
            // missing group, a missing proxy, or both.
            val groupName = options?.getString("groupName")
            val proxyName = options?.getString("proxyName")
            
            if (groupName.isNullOrEmpty() || proxyName.isNullOrEmpty()) {
                val errorResult = JSONObject().apply {
                    put("success", false)
                    put("message", "代理组名称和节点名称不能为空")
                }
                callback?.invoke(errorResult)
                return
            }
            
            val manager = getVpnManager()
            manager.scope.launch {
                // Constructor order is group, proxy, then manager. Swapping the two strings would
                // still compile, because both are Strings.
                SwitchProxy(groupName, proxyName, manager) { result ->
                    handleSelectProxyResult(callback, result)
                }.run()
            }
        } catch (e: Exception) {
            Log.e(TAG, "❌ [Plugin] selectProxy 异常", e)
            val errorResult = JSONObject().apply {
                put("success", false)
                put("message", "选择节点失败: ${e.message}")
            }
            callback?.invoke(errorResult)
        }
    }

    /**
     * 设置代理模式
     * @param options 参数对象 { mode: "代理模式" }
     * @param callback 完成回调
     */
    @UniJSMethod(uiThread = false)
    fun setProxyMode(options: JSONObject?, callback: UniJSCallback?) {
        Log.d(TAG, "📱 [Plugin] setProxyMode 被调用")
        try {
            // Only emptiness is checked here. Any non-empty mode string is passed as it stands to
            // SwitchProxyMode.
            val mode = options?.getString("mode")
            if (mode.isNullOrEmpty()) {
                val errorResult = JSONObject().apply {
                    put("success", false)
                    put("message", "代理模式不能为空")
                }
                callback?.invoke(errorResult)
                return
            }
            
            val manager = getVpnManager()
            manager.scope.launch {
                SwitchProxyMode(manager, mode) { result ->
                    handleSetProxyModeResult(callback, result)
                }.run()
            }
        } catch (e: Exception) {
            Log.e(TAG, "❌ [Plugin] setProxyMode 异常", e)
            val errorResult = JSONObject().apply {
                put("success", false)
                put("message", "切换代理模式失败: ${e.message}")
            }
            callback?.invoke(errorResult)
        }
    }

    /**
     * 处理 VPN 权限返回结果
     * @param options 参数对象（未使用）
     * @param callback 完成回调
     */
    @UniJSMethod(uiThread = false)
    fun onVpnPermissionResult(options: JSONObject?, callback: UniJSCallback?) {
        // Does not inspect the permission outcome and never touches the manager. It always replies
        // success and tells JS to call startVpn again.
        Log.d(TAG, "📱 [Plugin] onVpnPermissionResult 被调用")
        val result = JSONObject().apply {
            put("success", true)
            put("message", "权限结果已处理，请重新调用 startVpn")
        }
        callback?.invoke(result)
    }

    /**
     * 停止 VPN
     * @param callback 完成回调
     */
    @UniJSMethod(uiThread = false)
    fun stopVpn(callback: UniJSCallback?) {
        // Takes no options. The stop is carried out by stopVpnAction inside a coroutine on the
        // manager's scope.
        Log.d(TAG, "📱 [Plugin] stopVpn 被调用")
        try {
            // Any exception thrown synchronously while getting the manager becomes success=false
            // with the stop-failure message.
            val manager = getVpnManager()
            manager.scope.launch {
                stopVpnAction(manager) { result ->
                    handleStopVpnResult(callback, result)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "❌ [Plugin] stopVpn 异常", e)
            val errorResult = JSONObject().apply {
                put("success", false)
                put("message", "停止失败: ${e.message}")
            }
            callback?.invoke(errorResult)
        }
    }

    /**
     * 获取 VPN 状态
     * @param callback 完成回调
     */
    @UniJSMethod(uiThread = false)
    fun getVpnStatus(callback: UniJSCallback?) {
        Log.d(TAG, "📱 [Plugin] getVpnStatus 被调用")
        try {
            // Unlike the other VPN methods, this calls the manager directly instead of launching
            // on its scope. When the callback fires therefore depends on
            // ClashVpnManager.getVpnStatus, and anything it throws synchronously is caught below.
            getVpnManager().getVpnStatus { result ->
                handleGetVpnStatusResult(callback, result)
            }
        } catch (e: Exception) {
            Log.e(TAG, "❌ [Plugin] getVpnStatus 异常", e)
            val errorResult = JSONObject().apply {
                put("success", false)
                put("message", "获取状态失败: ${e.message}")
            }
            callback?.invoke(errorResult)
        }
    }

    /**
     * 获取解密密钥
     * @param callback 完成回调
     */
    @UniJSMethod(uiThread = false)
    fun getDecryptionKey(callback: UniJSCallback?) {
        // Builds its reply without the manager or a context, so it works before any VPN call has
        // been made.
        val result = JSONObject()
        try {
            val key = "YOUR_DECRYPTION_KEY"
            
            // The key is returned under data, not message, along with code 200.
            result.put("success", true)
            result.put("code", 200)
            result.put("data", key)
            
            Log.d(TAG, "✅ 获取解密密钥成功")
        } catch (e: Exception) {
            Log.e(TAG, "❌ 获取解密密钥失败", e)
            result.put("success", false)
            result.put("code", 500)
            result.put("message", "获取失败: ${e.message}")
        }
        callback?.invoke(result)
    }

    /**
     * 获取 OSS 配置文件 URL
     * @param callback 完成回调
     */
    @UniJSMethod(uiThread = false)
    fun getOssConfigUrl(callback: UniJSCallback?) {
        // Like getDecryptionKey, this returns a constant string without touching the manager or
        // Crisp.
        val result = JSONObject()
        try {
            val url = "https://203.0.113.10:38889/config.json"
            
            // The URL goes back under data with code 200. The catch branch uses the same
            // code/message shape as the Crisp methods.
            result.put("success", true)
            result.put("code", 200)
            result.put("data", url)
            
            Log.d(TAG, "✅ 获取 OSS 配置 URL 成功")
        } catch (e: Exception) {
            Log.e(TAG, "❌ 获取 OSS 配置 URL 失败", e)
            result.put("success", false)
            result.put("code", 500)
            result.put("message", "获取失败: ${e.message}")
        }
        callback?.invoke(result)
    }
}

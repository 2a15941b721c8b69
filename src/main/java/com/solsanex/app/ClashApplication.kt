/*
 * Application subclass that, on each process start, initializes Global, checks that the native
 * core answers a version call, and touches the Clash object so its initialization runs early. In
 * the main process it then registers a NavigationBarCallbacks lifecycle callback. Each stage has
 * its own catch, so a native or Clash failure is logged and the later stages still run.
 * setNavigationBarColor is a public helper that paints one window's navigation bar dark with light
 * icons, and it logs instead of throwing on failure.
 */
package com.solsanex.app

import app.clash.service.NavigationBarCallbacks

import android.app.Activity
import android.graphics.Color
import android.os.Build
import android.util.Log
import android.view.WindowManager

import com.github.kr328.clash.common.Global
import com.github.kr328.clash.core.bridge.Bridge

import io.dcloud.application.DCloudApplication

/**
 * Application 类
 * 初始化全局资源和设置
 */
class ClashApplication : DCloudApplication() {

    companion object {
        /**
         * Shared tag for every log line in this class, so all startup stages can be filtered
         * together.
         */
        private const val TAG = "ClashMetaForAndroid"
    }

    // ✅ 创建全局的 ActivityLifecycleCallbacks 实例
    private val navigationBarColorCallback = NavigationBarCallbacks(this)

    /**
     * 返回当前进程名，实际总是回退为主包名
     */
    private fun getCurrentProcessName(): String {
        return try {
            throw IllegalArgumentException("Stub!")
        } catch (e: Exception) {
            packageName // 如果无法获取，默认返回主包名
        }
    }

    /**
     * ✅ 为指定的 Activity 设置底部导航栏颜色（工具方法）
     */
    fun setNavigationBarColor(activity: Activity) {
        // Any failure while changing the window is logged, so the calling Activity is never
        // crashed by this helper.
        try {
            // ✅ 传统 Window API 直接设置
            activity.window.apply {
                // 允许绘制系统栏背景
                addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)

                // 直接设置导航栏颜色 #0f0f1a
                navigationBarColor = Color.parseColor("#0f0f1a")

                // Android 8.0+ 使用浅色图标（#0f0f1a 是深色背景）
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // and(inv()) clears only the light-navigation-bar bit and leaves every other
                    // visibility flag as it was, so the icons turn light on the dark bar.
                    decorView.systemUiVisibility = decorView.systemUiVisibility.and(
                        android.view.View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR.inv()
                    )
                }
            }

            Log.d(TAG, "✅ 导航栏颜色已设置为 #0f0f1a - Activity: ${activity.localClassName}")
        } catch (e: Exception) {
            Log.e(TAG, "❌ 设置导航栏颜色失败 - Activity: ${activity.localClassName}", e)
        }
    }

    override fun onCreate() {
        // super.onCreate must run first so the DCloudApplication setup is done before Global and
        // the core are touched.
        super.onCreate()

        // Computed once and reused for every log message and for the process branch below.
        val processName = getCurrentProcessName()
        Log.d(TAG, "🚀 Application 启动 - 进程: $processName")

        // If Global.init throws, the native check and the process branch are all skipped, so the
        // navigation bar callback is not registered.
        try {
            // ✅ 初始化 Global 类（主进程和后台进程都需要）
            Global.init(this)
            Log.d(TAG, "✅ Global 初始化成功 - 进程: $processName")

            // ✅ 加载 Native 库
            try {
                // 验证核心库版本
                val version = Bridge.nativeCoreVersion()
                // The version is only logged; the call mainly proves that the native library
                // linked.
                Log.d(TAG, "✅ ClashMeta Core 已加载 - 版本: $version - 进程: $processName")

                // 预加载 Clash 类（确保单例已初始化）
                try {
                    // Referencing the object forces its class initializer to run. An initializer
                    // failure arrives as ExceptionInInitializerError, an Error, so it passes the
                    // inner catch and is handled by the Throwable catch below.
                    val clash = com.github.kr328.clash.core.Clash
                    Log.d(TAG, "✅ 核心类预加载成功 - 进程: $processName")
                } catch (e: Exception) {
                    Log.w(TAG, "⚠️ 核心类预加载警告 - 进程: $processName: ${e.message}")
                }

            } catch (e: Throwable) {
                // Caught here so a native library failure (an Error such as UnsatisfiedLinkError)
                // still lets the process branch below run.
                Log.e(TAG, "❌ Native 库加载失败 - 进程: $processName", e)
            }

            // ✅ 根据进程类型做不同处理
            when {
                // The callback is only registered here, so only Activities created after this
                // point in this process get the bar color.
                processName == packageName -> {
                    // 主进程
                    Log.d(TAG, "📱 主进程初始化完成")
                    // ✅ 注册导航栏颜色回调，全局生效
                    registerActivityLifecycleCallbacks(navigationBarColorCallback)
                }
                // This branch only logs; no callback or extra setup is done for this process.
                processName.endsWith(":background") -> {
                    // 后台进程
                    Log.d(TAG, "🔧 后台进程初始化完成")
                }
            }

        } catch (e: Exception) {
            Log.e(TAG, "❌ 初始化失败 - 进程: $processName: ${e.message}", e)
        }
    }

}

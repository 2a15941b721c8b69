/*
 * Lifecycle listener that asks the application to set the navigation bar colour on each activity
 * as it is created, and ignores every other lifecycle event.
 */
package app.clash.service

import android.app.Activity
import android.app.Application
import android.os.Bundle

import com.solsanex.app.ClashApplication

/**
 * 导航栏活动生命周期回调
 *
 * 监听活动生命周期事件，应用导航栏颜色
 *
 * @param application 应用实例
 */
class NavigationBarCallbacks(private val application: ClashApplication) : Application.ActivityLifecycleCallbacks {
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        application.setNavigationBarColor(activity)
    }
    /**
     * These remaining callbacks are empty bodies that exist only because the interface declares
     * them.
     */
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}

// The uni-app runtime's part, played under Robolectric (the runtime itself is not served by any
// registry): a host Activity whose context the plug-in gets, Android's part for the services the
// app starts and binds, and the calls of a file made by name on the plug-in's @UniJSMethod methods.
package host

import android.app.Activity
import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.github.kr328.clash.service.RemoteService
import com.github.kr328.clash.service.TunService
import com.solsanex.app.plugins.ClashVpnPlugin
import io.dcloud.feature.uniapp.annotation.UniJSMethod
import io.dcloud.feature.uniapp.bridge.UniJSCallback
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.Shadows.shadowOf

class UniAppHost {
    val app = RuntimeEnvironment.getApplication()
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val plugin = ClashVpnPlugin().apply { mUniSDKInstance.context = activity }
    var tun: ServiceController<TunService>? = null
        private set

    init {
        val remote = Robolectric.buildService(RemoteService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, RemoteService::class.java), remote.onBind(Intent())
        )
    }

    /** Starts, stops and destroys TunService as Android would, and keeps the running-service list. */
    fun serviceTick() {
        // The user accepts the VPN consent dialog that the app opened
        if (shadowOf(activity).nextStartedActivityForResult?.requestCode == 100) ShadowVpnService.setPrepareResult(null)
        val shadow = shadowOf(app)
        generateSequence { shadow.nextStartedService }.filter { it.component?.className == TunService::class.java.name }
            .forEach { intent -> (tun ?: Robolectric.buildService(TunService::class.java, intent).create().also { tun = it }).startCommand(0, 1) }
        val stopped = generateSequence { shadow.nextStoppedService }.any { it.component?.className == TunService::class.java.name }
        tun?.takeIf { stopped || shadowOf(it.get()).isStoppedBySelf }?.let {
            tun = null
            it.destroy()
        }
        val running = listOfNotNull(tun).map {
            ActivityManager.RunningServiceInfo().apply { service = ComponentName(app, TunService::class.java) }
        }
        shadowOf(app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).setServices(running)
    }

    /** Lets the main looper run, its clock advancing, until done() or the timeout. */
    fun runUntil(timeoutMillis: Long = 5000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        do {
            serviceTick()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            serviceTick()
            Thread.sleep(5)
        } while (!done() && System.currentTimeMillis() < end)
    }

    /** One line of a calls file: a method name, then its JSON options or a JSON array of its arguments. */
    fun call(line: String): List<JSONObject> {
        val name = line.substringBefore(' ').trim()
        val argument = line.substringAfter(' ', "").trim()
        val method = plugin.javaClass.methods.first { it.name == name && it.isAnnotationPresent(UniJSMethod::class.java) }
        val results = mutableListOf<JSONObject>()
        val callback = UniJSCallback { results += it as JSONObject }
        val plain = if (argument.startsWith("[")) JSON.parseArray(argument) else null
        val args = method.parameterTypes.mapIndexed { i, type ->
            when {
                type == UniJSCallback::class.java -> callback
                plain != null -> plain.getString(i)
                argument.isEmpty() -> null
                else -> JSON.parseObject(argument)
            }
        }
        method.invoke(plugin, *args.toTypedArray())
        runUntil { results.isNotEmpty() }
        return results
    }
}

@RunWith(RobolectricTestRunner::class)
class UniAppRun {
    @Test
    fun run() {
        val host = UniAppHost()
        File(System.getProperty("calls")).readLines().filter { it.isNotBlank() && !it.startsWith("#") }.forEach { line ->
            host.call(line).forEach { println("${line.substringBefore(' ')} -> ${it.toJSONString()}") }
        }
        host.runUntil(1000) { false }
    }
}

fun main(args: Array<String>) {
    System.setProperty("calls", File(args.firstOrNull() ?: "example/calls.txt").absolutePath)
    val result = JUnitCore.runClasses(UniAppRun::class.java)
    result.failures.forEach { System.err.println(it.trace) }
    kotlin.system.exitProcess(if (result.wasSuccessful()) 0 else 1)
}

// Stand-in for the proxy service's VPN service (not served by any registry): it runs the
// ConfigurationModule in the foreground and answers the app's start/stop broadcasts, but opens no
// tun device.
package com.github.kr328.clash.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.VpnService
import android.os.Build
import com.github.kr328.clash.common.log.Log
import com.github.kr328.clash.service.clash.module.ConfigurationModule
import com.github.kr328.clash.service.util.parseCIDR
import com.github.kr328.clash.service.util.sendBroadcastSelf
import java.net.InetAddress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class TunService : VpnService() {
    companion object {
        private const val TUN_ADDRESS = "172.19.0.1/30"
        private const val TUN_ROUTE = "0.0.0.0/0"
        private const val CHANNEL = "clash_status"
    }

    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    private val stopReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            stopSelf()
        }
    }

    override fun onCreate() {
        super.onCreate()
        startForeground(1, notification())

        val filter = IntentFilter("$packageName.intent.action.CLASH_REQUEST_STOP")
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(stopReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(stopReceiver, filter)
        }

        // The interface the real service would establish; the stand-in stops short of it.
        val address = parseCIDR(TUN_ADDRESS)
        val route = parseCIDR(TUN_ROUTE)
        Builder().setSession("Clash")
            .addAddress(InetAddress.getByName(address.ip), address.prefix)
            .addRoute(InetAddress.getByName(route.ip), route.prefix)

        scope.launch {
            val configuration = ConfigurationModule(this@TunService)
            launch { configuration.execute() }
            val error = configuration.event.receive()
            Log.e("TunService: ${error.message}")
            stopSelf()
        }

        sendBroadcastSelf(Intent("$packageName.intent.action.CLASH_STARTED"))
    }

    override fun onDestroy() {
        scope.cancel()
        unregisterReceiver(stopReceiver)
        sendBroadcastSelf(Intent("$packageName.intent.action.CLASH_STOPPED"))
        super.onDestroy()
    }

    private fun notification(): Notification {
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java)
                .createNotificationChannel(NotificationChannel(CHANNEL, "Clash", NotificationManager.IMPORTANCE_LOW))
            Notification.Builder(this, CHANNEL)
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(this)
        }
        return builder.setSmallIcon(android.R.drawable.ic_lock_lock).setContentTitle("Clash").build()
    }
}

/*
 * Quick Settings tile that shows and toggles the TunService VPN. While the tile is listening, a
 * receiver follows started and stopped broadcasts, and a running-services check sets the first
 * state. Both paths set clashRunning and then redraw through updateTile. A click reads the state
 * the tile last drew, not the flag, and either starts TunService or broadcasts a stop request. The
 * flag is updated right away, before any confirming broadcast arrives.
 */
package com.solsanex.app

import android.app.ActivityManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.Icon
import android.os.Build
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import android.util.Log

import androidx.annotation.RequiresApi

import com.github.kr328.clash.service.TunService

/**
 * Quick Settings Tile Service
 * 磁贴管理服务，用于处理通知栏磁贴的点击和状态更新
 * 要求 Android 7.0+ (API 24+)
 */
@RequiresApi(Build.VERSION_CODES.N)
class ClashTileService : TileService() {

    companion object {
        private const val TAG = "ClashTileService"
    }

    /**
     * Source of the drawn tile state; the receiver, the status check, startVpn and stopVpn all
     * write it.
     */
    private var clashRunning = false
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Action names carry the packageName prefix to match what onStartListening registers;
            // other actions and a null intent are ignored.
            when (intent?.action) {
                "${packageName}.intent.action.CLASH_STARTED" -> {
                    Log.d(TAG, "📡 收到 VPN 启动广播")
                    clashRunning = true
                    updateTile()
                }
                "${packageName}.intent.action.CLASH_STOPPED" -> {
                    Log.d(TAG, "📡 收到 VPN 停止广播")
                    clashRunning = false
                    updateTile()
                }
            }
        }
    }

    /**
     * 检查 VPN 服务的运行状态
     */
    private fun checkVpnStatus() {
        try {
            // 检查 VPN 服务是否运行
            val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // Matching is by class name, so any running TunService instance counts as running.
            val services = activityManager.getRunningServices(Integer.MAX_VALUE)

            val isRunning = services.any {
                it.service.className == TunService::class.java.name
            }

            clashRunning = isRunning
            Log.d(TAG, "VPN 状态: ${if (isRunning) "运行中" else "已停止"}")

            updateTile()
        } catch (e: Exception) {
            // On failure the flag and the tile keep their previous values.
            Log.e(TAG, "检查 VPN 状态失败", e)
        }
    }

    /**
     * 启动 VPN 服务
     */
    private fun startVpn() {
        try {
            val intent = Intent(this, TunService::class.java)
            // From Android O on, a service started from the background must go through
            // startForegroundService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent)
            } else {
                startService(intent)
            }

            // Set optimistically; a later CLASH_STARTED or CLASH_STOPPED broadcast overwrites it.
            clashRunning = true
            updateTile()

        } catch (e: Exception) {
            Log.e(TAG, "启动 VPN 失败", e)
        }
    }

    /**
     * 停止 VPN 服务
     */
    private fun stopVpn() {
        try {
            // setPackage limits delivery to receivers inside this app.
            val stopIntent = Intent("${packageName}.intent.action.CLASH_REQUEST_STOP").apply {
                setPackage(packageName)
            }
            sendBroadcast(stopIntent)

            clashRunning = false
            updateTile()

        } catch (e: Exception) {
            Log.e(TAG, "停止 VPN 失败", e)
        }
    }

    /**
     * 更新磁贴状态
     */
    private fun updateTile() {
        // qsTile is null when the tile is not bound; the flag still changes, but nothing is drawn
        // until the next update.
        val tile = qsTile ?: return

        tile.state = if (clashRunning) Tile.STATE_ACTIVE else Tile.STATE_INACTIVE
        tile.label = if (clashRunning) "VPN 已启动" else "VPN 已停止"
        tile.icon = Icon.createWithResource(this, R.drawable.ic_vpn_tile)
        tile.updateTile()

        Log.d(TAG, "✅ 磁贴已更新: ${tile.label}")
    }

    override fun onClick() {
        Log.d(TAG, "🎯 磁贴被点击")

        val tile = qsTile ?: return

        // Any other state, such as STATE_UNAVAILABLE, makes a click do nothing.
        when (tile.state) {
            Tile.STATE_INACTIVE -> {
                Log.d(TAG, "启动 VPN")
                startVpn()
            }
            Tile.STATE_ACTIVE -> {
                Log.d(TAG, "停止 VPN")
                stopVpn()
            }
        }
    }

    override fun onStartListening() {
        super.onStartListening()
        Log.d(TAG, "📡 开始监听")

        val intentFilter = IntentFilter().apply {
            addAction("${packageName}.intent.action.CLASH_STARTED")
            addAction("${packageName}.intent.action.CLASH_STOPPED")
        }

        // From Tiramisu on, an export flag is given; RECEIVER_NOT_EXPORTED means only this app's
        // broadcasts reach the receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(receiver, intentFilter)
        }

        // 检查初始状态
        checkVpnStatus()
    }

    override fun onStopListening() {
        super.onStopListening()
        Log.d(TAG, "📴 停止监听")

        // unregisterReceiver throws if the receiver is not registered, so that case is only
        // logged.
        try {
            unregisterReceiver(receiver)
        } catch (e: Exception) {
            Log.w(TAG, "取消注册广播接收器失败: ${e.message}")
        }
    }
}

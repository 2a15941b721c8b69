/*
 * Hands the binder from a bound RemoteService to a ClashVpnManager and keeps the manager's isBound
 * flag in step with it: set on connect, cleared on disconnect.
 */
package clashvpn

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder
import android.util.Log
import com.github.kr328.clash.service.remote.IRemoteService
import com.solsanex.app.ClashVpnManager

/**
 * RemoteService 连接回调：绑定成功后把 IRemoteService 交给管理器
 */
class RemoteServiceConnection(private val manager: ClashVpnManager) : ServiceConnection {
    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        // A binder that is not an IRemoteService leaves remoteService null, so isBound stays false
        // instead of pointing at an unusable object.
        manager.remoteService = service as? IRemoteService
        manager.isBound = manager.remoteService != null
        Log.d("NetClashMeta", "✅ RemoteService 已连接")
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        manager.remoteService = null
        manager.isBound = false
        Log.d("NetClashMeta", "⚠️ RemoteService 已断开")
    }
}

// Stand-in for the proxy service's module base (not served by any registry): a module runs in
// its service, receives the broadcasts it asks for and hands events to the service.
package com.github.kr328.clash.service.clash.module

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.withContext

abstract class Module<E>(val service: Service) {
    private val receivers = mutableListOf<BroadcastReceiver>()
    private val events = Channel<E>(Channel.UNLIMITED)

    val event: ReceiveChannel<E> get() = events

    protected abstract suspend fun run()

    suspend fun execute() {
        try {
            run()
        } finally {
            withContext(NonCancellable) {
                receivers.forEach(service::unregisterReceiver)
            }
        }
    }

    protected fun receiveBroadcast(configure: IntentFilter.() -> Unit): ReceiveChannel<Intent> {
        val channel = Channel<Intent>(Channel.UNLIMITED)
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                channel.trySend(intent)
            }
        }
        val filter = IntentFilter().apply(configure)
        if (Build.VERSION.SDK_INT >= 33) {
            service.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            service.registerReceiver(receiver, filter)
        }
        receivers += receiver
        return channel
    }

    protected suspend fun enqueueEvent(event: E) {
        events.send(event)
    }
}

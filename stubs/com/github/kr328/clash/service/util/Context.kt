// Stand-in for the proxy service's context helpers (not served by any registry).
package com.github.kr328.clash.service.util

import android.content.Context
import android.content.Intent
import com.github.kr328.clash.common.constants.Intents
import java.io.File
import java.util.UUID

val Context.importedDir: File
    get() = filesDir.resolve("imported")

fun Context.sendProfileLoaded(uuid: UUID) = sendBroadcastSelf(Intent(Intents.ACTION_PROFILE_LOADED).putExtra("uuid", uuid.toString()))

fun Context.sendBroadcastSelf(intent: Intent) = sendBroadcast(intent.setPackage(packageName))

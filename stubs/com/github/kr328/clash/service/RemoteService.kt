// Stand-in for the proxy service's remote service (not served by any registry): its binder is the
// IRemoteService the app binds to, backed by the stand-in core and the profile database.
package com.github.kr328.clash.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import com.github.kr328.clash.common.constants.Intents
import com.github.kr328.clash.core.Clash
import com.github.kr328.clash.core.model.ConfigurationOverride
import com.github.kr328.clash.core.model.ProxySort
import com.github.kr328.clash.service.data.Database
import com.github.kr328.clash.service.data.Selection
import com.github.kr328.clash.service.data.SelectionDao
import com.github.kr328.clash.service.model.Profile
import com.github.kr328.clash.service.remote.IClashManager
import com.github.kr328.clash.service.remote.IProfileManager
import com.github.kr328.clash.service.remote.IRemoteService
import com.github.kr328.clash.service.store.ServiceStore
import com.github.kr328.clash.service.util.importedDir
import com.github.kr328.clash.service.util.sendBroadcastSelf
import java.io.FileNotFoundException
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID

class RemoteService : Service() {
    private val binder by lazy { RemoteBinder(this) }

    override fun onBind(intent: Intent?): IBinder = binder

    private class RemoteBinder(context: Context) : Binder(), IRemoteService {
        private val clash = ClashManager(context)
        private val profile = ProfileManager(context)

        override fun clash(): IClashManager = clash
        override fun profile(): IProfileManager = profile
    }

    private class ClashManager(private val context: Context) : IClashManager {
        override fun queryTunnelState() = Clash.queryTunnelState()
        override fun queryProxyGroupNames(excludeNotSelectable: Boolean) = Clash.queryGroupNames(excludeNotSelectable)
        override fun queryProxyGroup(name: String, proxySort: ProxySort) = Clash.queryGroup(name, proxySort)
        override fun queryOverride(slot: Clash.OverrideSlot) = Clash.queryOverride(slot)
        override fun patchOverride(slot: Clash.OverrideSlot, configuration: ConfigurationOverride) =
            Clash.patchOverride(slot, configuration)
        override suspend fun healthCheck(group: String) = Clash.healthCheck(group)

        override fun patchSelector(group: String, name: String): Boolean {
            if (!Clash.patchSelector(group, name)) return false
            ServiceStore(context).activeProfile?.let { SelectionDao().setSelected(Selection(it, group, name)) }
            return true
        }
    }

    private class ProfileManager(private val context: Context) : IProfileManager {
        override suspend fun create(type: Profile.Type, name: String, source: String): UUID =
            UUID.randomUUID().also { uuid -> Database.edit { it.profiles.add(Profile(uuid, name, type, source)) } }

        /**
         * Downloads the source into importedDir/<uuid>/config.yaml, checks that it loads and
         * records the profile as imported.
         */
        override suspend fun commit(uuid: UUID, callback: ((String) -> Unit)?) {
            val profile = queryByUUID(uuid) ?: throw FileNotFoundException("profile $uuid not found")
            val text = when (profile.type) {
                Profile.Type.File -> java.io.File(profile.source).readText()
                Profile.Type.Url -> download(profile.source)
            }
            Clash.parse(text)
            context.importedDir.resolve(uuid.toString()).apply { mkdirs() }.resolve("config.yaml").writeText(text)
            Database.edit { tables -> tables.profiles.replaceAll { if (it.uuid == uuid) it.copy(imported = true) else it } }
            callback?.invoke(profile.name)
        }

        override suspend fun update(uuid: UUID) = commit(uuid, null)

        override suspend fun queryAll(): List<Profile> = Database.query { it.profiles.toList() }

        override suspend fun queryByUUID(uuid: UUID): Profile? =
            Database.query { tables -> tables.profiles.firstOrNull { it.uuid == uuid } }

        override suspend fun queryActive(): Profile? = ServiceStore(context).activeProfile?.let { queryByUUID(it) }

        override suspend fun setActive(profile: Profile) {
            ServiceStore(context).activeProfile = profile.uuid
            context.sendBroadcastSelf(Intent(Intents.ACTION_PROFILE_CHANGED).putExtra("uuid", profile.uuid.toString()))
        }

        override suspend fun delete(uuid: UUID) {
            Database.edit { tables ->
                tables.profiles.removeAll { it.uuid == uuid }
                tables.selections.removeAll { it.uuid == uuid }
            }
            context.importedDir.resolve(uuid.toString()).deleteRecursively()
            val store = ServiceStore(context)
            if (store.activeProfile == uuid) store.activeProfile = null
        }

        private fun download(source: String): String {
            val connection = URL(source).openConnection() as HttpURLConnection
            try {
                if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                    throw IOException("$source: HTTP ${connection.responseCode}")
                }
                return connection.inputStream.bufferedReader().use { it.readText() }
            } finally {
                connection.disconnect()
            }
        }
    }
}

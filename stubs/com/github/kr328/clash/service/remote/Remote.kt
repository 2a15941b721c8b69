// Stand-in for the proxy service's remote interfaces (not served by any registry). RemoteService
// hands out its binder, which implements IRemoteService, to the app in the same process.
package com.github.kr328.clash.service.remote

import com.github.kr328.clash.core.Clash
import com.github.kr328.clash.core.model.ConfigurationOverride
import com.github.kr328.clash.core.model.ProxyGroup
import com.github.kr328.clash.core.model.ProxySort
import com.github.kr328.clash.core.model.TunnelState
import com.github.kr328.clash.service.model.Profile
import java.util.UUID

interface IRemoteService {
    fun clash(): IClashManager
    fun profile(): IProfileManager
}

interface IClashManager {
    fun queryTunnelState(): TunnelState
    fun queryProxyGroupNames(excludeNotSelectable: Boolean): List<String>
    fun queryProxyGroup(name: String, proxySort: ProxySort): ProxyGroup
    fun patchSelector(group: String, name: String): Boolean
    fun queryOverride(slot: Clash.OverrideSlot): ConfigurationOverride
    fun patchOverride(slot: Clash.OverrideSlot, configuration: ConfigurationOverride)
    suspend fun healthCheck(group: String)
}

interface IProfileManager {
    suspend fun create(type: Profile.Type, name: String, source: String): UUID
    suspend fun commit(uuid: UUID, callback: ((String) -> Unit)?)
    suspend fun update(uuid: UUID)
    suspend fun queryAll(): List<Profile>
    suspend fun queryByUUID(uuid: UUID): Profile?
    suspend fun queryActive(): Profile?
    suspend fun setActive(profile: Profile)
    suspend fun delete(uuid: UUID)
}

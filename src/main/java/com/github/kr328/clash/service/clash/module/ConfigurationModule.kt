/*
 * Loads a proxy configuration into Clash at startup and again whenever a profile-changed or
 * override-changed broadcast arrives. run waits on either source with select and hands the result
 * to reloadChanged. If the app's files dir holds clash/config.yaml, that folder is loaded, and
 * mode and selector choices are restored from user_prefs.json. Otherwise the active imported
 * profile is loaded and its saved selections are reapplied. Any exception during a reload is
 * queued as a LoadException event and ends run.
 */
package com.github.kr328.clash.service.clash.module

import android.app.Service
import com.github.kr328.clash.common.constants.Intents
import com.github.kr328.clash.common.log.Log
import com.github.kr328.clash.core.Clash
import com.github.kr328.clash.service.StatusProvider
import com.github.kr328.clash.service.data.ImportedDao
import com.github.kr328.clash.service.data.SelectionDao
import com.github.kr328.clash.service.store.ServiceStore
import com.github.kr328.clash.service.util.importedDir
import com.github.kr328.clash.service.util.sendProfileLoaded
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.selects.select
import java.io.File
import java.util.UUID

/**
 * Parameterized by LoadException, the event type queued when a reload fails.
 */
class ConfigurationModule(service: Service) : Module<ConfigurationModule.LoadException>(service) {
    data class LoadException(val message: String)

    private val store = ServiceStore(service)
    /**
     * CONFLATED keeps at most one pending signal, so repeated sends collapse into a single reload.
     */
    private val reload = Channel<Unit>(Channel.CONFLATED)

    override suspend fun run() {
        val broadcasts = receiveBroadcast {
            addAction(Intents.ACTION_PROFILE_CHANGED)
            addAction(Intents.ACTION_OVERRIDE_CHANGED)
        }

        /**
         * Queues one reload up front so a configuration is loaded before any broadcast arrives.
         */
        reload.trySend(Unit)

        /**
         * Holds the uuid of the last imported profile loaded, and stays null until that path
         * completes once.
         */
        var lastLoaded: UUID? = null

        while (true) {
            // Only a profile change carries the uuid of the changed profile
            val changed: UUID? = select<UUID?> {
                broadcasts.onReceive {
                    if (it.action == Intents.ACTION_PROFILE_CHANGED)
                        UUID.fromString(it.getStringExtra("uuid"))
                    else
                        null
                }
                // The startup signal maps to null, so no profile is named and the skip check in
                // reloadChanged cannot apply.
                reload.onReceive {
                    null
                }
            }

            try {
                // The callback sets lastLoaded only when reloadChanged reaches its final step.
                reloadChanged(changed, lastLoaded) {
                    lastLoaded = it
                }
            } catch (e: Exception) {
                // Falls back to "Unknown" when the exception has no message, and the return below
                // stops handling further broadcasts.
                enqueueEvent(LoadException(e.message ?: "Unknown"))

                return
            }
        }
    }

    /**
     * changed is the uuid carried by a profile broadcast, or null for override changes and the
     * startup signal.
     */
    private suspend fun reloadChanged(changed: UUID?, lastLoaded: UUID?, onLoaded: (UUID) -> Unit) {
        // 判断是否使用自定义配置
        val customConfigDir = java.io.File(service.filesDir, "clash")
        val customConfigFile = java.io.File(customConfigDir, "config.yaml")

        Log.d("ConfigurationModule: Checking custom config...")
        Log.d("ConfigurationModule: filesDir = ${service.filesDir.absolutePath}")
        Log.d("ConfigurationModule: customConfigDir = ${customConfigDir.absolutePath}")
        Log.d("ConfigurationModule: customConfigDir.exists() = ${customConfigDir.exists()}")
        Log.d("ConfigurationModule: customConfigFile.exists() = ${customConfigFile.exists()}")

        // Both the folder and config.yaml must exist, otherwise control falls through to the
        // imported-profile path.
        if (customConfigDir.exists() && customConfigFile.exists()) {
            Log.d("ConfigurationModule: ✓ Using custom config directory: ${customConfigDir.absolutePath}")
            Log.d("ConfigurationModule: Config file size: ${customConfigFile.length()} bytes")

            // 从自定义配置路径加载
            try {
                // Loads from the directory rather than the file, and await suspends until loading
                // ends. A failure is rethrown so run reports it.
                Clash.load(customConfigDir).await()
            } catch (e: Exception) {
                Log.e("ConfigurationModule: ❌ Clash.load() failed: ${e.message}")
                e.printStackTrace()
                throw e
            }
            Log.d("ConfigurationModule: ✓ Clash.load() completed")

            // 🔧 恢复用户修改的配置（模式和节点选择）
            val configFile = File(customConfigDir, "user_prefs.json")
            if (configFile.exists()) {
                try {
                    Log.d("ConfigurationModule: 📝 恢复用户配置...")
                    // Any read or parse error here is only logged by the outer catch, and the
                    // loaded config stays in effect.
                    val json = org.json.JSONObject(configFile.readText())
                    
                    // 1. 恢复模式
                    if (json.has("mode")) {
                        val modeStr = json.getString("mode")
                        // Matching is case-sensitive and unknown values fall back to Rule, so
                        // "Global" with a capital letter yields Rule.
                        val mode = when (modeStr) {
                            "rule" -> com.github.kr328.clash.core.model.TunnelState.Mode.Rule
                            "global" -> com.github.kr328.clash.core.model.TunnelState.Mode.Global
                            "direct" -> com.github.kr328.clash.core.model.TunnelState.Mode.Direct
                            else -> com.github.kr328.clash.core.model.TunnelState.Mode.Rule
                        }
                        // Reads the current Persist override and changes only its mode before
                        // writing it back, so the other override fields are kept.
                        val slot = Clash.OverrideSlot.Persist
                        val override = Clash.queryOverride(slot)
                        override.mode = mode
                        Clash.patchOverride(slot, override)
                        Log.d("ConfigurationModule:   ✓ 代理模式: $modeStr")
                    }
                    
                    // 2. 恢复节点选择
                    if (json.has("selectedProxies")) {
                        val selectedProxies = json.getJSONObject("selectedProxies")
                        var successCount = 0
                        var failCount = 0
                        
                        // Each key is a group name mapped to a proxy name. A failing group is
                        // counted and does not stop the rest.
                        selectedProxies.keys().forEach { groupName ->
                            val proxyName = selectedProxies.getString(groupName)
                            try {
                                val success = Clash.patchSelector(groupName, proxyName)
                                if (success) {
                                    Log.d("ConfigurationModule:   ✓ 节点选择: $groupName -> $proxyName")
                                    successCount++
                                } else {
                                    Log.w("ConfigurationModule:   ✗ 节点选择失败: $groupName -> $proxyName")
                                    failCount++
                                }
                            } catch (e: Exception) {
                                Log.w("ConfigurationModule:   ✗ 节点选择异常: $groupName -> $proxyName", e)
                                failCount++
                            }
                        }
                        
                        Log.d("ConfigurationModule: ✅ 节点选择恢复完成 (成功: $successCount, 失败: $failCount)")
                    }
                    
                } catch (e: Exception) {
                    Log.e("ConfigurationModule: ❌ 恢复用户配置失败", e)
                }
            } else {
                Log.d("ConfigurationModule: 📝 无用户配置文件，使用默认设置")
            }

            // Returns without calling onLoaded or sendProfileLoaded, so lastLoaded keeps its
            // previous value.
            StatusProvider.currentProfile = "Custom Config"
            Log.d("ConfigurationModule: ✅ Custom config loaded successfully")

            return
        }

        Log.d("ConfigurationModule: Custom config not found, using original logic")

        // 原有的逻辑
        val active = store.activeProfile ?: throw NullPointerException("No profile selected")

        // Skips a broadcast about another profile when the active one is already loaded. For
        // example, with A active and loaded, a change to B returns here, while a change to A or a
        // null change reloads.
        if (active == lastLoaded && changed != null && changed != active) {
            return
        }

        // Throws when the active uuid has no imported record.
        val imported = ImportedDao()
            .queryByUUID(active)
            ?: throw NullPointerException("No profile selected")

        // Each imported profile lives in a folder under importedDir named by its uuid.
        Clash.load(service.importedDir.resolve(imported.uuid.toString())).await()

        // patchSelector is applied to every saved selection, and filterNot keeps the ones it
        // rejected so they can be deleted next.
        val selections = SelectionDao()
            .querySelections(imported.uuid)
            .filterNot { selection ->
                Clash.patchSelector(selection.proxy, selection.selected)
            }

        SelectionDao()
            .removeSelections(imported.uuid, selections.map { it.proxy })

        StatusProvider.currentProfile = imported.name

        // Sent after currentProfile is updated.
        service.sendProfileLoaded(active)

        Log.d("Profile ${imported.name} loaded")

        // Only reached after the load, the selection cleanup and the broadcast have all completed.
        onLoaded(active)
    }
}

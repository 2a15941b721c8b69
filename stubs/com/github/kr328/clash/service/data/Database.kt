// Stand-in for the proxy service's database (not served by any registry): one small JSON file,
// shared by the profile manager and the DAOs.
package com.github.kr328.clash.service.data

import com.github.kr328.clash.common.Global
import com.github.kr328.clash.service.model.Profile
import com.github.kr328.clash.service.util.UUIDSerializer
import java.io.File
import java.util.UUID
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
data class Selection(
    @Serializable(with = UUIDSerializer::class) val uuid: UUID,
    val proxy: String,
    val selected: String
)

@Serializable
internal data class Tables(
    val profiles: MutableList<Profile> = mutableListOf(),
    val selections: MutableList<Selection> = mutableListOf()
)

internal object Database {
    private val file: File get() = Global.application.filesDir.resolve("clash_service.json")

    private fun load(): Tables = file.takeIf { it.exists() }?.let { Json.decodeFromString<Tables>(it.readText()) } ?: Tables()

    @Synchronized
    fun <T> query(block: (Tables) -> T): T = block(load())

    @Synchronized
    fun <T> edit(block: (Tables) -> T): T {
        val tables = load()
        return block(tables).also { file.writeText(Json.encodeToString(tables)) }
    }
}

class ImportedDao {
    fun queryByUUID(uuid: UUID): Profile? =
        Database.query { tables -> tables.profiles.firstOrNull { it.uuid == uuid && it.imported } }
}

class SelectionDao {
    fun querySelections(uuid: UUID): List<Selection> =
        Database.query { tables -> tables.selections.filter { it.uuid == uuid } }

    fun setSelected(selection: Selection) = Database.edit { tables ->
        tables.selections.removeAll { it.uuid == selection.uuid && it.proxy == selection.proxy }
        tables.selections.add(selection)
    }

    fun removeSelections(uuid: UUID, proxies: List<String>) = Database.edit { tables ->
        tables.selections.removeAll { it.uuid == uuid && it.proxy in proxies }
    }
}

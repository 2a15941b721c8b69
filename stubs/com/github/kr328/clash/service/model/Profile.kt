// Stand-in for the proxy service's profile model (not served by any registry).
package com.github.kr328.clash.service.model

import com.github.kr328.clash.service.util.UUIDSerializer
import java.util.UUID
import kotlinx.serialization.Serializable

@Serializable
data class Profile(
    @Serializable(with = UUIDSerializer::class) val uuid: UUID,
    val name: String,
    val type: Type,
    val source: String,
    val imported: Boolean = false
) {
    enum class Type { File, Url }
}

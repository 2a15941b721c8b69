/*
 * Unit tests for parseCIDR, which must split address/prefix text into an IPNet and reject text
 * without a slash or with a non-numeric prefix. They also check that UUIDSerializer writes a UUID
 * as a JSON string and reads it back.
 */
package com.github.kr328.clash.service.util

import java.net.InetAddress
import java.util.UUID
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class UtilTest {
    @Test
    fun parseCidrSplitsAddressAndPrefix() {
        val address = InetAddress.getLoopbackAddress().hostAddress!!
        assertEquals(IPNet(address, 8), parseCIDR("$address/8"))
        assertThrows(IllegalArgumentException::class.java) { parseCIDR(address) }
        assertThrows(NumberFormatException::class.java) { parseCIDR("$address/x") }
    }

    @Test
    fun uuidRoundTripsAsJsonString() {
        val id = UUID.randomUUID()
        val json = Json.encodeToString(UUIDSerializer(), id)
        assertEquals("\"$id\"", json)
        assertEquals(id, Json.decodeFromString(UUIDSerializer(), json))
    }
}

/*
 * Pairs an address string with an integer prefix length, with no validation.
 */
package com.github.kr328.clash.service.util

data class IPNet(val ip: String, val prefix: Int)

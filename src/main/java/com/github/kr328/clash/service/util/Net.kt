package com.github.kr328.clash.service.util

fun parseCIDR(cidr: String): IPNet {
    val element = cidr.split("/".toRegex(), limit = 2).toTypedArray()
    if (element.size != 2) {
        throw IllegalArgumentException("Invalid address")
    }

    // toInt throws NumberFormatException on a non-numeric prefix. The range is not checked, so
    // "/99" is accepted.
    return IPNet(element[0], element[1].toInt())
}

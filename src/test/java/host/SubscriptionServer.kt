/*
 * Serves a proxy subscription over HTTP on loopback, plus one listening socket for its nodes to
 * point at. Each request rereads body, so a test can reassign it before fetching url. Only
 * /sub.yaml answers 200, and any other path gets 404. close stops the server and the node socket.
 */
package host

import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket

/** Serves a subscription on 127.0.0.1; its HK-01 node listens, its JP-01 node does not. */
class SubscriptionServer : Closeable {
    private val loopback = InetAddress.getLoopbackAddress()
    val node = ServerSocket(0, 50, loopback)
    /**
     * Port 0 picks a free port, and closing the socket at once leaves that number with nothing
     * listening.
     */
    private val closedPort = ServerSocket(0, 50, loopback).use { it.localPort }
    var body = """
        proxies:
          - {name: HK-01, type: ss, server: 127.0.0.1, port: ${node.localPort}, cipher: aes-128-gcm, password: x}
          - {name: JP-01, type: trojan, server: 127.0.0.1, port: $closedPort, password: x}
        proxy-groups:
          - {name: Proxy, type: select, proxies: [HK-01, JP-01, DIRECT]}
        rules: [MATCH,Proxy]
    """.trimIndent()
    private val http = HttpServer.create(InetSocketAddress(loopback, 0), 0).apply {
        createContext("/") { exchange ->
            val bytes = body.toByteArray()
            val found = exchange.requestURI.path == "/sub.yaml"
            exchange.sendResponseHeaders(if (found) 200 else 404, if (found) bytes.size.toLong() else -1)
            if (found) exchange.responseBody.write(bytes)
            exchange.close()
        }
        start()
    }
    val url = "http://127.0.0.1:${http.address.port}/sub.yaml"

    override fun close() {
        http.stop(0)
        node.close()
    }
}

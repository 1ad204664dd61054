/*
 * Stand-in for two servers that can't be reached here: the link server
 * (https://cardio-link.example/v1/phone/: pair, where, hr, unpair) and the Second Life item's
 * capability address (https://simhost-….agni.secondlife.io:12043/cap/…). Both run on this machine
 * with the JDK's own HTTPS server and the certificate keytool makes at build (target/link.p12);
 * stubs/hosts points their names at 127.0.0.1 through jdk.net.hosts.file. The item has a pairing
 * code, a capability address and a worn flag; it prints each bpm it gets.
 */
package link

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class LinkServer(
    val code: String = List(8) { "23456789ABCDEFGHJKMNPQRSTUVWXYZ".random() }.joinToString(""),
    @Volatile var worn: Boolean = true,
) {
    val address = "https://simhost-0123abcd.agni.secondlife.io:12043/cap/${UUID.randomUUID()}"
    /** Each bpm the item received, in order. */
    val got = CopyOnWriteArrayList<Int>()
    private val tokens = ConcurrentHashMap.newKeySet<String>()
    private val servers = mutableListOf<HttpsServer>()

    fun start(): LinkServer {
        val pass = System.getProperty("javax.net.ssl.keyStorePassword", "changeit").toCharArray()
        val keys = KeyStore.getInstance("PKCS12", "SUN")
        File(System.getProperty("javax.net.ssl.keyStore", "target/link.p12")).inputStream().use { keys.load(it, pass) }
        val kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE").apply { init(keys, pass) }
        val tls = SSLContext.getInstance("TLS", "SunJSSE").apply { init(kmf.keyManagers, null, null) }
        for ((port, path) in listOf(443 to "/v1/phone/", 12043 to "/cap/")) {
            val s = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0)
            s.httpsConfigurator = HttpsConfigurator(tls)
            s.createContext(path) { ex -> ex.use { if (port == 443) phone(it) else item(it) } }
            s.start()
            servers.add(s)
        }
        return this
    }

    fun stop() = servers.forEach { it.stop(0) }

    private fun phone(ex: HttpExchange) {
        val body = JSONObject(ex.requestBody.readBytes().decodeToString().ifBlank { "{}" })
        val token = body.optString("token")
        val known = token in tokens
        val (status, reply) = when (ex.requestURI.path.removePrefix("/v1/phone/")) {
            "pair" -> if (body.optString("code") == code) {
                val t = ByteArray(16).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
                tokens.add(t)
                200 to JSONObject().put("token", t).put("url", address)
            } else 404 to JSONObject()
            "where" -> if (!known) 403 to JSONObject()
                else 200 to if (worn) JSONObject().put("url", address) else JSONObject()
            "hr" -> if (!known) 403 to JSONObject()
                else 200 to JSONObject().put("delivered", worn && take(body.getInt("bpm"))).put("url", address)
            "unpair" -> { tokens.remove(token); 200 to JSONObject() }
            else -> 404 to JSONObject()
        }
        answer(ex, status, reply.toString())
    }

    /** The item's capability address takes a plain bpm while worn. */
    private fun item(ex: HttpExchange) {
        val ok = worn && address.endsWith(ex.requestURI.path) &&
            take(ex.requestBody.readBytes().decodeToString().trim().toInt())
        answer(ex, if (ok) 200 else 404, "")
    }

    private fun take(bpm: Int): Boolean {
        got.add(bpm)
        println("item: $bpm bpm")
        return true
    }

    private fun answer(ex: HttpExchange, status: Int, text: String) {
        val b = text.toByteArray()
        ex.sendResponseHeaders(status, if (b.isEmpty()) -1 else b.size.toLong())
        if (b.isNotEmpty()) ex.responseBody.write(b)
    }

    companion object {
        /** Runs the stand-in until the process ends; the first argument sets the pairing code. */
        @JvmStatic fun main(args: Array<String>) {
            val s = (if (args.isNotEmpty()) LinkServer(args[0]) else LinkServer()).start()
            println("link server on https://cardio-link.example/v1/phone/, pairing code ${s.code}, item ${s.address}")
        }
    }
}

/*
 * Stand-in for the outside audio servers (the per-ayah audio server, reciters' whole-surah bases and the adhan
 * voice host), which cannot be reached here. A small static file server on 127.0.0.1 only: GET /<path> answers
 * with the file at root/<path> (e.g. <folder>/<sss><aaa>.mp3), 404 for what the folder lacks.
 * Run: kotlin stubs.AudioServerKt <folder> <port>, or start(root) from a test and close() after.
 */
package stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

class AudioServer(private val root: File, port: Int = 0) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    /** Base URL ending in "/", for AyahCache.base and the like. */
    val base: String get() = "http://127.0.0.1:" + server.address.port + "/"

    init {
        server.createContext("/") { ex ->
            val f = File(root, ex.requestURI.path.trimStart('/'))
            if (f.isFile) {
                ex.sendResponseHeaders(200, f.length())
                ex.responseBody.use { out -> f.inputStream().use { it.copyTo(out) } }
            } else {
                ex.sendResponseHeaders(404, -1)
            }
            ex.close()
        }
        server.start()
    }

    override fun close() = server.stop(0)
}

fun main(args: Array<String>) {
    val s = AudioServer(File(args.getOrElse(0) { "." }), args.getOrElse(1) { "8080" }.toInt())
    println("serving " + s.base)
}

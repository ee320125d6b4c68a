// Stands in for the app's servers, which can't be had here: the API (Config.baseUrl, baseCoreUrl,
// baseNewUrl), the event-report server (Config.reportUrl), the file host and the upload target of the
// OSS replacement, all as one local HTTP server answering from the state in State.kt.
package com.draralio.stubserver

import com.draralio.net.report.EventURL
import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList

class Part(val name: String, val bytes: ByteArray)

/** An answer with retcode != "200" and this message. */
class Fail(msg: String, val code: String = "400") : RuntimeException(msg)

/** Fields an answer carries at the top level beside retcode/retmsg/extra (data included, if any). */
class Top(vararg val fields: Pair<String, Any?>)

class Req(val p: Map<String, String>, val files: Map<String, Part>, val user: User?, val token: String) {
    fun need(k: String) = p[k]?.takeIf { it.isNotEmpty() } ?: throw Fail("参数错误: $k")
    fun opt(k: String, d: String = "") = p[k] ?: d
    fun int(k: String) = need(k).toIntOrNull() ?: throw Fail("参数错误: $k")
    fun flag(k: String = "type") = when (need(k)) { "1" -> true; "0" -> false; else -> throw Fail("参数错误: $k") }
    fun me() = user ?: throw Fail("请先登录", "401")
}

val routes = HashMap<String, (Req) -> Any?>()
fun on(path: String, handler: (Req) -> Any?) { routes[path] = handler }

object StubServer {
    lateinit var state: State
    /** The event reports received: path (an EventURL value) and query params, for tests to read. */
    val events: MutableList<Pair<String, Map<String, String>>> = CopyOnWriteArrayList()
    var baseUrl = ""
    private var server: HttpServer? = null
    private val gson = Gson()
    private val eventPaths = EventURL.values().map { it.value }.toSet()

    /**
     * Starts on 127.0.0.1 (port 0: a free one, or the port of the one already running, which this
     * replaces with fresh state from the data file), points the app's Config at it and returns the base URL.
     */
    fun start(port: Int = 0, data: File = File(System.getProperty("ace.stub.data", "stubs/server/data.json"))): String {
        val running = server?.address?.port
        stop()
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", if (port == 0) running ?: 0 else port), 0)
        baseUrl = "http://127.0.0.1:${s.address.port}/"
        state = State.load(data, baseUrl, Files.createTempDirectory("ace-stub-files").toFile())
        routes.clear()
        state.userApi()
        state.videoApi()
        state.musicApi()
        state.discoverApi()
        state.messageApi()
        events.clear()
        s.createContext("/") { ex -> try { handle(ex) } catch (e: Exception) { e.printStackTrace() } finally { ex.close() } }
        s.start()
        server = s
        System.setProperty("ace.api.url", baseUrl)
        return baseUrl
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.rawPath.replace(Regex("/+"), "/").trimStart('/')
        val p = parse(ex.requestURI.rawQuery)
        val body = ex.requestBody.readBytes()
        when {
            ex.requestMethod == "PUT" && path.startsWith("$BUCKET/") -> {
                val key = URLDecoder.decode(path.removePrefix("$BUCKET/"), "UTF-8")
                if (state.ossKeys.containsKey(key)) {
                    state.save("$BUCKET/$key", body)
                    send(ex, 200, ByteArray(0), "text/plain")
                } else send(ex, 403, "object key not issued".toByteArray(), "text/plain")
            }
            path.startsWith("files/") -> {
                val f = File(state.dir, URLDecoder.decode(path.removePrefix("files/"), "UTF-8")).canonicalFile
                if (f.isFile && f.path.startsWith(state.dir.canonicalPath)) send(ex, 200, f.readBytes(), mime(f.name))
                else send(ex, 404, "not found".toByteArray(), "text/plain")
            }
            path.startsWith("share/") -> {
                val id = path.substringAfterLast('/')
                val title = when (path.split('/').getOrNull(1)) {
                    "video" -> state.video(id)?.let { state.plain(it.title) }
                    "user" -> state.user(id)?.nickname
                    "challenge" -> state.challenges.find { it.id == id }?.title
                    else -> null
                }
                if (title == null) send(ex, 404, "not found".toByteArray(), "text/plain")
                else send(ex, 200, "<html><body><h1>${title.replace("<", "&lt;")}</h1></body></html>".toByteArray(), "text/html; charset=utf-8")
            }
            path in eventPaths -> {
                events.add(path to p)
                send(ex, 200, "{\"retcode\":\"200\"}".toByteArray(), "application/json")
            }
            else -> api(ex, path, p, body)
        }
    }

    private fun api(ex: HttpExchange, path: String, p: MutableMap<String, String>, body: ByteArray) {
        val files = HashMap<String, Part>()
        val type = ex.requestHeaders.getFirst("Content-Type") ?: ""
        if (type.startsWith("application/x-www-form-urlencoded")) p.putAll(parse(String(body, Charsets.UTF_8)))
        if (type.startsWith("multipart/")) multipart(body, type.substringAfter("boundary=").trim('"'), p, files)
        val token = p["yltoken"].orEmpty()
        val user = state.tokens[token]?.let { state.user(it) }
        val env = linkedMapOf<String, Any?>("retcode" to "200", "retmsg" to "",
                "extra" to mapOf("avail_login" to when { user != null -> 1; token.isEmpty() -> 0; else -> -1 }))
        val route = routes[path]
        var status = 200
        try {
            if (route == null) {
                status = 404
                throw Fail("no such path: $path", "404")
            }
            when (val out = route(Req(p, files, user, token))) {
                is Top -> out.fields.forEach { env[it.first] = it.second }
                null, Unit -> {}
                else -> env["data"] = out
            }
        } catch (e: Fail) {
            env["retcode"] = e.code
            env["retmsg"] = e.message
        } catch (e: Exception) {
            env["retcode"] = "500"
            env["retmsg"] = e.toString()
        }
        send(ex, status, gson.toJson(env).toByteArray(), "application/json; charset=utf-8")
    }

    private fun send(ex: HttpExchange, status: Int, body: ByteArray, type: String) {
        ex.responseHeaders.add("Content-Type", type)
        if (ex.requestMethod == "HEAD") {
            ex.responseHeaders.add("Content-Length", body.size.toString())
            ex.sendResponseHeaders(status, -1)
        } else {
            ex.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
            ex.responseBody.write(body)
        }
    }

    private fun parse(s: String?): MutableMap<String, String> = (s ?: "").split('&').filter { it.isNotEmpty() }
            .associateTo(LinkedHashMap()) { kv ->
                URLDecoder.decode(kv.substringBefore('='), "UTF-8") to URLDecoder.decode(kv.substringAfter('=', ""), "UTF-8")
            }

    private fun multipart(body: ByteArray, boundary: String, fields: MutableMap<String, String>, files: MutableMap<String, Part>) {
        // ISO-8859-1 maps each byte to one char, so file bytes come through unchanged
        for (chunk in String(body, Charsets.ISO_8859_1).split("--$boundary")) {
            val head = chunk.substringBefore("\r\n\r\n", "")
            val name = Regex("[; ]name=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: continue
            val bytes = chunk.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
            val fileName = Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1)
            if (fileName != null) files[name] = Part(fileName, bytes) else fields[name] = String(bytes, Charsets.UTF_8)
        }
    }

    private fun mime(name: String) = when (name.substringAfterLast('.').lowercase()) {
        "png" -> "image/png"; "jpg", "jpeg" -> "image/jpeg"; "gif" -> "image/gif"; "webp" -> "image/webp"
        "mp4" -> "video/mp4"; "mp3" -> "audio/mpeg"; "lrc" -> "text/plain; charset=utf-8"
        else -> "application/octet-stream"
    }
}

/**
 * Alone: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.draralio.stubserver.StubServerKt
 * [-Dace.stub.port=8080] (not -Dexec.args: that would replace the arguments of the build's android-prep step).
 */
fun main(args: Array<String>) {
    println("stub server at " + StubServer.start((args.firstOrNull() ?: System.getProperty("ace.stub.port", "8080")).toInt()))
    Thread.currentThread().join()
}

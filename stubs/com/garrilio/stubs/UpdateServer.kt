// Stand-in for the app's update server, written from update/Remote.kt's calls, for the tests and the start.
// Plain HTTP on a free port of 127.0.0.1; point Remote at it with -Dgarrilio.updateUrl=<url>.
//
// It publishes the release found in a folder when it starts: the one .apk file in the folder, and release.json
// {"versionCode": 1000300, "versionName": "1.0.3", "settings": {"autoUpdate", "checkMinutes", "notifications",
// "showPictures", "signature"}}. The SHA-256 is computed from the APK at that moment, as publishing would; the
// file itself is read again for every download, so a file changed afterwards arrives damaged.
//   GET /api/v1/app (with Remote's query, not needed here) -> {versionCode, versionName, apkUrl, sha256, settings}
//   GET /files/<the APK's name>                             -> the APK
package com.garrilio.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import org.json.JSONObject

class UpdateServer(releaseDir: File) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** The base URL, e.g. http://127.0.0.1:41234, for the garrilio.updateUrl property. */
    val url = "http://127.0.0.1:${server.address.port}"

    private val apk = releaseDir.listFiles { f -> f.name.endsWith(".apk") }!!.single()
    private val release = JSONObject(File(releaseDir, "release.json").readText())
    private val answer = JSONObject()
        .put("versionCode", release.getInt("versionCode"))
        .put("versionName", release.getString("versionName"))
        .put("apkUrl", "$url/files/${apk.name}")
        .put("sha256",
            MessageDigest.getInstance("SHA-256").digest(apk.readBytes()).joinToString("") { "%02x".format(it) })
        .put("settings", release.getJSONObject("settings"))

    init {
        server.createContext("/") { exchange ->
            exchange.use {
                val path = it.requestURI.path
                when {
                    it.requestMethod != "GET" -> reply(it, 405, "text/plain", "GET only".toByteArray())
                    path == "/api/v1/app" -> reply(it, 200, "application/json", answer.toString().toByteArray())
                    path == "/files/${apk.name}" ->
                        reply(it, 200, "application/vnd.android.package-archive", apk.readBytes())
                    else -> reply(it, 404, "text/plain", "not found".toByteArray())
                }
            }
        }
        server.start()
    }

    private fun reply(exchange: HttpExchange, code: Int, type: String, body: ByteArray) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(code, body.size.toLong())
        exchange.responseBody.write(body)
    }

    override fun close() = server.stop(0)
}

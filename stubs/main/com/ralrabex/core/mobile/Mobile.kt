/*
 * Stand-in for the proxy core's mobile bindings (a whole engine that no registry serves): called
 * members only. It proxies nothing; it keeps the core's state honestly, opens the tun through the
 * platform interface when a config has a tun inbound, replays the last started config (kept in
 * basePath as the real core keeps it in its database), and parses or converts configs and share
 * links from the content given.
 */
package com.ralrabex.core.mobile

import com.ralrabex.core.libbox.PlatformInterface
import com.ralrabex.core.libbox.TunOptions
import java.io.File
import java.net.URI
import org.json.JSONArray
import org.json.JSONObject

class SetupOptions {
    var basePath = ""
    var workingDir = ""
    var tempDir = ""
    var fixAndroidStack = false
    var mode = 0L
    var listen = ""
    var secret = ""
    var debug = false
}

object Mobile {
    @Volatile var options: SetupOptions? = null
        private set
    @Volatile var started = false
        private set
    private var platform: PlatformInterface? = null

    @JvmStatic
    @Synchronized
    fun setup(options: SetupOptions, platform: PlatformInterface?) {
        this.options = options
        this.platform = platform
    }

    /** Starts [config]; an empty one replays the last config started. */
    @JvmStatic
    @Synchronized
    fun start(config: String, options: String) {
        val setup = this.options ?: error("core is not set up")
        val last = File(setup.basePath, "last_start.json")
        val content = config.ifEmpty { if (last.exists()) last.readText() else error("no config to replay") }
        val inbounds = JSONObject(content).optJSONArray("inbounds") ?: JSONArray()
        val tun = (0 until inbounds.length()).map { inbounds.getJSONObject(it) }.firstOrNull { it.optString("type") == "tun" }
        if (tun != null) {
            val addresses = tun.optJSONArray("address") ?: JSONArray()
            (platform ?: error("a tun inbound needs a platform interface")).openTun(
                TunOptions((0 until addresses.length()).map { addresses.getString(it) }, tun.optInt("mtu", 9000), tun.optBoolean("auto_route")),
            )
        }
        last.parentFile?.mkdirs()
        last.writeText(content)
        started = true
    }

    @JvmStatic
    @Synchronized
    fun stop() {
        started = false
    }

    @JvmStatic
    @Synchronized
    fun close(mode: Long) {
        started = false
        options = null
        platform = null
    }

    /** Share links (one a line) or a JSON config become a JSON config with their outbounds. */
    @JvmStatic
    fun parse(content: String): String {
        val text = content.trim()
        if (text.startsWith("{")) {
            val config = JSONObject(text)
            config.getJSONArray("outbounds")
            return config.toString()
        }
        val outbounds = JSONArray()
        text.lines().map { it.trim() }.filter { it.isNotEmpty() }.forEach { line ->
            val uri = URI(line)
            require(uri.scheme != null && uri.host != null && uri.port > 0) { "not a share link: $line" }
            val outbound = JSONObject()
                .put("type", uri.scheme)
                .put("tag", uri.fragment ?: "${uri.host}:${uri.port}")
                .put("server", uri.host)
                .put("server_port", uri.port)
            uri.rawUserInfo?.let { outbound.put("password", it) }
            outbounds.put(outbound)
        }
        require(outbounds.length() > 0) { "no outbounds in content" }
        return JSONObject().put("outbounds", outbounds).toString()
    }

    /** The outbounds of a JSON config that have a server become share links, one a line. */
    @JvmStatic
    fun convertToShareLinks(content: String): String {
        val outbounds = JSONObject(content).getJSONArray("outbounds")
        return (0 until outbounds.length()).map { outbounds.getJSONObject(it) }
            .filter { it.has("server") }
            .joinToString("\n") {
                val user = it.optString("password").let { p -> if (p.isEmpty()) "" else "$p@" }
                "${it.getString("type")}://$user${it.getString("server")}:${it.getInt("server_port")}#${it.optString("tag")}"
            }
    }
}

/*
 * Runs the ClearKey player view against a local HttpServer that answers every path with the same
 * two-second DASH manifest and records each request's path and X-Token header. open creates view 0
 * and listens on its event channel. waitUntil idles the main looper in 50 ms steps with short real
 * sleeps, for up to 20 seconds, because the server answers on its own threads. The tests cover the
 * event order of a load, the track list and controls, a fresh fetch after dispose, and error
 * events for bad arguments.
 */
package com.evdafen.salamander.player

import android.os.Looper.getMainLooper
import androidx.mediarouter.media.MediaRouter
import com.evdafen.salamander.MainActivity
import com.evdafen.salamander.call
import com.evdafen.salamander.createView
import com.evdafen.salamander.listen
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class Media3ClearKeyPlayerViewTest {
    private val requests = CopyOnWriteArrayList<String>()
    private lateinit var server: HttpServer
    private lateinit var activity: MainActivity
    private lateinit var base: String

    @Before fun start() {
        // Port 0 lets the system pick a free port, which is read back from server.address to form
        // base.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            requests.add("${exchange.requestURI.path} ${exchange.requestHeaders.getFirst("X-Token")}")
            val body = MANIFEST.toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        base = "http://127.0.0.1:${server.address.port}"
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @After fun stop() {
        // Disposes view 0's player before the server stops.
        activity.call("clearkey_player_0", "dispose")
        server.stop(0)
        MediaRouter.resetGlobalRouter()
    }

    private fun open(args: Map<String, Any?>): List<Map<*, *>> {
        activity.createView(args)
        return activity.listen("clearkey_player_events_0")
    }

    private fun waitUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            // idleFor advances Robolectric's clock so timed main-looper work runs, and the real
            // sleep leaves time for other threads.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
        }
    }

    @Test fun loadsWithTheHeaderAndReportsItsEvents() {
        val events = open(mapOf("url" to "$base/a.mpd", "licenseKey" to KEY, "headers" to mapOf("X-Token" to "t1")))
        waitUntil { events.any { it["event"] == "ended" } }
        // The first request is the manifest, and it carries the header given in args.
        assertEquals("/a.mpd t1", requests.first())
        val names = events.map { it["event"] }
        assertEquals("buffering", names.first())
        val ready = names.indexOf("ready")
        // 2000 ms matches the manifest's PT2S duration.
        assertEquals(2000L, events[ready]["durationMs"])
        // Position events are expected between ready and ended.
        assertTrue(names.subList(ready, names.indexOf("ended")).contains("position"))
    }

    @Test fun tracksAndControlsAnswerAndDisposeThenLoadBuildsANewPlayer() {
        val events = open(mapOf("url" to "$base/a.mpd", "licenseKey" to KEY))
        waitUntil { events.any { it["event"] == "ready" } }
        val tracks = activity.call("clearkey_player_0", "getTracks").value as List<*>
        // One track per Representation in manifest order, with bandwidth reported as bitrate.
        assertEquals(listOf(listOf(640, 360, 500_000), listOf(1280, 720, 2_000_000)),
            tracks.map { listOf((it as Map<*, *>)["width"], it["height"], it["bitrate"]) })
        val first = tracks[0] as Map<*, *>
        val calls = listOf(
            "selectTrack" to mapOf("groupIndex" to first["groupIndex"], "trackIndex" to first["trackIndex"]),
            "selectTrack" to null, "play" to null, "pause" to null,
            "seekTo" to mapOf("positionMs" to 1000), "setVolume" to mapOf("volume" to 0.5),
        )
        // The method name is the message, so a failing call is named.
        for ((method, args) in calls) assertNull(method, activity.call("clearkey_player_0", method, args).code)

        activity.call("clearkey_player_0", "dispose")
        // After dispose, getTracks answers an empty list instead of an error.
        assertEquals(emptyList<Any>(), activity.call("clearkey_player_0", "getTracks").value)
        activity.call("clearkey_player_0", "load", mapOf("url" to "$base/b.mpd"))
        // The load is seen to work once the server logs a request for b.mpd.
        waitUntil { requests.any { it.startsWith("/b.mpd") } }
    }

    @Test fun missingOrMalformedInputGivesAnErrorAndNoPlayer() {
        // The four inputs are a missing url, a missing key, a kid with an odd digit count, and a
        // key with no colon.
        val inputs = listOf(
            mapOf("licenseKey" to KEY),
            mapOf("url" to "$base/a.mpd"),
            mapOf("url" to "$base/a.mpd", "licenseKey" to "abc:00112233"),
            mapOf("url" to "$base/a.mpd", "licenseKey" to "0011223344"),
        )
        for ((id, args) in inputs.withIndex()) {
            // Each createView takes the next view id, so the channel names carry the loop index.
            activity.createView(args)
            val events = activity.listen("clearkey_player_events_$id")
            // idle() is enough here because the error is reported before any request would be
            // made.
            shadowOf(getMainLooper()).idle()
            assertEquals(args.toString(), "error", events.last()["event"])
            assertEquals(emptyList<Any>(), activity.call("clearkey_player_$id", "getTracks").value)
        }
        // None of the inputs reached the server, so they are rejected before loading starts.
        assertEquals(emptyList<String>(), requests)
    }

    companion object {
        /**
         * A kid:key pair in the hex form that ClearKeyUtil parses.
         */
        const val KEY = "00112233445566778899aabbccddeeff:ffeeddccbbaa99887766554433221100"
        /**
         * One static period with a single two-second segment and two representations, which
         * getTracks reports.
         */
        val MANIFEST = """
            <MPD xmlns="urn:mpeg:dash:schema:mpd:2011" type="static" mediaPresentationDuration="PT2S" minBufferTime="PT1S">
              <Period>
                <AdaptationSet mimeType="video/mp4" codecs="avc1.64001f">
                  <ContentProtection schemeIdUri="urn:uuid:e2719d58-a985-b3c9-781a-b030af78d30e" value="ClearKey1.0"/>
                  <SegmentList duration="2" timescale="1"><SegmentURL media="v.m4s"/></SegmentList>
                  <Representation id="sd" bandwidth="500000" width="640" height="360"/>
                  <Representation id="hd" bandwidth="2000000" width="1280" height="720"/>
                </AdaptationSet>
              </Period>
            </MPD>
        """.trimIndent()
    }
}

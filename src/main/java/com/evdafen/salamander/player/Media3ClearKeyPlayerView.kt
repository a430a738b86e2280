/*
 * Plays one stream URL as a DASH manifest inside a Flutter platform view, using ExoPlayer with
 * ClearKey DRM whose license response is built locally from a "KID:KEY" string. Creation params
 * and "load" calls go through applyCreationParams into the current* fields, and buildPlayerAndLoad
 * then replaces any existing player with a new one built from those fields. Dart controls playback
 * through the per-view method channel. Player listener callbacks, a 500 ms position ticker and
 * taps become maps that are posted on the main looper to the event sink. The player field is null
 * until a build succeeds and again after a release, so every command null-checks it.
 */
package com.evdafen.salamander.player

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout

import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager
import androidx.media3.exoplayer.drm.FrameworkMediaDrm
import androidx.media3.exoplayer.drm.LocalMediaDrmCallback
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView

/**
 * Hosts a Media3 ExoPlayer within a Flutter PlatformView for DASH ClearKey DRM streams.
 *
 * It dynamically generates the JWK response from "KID:KEY" pairs
 * and assigns it to ExoPlayer's [LocalMediaDrmCallback].
 */
internal class Media3ClearKeyPlayerView(
    private val context: Context,
    viewId: Int,
    creationParams: Map<*, *>?,
    messenger: BinaryMessenger,
) : PlatformView, Player.Listener, MethodChannel.MethodCallHandler,
    EventChannel.StreamHandler {

    /**
     * The viewId suffix gives each view instance its own command and event channels, so several
     * players can coexist.
     */
    private val methodChannel = MethodChannel(
        messenger,
        "com.evdafen.salamander/clearkey_player_$viewId",
    )
    private val eventChannel = EventChannel(
        messenger,
        "com.evdafen.salamander/clearkey_player_events_$viewId",
    )

    /**
     * The container, not the PlayerView, is what Flutter embeds, and its touch listener feeds the
     * tap detector.
     */
    private val container: FrameLayout = FrameLayout(context)
    private val playerView: PlayerView = PlayerView(context)

    private var player: ExoPlayer? = null
    /**
     * This is set only while Dart is listening, and any event that runs while it is null is
     * dropped.
     */
    private var eventSink: EventChannel.EventSink? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    private var positionTicker: Runnable? = null

    /**
     * These hold the last applied parameters and persist across rebuilds, so "retry" reloads
     * exactly what the last "load" or the creation params supplied.
     */
    private var currentUrl: String = ""
    private var currentLicenseKey: String = ""
    private var currentHeaders: Map<String, String> = emptyMap()

    /**
     * Each completed single tap becomes a "tap" event; onDown returns true so the detector goes on
     * to recognise the tap.
     */
    private val tapGestureDetector = GestureDetector(
        context,
        object : GestureDetector.SimpleOnGestureListener() {
            override fun onSingleTapUp(e: MotionEvent): Boolean {
                sendEvent(mapOf("event" to "tap"))
                return true
            }

            override fun onDown(e: MotionEvent): Boolean = true
        },
    )

    init {
        playerView.useController = false
        playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
        playerView.setKeepContentOnPlayerReset(true)
        playerView.setOnTouchListener { _, _ -> false }
        container.addView(
            playerView,
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT),
        )
        // Every touch is passed to the detector, and returning false leaves the event unclaimed by
        // this listener.
        container.setOnTouchListener { _, event ->
            tapGestureDetector.onTouchEvent(event)
            false
        }

        methodChannel.setMethodCallHandler(this)
        eventChannel.setStreamHandler(this)

        // The parameters must be stored before building, because buildPlayerAndLoad reads only the
        // current* fields.
        applyCreationParams(creationParams)
        buildPlayerAndLoad()
    }

    /**
     * Only keys that are present with the right type overwrite state; missing or mistyped keys
     * keep their previous value, and null params change nothing. Headers are replaced as a whole,
     * entries with a null key or value are dropped and the rest are stringified, e.g. {"Auth": 1,
     * "X": null} becomes {"Auth": "1"}.
     */
    private fun applyCreationParams(params: Map<*, *>?) {
        if (params == null) return
        (params["url"] as? String)?.let { currentUrl = it }
        (params["licenseKey"] as? String)?.let { currentLicenseKey = it }
        (params["headers"] as? Map<*, *>)?.let { map ->
            currentHeaders = map.mapNotNull { (k, v) ->
                if (k != null && v != null) k.toString() to v.toString() else null
            }.toMap()
        }
    }

    /**
     * Validation runs before releasePlayer, so a load that lacks a URL or key leaves any existing
     * player untouched and only emits an error.
     */
    private fun buildPlayerAndLoad() {
        if (currentUrl.isEmpty()) {
            sendEvent(mapOf("event" to "error", "message" to "No stream URL provided"))
            return
        }
        if (currentLicenseKey.isEmpty()) {
            sendEvent(mapOf("event" to "error", "message" to "No ClearKey KID:KEY provided"))
            return
        }

        // Releasing first means only one ExoPlayer, listener and ticker are ever active for this
        // view.
        releasePlayer()
        sendEvent(mapOf("event" to "buffering"))
        // Any exception, such as the IllegalArgumentException that ClearKeyUtil's require checks
        // throw for a malformed pair or bad hex, becomes an error event; player stays null because
        // it is assigned only after the build succeeds.
        try {
            // 1. Build the ClearKey LicenseCallback using our JWK formatter
            val jwkResponseBytes = ClearKeyUtil.buildClearKeyResponse(currentLicenseKey)
            // The local callback answers every key request with these same bytes, so all keys must
            // be known before playback starts.
            val drmCallback = LocalMediaDrmCallback(jwkResponseBytes)

            // 2. Configure DRM Session Manager for ClearKey UUID
            val drmSessionManager = DefaultDrmSessionManager.Builder()
                .setUuidAndExoMediaDrmProvider(
                    C.CLEARKEY_UUID,
                    FrameworkMediaDrm.DEFAULT_PROVIDER,
                )
                .build(drmCallback)

            // 3. Configure HTTP Data Source to support cross-protocol redirects
            val dataSourceFactory = DefaultHttpDataSource.Factory()
                .setUserAgent("Mozilla/5.0 (Linux; Android) Salamander/Media3ClearKey")
                .setAllowCrossProtocolRedirects(true)
                .setConnectTimeoutMs(15_000)
                .setReadTimeoutMs(15_000)

            // Headers become default request properties for every request this factory makes,
            // including manifest and segment fetches.
            if (currentHeaders.isNotEmpty()) {
                dataSourceFactory.setDefaultRequestProperties(currentHeaders)
            }

            // 4. Construct the ExoPlayer Player
            val mediaSourceFactory = DefaultMediaSourceFactory(context)
                .setDataSourceFactory(dataSourceFactory)
                .setDrmSessionManagerProvider { drmSessionManager }

            // The provider lambda hands the same DRM session manager to every media item this
            // factory creates.
            val newPlayer = ExoPlayer.Builder(context)
                .setMediaSourceFactory(mediaSourceFactory)
                .build()

            // The listener is attached before prepare so the first buffering and ready transitions
            // are reported.
            newPlayer.addListener(this)
            playerView.player = newPlayer
            player = newPlayer

            // 5. Build the Media Item and Prepare
            // The stream is always treated as a DASH manifest
            val mediaItem = MediaItem.Builder()
                .setUri(currentUrl)
                .setMimeType(MimeTypes.APPLICATION_MPD)
                .build()

            newPlayer.setMediaItem(mediaItem)
            // Setting playWhenReady before prepare makes playback begin as soon as the player
            // reaches STATE_READY.
            newPlayer.playWhenReady = true
            newPlayer.prepare()

            startPositionTicker()
        } catch (e: Exception) {
            sendEvent(mapOf("event" to "error", "message" to (e.message ?: "Failed to initialize ClearKey player")))
        }
    }

    /**
     * The ticker is stopped first so no position event reads a released player; when player is
     * already null only the view is detached.
     */
    private fun releasePlayer() {
        stopPositionTicker()
        player?.apply {
            removeListener(this@Media3ClearKeyPlayerView)
            stop()
            release()
        }
        player = null
        playerView.player = null
    }

    /**
     * Posting to the main looper means the sink is always called on the main thread whatever
     * thread calls this, and the sink is read when the post runs, not when it is queued.
     */
    private fun sendEvent(data: Map<String, Any?>) {
        mainHandler.post { eventSink?.success(data) }
    }

    private fun startPositionTicker() {
        stopPositionTicker()
        // Every 500 ms the ticker sends position, duration (-1 while unknown) and buffered
        // position, then re-posts itself; while player is null it keeps re-posting but sends
        // nothing.
        val ticker = object : Runnable {
            override fun run() {
                player?.let {
                    sendEvent(
                        mapOf(
                            "event" to "position",
                            "positionMs" to it.currentPosition,
                            "durationMs" to (
                                if (it.duration == C.TIME_UNSET) {
                                    -1L
                                } else {
                                    it.duration
                                }),
                            "bufferedMs" to it.bufferedPosition,
                        ),
                    )
                }
                mainHandler.postDelayed(this, 500L)
            }
        }
        positionTicker = ticker
        mainHandler.postDelayed(ticker, 500L)
    }

    /**
     * Removing the callbacks cancels the pending run, so the self-rescheduling chain ends here.
     */
    private fun stopPositionTicker() {
        positionTicker?.let { mainHandler.removeCallbacks(it) }
        positionTicker = null
    }

    override fun getView(): View = container

    /**
     * Handlers and the sink are detached before the release, so nothing further reaches Dart from
     * this view.
     */
    override fun dispose() {
        stopPositionTicker()
        methodChannel.setMethodCallHandler(null)
        eventChannel.setStreamHandler(null)
        eventSink = null
        releasePlayer()
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "play" -> {
                player?.playWhenReady = true
                result.success(null)
            }
            "pause" -> {
                player?.playWhenReady = false
                result.success(null)
            }
            "seekTo" -> {
                // Number is accepted because Dart integers can arrive as Integer or Long; a
                // missing value seeks to 0.
                val positionMs = call.argument<Number>("positionMs")?.toLong() ?: 0L
                player?.seekTo(positionMs)
                result.success(null)
            }
            "setVolume" -> {
                // A missing volume means 1; values above 1 are capped, e.g. 1.5 becomes 1.0, while
                // no lower bound is applied here.
                val volume = call.argument<Number>("volume")?.toFloat() ?: 1f
                player?.volume = volume.coerceAtMost(1f)
                result.success(null)
            }
            "retry" -> {
                buildPlayerAndLoad()
                result.success(null)
            }
            "load" -> {
                // Arguments that are not a map become null, which leaves the stored parameters
                // unchanged and reloads the same stream.
                val args = call.arguments as? Map<*, *>
                applyCreationParams(args)
                buildPlayerAndLoad()
                result.success(null)
            }
            "getTracks" -> {
                // Only video groups are listed, one map per track, and the groupIndex and
                // trackIndex are positions in currentTracks.groups, the same indexing selectTrack
                // expects; with no player the list is empty.
                val output = mutableListOf<Map<String, Any?>>()
                player?.let {
                    it.currentTracks.groups.forEachIndexed { groupIndex, group ->
                        if (group.type == C.TRACK_TYPE_VIDEO) {
                            for (tIdx in 0 until group.length) {
                                val format = group.getTrackFormat(tIdx)
                                output.add(
                                    mapOf(
                                        "groupIndex" to groupIndex,
                                        "trackIndex" to tIdx,
                                        "width" to format.width,
                                        "height" to format.height,
                                        "bitrate" to format.bitrate,
                                        "isSelected" to group.isTrackSelected(tIdx),
                                    )
                                )
                            }
                        }
                    }
                }
                result.success(output)
            }
            "selectTrack" -> {
                val p = player
                if (p == null) {
                    result.success(null)
                    return
                }
                val groupIndex = call.argument<Int>("groupIndex")
                val trackIndex = call.argument<Int>("trackIndex")
                // If either index is missing, the video overrides are cleared, which returns video
                // to automatic track selection.
                if (groupIndex == null || trackIndex == null) {
                    p.trackSelectionParameters = p.trackSelectionParameters
                        .buildUpon()
                        .clearOverridesOfType(C.TRACK_TYPE_VIDEO)
                        .build()
                } else {
                    // An out-of-range group index is ignored and the call still reports success.
                    val group = p.currentTracks.groups.getOrNull(groupIndex)
                    if (group != null) {
                        val override = TrackSelectionOverride(
                            group.mediaTrackGroup,
                            listOf(trackIndex),
                        )
                        p.trackSelectionParameters = p.trackSelectionParameters
                            .buildUpon()
                            .setOverrideForType(override)
                            .build()
                    }
                }
                result.success(null)
            }
            "dispose" -> {
                // Only the player is released here; the channels and view stay alive, so "load" or
                // "retry" can build a new player.
                releasePlayer()
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        eventSink = events
    }

    override fun onCancel(arguments: Any?) {
        eventSink = null
    }

    /**
     * Only buffering, ready and ended are forwarded, and STATE_IDLE produces no event.
     */
    override fun onPlaybackStateChanged(playbackState: Int) {
        when (playbackState) {
            Player.STATE_BUFFERING -> {
                sendEvent(mapOf("event" to "buffering"))
            }

            Player.STATE_READY -> {
                sendEvent(
                    mapOf(
                        "event" to "ready",
                        "durationMs" to (player?.duration?.takeIf { it != C.TIME_UNSET } ?: -1L),
                    ),
                )
            }

            Player.STATE_ENDED -> {
                sendEvent(mapOf("event" to "ended"))
            }
        }
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        sendEvent(mapOf("event" to if (isPlaying) "playing" else "paused"))
    }

    /**
     * The error code name is sent alongside the message so Dart can tell failure kinds apart.
     */
    override fun onPlayerError(error: PlaybackException) {
        sendEvent(
            mapOf(
                "event" to "error",
                "message" to (error.message ?: "Playback error"),
                "code" to error.errorCodeName,
            ),
        )
    }
}

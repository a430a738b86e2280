/*
 * Builds one ClearKey player view for each platform view that Flutter requests, passing along the
 * shared messenger. Creation args are decoded with StandardMessageCodec, and args that are not a
 * map become null, so that view emits a missing-URL error.
 */
package com.evdafen.salamander.player

import android.content.Context

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

/**
 * Creates [Media3ClearKeyPlayerView] instances for DASH video playback on Android.
 */
internal class Media3ClearKeyPlayerViewFactory(
    private val messenger: BinaryMessenger,
) : PlatformViewFactory(StandardMessageCodec.INSTANCE) {

    override fun create(context: Context, viewId: Int, args: Any?): PlatformView {
        val creationParams = args as? Map<*, *>
        return Media3ClearKeyPlayerView(context, viewId, creationParams, messenger)
    }
}

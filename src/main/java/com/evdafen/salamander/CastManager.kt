package com.evdafen.salamander

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.mediarouter.media.MediaControlIntent
import androidx.mediarouter.media.MediaItemMetadata
import androidx.mediarouter.media.MediaRouteSelector
import androidx.mediarouter.media.MediaRouter

// Finds remote-playback devices through MediaRouter and sends the selected one what to play
class CastManager(context: Context) {
    private val router = MediaRouter.getInstance(context)

    val mergedSelector: MediaRouteSelector = MediaRouteSelector.Builder()
        .addControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK)
        .build()

    // Discovery stays on while this manager lives, so devices appear in the picker
    private val discovery = object : MediaRouter.Callback() {}

    init {
        router.addCallback(mergedSelector, discovery, MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY)
    }

    fun isAvailable(): Boolean = router.isRouteAvailable(mergedSelector, 0)

    // True when the selected device took the play request; this device's own route takes none
    fun loadMedia(url: String, title: String, mimeType: String): Boolean {
        val route = router.selectedRoute
        val metadata = Bundle().apply { putString(MediaItemMetadata.KEY_TITLE, title) }
        val play = Intent(MediaControlIntent.ACTION_PLAY)
            .addCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK)
            .setDataAndType(Uri.parse(url), mimeType)
            .putExtra(MediaControlIntent.EXTRA_ITEM_METADATA, metadata)
        if (route.isDefault || !route.supportsControlRequest(play)) return false
        route.sendControlRequest(play, null)
        return true
    }

    fun stopCasting() = router.unselect(MediaRouter.UNSELECT_REASON_STOPPED)
}

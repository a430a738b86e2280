// Stand-in for a cast device (a device can't be had here): a MediaRouteProvider that tests add to
// MediaRouter. It publishes one remote-playback route that takes ACTION_PLAY for http and https urls
// of any type, keeps what it was asked to play, and learns when it is unselected.
package device

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.mediarouter.media.MediaControlIntent
import androidx.mediarouter.media.MediaRouteDescriptor
import androidx.mediarouter.media.MediaRouteProvider
import androidx.mediarouter.media.MediaRouteProviderDescriptor
import androidx.mediarouter.media.MediaRouter

class CastDevice(context: Context) : MediaRouteProvider(context) {
    var played: Intent? = null
    var selected = false

    init {
        val play = IntentFilter(MediaControlIntent.ACTION_PLAY).apply {
            addCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK)
            addDataScheme("http")
            addDataScheme("https")
            addDataType("*/*")
        }
        val route = MediaRouteDescriptor.Builder(ROUTE_ID, NAME)
            .addControlFilter(play)
            .setPlaybackType(MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE)
            .build()
        descriptor = MediaRouteProviderDescriptor.Builder().addRoute(route).build()
    }

    override fun onCreateRouteController(routeId: String): RouteController = object : RouteController() {
        override fun onSelect() {
            selected = true
        }

        override fun onUnselect(reason: Int) {
            selected = false
        }

        override fun onControlRequest(intent: Intent, callback: MediaRouter.ControlRequestCallback?): Boolean {
            if (intent.action != MediaControlIntent.ACTION_PLAY) return false
            played = intent
            callback?.onResult(null)
            return true
        }
    }

    companion object {
        const val ROUTE_ID = "stand-in-tv"
        const val NAME = "Stand-in TV"
    }
}

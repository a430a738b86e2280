/*
 * Drives the cast channel end to end under Robolectric. With only the default route, availability
 * and startCast both answer false. After a CastDevice provider is added to MediaRouter, the test
 * opens the chooser through showCastPicker and clicks the device's row. It then checks that
 * startCast hands that device a play intent carrying the url, MIME type and title, and that
 * stopCast unselects it. The main looper is idled after each step so the main-thread work the next
 * check depends on has run.
 */
package com.evdafen.salamander

import android.os.Looper.getMainLooper
import android.widget.ListView
import androidx.mediarouter.app.MediaRouteChooserDialog
import androidx.mediarouter.media.MediaControlIntent
import androidx.mediarouter.media.MediaItemMetadata
import androidx.mediarouter.media.MediaRouter
import device.CastDevice
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class CastTest {
    /**
     * MediaRouter keeps one global router per process, so it is reset after each test to keep
     * routes and callbacks from reaching the next one.
     */
    @After fun resetRouter() = MediaRouter.resetGlobalRouter()

    @Test fun castsToTheDeviceChosenInThePicker() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val url = "https://cdn.example/show.mpd"
        val start = mapOf("url" to url, "title" to "Episode 1", "mimeType" to "application/dash+xml")
        // With only the default route, both answer false, because CastManager.loadMedia refuses
        // the default route.
        assertEquals(false, activity.call("cast", "isCastAvailable").value)
        assertEquals(false, activity.call("cast", "startCast", start).value)

        val device = CastDevice(activity)
        MediaRouter.getInstance(activity).addProvider(device)
        shadowOf(getMainLooper()).idle()
        assertEquals(true, activity.call("cast", "isCastAvailable").value)

        activity.call("cast", "showCastPicker")
        val dialog = ShadowDialog.getLatestDialog() as MediaRouteChooserDialog
        // idleFor advances the clock a second so the chooser dialog can fill its list before it is
        // read.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1))
        val list = dialog.findViewById<ListView>(androidx.mediarouter.R.id.mr_chooser_list)!!
        // single() fails the test if no row, or more than one row, carries the device's name.
        val position = (0 until list.count).single { (list.getItemAtPosition(it) as MediaRouter.RouteInfo).name == CastDevice.NAME }
        list.performItemClick(list.adapter.getView(position, null, list), position, 0)
        shadowOf(getMainLooper()).idle()
        assertTrue(device.selected)

        assertEquals(true, activity.call("cast", "startCast", start).value)
        val played = device.played!!
        assertEquals(url, played.dataString)
        assertEquals("application/dash+xml", played.type)
        val metadata = played.getBundleExtra(MediaControlIntent.EXTRA_ITEM_METADATA)!!
        assertEquals("Episode 1", metadata.getString(MediaItemMetadata.KEY_TITLE))

        activity.call("cast", "stopCast")
        shadowOf(getMainLooper()).idle()
        assertFalse(device.selected)
    }
}

package compat

import android.app.PictureInPictureParams

// prepare() makes a fresh builder for picture-in-picture params, and newBuilder() hands it out
object PipParamsHelper {
    private lateinit var builder: PictureInPictureParams.Builder
    fun prepare() { builder = PictureInPictureParams.Builder() }
    fun newBuilder() = builder
}

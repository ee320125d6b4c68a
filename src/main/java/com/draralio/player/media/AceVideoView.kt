/*
 * Shows a video inside a frame by drawing an AceMediaPlayer's output onto a TextureView, with a
 * cover image and a play icon stacked on top of it in a centred RelativeLayout. setMediaPlayer
 * attaches a player and wires its state and render-start callbacks to show or hide the cover and
 * the icon. It also connects the player to the surface texture once the TextureView reports one.
 * Both the Glide-loaded cover bitmap and the prepared video size feed heightToWidth, which resizes
 * the texture and the cover. Detaching from the window unhooks the callbacks, stops the player and
 * drops it.
 */
package com.draralio.player.media

import android.content.Context
import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.view.TextureView
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.draralio.common.AppConfig
import com.draralio.common.utils.Weak
import com.draralio.player.PlayerState
import com.draralio.player.R

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.jetbrains.anko.dip
import org.jetbrains.anko.imageView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.textureView

/**
 * The view is its own SurfaceTextureListener, so the texture callbacks below decide when the
 * player gets a surface.
 */
class AceVideoView(context: Context) : FrameLayout(context), TextureView.SurfaceTextureListener {
    private lateinit var textureView: TextureView
    lateinit var playIcon: ImageView
    /**
     * Held through the Weak delegate with a nullable type, so the code below reaches it with safe
     * calls.
     */
    private var media by Weak<AceMediaPlayer?>()
    var cover: ImageView? = null
    private var surface: SurfaceTexture? = null
    /**
     * True only between onSurfaceTextureAvailable and onSurfaceTextureDestroyed; setMediaPlayer
     * reads it to decide whether to connect at once or wait for the surface.
     */
    private var isAvailable: Boolean = false
    /**
     * Returns the cached texture, falling back to the TextureView's current one when nothing is
     * cached.
     */
    private fun getSurface(): SurfaceTexture? {
        if (surface == null) {
            surface = textureView.surfaceTexture
        }
        return surface
    }

    /**
     * Height divided by width of the content. Setting the same value again does nothing.
     */
    var heightToWidth = 0f
        set(value) {
            if (field != value) {
                field = value
                var w: Int
                var h: Int
                val lp: RelativeLayout.LayoutParams = textureView.layoutParams as RelativeLayout.LayoutParams
                // Values below ratio fill the screen width. For example, with a 1080x1920 screen,
                // 0.5625 gives w = 1080 and h = 607.
                if (value < ratio) {
                    w = AppConfig.screenWidth
                    h = (AppConfig.screenWidth * value).toInt()
                } else {
                    w = (AppConfig.screenHeight / value).toInt()
                    h = AppConfig.screenHeight
                    // A tall value can leave the width short of the screen. For example, 2.0 gives
                    // w = 1920 / 2 = 960, which is raised to 1080, and then h = 2160.
                    if (w < AppConfig.screenWidth) {
                        w = AppConfig.screenWidth
                        h = (w * value).toInt()
                    }
                }
                // The texture and the cover share one LayoutParams object, so both keep the same
                // size. Layout is only reassigned when the size actually changes.
                if (lp.width != w || lp.height != h) {
                    lp.width = w
                    lp.height = h
                    textureView.layoutParams = lp
                    cover?.layoutParams = lp
                }

            }
        }
    /**
     * Threshold that picks between fitting the screen width and fitting the screen height in
     * heightToWidth.
     */
    private val ratio = 1.66666666f
    var imageUrl: String = ""
        set(value) {
            // Empty or unchanged URLs are ignored. Otherwise the old bitmap is cleared before the
            // new load starts.
            if (field != value && value.isNotEmpty()) {
                field = value
                cover?.setImageBitmap(null)
                // The same resized string is rebuilt in the callback and compared there, so only
                // the latest request's bitmap is applied.
                val resizedUrl = "${value}?x-oss-process=image/resize,h_720"
                cover?.apply {
                    Glide.with(context).asBitmap().load(resizedUrl)
                            .apply(RequestOptions()
                                    .apply(RequestOptions().skipMemoryCache(false)))
                            .into(object : SimpleTarget<Bitmap>() {
                                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                                    // Drop results of loads for an url that has since been replaced
                                    if (resizedUrl != "${imageUrl}?x-oss-process=image/resize,h_720") {
                                        return
                                    } else {
                                        val w: Int = resource.width
                                        val h: Int = resource.height
                                        // The bitmap's shape drives the layout. A zero width falls
                                        // back to 1.77f.
                                        heightToWidth = if (w != 0) h.toFloat() / w else 1.77f
                                        cover?.setImageBitmap(resource)
                                    }

                                }
                            })
                }
            }
        }

    init {
        relativeLayout {
            // Negative padding lets the video overflow the view bounds
            setPadding(-dip(200), -dip(200), -dip(200), -dip(200))
            textureView = textureView {
                surfaceTextureListener = this@AceVideoView
                visibility = View.VISIBLE
                val lp = RelativeLayout.LayoutParams(matchParent, matchParent)
                lp.addRule(RelativeLayout.CENTER_IN_PARENT)
                layoutParams = lp
            }

            val cover: ImageView = imageView {
                scaleType = ImageView.ScaleType.FIT_CENTER
                if (imageUrl.isNotEmpty()) {
                    val resizedUrl = "$imageUrl?x-oss-process=image/resize,h_720"
                    Glide.with(context).asBitmap().load(resizedUrl)
                            .apply(RequestOptions().apply(
                                    RequestOptions().skipMemoryCache(true)
                            ))
                            .into(object : SimpleTarget<Bitmap>() {
                                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                                    if (resizedUrl != "${imageUrl}?x-oss-process=image/resize,h_720") {
                                        return
                                    } else {
                                        val w: Int = resource.width
                                        val h: Int = resource.height
                                        heightToWidth = if (w != 0) h.toFloat() / w else 1.77f
                                        setImageBitmap(resource)
                                    }
                                }
                            })
                }
                val lp = RelativeLayout.LayoutParams(matchParent, matchParent)
                lp.addRule(RelativeLayout.CENTER_IN_PARENT)
                layoutParams = lp
            }
            // Publishes the local cover to the property, so the imageUrl setter and the player
            // callbacks can reach it.
            this@AceVideoView.cover = cover

            // Hidden at first; it is only shown when the player reports PAUSE.
            playIcon = imageView(R.drawable.icon_play_main) {
                visibility = View.GONE
                val h = dip(61)
                val w = dip(61)
                val lp = RelativeLayout.LayoutParams(w, h)
                lp.addRule(RelativeLayout.CENTER_IN_PARENT)
                layoutParams = lp
            }
        }
    }

    fun setMediaPlayer(media: AceMediaPlayer) {
        // The old player is released only when a different one replaces it. Passing the same
        // player again keeps it running.
        if (this.media != media) {
            this.media?.release()
        }
        this.media = media
        // UI changes in this callback are posted to the main dispatcher rather than made directly.
        this.media?.onStateChange2 = {
            if (it == PlayerState.PLAY) {
                GlobalScope.launch(Dispatchers.Main) {
                    playIcon.visibility = View.GONE
                }

            }
            else if (it.value <= PlayerState.RESET.value && it.value  > PlayerState.ERROR.value
                    || PlayerState.PREPARE.value == it.value) {
                // Reached for states whose value lies above ERROR and up to RESET, or equal to
                // PREPARE. These bring the cover back.
                GlobalScope.launch(Dispatchers.Main) {
                    cover?.visibility = View.VISIBLE
                }
            }
            if (PlayerState.PAUSE.value == it.value) {
                GlobalScope.launch(Dispatchers.Main) {
                    playIcon.visibility = View.VISIBLE
                }
            }
            else {
                // Reads the size from the media parameter captured by the lambda. For example,
                // 1280x720 gives 0.5625. A thrown exception or a zero width keeps 1.77f.
                if (PlayerState.PREPAREOK.value == it.value) {
                    var videoRatio = 1.77f
                    try {
                        val w = media.getVideoWith()
                        val h = media.getVideoHeight()
                        if (w != 0) {
                            videoRatio = h.toFloat() / w
                        }
                    } catch (e: Exception) {
                    }
                    // The setter changes layout params, so it is posted to the main dispatcher.
                    GlobalScope.launch(Dispatchers.Main) {
                        heightToWidth = videoRatio
                    }
                }
                GlobalScope.launch(Dispatchers.Main) {
                    playIcon.visibility = View.GONE
                }
            }
        }
        // Hides the cover directly once rendering starts, without posting to the main dispatcher.
        this.media?.renderStart = { _, _ ->
            cover?.visibility = View.GONE
        }
        // If the surface is not ready yet, onSurfaceTextureAvailable makes the connection later.
        if (isAvailable) {
            media.connectToTexture(getSurface())
        }
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {

    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {

    }

    /**
     * The player is disconnected before the texture is released and the cache is cleared, so
     * getSurface cannot hand out the destroyed texture. Returning true tells the TextureView that
     * no rendering happens into it afterwards.
     */
    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        isAvailable = false
        media?.connectToTexture(null)
        surface.release()
        this.surface = null
        return true
    }

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        // Cached before connecting, so getSurface returns this new texture and not a stale one.
        this.surface = surface
        media?.connectToTexture(getSurface())
        isAvailable = true
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Drop the callbacks before stopping so the detached view is no longer touched.
        media?.renderStart = null
        media?.onStateChange2 = null
        media?.stop()
        // With the reference cleared, a later setMediaPlayer call finds no previous player to
        // release.
        media = null
    }
}

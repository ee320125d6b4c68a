/*
 * A frame that stacks a cover image over a TextureView and routes that texture's surface to
 * whichever AceMediaPlayer is attached. The surface callbacks and setMediaPlayer can happen in
 * either order: whichever comes second connects the player to the texture. The player's callbacks
 * show the cover while it is not yet rendering and hide it once rendering starts. Detaching from
 * the window stops the player, drops it and notifies onVideoDetached.
 */
package com.draralio.player.media

import android.content.Context
import android.graphics.SurfaceTexture
import android.view.TextureView
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.draralio.common.utils.Weak
import com.draralio.net.loadUrl
import com.draralio.player.PlayerState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.jetbrains.anko.centerInParent
import org.jetbrains.anko.imageView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.textureView

/**
 * 一个简单的view 用于纯ACE 播放视频
 * */
class AceVideoViewSimple(context: Context) : FrameLayout(context) , TextureView.SurfaceTextureListener{

    /**
     * True between the surface becoming available and being destroyed, so setMediaPlayer knows
     * whether it can connect at once.
     */
    private var isAvailable: Boolean = false

    var onVideoDetached: (()->Unit)? = null

    private lateinit var textureView: TextureView
    private var surface: SurfaceTexture? = null
    /**
     * Falls back to the texture view's own surface when none has been cached from the callback
     * yet.
     */
    private fun getSurface(): SurfaceTexture? {
        if(surface==null){
            surface = textureView.surfaceTexture
        }
        return surface
    }
    var imageUrl :String = ""
    set(value) {
        // Empty or unchanged URLs are ignored. The fixed resize query is appended only to the
        // loaded URL, not to the stored field.
        if(field!=value && value.isNotEmpty()){
            field = value
            val url = field + "?x-oss-process=image/resize,h_720"
            if(cover!=null) cover!!.loadUrl(url)
        }
    }

    var cover: ImageView? = null

    private var media: AceMediaPlayer?  by Weak()

    /**
     * A different player that was already attached is released before it is replaced.
     */
    fun setMediaPlayer(media: AceMediaPlayer){
        if(this.media != media) this.media?.release()
        this.media = media
        // Compares by numeric value, so the cover is shown for RESET and PREPARE and also for
        // every negative state (STOP, RELEASE, ERROR and PREPARESTOP). Example: ERROR has value
        // -3, which is <= 1, so the cover is shown.
        this.media?.onStateChange2 = { state ->
            if(state.value<= PlayerState.PREPARE.value)GlobalScope.launch(Dispatchers.Main) { cover?.visibility = View.VISIBLE }
        }
        this.media?.renderStart = { _, _ ->
            GlobalScope.launch(Dispatchers.Main) { cover?.visibility = View.GONE }
        }
        // If the surface is not ready yet, onSurfaceTextureAvailable makes this connection later.
        if(isAvailable) media.connectToTexture(getSurface())
    }


    init {
        relativeLayout {
            textureView = textureView {
                surfaceTextureListener = this@AceVideoViewSimple
                visibility = View.VISIBLE
            }.lparams(matchParent, matchParent){
                centerInParent()
            }

            cover = imageView {
                scaleType = ImageView.ScaleType.FIT_CENTER
                if(imageUrl.isNotEmpty()){
                    loadUrl(imageUrl+ "?x-oss-process=image/resize,h_720")
                }
            }.lparams(matchParent, matchParent) {
                centerInParent()
            }
        }
    }

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        this.surface = surface
        media?.connectToTexture(getSurface())
        isAvailable = true
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {

    }

    /**
     * The player is disconnected before the surface is released, so it never holds a released
     * surface. Returning true tells the TextureView that it need not release the surface itself.
     */
    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        isAvailable = false
        media?.connectToTexture(null)

        surface.release()
        this.surface = null
        return true
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {

    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // renderStart is cleared before stop, so a late render callback cannot hide the cover of a
        // view that is gone.
        media?.renderStart = null
        media?.stop()
        media = null
        if(onVideoDetached!=null) onVideoDetached!!.invoke()
    }
}

package com.draralio.player

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * The frame a layout gives the video player (the home feed item's video container); the player's
 * view goes inside it.
 */
open class PlayerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
        FrameLayout(context, attrs, defStyleAttr)

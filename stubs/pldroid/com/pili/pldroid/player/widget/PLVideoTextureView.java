// Stands in for the PLDroid player's PLVideoTextureView, the view a video plays in. This stand-in
// renders nothing.
package com.pili.pldroid.player.widget;

import android.content.Context;
import android.widget.FrameLayout;

public class PLVideoTextureView extends FrameLayout {
    public PLVideoTextureView(Context context) {
        super(context);
    }
}

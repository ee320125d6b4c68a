/*
 * Returns a new 9:16 NvsRational on each call.
 */
package com.draralio.ace.buildVideo.edit

import com.meicam.sdk.NvsRational

internal object NvsRationalProvider : () -> NvsRational {

    override fun invoke(): NvsRational {
        return NvsRational(9, 16)
    }
}

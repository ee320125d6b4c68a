/*
 * Supplies a new 9:16 NvsRational each time it is called.
 */
package com.draralio.ace.buildVideo.record

import com.meicam.sdk.NvsRational

internal object NvsRationalFactory : () -> NvsRational {
    override fun invoke(): NvsRational {
        return NvsRational(9, 16)
    }
}

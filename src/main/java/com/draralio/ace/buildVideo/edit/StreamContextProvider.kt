/*
 * Returns the result of NvsStreamingContext.getInstance() each time it is invoked.
 */
package com.draralio.ace.buildVideo.edit

import com.meicam.sdk.NvsStreamingContext

internal object StreamContextProvider : () -> NvsStreamingContext {

    override fun invoke(): NvsStreamingContext {
        return NvsStreamingContext.getInstance()
    }
}

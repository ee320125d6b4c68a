/*
 * Returns whatever NvsStreamingContext.getInstance gives on each call; no new context is built
 * here.
 */
package com.draralio.ace.buildVideo.record

import com.meicam.sdk.NvsStreamingContext

internal object StreamContextFactory : () -> NvsStreamingContext {
    override fun invoke(): NvsStreamingContext {
        return NvsStreamingContext.getInstance()
    }
}

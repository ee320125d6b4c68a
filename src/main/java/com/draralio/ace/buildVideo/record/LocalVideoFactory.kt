/*
 * Factory function that builds a new LocalVideoFragment on each call.
 */
package com.draralio.ace.buildVideo.record

import com.draralio.ace.buildVideo.record.local.LocalVideoFragment

internal object LocalVideoFactory : () -> LocalVideoFragment {
    override fun invoke(): LocalVideoFragment {
        return LocalVideoFragment()
    }
}

// Stands in for Walle's WalleChannelReader, which reads the channel written into a signed APK.
// This build writes no channel into an APK, so none is read: the caller's own fallback applies.
package com.meituan.android.walle;

import android.content.Context;

public class WalleChannelReader {
    public static String getChannel(Context context) {
        return null;
    }
}

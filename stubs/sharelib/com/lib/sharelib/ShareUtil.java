// Stands in for the share and third-party sign-in library (com.lib.sharelib, over the share SDK).
// There is no share or sign-in service here. Sharing reports start and completion through the
// listener. Signing in hands back the identity this run is given in the system properties
// "ace.signin.userid", "ace.signin.token" and, if any, "ace.signin.unionid"; with no user id set it
// reports an error. Listeners are called on the main thread.
package com.lib.sharelib;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cn.sharesdk.framework.PlatformDb;

import java.util.HashMap;
import java.util.Map;

public class ShareUtil {
    public static final ShareUtil instance = new ShareUtil();
    private static final int NO_IDENTITY = -1;

    public enum YLPlateForm {
        WEIXIN_CIRCLE("weixin_circle"), WEIXIN("weixin"), TENCENT("tencent"), QZONE("qzone"), WEIBO("weibo");

        private final String platform;

        YLPlateForm(String platform) {
            this.platform = platform;
        }

        public String getPlatform() {
            return platform;
        }
    }

    public static class ShareEntity {
        public String title;
        public String desc;
        public String shareUrl;
        public String shareImg;
        public String imgPath;
    }

    public static class ShareError {
        private final int errorCode;
        private final String errorMsg;

        ShareError(int errorCode, String errorMsg) {
            this.errorCode = errorCode;
            this.errorMsg = errorMsg;
        }

        public int getErrorCode() {
            return errorCode;
        }

        public String getErrorMsg() {
            return errorMsg;
        }
    }

    public interface ShareListener {
        void onStart(YLPlateForm platform);

        void onComplete(YLPlateForm platform);

        void onError(YLPlateForm platform, ShareError error);

        void onCancel(YLPlateForm platform);
    }

    public interface AuthorizeListener {
        void onError(YLPlateForm platform, ShareError error);

        void onComplete(YLPlateForm platform, PlatformDb db, HashMap<String, Object> userInfo);

        void onCancel(YLPlateForm platform, int code);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());

    public static ShareUtil getInstance() {
        return instance;
    }

    public static void init(Context context) {
    }

    public void share(Context context, ShareEntity entity, YLPlateForm platform, ShareListener listener) {
        shared(platform, listener);
    }

    public void share(Context context, ShareEntity entity, YLPlateForm platform, ShareListener listener, int type) {
        shared(platform, listener);
    }

    public void shareImage(ShareEntity entity, YLPlateForm platform, ShareListener listener) {
        shared(platform, listener);
    }

    private void shared(YLPlateForm platform, ShareListener listener) {
        handler.post(() -> {
            if (listener == null) return;
            listener.onStart(platform);
            listener.onComplete(platform);
        });
    }

    public void authorize(YLPlateForm platform, AuthorizeListener listener) {
        String userId = System.getProperty("ace.signin.userid", "");
        Map<String, String> values = new HashMap<>();
        String unionId = System.getProperty("ace.signin.unionid");
        if (unionId != null) values.put("unionid", unionId);
        PlatformDb db = new PlatformDb(userId, System.getProperty("ace.signin.token", ""), values);
        handler.post(() -> {
            if (listener == null) return;
            if (userId.isEmpty()) {
                listener.onError(platform, new ShareError(NO_IDENTITY, "No sign-in identity is set for this run"));
            } else {
                listener.onComplete(platform, db, new HashMap<String, Object>(values));
            }
        });
    }

    /** Nothing is remembered between sign-ins, so there is nothing to remove. */
    public void removeAuthorize() {
    }
}

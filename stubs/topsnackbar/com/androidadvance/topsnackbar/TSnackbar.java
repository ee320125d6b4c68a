// Stands in for TSnackbar, a snackbar shown at the top: a bar with the message (view id
// snackbar_text) and an optional action, laid over the top of the nearest FrameLayout at or above
// the given view. A duration above 0 is the milliseconds it stays; LENGTH_INDEFINITE stays until
// dismissed. The action dismisses the bar after calling its listener.
package com.androidadvance.topsnackbar;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TSnackbar {
    public static final int LENGTH_INDEFINITE = -2;

    private final ViewGroup parent;
    private final LinearLayout view;
    private final TextView action;
    private final int duration;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable dismiss = this::dismiss;

    private TSnackbar(ViewGroup parent, Context context, CharSequence text, int duration) {
        this.parent = parent;
        this.duration = duration;
        int padding = Math.round(12 * context.getResources().getDisplayMetrics().density);
        view = new LinearLayout(context);
        view.setOrientation(LinearLayout.HORIZONTAL);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setBackgroundColor(0xFF323232);
        view.setPadding(padding, padding, padding, padding);
        TextView message = new TextView(context);
        message.setId(context.getResources().getIdentifier("snackbar_text", "id", context.getPackageName()));
        message.setTextColor(Color.WHITE);
        message.setText(text);
        view.addView(message, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        action = new TextView(context);
        action.setPadding(padding, 0, 0, 0);
        action.setVisibility(View.GONE);
        view.addView(action, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public static TSnackbar make(View view, CharSequence text, int duration) {
        return new TSnackbar(parentOf(view), view.getContext(), text, duration);
    }

    /**
     * Takes the nearest FrameLayout, even an inner one, while the library climbs on toward the
     * content frame or a CoordinatorLayout.
     */
    private static ViewGroup parentOf(View view) {
        for (View at = view; at != null; ) {
            if (at instanceof FrameLayout) return (ViewGroup) at;
            ViewParent up = at.getParent();
            at = up instanceof View ? (View) up : null;
        }
        return view instanceof ViewGroup ? (ViewGroup) view : null;
    }

    public View getView() {
        return view;
    }

    public TSnackbar setActionTextColor(int color) {
        action.setTextColor(color);
        return this;
    }

    /**
     * Empty text or a null listener still shows the action here, where the library hides it.
     */
    public TSnackbar setAction(CharSequence text, View.OnClickListener listener) {
        action.setText(text);
        action.setVisibility(View.VISIBLE);
        action.setOnClickListener(v -> {
            if (listener != null) listener.onClick(v);
            dismiss();
        });
        return this;
    }

    public void show() {
        if (parent == null || view.getParent() != null) return;
        ViewGroup.LayoutParams params = parent instanceof FrameLayout
                ? new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP)
                : new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        parent.addView(view, params);
        // 0 and -1, the library's LENGTH_LONG and LENGTH_SHORT, stay up until dismissed here,
        // unlike the library's timeouts.
        if (duration > 0) handler.postDelayed(dismiss, duration);
    }

    public void dismiss() {
        handler.removeCallbacks(dismiss);
        if (view.getParent() != null) parent.removeView(view);
    }
}

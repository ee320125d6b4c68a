/*
 * Loads remote images with Glide, either straight into an ImageView or as a Bitmap handed to a
 * callback. The ImageView loaders loadUrl, loadUrlCircle and loadUrlRound first return early when
 * the view's context is a FragmentActivity that is destroyed or finishing. After that check they
 * build a request from placeholder, cache and transformation options and bind it to the view. The
 * Context loaders decode to a Bitmap through a SimpleTarget and call back only once a bitmap is
 * ready. preLoadImage fills the cache ahead of display, and cancelLoad clears whatever request is
 * bound to a view.
 */
package com.draralio.net

import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.support.v4.app.FragmentActivity
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.RequestOptions.bitmapTransform
import com.bumptech.glide.request.RequestOptions.placeholderOf
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import org.jetbrains.anko.dip

fun ImageView.loadUrl(url: String, idRes: Int = 0, cacheAble: Boolean = true) {
    if (context is FragmentActivity) {
        val activity = context as FragmentActivity
        // isDestroyed exists only from API 17, so older devices rely on the isFinishing check
        // alone. Glide refuses to start a load for a destroyed activity, which is why this early
        // return comes before any Glide.with call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed) {
            return
        }
        if (activity.isFinishing) {
            return
        }
    }
    // With cacheAble false both the disk and memory caches are bypassed, so every call downloads
    // the image again. The inner options are merged into a fresh RequestOptions before the
    // placeholder is added, and idRes 0 means no placeholder resource.
    if (!cacheAble) {
        Glide.with(this).load(url)
                .apply(RequestOptions().apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true))
                        .placeholder(idRes)
                )
                .into(this)
    } else {
        Glide.with(this).load(url)
                .apply(RequestOptions().placeholder(idRes))
                .into(this)
    }
}


fun ImageView.loadUrlWithOutMemory(url: String, idRes: Int = 0) {
    // Only the memory cache is skipped here, so the disk cache still serves repeat loads. Unlike
    // loadUrl, this function does not check whether the hosting activity is destroyed or
    // finishing.
    Glide.with(this).load(url)
            .apply(RequestOptions().apply(RequestOptions().skipMemoryCache(true)).placeholder(idRes))
            .into(this)
}


/**
 * 取消加载
 */

fun ImageView.cancelLoad() {
    // Cancels any pending load on this view and releases the resource Glide holds for it.
    Glide.with(this).clear(this)
}

/**
 * With isCache false only the memory cache is skipped, and the disk cache is unaffected. The
 * callback runs just when a bitmap is ready; on failure it is never called. It is crossinline
 * because it is invoked inside the anonymous SimpleTarget.
 */
inline fun Context.loadUrlAsBitmap(url: String, crossinline callBack: (bitmap: Bitmap) -> Unit,isCache:Boolean=true) {
    Glide.with(this).asBitmap().load(url)
            .apply(RequestOptions().apply(RequestOptions().skipMemoryCache(!isCache)))
            .into(object : SimpleTarget<Bitmap>() {
                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    callBack(resource)
                }
            })
}

inline fun Context.loadUrlAsBitmapCircle(url: String, crossinline callBack: (bitmap: Bitmap) -> Unit) {
    Glide.with(this).asBitmap().load(url)
            .apply(bitmapTransform(CircleCrop()))
            .into(object : SimpleTarget<Bitmap>() {
                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    callBack(resource)
                }
            })
}

inline fun Context.loadUrlAsBitmapRound(url: String, round: Int, crossinline callBack: (bitmap: Bitmap) -> Unit) {
    // CenterCrop runs before RoundedCorners, so the corners are cut on the already cropped image.
    // The radius is converted from dp to pixels; for example, round 8 on a density-2 screen gives
    // a 16 px radius.
    Glide.with(this).asBitmap().load(url)
            .apply(bitmapTransform(MultiTransformation(CenterCrop(), RoundedCorners(dip(round)))))
            .into(object : SimpleTarget<Bitmap>() {
                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    callBack(resource)
                }
            })
}

fun preLoadImage(context: Context, url: String) {
    // Downloads and caches the image at its default size without binding it to any target.
    Glide.with(context).load(url).preload()
}

fun ImageView.loadUrlCircle(url: String, cacheAble: Boolean = true, placeHolder: Int? = null) {
    if (context is FragmentActivity) {
        val activity = context as FragmentActivity
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed) {
            return
        }
        if (activity.isFinishing) {
            return
        }
    }
    // A non-null placeHolder adds placeholder options to each request. The branch after ?: runs
    // when placeHolder is null and builds the same circle-cropped requests without a placeholder.
    placeHolder?.let {
        if (!cacheAble) {
            Glide.with(this).load(url)
                    .apply(placeholderOf(placeHolder)).apply(bitmapTransform(CircleCrop()))
                    .apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true))
                    .into(this)
        } else {
            Glide.with(this).load(url)
                    .apply(placeholderOf(placeHolder)).apply(bitmapTransform(CircleCrop()))
                    .into(this)
        }

    } ?: let {
        if (!cacheAble) {
            Glide.with(this).load(url)
                    .apply(bitmapTransform(CircleCrop()))
                    .apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true))
                    .into(this)
        } else {
            Glide.with(this).load(url)
                    .apply(RequestOptions.bitmapTransform(CircleCrop()))
                    .into(this)
        }
    }
}

fun ImageView.loadUrlRound(url: String, dp: Int) {
    if (context is FragmentActivity) {
        val activity = context as FragmentActivity
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed) {
            return
        }
        if (activity.isFinishing) {
            return
        }
    }
    // The dp radius is converted through the view's own dip, and CenterCrop is applied before the
    // corners are rounded.
    Glide.with(this)
            .load(url)
            .apply(bitmapTransform(MultiTransformation(CenterCrop(), RoundedCorners(dip(dp)))))
            .into(this)
}

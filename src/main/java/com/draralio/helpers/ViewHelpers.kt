/*
 * Extension helpers for views. One slides a view along its translated axis and applies the
 * requested visibility when the animation ends. Another spins a view and reports its start and end
 * to a callback. RecyclerView scroll listeners call load-more callbacks when the list nears its
 * end, and optionally its start. The last writes a view's drawing cache to an image file on a
 * background thread and reports the result on the UI thread.
 */
package com.draralio.helpers

import android.animation.Animator
import android.animation.ObjectAnimator
import android.graphics.Bitmap
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.StaggeredGridLayoutManager
import android.util.Log
import android.view.View
import android.view.animation.AccelerateInterpolator
import java.io.File
import java.io.FileOutputStream
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

/**
 * The view is made visible before animating so the slide is seen, and the target visibility is set
 * only when the animation ends; for example, passing View.GONE slides the view and then hides it.
 */
fun View.startVisibilityWithAnim(visibility: Int = View.VISIBLE, from: Float, to: Float, duration: Long = 100) {
    this.visibility = View.VISIBLE

    // The axis follows whichever translation is already nonzero, with Y winning if both are; a
    // view at rest defaults to Y.
    val animator = when {
        translationY != 0f -> ObjectAnimator.ofFloat(this, "translationY", from, to)
        translationX != 0f -> ObjectAnimator.ofFloat(this, "translationX", from, to)
        else -> ObjectAnimator.ofFloat(this, "translationY", from, to)
    }

    animator?.apply {
        this.duration = duration
        interpolator = AccelerateInterpolator()

        addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) {}

            override fun onAnimationEnd(animation: Animator) {
                this@startVisibilityWithAnim.visibility = visibility
            }

            override fun onAnimationCancel(animation: Animator) {}

            override fun onAnimationStart(animation: Animator) {}

        })

        start()
    }
}

/**
 * The animator runs the 0 to -360 turn once plus count repeats, so the defaults give three turns
 * taking 2100 ms; the listener receives 0 at start and -1 at end.
 */
fun View.rotate(time: Long = 700, count: Int = 2, lisener: ((type: Int) -> Unit)? = null) {
    clearAnimation()
    val animator = ObjectAnimator.ofFloat(this, "rotation", 0f, -360f)
    animator.duration = time
    animator.repeatCount = count
    animator.repeatMode = ObjectAnimator.RESTART
    animator.addListener(object : Animator.AnimatorListener {
        override fun onAnimationRepeat(animation: Animator) {

        }

        override fun onAnimationEnd(animation: Animator) {
            lisener?.invoke(-1)
        }

        override fun onAnimationCancel(animation: Animator) {

        }

        override fun onAnimationStart(animation: Animator) {
            lisener?.invoke(0)
        }
    })
    animator.start()

}

/**
 * 共用的贾在更多方法
 * */
fun RecyclerView.addLoadMore(loadMore: () -> Unit) {
    this.addOnScrollListener(object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            // RecyclerView also reports onScrolled(0, 0) when the visible range changes after a
            // layout pass, so this guard limits loading to real scrolling.
            if (dx == 0 && dy == 0) return
            layoutManager?.let {
                // GridLayoutManager is checked before LinearLayoutManager because it extends it;
                // with 40 items and 3 spans, loading fires once the last visible position exceeds
                // 34.
                when (it) {
                    is GridLayoutManager -> if (it.findLastVisibleItemPosition() > (it.itemCount - it.spanCount * 2)) {
                        loadMore()
                    }
                    is LinearLayoutManager -> {
                        // With 20 items this fires when position 18 or 19 is the last one visible,
                        // and it fires again on each further scroll event there.
                        if (it.findLastVisibleItemPosition() > it.itemCount - 3) {
                            loadMore()
                        }
                    }
                    is StaggeredGridLayoutManager -> {
                        // The array holds the last visible position of each span; the first span
                        // within two rows of the end triggers loading, and the break limits it to
                        // one call per scroll event.
                        val last = IntArray(it.spanCount)
                        it.findLastVisibleItemPositions(last)
                        most@ for (i in last) {
                            if (i > it.itemCount - it.spanCount * 2) {
                                loadMore()
                                break@most
                            }
                        }
                    }
                }
            }
        }
    })
}

/**
 * Unlike the overload above, this one has no zero-delta guard, so layout passes can also fire
 * either callback.
 */
fun RecyclerView.addLoadMore(loadMore: () -> Unit, loadMorePre: (() -> Unit)? = null) {
    this.addOnScrollListener(object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            layoutManager?.let {
                when (it) {
                    is GridLayoutManager -> {
                        if (it.findLastVisibleItemPosition() > (it.itemCount - it.spanCount * 2)) {
                            loadMore()
                        }

                        // With 3 spans, loadMorePre fires while the first visible position is
                        // below 6.
                        if (it.findFirstVisibleItemPosition() < it.spanCount * 2 && loadMorePre != null) {
                            loadMorePre()
                        }
                    }
                    is LinearLayoutManager -> {
                        if (it.findLastVisibleItemPosition() > it.itemCount - 3) {
                            loadMore()
                        }

                        if (it.findFirstVisibleItemPosition() < 3 && loadMorePre != null) {
                            loadMorePre()
                        }
                    }
                    is StaggeredGridLayoutManager -> {
                        val last = IntArray(it.spanCount)
                        val first = IntArray(it.spanCount)
                        it.findLastVisibleItemPositions(last)
                        it.findFirstVisibleItemPositions(first)
                        most@ for (i in last) {
                            if (i > it.itemCount - it.spanCount * 2) {
                                loadMore()
                                break@most
                            }
                        }

                        // Taking the largest first-visible position means loadMorePre fires only
                        // when every span is within the top two rows.
                        val firstMax = first.maxOrNull()
                        if (firstMax != null && firstMax < it.spanCount * 2 && loadMorePre != null) {
                            loadMorePre()
                        }
                    }
                }
            }
        }
    })
}

/**
 * The view's drawing cache is captured on the calling thread, and only the file writing runs in
 * the background.
 */
fun View.saveView(fileName: String, parentPath: String, callBack: ((success: Boolean, path: String?) -> Unit)? = null) {
    val filePath = parentPath + File.separator + fileName

    val f = File(filePath)
    if (f.exists()) {
        f.delete()
    }

    this.isDrawingCacheEnabled = true
    // When no cache bitmap can be built, the method returns without calling callBack.
    val bitmap = this.drawingCache ?: return

    doAsync {
        try {
            val filePathFile = File(parentPath)
            if (!filePathFile.exists()) {
                filePathFile.mkdirs()
            }

            val file = File(parentPath, fileName)
            if (file.exists()) {
                file.delete()
            }

            FileOutputStream(file).use { out ->
                if (fileName.endsWith(".png")) {
                    // PNG is lossless, so the quality of 70 only affects the JPEG branch, which
                    // every name not ending in ".png" takes.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 70, out)
                } else {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 70, out)
                }

                out.flush()
            }

            val savePath = file.absolutePath
            Log.e("view", "save success!")
            uiThread {
                callBack?.invoke(true, savePath)
            }
        } catch (e: Exception) {
            Log.e("view", "save failed!")
            uiThread {
                // On failure the path is an empty string, not null.
                callBack?.invoke(false, "")
            }
        } finally {
            // This is posted after the callback, and it disables the cache only after compression
            // has finished, so the bitmap, which belongs to that cache, stays in place while it is
            // written.
            uiThread {
                this@saveView.isDrawingCacheEnabled = false
            }
        }
    }
}

/*
 * Loads a URL into an ImageView through Volley's ImageLoader, and one process-wide LruCache of
 * bitmaps is shared across every call. The default drawable shows first and the fetched bitmap
 * replaces it. The error drawable shows on failure, and a resource id of 0 means none.
 */
package com.minevel.aideal.ext

import android.graphics.Bitmap
import android.util.LruCache
import android.widget.ImageView
import androidx.annotation.DrawableRes
import com.android.volley.VolleyError
import com.android.volley.toolbox.ImageLoader
import com.minevel.aideal.RequestManager

private val lruCache: LruCache<String, Bitmap> by lazy {
    // Budget in KB is one eighth of the maximum heap; for example, a 256 MB heap gives 262144 / 8
    // = 32768 KB.
    val cacheSize = (Runtime.getRuntime().maxMemory() / 1024 / 8).toInt()
    object : LruCache<String, Bitmap>(cacheSize) {
        // Measured in KB so entry sizes use the same unit as the budget.
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount / 1024
    }
}

internal fun ImageView.loadImageByUrl(url: String, @DrawableRes defaultImageId: Int = 0, @DrawableRes errorImageId: Int = 0) {
    if (defaultImageId != 0) {
        setImageResource(defaultImageId)
    }

    val imageLoader = ImageLoader(RequestManager.getInstance(context).requestQueue, object : ImageLoader.ImageCache {
        override fun getBitmap(url: String): Bitmap? = lruCache.get(url)

        override fun putBitmap(url: String, bitmap: Bitmap) {
            lruCache.put(url, bitmap)
        }
    })
    imageLoader.get(url, object : ImageLoader.ImageListener {
        override fun onResponse(response: ImageLoader.ImageContainer, isImmediate: Boolean) {
            // Volley first reports an uncached image immediately with a null bitmap, so the
            // default drawable stays until the real bitmap arrives.
            response.bitmap?.let { this@loadImageByUrl.setImageBitmap(it) }
        }

        override fun onErrorResponse(error: VolleyError?) {
            if (errorImageId != 0) {
                this@loadImageByUrl.setImageResource(errorImageId)
            }
        }
    })
}

// Stand-in for the support library's AppCompatImageView (appcompat-v7), whose AAR needs its own
// generated resources: a plain ImageView with the one constructor that CloseButton calls.
package android.support.v7.widget

import android.content.Context
import android.widget.ImageView

open class AppCompatImageView(context: Context) : ImageView(context)

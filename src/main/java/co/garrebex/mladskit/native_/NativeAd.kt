/*
 * Styles a TextView from a loosely typed map, applying each key only when its value has the
 * expected type and skipping it otherwise; dp turns dp into pixels with the system density,
 * truncating, so 10 at density 2.75 gives 27.
 */
package co.garrebex.mladskit.native_

import android.content.res.Resources
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.text.TextUtils
import android.widget.TextView

fun TextView.applyText(data: Map<*, *>) {
    data["textSize"].let {
        // The textSize setter reads the value as sp.
        if (it is Double) textSize = it.toFloat()
    }
    data["textColor"].let {
        // Color.parseColor throws IllegalArgumentException on a string it cannot parse.
        if (it is String) setTextColor(Color.parseColor(it))
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        data["letterSpacing"].let {
            if (it is Double) letterSpacing = it.toFloat()
        }
    }
    data["maxLines"].let {
        if (it is Int) maxLines = it
    }
    data["minLines"].let {
        if (it is Int) minLines = it
    }
    data["bold"].let {
        if (it is Boolean) {
            // A false value leaves the current typeface as it is.
            if (it) setTypeface(typeface, Typeface.BOLD)
        }
    }
    data["text"].let {
        if (it is String) text = it
    }
    // Ellipsizing is always set, whatever the map holds.
    ellipsize = TextUtils.TruncateAt.END
}

// -2 (WRAP_CONTENT) and -1 (MATCH_PARENT) are passed through unscaled
fun dp(value: Int) =
        if (value == -2 || value == -1)
            value
        else
            (value * Resources.getSystem().displayMetrics.density).toInt()

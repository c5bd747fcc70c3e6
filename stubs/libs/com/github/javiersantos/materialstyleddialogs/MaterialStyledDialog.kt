// Stand-in for MaterialStyledDialogs (com.github.javiersantos.materialstyleddialogs), which no
// registry here serves: a small stand-in written for this project, with only the members the app
// calls. It shows the dialog through afollestad material-dialogs.
package com.github.javiersantos.materialstyleddialogs

import android.content.Context
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import com.afollestad.materialdialogs.MaterialDialog
import com.github.javiersantos.materialstyleddialogs.enums.Style

class MaterialStyledDialog {

    class Builder(private val context: Context) {
        private val builder = MaterialDialog.Builder(context)
        private var headerColor = 0
        private var icon = 0
        private var style: Style? = null

        fun setTitle(title: CharSequence): Builder {
            builder.title(title)
            return this
        }

        fun setDescription(description: CharSequence): Builder {
            builder.content(description)
            return this
        }

        /** A colour resource; the header icon is drawn in it. */
        fun setHeaderColor(color: Int): Builder {
            headerColor = color
            return this
        }

        fun setCancelable(cancelable: Boolean): Builder {
            builder.cancelable(cancelable)
            return this
        }

        fun setPositiveText(text: CharSequence): Builder {
            builder.positiveText(text)
            return this
        }

        fun onPositive(callback: MaterialDialog.SingleButtonCallback): Builder {
            builder.onPositive(callback)
            return this
        }

        /** Accepted; this stand-in does not animate the icon. */
        fun withIconAnimation(animate: Boolean): Builder = this

        /** Accepted; this stand-in does not animate the dialog. */
        fun withDialogAnimation(animate: Boolean): Builder = this

        /** A drawable resource, shown in the header with Style.HEADER_WITH_ICON. */
        fun setIcon(icon: Int): Builder {
            this.icon = icon
            return this
        }

        fun setStyle(style: Style): Builder {
            this.style = style
            return this
        }

        fun show(): MaterialDialog {
            if (style == Style.HEADER_WITH_ICON && icon != 0) {
                ContextCompat.getDrawable(context, icon)?.let {
                    val drawable = DrawableCompat.wrap(it).mutate()
                    if (headerColor != 0) DrawableCompat.setTint(drawable, ContextCompat.getColor(context, headerColor))
                    builder.icon(drawable)
                }
            }
            return builder.show()
        }
    }
}

// Stand-in for SearchableSpinner (com.toptoche.searchablespinnerlibrary), which no registry here
// serves: a small stand-in written for this project, with only the members the app calls. It is
// a Spinner in dialog mode whose list opens under the title given to setTitle.
package com.toptoche.searchablespinnerlibrary

import android.content.Context
import android.util.AttributeSet
import android.widget.Spinner

class SearchableSpinner : Spinner {

    constructor(context: Context) : super(context, Spinner.MODE_DIALOG)

    constructor(context: Context, attrs: AttributeSet?) :
            super(context, attrs, android.R.attr.spinnerStyle, Spinner.MODE_DIALOG)

    /** The title shown above the list when it opens. */
    fun setTitle(title: String) {
        prompt = title
    }
}

// Stand-in for MaterialStyledDialogs' Style enum (com.github.javiersantos.materialstyleddialogs),
// which no registry here serves: a small stand-in written for this project, with only the
// values the app uses.
package com.github.javiersantos.materialstyleddialogs.enums

/** How the dialog's header looks. */
enum class Style {
    HEADER_WITH_ICON
}

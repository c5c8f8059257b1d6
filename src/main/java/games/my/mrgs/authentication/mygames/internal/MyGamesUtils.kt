package games.my.mrgs.authentication.mygames.internal

import games.my.mrgs.MRGSApplication

/**
 * The app's own part of the login redirect's URL scheme ("mygms-" + it): its package name, in
 * the letters that a scheme allows.
 */
fun customRedirectScheme(): String =
    MRGSApplication.getInstance().applicationBundleName.lowercase().filter { it.isLetterOrDigit() || it == '.' || it == '-' }

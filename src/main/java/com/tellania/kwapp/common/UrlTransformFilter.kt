package com.tellania.kwapp.common

import android.text.util.Linkify

import java.util.regex.Matcher

/**
 * A [android.text.util.Linkify.TransformFilter] that replaces every matched URL with an empty string.
 */
object UrlTransformFilter : Linkify.TransformFilter {
    override fun transformUrl(match: Matcher, url: String): String {
        return ""
    }
}

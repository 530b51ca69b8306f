/*
 * Carries two fixed strings, plus a bitmap and SearchFileInfo that stay null unless set.
 */
package com.tellania.kwapp.model

import android.graphics.Bitmap

class MessageRoute(val messageParam1: String, val messageParam2: String) {
    var bitmap: Bitmap? = null
    var searchFileInfo: SearchFileInfo? = null

    /**
     * Delegates to the primary constructor, then fills both optional fields.
     */
    constructor(messageParam1: String, messageParam2: String, searchFileInfo: SearchFileInfo?, bitmap: Bitmap?) : this(messageParam1, messageParam2) {
        this.bitmap = bitmap
        this.searchFileInfo = searchFileInfo
    }
}

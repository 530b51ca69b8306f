/*
 * Shows a progress dialog on a transparent window using a custom layout, and setMessage writes
 * into that layout's text view.
 */
package com.tellania.kwapp.views

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.tellania.kwapp.R

class MyProgressDialog : AlertDialog {
    protected var dialogView: View?

    constructor(context: Context) : super(context) {
        getWindow()!!.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))

        // 今いるアクティビティを取得する
        val layoutInflater = (context as Activity).layoutInflater
        // The context is cast to Activity, so building this dialog from any other context throws
        // ClassCastException.
        dialogView = layoutInflater.inflate(R.layout.view_progress_dialog, null)

        // The view is set in the constructor, before the dialog is shown, so the custom layout
        // replaces the default content.
        super.setView(dialogView)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun setCancelable(flag: Boolean) {
        super.setCancelable(flag)
    }

    fun setProgressStyle(progressStyle: Int) {
    }

    /**
     * dialogView is assigned in the only constructor, so it is non-null here.
     */
    fun setMessage(msg: String?) {
        val tv = dialogView!!.findViewById<TextView>(R.id.view_progress_dialog_tv_msg)
        tv.text = msg
    }
}

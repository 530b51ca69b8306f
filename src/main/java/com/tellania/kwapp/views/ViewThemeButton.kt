/*
 * Builds a compound button by inflating view_theme_button into this RelativeLayout and keeping its
 * background layout and title TextView. The XML attributes for title, title color and background
 * are applied once during construction. The setters change the same two child views afterwards.
 */
package com.tellania.kwapp.views

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import com.tellania.kwapp.R

class ViewThemeButton: RelativeLayout {
    lateinit var bg: RelativeLayout
    lateinit var title: TextView

    /**
     * No attributes are read here, so the title and background stay as the inflated layout defines
     * them.
     */
    constructor(context: Context): super(context) {
        initView()
    }

    constructor(context: Context, attrs: AttributeSet): super(context, attrs) {
        initView()
        getAttrs(attrs)
    }

    /**
     * defStyle is passed to obtainStyledAttributes as the default style attribute.
     */
    constructor(context: Context, attrs: AttributeSet, defStyle: Int): super(context, attrs) {
        initView()
        getAttrs(attrs, defStyle)
    }

    private fun initView() {
        val inflater_service: LayoutInflater = context!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Inflated without attaching so that this view's layout params apply; addView then adds it
        // as the only child.
        var inflater_items: View = inflater_service.inflate(R.layout.view_theme_button, this, false)
        addView(inflater_items)

        bg = findViewById(R.id.view_theme_btn_bg)
        title = findViewById(R.id.view_theme_btn_title)
    }

    private fun getAttrs(attrs: AttributeSet) {
        var typedArray: TypedArray = context.obtainStyledAttributes(attrs, R.styleable.ViewThemeButton)
        setTypedArray(typedArray)
    }
    private fun getAttrs(attrs: AttributeSet, defStyle: Int) {
        var typedArray: TypedArray = context.obtainStyledAttributes(attrs, R.styleable.ViewThemeButton, defStyle, 0)
        setTypedArray(typedArray)
    }
    // Styleable indices: 0 = background, 1 = title, 2 = title color
    private fun setTypedArray(typedArray: TypedArray) {
        var title_str: String? = typedArray.getString(R.styleable.ViewThemeButton_themeBtnTitle)
        title.text = title_str

        // Falls back to the inflated title's current color when the attribute is absent.
        var title_color: Int = typedArray.getColor(R.styleable.ViewThemeButton_themeBtnTitleColor, title.currentTextColor)
        title.setTextColor(title_color)

        var bg_res: Int = typedArray.getResourceId(R.styleable.ViewThemeButton_themeBtnBg, R.drawable.shape_rectangle_rounded)
        bg.setBackgroundResource(bg_res)

        // Must come after every read; the TypedArray may not be used once recycled.
        typedArray.recycle()
    }

    fun setBg(bg_res_id: Int) {
        bg.setBackgroundResource(bg_res_id)
    }
    fun setTitle(title: String) {
        this.title.text = title
    }
    fun setTitleColor(color_id: Int) {
        // Passed straight to setTextColor, which takes a color value, not a resource ID.
        this.title.setTextColor(color_id)
    }

}

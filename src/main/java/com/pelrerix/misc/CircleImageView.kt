package com.pelrerix.misc

import android.content.Context
import android.util.AttributeSet

/**
 * Image view of the cart action view (BookTestFragment): the circle image view of de.hdodenhof:circleimageview.
 */
class CircleImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    de.hdodenhof.circleimageview.CircleImageView(context, attrs)

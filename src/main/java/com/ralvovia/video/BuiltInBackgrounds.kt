package com.ralvovia.video

import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable

/** The studio's ready-made backgrounds: plain colours and top-to-bottom gradients. */
object BuiltInBackgrounds {
    class Item(val name: String, val colors: IntArray)

    val items = listOf(
        Item("ليل", intArrayOf(0xFF0B1026.toInt(), 0xFF27336B.toInt())),
        Item("فجر", intArrayOf(0xFF3B2A5A.toInt(), 0xFFE8A87C.toInt())),
        Item("أخضر", intArrayOf(0xFF0F3D2E.toInt(), 0xFF0F3D2E.toInt())),
        Item("أسود", intArrayOf(0xFF000000.toInt(), 0xFF000000.toInt()))
    )

    fun drawable(item: Item): Drawable = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, item.colors)
}

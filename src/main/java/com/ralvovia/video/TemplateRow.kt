package com.ralvovia.video

import android.app.Activity
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/**
 * The studio's row of background tiles: the original clip, each built-in background, each template (1-based,
 * long press to delete) and an add tile; the selected tile is marked.
 */
class TemplateRow(private val activity: Activity, private val row: LinearLayout) {
    fun render(
        templates: List<TemplateStore.Template>, selectedIndex: Int, selectedBuiltIn: Int,
        onOriginal: () -> Unit, onAdd: () -> Unit, onTemplate: (Int) -> Unit, onBuiltIn: (Int) -> Unit,
        onDelete: (Int) -> Unit
    ) {
        row.removeAllViews()
        tile("الأصلي", null, null, selectedIndex == 0 && selectedBuiltIn < 0).setOnClickListener { onOriginal() }
        BuiltInBackgrounds.items.forEachIndexed { i, item ->
            tile(item.name, BuiltInBackgrounds.drawable(item), null, selectedBuiltIn == i).setOnClickListener { onBuiltIn(i) }
        }
        templates.forEachIndexed { i, t ->
            tile(t.name, null, Uri.fromFile(t.file), selectedBuiltIn < 0 && selectedIndex == i + 1).apply {
                setOnClickListener { onTemplate(i + 1) }
                setOnLongClickListener { onDelete(i + 1); true }
            }
        }
        tile("+ صورة", null, null, false).setOnClickListener { onAdd() }
    }

    private fun tile(name: String, picture: Drawable?, image: Uri?, selected: Boolean): LinearLayout {
        val d = activity.resources.displayMetrics.density
        val tile = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding((6 * d).toInt(), (6 * d).toInt(), (6 * d).toInt(), (6 * d).toInt())
            setBackgroundResource(if (selected) R.drawable.card_selected else R.drawable.card_bg)
        }
        tile.addView(ImageView(activity).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            background = picture
            image?.let { setImageURI(it) }
        }, LinearLayout.LayoutParams((56 * d).toInt(), (56 * d).toInt()))
        tile.addView(TextView(activity).apply {
            text = name
            textSize = 12f
            gravity = Gravity.CENTER
            setTextColor(Themes.color(activity, if (selected) R.attr.cAccent else R.attr.cInk))
        })
        row.addView(tile, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { marginEnd = (6 * d).toInt() })
        return tile
    }
}

/*
 * Small text helpers shared by the screens. clean makes a text read from an asset ready to show:
 * trimmed, with every run of spaces, tabs and line breaks turned into one space.
 */
package com.ralvovia.video

object Text {
    fun clean(s: String): String {
        val out = StringBuilder(s.length)
        for (c in s.trim()) {
            // trim leaves no whitespace at either end, so a run is only ever between two words.
            if (!c.isWhitespace()) out.append(c) else if (out[out.length - 1] != ' ') out.append(' ')
        }
        return out.toString()
    }
}

package com.ralvovia.video

/** Where each ayah of a built track starts and ends, in ms. */
class AyahTimeline(private val starts: IntArray, private val ends: IntArray) {
    val size: Int get() = starts.size

    /** The ayah playing at ms: the last one started by then; before the first gives 0. */
    fun indexAt(ms: Long): Int {
        var i = 0
        while (i + 1 < starts.size && starts[i + 1] <= ms) i++
        return i
    }

    fun startOf(i: Int): Long = starts[i].toLong()

    fun endOf(i: Int): Long = ends[i].toLong()
}

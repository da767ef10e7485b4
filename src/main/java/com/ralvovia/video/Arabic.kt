package com.ralvovia.video

/** Numbers for the Arabic UI: western digits become Arabic-Indic ones (١٢٣). */
object Arabic {
    @JvmStatic
    fun num(n: Int): String = n.toString().map { if (it in '0'..'9') '٠' + (it - '0') else it }.joinToString("")
}

package com.ralvovia.video

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/** The studio's imported template images: copies under filesDir/templates, listed in insertion order in index.json. */
class TemplateStore(context: Context) {
    class Template(val id: String, val name: String, val file: File)

    private val dir = File(context.filesDir, "templates")
    private val index = File(dir, "index.json")

    fun load(): List<Template> = try {
        val arr = JSONArray(index.readText())
        (0 until arr.length()).map { arr.getJSONObject(it) }
            .map { Template(it.getString("id"), it.getString("name"), File(dir, it.getString("id") + ".img")) }
            .filter { it.file.exists() }
    } catch (_: Exception) {
        emptyList()
    }

    /** Copies the image in under a new id; null when it cannot. */
    fun add(tmpFile: File, name: String): Template? = try {
        dir.mkdirs()
        var n = System.currentTimeMillis()
        while (File(dir, "$n.img").exists()) n++
        val id = n.toString()
        val t = Template(id, name, File(dir, "$id.img"))
        tmpFile.copyTo(t.file, true)
        save(load() + t)
        t
    } catch (_: Exception) {
        null
    }

    fun delete(template: Template) {
        template.file.delete()
        save(load().filter { it.id != template.id })
    }

    private fun save(list: List<Template>) {
        val arr = JSONArray()
        list.forEach { arr.put(JSONObject().put("id", it.id).put("name", it.name)) }
        index.writeText(arr.toString())
    }
}

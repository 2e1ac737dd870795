/*
 * Persists each project as JSON under a per-project folder and keeps a copy of the source APK and
 * a translation cache beside it. `newProject` copies the APK and writes the first `project.json`
 * through `save`. `list` rebuilds every Project by reading each folder's `project.json`, and `get`
 * and `delete` both go through `list`. `toJson` and `fromJson` must stay in step: optional fields
 * are left out when null and read back as null only when their key is absent. The translation
 * cache is a flat string-to-string JSON object, kept apart from the project record.
 */
package com.drasano.apktranslator.core

import android.content.Context
import android.net.Uri
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** A ProjectStore persists Projects and their translation cache under filesDir/projects/<id>/. */
class ProjectStore(private val context: Context) {

    /**
     * Calls `mkdirs` on every call, so every path built from this can assume the `projects` folder
     * exists.
     */
    private fun root(): File = File(context.filesDir, "projects").apply { mkdirs() }

    /**
     * Only builds the path and does not check that the file exists.
     */
    fun apkFile(id: String): File = File(File(root(), id), "original.apk")

    /** newProject copies the APK into a fresh project directory and returns the stored Project. */
    fun newProject(apkFile: File, info: ApkAnalyzer.ApkInfo, targetLang: Pair<String, String>): Project {
        // The id is the first eight characters of a random UUID string, and it also names the
        // project's folder.
        val id = UUID.randomUUID().toString().take(8)
        val dir = File(root(), id).apply { mkdirs() }
        // With `overwrite = true`, a file already at this path is replaced instead of making
        // `copyTo` throw.
        apkFile.copyTo(File(dir, "original.apk"), overwrite = true)
        val p = Project(
            id = id, apkFileName = apkFile.name,
            packageName = info.packageName, appLabel = info.appLabel,
            versionName = info.versionName, versionCode = info.versionCode,
            sourceLang = info.sourceLang, languages = info.languages,
            targetLang = targetLang.first, targetLangName = targetLang.second
        )
        save(p)
        return p
    }

    fun list(): List<Project> {
        val out = mutableListOf<Project>()
        // `listFiles` returns null when the folder can't be read, which gives an empty list;
        // folders without `project.json` are skipped.
        root().listFiles()?.forEach { dir ->
            val f = File(dir, "project.json")
            if (f.exists()) {
                try {
                    // A record that fails to parse is dropped silently, so one corrupt project
                    // does not hide the others.
                    out.add(fromJson(JSONObject(f.readText())))
                } catch (e: Exception) {
                }
            }
        }
        // Sorts by the id string in descending lexical order.
        return out.sortedByDescending { it.id }
    }

    /**
     * Reads and parses every project record on each call.
     */
    fun get(id: String): Project? = list().find { it.id == id }

    fun save(p: Project) {
        val dir = File(root(), p.id).apply { mkdirs() }
        File(dir, "project.json").writeText(toJson(p).toString())
    }

    fun delete(id: String, alsoDeleteOutput: Boolean) {
        // The record is loaded before the folder goes, because `deleteOutput` needs the stored
        // output uri and path; the `project.json` it saves again is then removed below.
        val p = get(id)
        if (p != null && alsoDeleteOutput) deleteOutput(p)
        File(root(), id).deleteRecursively()
    }

    /**
     * Deletes the exported output APK for this project, either via its
     * content uri or its absolute path, then clears the output fields.
     */
    fun deleteOutput(p: Project) {
        // Each removal has its own try, so a failed content-uri delete still lets the file-path
        // delete run; only `content:` uris go to the ContentResolver.
        try {
            val uri = p.outputUri
            if (uri != null && uri.startsWith("content:")) {
                context.contentResolver.delete(Uri.parse(uri), null, null)
            }
        } catch (e: Exception) {
        }
        try {
            p.outputPath?.let { File(it).delete() }
        } catch (e: Exception) {
        }
        // The output fields are cleared and saved even if neither delete succeeded.
        p.outputUri = null
        p.outputPath = null
        p.outputName = null
        save(p)
    }

    // ---- translation cache: filesDir/projects/<id>/translations.json -------
    fun loadTranslations(id: String): HashMap<String, String> {
        val out = HashMap<String, String>()
        val f = File(File(root(), id), "translations.json")
        // A missing cache gives an empty map, and unreadable JSON gives whatever was read before
        // the failure.
        if (!f.exists()) return out
        try {
            val obj = JSONObject(f.readText())
            obj.keys().forEach { k -> out[k] = obj.optString(k) }
        } catch (e: Exception) {
        }
        return out
    }

    fun saveTranslations(id: String, map: Map<String, String>) {
        val dir = File(root(), id).apply { mkdirs() }
        val obj = JSONObject()
        map.forEach { (k, v) -> obj.put(k, v) }
        // Writes the whole map, replacing the previous cache file.
        File(dir, "translations.json").writeText(obj.toString())
    }

    private fun toJson(p: Project): JSONObject = JSONObject().apply {
        put("id", p.id); put("apkFileName", p.apkFileName)
        put("packageName", p.packageName); put("appLabel", p.appLabel)
        put("versionName", p.versionName); put("versionCode", p.versionCode)
        put("sourceLang", p.sourceLang)
        // Languages are stored as an array of two-element arrays `[tag, value]`, which `fromJson`
        // reads back with `optString(0)` and `optInt(1)`.
        put("languages", JSONArray().apply {
            p.languages.forEach { (tag, name) ->
                put(JSONArray().apply { put(tag); put(name) })
            }
        })
        put("targetLang", p.targetLang); put("targetLangName", p.targetLangName)
        put("clearOtherLangs", p.clearOtherLangs)
        // Null optional fields are left out, so the `has` checks in `fromJson` turn them back into
        // null and not into an empty string.
        p.builtinSourceTag?.let { put("builtinSourceTag", it) }
        put("deletedLangs", JSONArray(p.deletedLangs))
        p.outputName?.let { put("outputName", it) }
        p.outputUri?.let { put("outputUri", it) }
        p.outputPath?.let { put("outputPath", it) }
    }

    private fun fromJson(o: JSONObject): Project {
        val langs = mutableListOf<Pair<String, Int>>()
        o.optJSONArray("languages")?.let { arr ->
            for (i in 0 until arr.length()) {
                // Entries that are not arrays are skipped; missing parts come back as "" and 0.
                arr.optJSONArray(i)?.let { langs.add(it.optString(0) to it.optInt(1)) }
            }
        }
        val deleted = mutableListOf<String>()
        o.optJSONArray("deletedLangs")?.let { arr ->
            for (i in 0 until arr.length()) deleted.add(arr.optString(i))
        }
        // Records without target-language keys fall back to fixed defaults, and `clearOtherLangs`
        // defaults to true.
        return Project(
            id = o.optString("id"), apkFileName = o.optString("apkFileName"),
            packageName = o.optString("packageName"), appLabel = o.optString("appLabel"),
            versionName = o.optString("versionName"), versionCode = o.optLong("versionCode"),
            sourceLang = o.optString("sourceLang"), languages = langs,
            targetLang = o.optString("targetLang", "zh-CN"),
            targetLangName = o.optString("targetLangName", "简体中文"),
            clearOtherLangs = o.optBoolean("clearOtherLangs", true),
            builtinSourceTag = if (o.has("builtinSourceTag")) o.optString("builtinSourceTag") else null,
            deletedLangs = deleted,
            outputName = if (o.has("outputName")) o.optString("outputName") else null,
            outputUri = if (o.has("outputUri")) o.optString("outputUri") else null,
            outputPath = if (o.has("outputPath")) o.optString("outputPath") else null
        )
    }
}

/*
 * Resolves display strings by key from JSON asset files and reads arrays from a grouped constants
 * asset. A text lookup tries the requested language, then English, then a dev file, then the
 * caller's default, and reads each file once into a cached map. init must run first, because every
 * asset read goes through the stored context.
 */
@file:JvmName("ResKt")

package com.misario.redesign.utils

import android.annotation.SuppressLint
import android.content.Context
import android.text.Html
import org.json.JSONArray
import org.json.JSONObject
import java.io.FileNotFoundException
import java.util.LinkedHashMap
import java.util.Locale
import java.util.TreeMap

@SuppressLint("StaticFieldLeak")
object Res {

    lateinit var context: Context

    fun init(context: Context) {
        Res.context = context
    }

    private const val constantsPath = "constants/const.json"
    private val constantsJson by lazy {
        context.assets.open(constantsPath).bufferedReader().use {
            JSONObject(it.readText())
        }
    }

    /**
     * For key "title" and language "fr", the search order is translations/fr.json, then
     * translations/en.json, then dev/dev_translates.json, then default. The language defaults to
     * the first two letters of the device language.
     */
    @JvmOverloads
    fun text(
        key: String?,
        default: String = "",
        html: Boolean = false,
        language: String = Locale.getDefault().language.substring(0, 2)
    ): CharSequence {
        key ?: return default
        return getStringByLanguage(key, language, html)
            ?: (if (language != "en") {
                getStringByLanguage(key, "en", html)
            } else null)
            ?: getStringDev(key, default, html)
    }

    private fun getStringByLanguage(
        key: String,
        language: String,
        html: Boolean
    ): CharSequence? {
        // The first request for a language stores its map even when the file is missing and the
        // map stays empty, so each language's asset is opened at most once.
        val map = if (!localeCache.containsKey(language)) LinkedHashMap<String, String>().apply {
            loadStrings(this, "translations/$language.json")
            localeCache[language] = this
        } else localeCache.get(language)
        // The value stays plain text unless html is set or it holds a closing or self-closing tag,
        // so "a<br/>b" is parsed as HTML even when html is false.
        return map?.let { map[key] }?.let { if (!html && !it.contains("</") && !it.contains("/>")) it else Html.fromHtml(it) }
    }

    private fun getStringDev(key: String?, default: String, html: Boolean): CharSequence {
        key ?: return default
        // Double-checked locking on the volatile field means only one thread loads the dev file.
        if (devStringCache == null) {
            synchronized(this) {
                if (devStringCache == null) {
                    devStringCache = LinkedHashMap<String, String>().also {
                        loadStrings(it, "dev/dev_translates.json")
                    }
                }
            }
        }
        return devStringCache!![key]?.let { if (!html && !it.contains("</") && !it.contains("/>")) it else Html.fromHtml(it) } ?: default
    }

    @Volatile
    private var devStringCache: MutableMap<String, String>? = null
    private val localeCache = TreeMap<String, Map<String, String>>()

    /**
     * A missing file is printed and leaves the map unchanged, while other failures, such as
     * malformed JSON, reach the caller.
     */
    private fun loadStrings(map: MutableMap<String, String>, jsonPath: String) {
        try {
            val mJson = JSONObject(context.assets.open(jsonPath).bufferedReader().use {
                it.readText()
            })
            // Copy the JSONObject's internal map directly when possible, otherwise iterate its keys
            try {
                val nameValuePairs = JSONObject::class.java.getDeclaredField("nameValuePairs")
                nameValuePairs.isAccessible = true
                @Suppress("UNCHECKED_CAST")
                val value = nameValuePairs.get(mJson) as Map<String, String>
                map.putAll(value)
            } catch (e: Exception) {
                try {
                    val mapField = JSONObject::class.java.getDeclaredField("map")
                    mapField.isAccessible = true
                    @Suppress("UNCHECKED_CAST")
                    val value = mapField.get(mJson) as Map<String, String>
                    map.putAll(value)
                } catch (e: Exception) {
                    mJson.keys().forEach { k ->
                        map[k] = mJson.optString(k)
                    }
                }
            }
        } catch (exception: FileNotFoundException) {
            exception.printStackTrace()
        }
    }

    private val groupsCache by lazy { LinkedHashMap<String, JSONObject>() }

    /**
     * An unknown group makes getJSONObject throw, while an unknown key gives null. A string value
     * such as "$colors.primary" loses its first character and is split on dots into group colors
     * and key primary; fewer than two parts give null.
     */
    fun getGroupValues(group: String, key: String): JSONArray? {
        if (!groupsCache.containsKey(group)) {
            groupsCache[group] = constantsJson.getJSONObject(group)
        }
        return when (val value = groupsCache[group]?.opt(key)) {
            // A string value references another entry as "<prefix>group.key"
            is String -> {
                value.substring(1).split(".").let {
                    if (it.size < 2) null else getGroupValues(it[0], it[1])
                }
            }
            else -> groupsCache[group]?.optJSONArray(key)
        }
    }

}

/*
 * Helpers for org.json arrays and objects that turn element access into lambdas, lists and maps.
 * The reader helpers accept a null array and treat it like an empty one. The object helpers pick a
 * callback based on whether a key is present, null or empty.
 */
package com.misario.redesign.utils

import org.json.JSONArray
import org.json.JSONObject

/**
 * Each element is cast to T. Because T is reified, a mismatched element throws ClassCastException,
 * and that element and the rest are not visited.
 */
inline fun <reified T> JSONArray?.forEach(block: (T) -> Unit) {
    if (this != null && length() > 0) {
        (0 until length()).mapIndexed { index, i ->
            block(this[index] as T)
        }
    }
}

inline fun <reified T> JSONArray?.forEachIndexed(block: (Int, T) -> Unit) {
    if (this != null && length() > 0) {
        (0 until length()).mapIndexed { index, i ->
            block(index, this[index] as T)
        }
    }
}

/**
 * Matching uses Kotlin equals on the element from opt(). A null or empty array returns false.
 */
fun JSONArray?.contains(value: Any): Boolean {
    if (this != null && length() > 0) {
        for (index in 0 until length()) {
            if (opt(index) == value) {
                return true
            }
        }
    }

    return false
}

/**
 * The block runs on every element before the first match is taken. If nothing matches, the result
 * is null.
 */
inline fun <reified T> JSONArray?.find(block: (T) -> Boolean): T? {
    var result: T? = null

    if (this != null && length() > 0) {
        val matches = (0 until length()).filter { value ->
            block(this[value] as T)
        }

        if (matches.isNotEmpty()) {
            result = this[matches.first()] as T
        }
    }

    return result
}

fun JSONArray.valuesToArray(): Array<String> = Array(this.length(), { getString(it) })

inline fun <reified T, D> JSONArray.valuesToArray(crossinline converter: (D) -> T) = kotlin.Array(this.length()) { i ->
    converter(this.opt(i) as D)
}

/**
 * Both find overloads take an array and a function, so without this name they would clash on the
 * JVM. This version skips any element that is not a JSONObject.
 */
@JvmName("find_2")
inline fun JSONArray.find(block: (JSONObject) -> Boolean): JSONObject? {
    for (index in 0 until length()) {
        val json = optJSONObject(index)

        if (json != null && block(json)) {
            return json
        }
    }

    return null
}

/**
 * The joined text uses ", " between items, so ["a","b"] becomes "a, b". A null or empty array
 * gives null, not an empty string.
 */
fun JSONArray?.prettyString(): String? {
    if (this == null || length() == 0) {
        return null
    }

    return StringBuilder().apply {
        for (i in 0 until length()) {
            val skill = this@prettyString.optString(i)

            if (skill != null) {
                // Inside apply, length is the builder's length. The separator is therefore added
                // only after the first item.
                if (length > 0) {
                    append(", ")
                }

                append(skill)
            }
        }
    }.toString()
}

/**
 * getJSONObject throws if an element is not an object. The default converter is an unchecked cast.
 */
inline fun <T> JSONArray?.asList(crossinline converter: (JSONObject) -> T = { it as T }): List<T> {
    if (this == null || length() == 0) {
        return listOf()
    }

    return (0 until length()).map {
        converter(getJSONObject(it))
    }
}

inline fun <T> JSONArray?.asListIndexed(crossinline converter: (Int, JSONObject) -> T = { _, it -> it as T }): List<T> {
    if (this == null || length() == 0) {
        return listOf()
    }

    return (0 until length()).map {
        converter(it, getJSONObject(it))
    }
}

/**
 * Each call to converter writes into the same map, so a repeated key keeps the last value.
 */
inline fun <K, V> JSONArray?.asMap(crossinline converter: (MutableMap<K, V>, JSONObject) -> Unit): Map<K, V> {
    if (this == null || length() == 0) {
        return mapOf()
    }

    val map = mutableMapOf<K, V>()

    for (i in 0 until length()) {
        converter(map, getJSONObject(i))
    }

    return map
}

/**
 * opt() returns JSONObject.NULL for a stored null, so has still runs with that value.
 */
inline fun <reified T> JSONObject.ifHas(key: String, has: (T) -> Unit, nothas: () -> Unit) {
    if (this.has(key)) {
        has(opt(key) as T)
    } else {
        nothas()
    }
}

inline fun <T> JSONObject.ifHasNotNull(key: String, noinline has: ((T) -> Unit)? = null, noinline nothas: (() -> Unit)? = null) {
    // A missing key and an explicit JSON null both go to nothas.
    if (!this.has(key) || isNull(key)) {
        nothas?.invoke()
    } else {
        has?.invoke(opt(key) as T)
    }
}

inline fun JSONObject.ifHasNotNullArray(key: String, noinline has: ((JSONArray) -> Unit)? = null, noinline nothas: (() -> Unit)? = null) {
    // The nothas branch runs if the value is missing, is not an array, or is an empty array.
    val array = optJSONArray(key)

    if (array == null || array.length() <= 0) {
        nothas?.invoke()
    } else {
        has?.invoke(array)
    }
}

fun <T> JSONObject?.getOrNull(key: String): T? {
    // isNull is also true for a missing key.
    if (this == null || isNull(key)) {
        return null
    }

    val value = opt(key)

    // An empty array counts as no value
    if (value is JSONArray && value.length() == 0) {
        return null
    }

    return value as T
}

/*
 * Lets any object look up a string by key through Res.text, using its defaults.
 */
@file:JvmName("ResKt")
@file:JvmMultifileClass

package com.misario.redesign.utils

fun Any.ptext(key: String): CharSequence = Res.text(key)

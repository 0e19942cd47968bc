/*
 * Holds a private tag string that is visible only within this file.
 */
@file:JvmName("RetrofitConverterKt")

package com.misario.redesign.utils

private const val TAG = "RetrofitConverter"

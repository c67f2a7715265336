package com.torvinor.support.base

import android.net.Uri
import android.text.TextUtils

/**
 * A result that either succeeds with S or fails with F.
 */
interface SimpleCallback<S, F> {
    fun onSuccess(data: S)
    fun onFailed(data: F)
}

/**
 * Every key of the lists must have a non-empty query value. onSuccess gets the URI's text;
 * onFailed names the keys that are empty, e.g. "level,region is empty".
 */
fun Uri.queryIsNotNull(required: List<String>, alsoRequired: List<String>, callback: SimpleCallback<String, String>) {
    val empty = (required + alsoRequired).filter { TextUtils.isEmpty(getQueryParameter(it)) }
    if (empty.isEmpty()) callback.onSuccess(toString()) else callback.onFailed(empty.joinToString(",") + " is empty")
}

/**
 * Every required key must have a non-empty value in the map; onFailed names the keys that are
 * empty, onSuccess gets "".
 */
fun Map<String, Any?>.valueIsNotNull(required: List<String>, callback: SimpleCallback<String, String>) {
    val empty = required.filter { TextUtils.isEmpty(this[it]?.toString()) }
    if (empty.isEmpty()) callback.onSuccess("") else callback.onFailed(empty.joinToString(",") + " is empty")
}

/*
 * Sends every SDK log line to android.util.Log under one fixed tag, with three overloads at each
 * of five levels: a message, a message with a throwable, and a throwable alone.
 */
package com.torvinor.framework.utils

import android.util.Log

/**
 * The SDK's one log: every module writes through it under the tag "ComboSDK".
 */
object ComboLog {
    private const val TAG = "ComboSDK"

    /**
     * msg.toString() turns a null message into the text "null", so the single-argument Log call
     * never gets null.
     */
    @JvmStatic fun d(msg: String?) { Log.d(TAG, msg.toString()) }
    @JvmStatic fun d(msg: String?, t: Throwable?) { Log.d(TAG, msg, t) }
    /**
     * The throwable-only forms log an empty message with the stack trace, except w, which uses
     * Log.w's own tag-and-throwable overload.
     */
    @JvmStatic fun d(t: Throwable?) { Log.d(TAG, "", t) }

    @JvmStatic fun i(msg: String?) { Log.i(TAG, msg.toString()) }
    @JvmStatic fun i(msg: String?, t: Throwable?) { Log.i(TAG, msg, t) }
    @JvmStatic fun i(t: Throwable?) { Log.i(TAG, "", t) }

    @JvmStatic fun w(msg: String?) { Log.w(TAG, msg.toString()) }
    @JvmStatic fun w(msg: String?, t: Throwable?) { Log.w(TAG, msg, t) }
    @JvmStatic fun w(t: Throwable?) { Log.w(TAG, t) }

    @JvmStatic fun e(msg: String?) { Log.e(TAG, msg.toString()) }
    @JvmStatic fun e(msg: String?, t: Throwable?) { Log.e(TAG, msg, t) }
    @JvmStatic fun e(t: Throwable?) { Log.e(TAG, "", t) }

    @JvmStatic fun v(msg: String?) { Log.v(TAG, msg.toString()) }
    @JvmStatic fun v(msg: String?, t: Throwable?) { Log.v(TAG, msg, t) }
    @JvmStatic fun v(t: Throwable?) { Log.v(TAG, "", t) }
}

package com.torvinor.support.base

/**
 * Kotlin-side view of com.torvinor.framework.base.H, which does the work.
 */
object H {
    val header: Map<String, String>
        get() = com.torvinor.framework.base.H.getHeader()

    val isOS: Boolean
        get() = com.torvinor.framework.base.H.isOS()
}

package com.torvinor.support.base

/**
 * Text sizes in design units.
 */
object Text {
    const val SIZE_26 = 26
    const val SIZE_30 = 30
}

package com.torvinor.module.notice.entity

/**
 * The pop-notice check: remind lights the red point, alert asks for the pop notice.
 */
class CheckEntity {
    var remind: Boolean = false
    var alert: Boolean = false
}

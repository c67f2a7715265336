/*
 * Commands sent to LiveService in a serializable intent extra.
 */
package com.torvinor.module.download

enum class Action {
    START_LIVE,
    STOP_LIVE,
    UPDATE_PROGRESS,
    FINISH,
    WAKE,
}

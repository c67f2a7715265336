/*
 * Mutable record of one download's result: identity, path, progress, speed, byte sizes, state and
 * error details.
 */
package com.torvinor.module.download.entity

class OverEntity {
    var errorCode: Int = 0
    var downloadTime: Long = 0
    var identifier = ""
    var path = ""
    var url = ""
    var progress = 0F
    var errorMessage = ""
    var speed: Long = 0
    var state = 0
    var tmpFileSize: Long = 0
    var totalFileSize: Long = 0

}

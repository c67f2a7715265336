package com.torvinor.module.notice.entity

/**
 * The pop pictures: img is the picture's address, url the uniwebview link sent when it is tapped,
 * mode 3 lets the player silence it for the day.
 */
class PicRootEntity {
    var list: List<PicEntity>? = null

    class PicEntity {
        var id: Int = 0
        var img: String = ""
        var url: String = ""
        var mode: Int = 0
    }
}

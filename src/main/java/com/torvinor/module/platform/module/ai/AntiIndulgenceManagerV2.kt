package com.torvinor.module.platform.module.ai

/**
 * The overseas (H.isOS) anti-indulgence loop: the same loop as AntiIndulgenceManager, kept apart.
 */
class AntiIndulgenceManagerV2 private constructor() : AntiIndulgenceManager() {

    private object Holder {
        val holder = AntiIndulgenceManagerV2()
    }

    companion object {
        @JvmField
        val instance: AntiIndulgenceManagerV2 = Holder.holder

        @JvmStatic
        fun getInstance(): AntiIndulgenceManagerV2 = instance
    }
}

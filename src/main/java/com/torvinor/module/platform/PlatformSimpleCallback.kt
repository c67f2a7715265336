package com.torvinor.module.platform

/**
 * Two-outcome callback between the SDK and a channel: S on success, F on failure.
 */
interface PlatformSimpleCallback<S, F> {
    fun onSuccess(s: S?)

    fun onFailed(f: F?)
}

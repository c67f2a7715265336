package com.torvinor.support.basewebview.js

/**
 * What every object the SDK's web pages call through JavaScript is.
 */
interface BaseBridge

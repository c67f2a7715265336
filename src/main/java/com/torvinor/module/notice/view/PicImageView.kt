package com.torvinor.module.notice.view

import android.content.Context
import android.widget.ImageView

/**
 * The pop-image dialog's picture and no-disturb box.
 */
class PicImageView(context: Context) : ImageView(context)

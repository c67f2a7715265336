// Stand-in of the maker's com.miHoYo.support.utils.ToastUtils, written from the callers only.
package com.miHoYo.support.utils

import android.app.Activity
import android.widget.Toast

object ToastUtils {
    @JvmStatic
    fun show(activity: Activity?, text: String?) {
        Toast.makeText(activity, text, Toast.LENGTH_SHORT).show()
    }
}

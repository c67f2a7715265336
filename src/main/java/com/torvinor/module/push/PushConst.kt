/*
 * Holds the string constants shared by the push module: function names passed to PushImpl
 * callbacks, keys of the data map those callbacks carry, and keys read from notification extras.
 */
package com.torvinor.module.push

object PushConst {

    object FuncName {
        /**
         * Every function name is this prefix plus a suffix; for example, SET_ALIAS is
         * push_set_alias. CLEAR_TAGS is push_clean_tags, so callers matching on the string must
         * use that spelling.
         */
        private const val MODULE_NAME = "push_"


        //   ***********************本地推送***********************
        /**
         * 添加本地推送
         */
        const val ADD_LOCAL_NOTIFICATION = MODULE_NAME + "add_local_notification"

        /**
         * 删除本地推送
         */
        const val REMOVE_LOCAL_NOTIFICATION = MODULE_NAME + "remove_local_notification"

        /**
         * 清除本地推送
         */
        const val CLEAR_LOCAL_NOTIFICATION = MODULE_NAME + "clear_local_notification"

        /**
         * 点击本地推送通知栏通知 拉起app 时调用  携带通知的标题、内容、透传信息
         */
        const val RECEIVE_LOCAL_PUSH = MODULE_NAME + "notify_receive_local_push"

        // ***********************远程推送***********************
        /**
         * 设置别名，个人推送需要用
         */
        const val SET_ALIAS = MODULE_NAME + "set_alias"

        /**
         * 删除别名
         */
        const val DELETE_ALIAS = MODULE_NAME + "delete_alias"

        /**
         * 添加标签
         */
        const val ADD_TAGS = MODULE_NAME + "add_tags"

        /**
         * 设置标签
         */
        const val SET_TAGS = MODULE_NAME + "set_tags"

        /**
         * 删除标签
         */
        const val DELETE_TAGS = MODULE_NAME + "delete_tags"

        /**
         * 查询所有标签
         */
        const val GET_ALL_TAGS = MODULE_NAME + "get_all_tags"

        /**
         * 某个标签是否存在
         */
        const val CHECK_TAG_BIND_STATE = MODULE_NAME + "check_tag_bind_state"

        /**
         * 清除所有标签
         */
        const val CLEAR_TAGS = MODULE_NAME + "clean_tags"

        /**
         * 点击远程推送通知栏通知 拉起app 时调用  携带通知的标题、内容、透传信息
         */
        const val RECEIVE_REMOTE_PUSH = MODULE_NAME + "notify_receive_remote_push"

    }

    /**
     * Keys of the data map sent with a receive callback; JPushReceiver fills TITLE, CONTENT and
     * EXT.
     */
    object PushInfo {
        const val NOTIFICATION_ID = "notification_id"
        const val TITLE = "title"
        const val CONTENT = "content"
        const val TIME = "time"
        const val EXT = "ext"
    }

    /**
     * Keys looked up in a notification's extras JSON. REMOTE_EXT holds the ext string forwarded to
     * callbacks, and LOCAL_TAG is a boolean that routes a click to RECEIVE_LOCAL_PUSH instead of
     * RECEIVE_REMOTE_PUSH.
     */
    object Keys {
        // 推送透传信息中扩展字段的key
        const val REMOTE_EXT = "mihoyo_ext"
        const val LOCAL_TAG = "local_tag"
    }


}

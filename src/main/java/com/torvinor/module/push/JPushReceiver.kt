/*
 * Receives JPush SDK callbacks and turns the ones the module handles into PushImpl callbacks.
 * Opening a notification parses its extras and reports title, content and ext under the local or
 * remote receive name, then starts the launcher activity. Tag replies are matched by sequence
 * number against PushImpl.tagQueue, which maps each pending request to the function name to
 * answer. The entry is removed once its reply is sent. Arrival, dismissal, registration,
 * connection, alias and command callbacks only log.
 */
package com.torvinor.module.push

import android.content.Context
import android.content.Intent
import android.text.TextUtils

import cn.jpush.android.api.CmdMessage
import cn.jpush.android.api.JPushMessage
import cn.jpush.android.api.NotificationMessage
import cn.jpush.android.service.JPushMessageReceiver

import com.torvinor.framework.utils.ComboLog
import com.torvinor.module.push.impl.PushImpl

import org.json.JSONException
import org.json.JSONObject

/**
 * 极光推送回调类
 */
class JPushReceiver : JPushMessageReceiver() {

    /**
     * 通知点击回调
     */
    override fun onNotifyMessageOpened(context: Context?, message: NotificationMessage?) {
        ComboLog.i("[onNotifyMessageOpened] $message")
        // If the extras are empty or are not a JSON object, ext stays empty and isLocal stays
        // false, so the click is reported as a remote push.
        var ext = ""

        var isLocal = false
        if (!TextUtils.isEmpty(message?.notificationExtras)) {
            try {
                // optString and optBoolean return an empty string and false for missing keys. For
                // example, extras of {"local_tag":true} give isLocal true with ext empty.
                val jsonObject = JSONObject(message?.notificationExtras)
                //  Combo ext
                ext = jsonObject.optString(PushConst.Keys.REMOTE_EXT)
                try {
                    isLocal = jsonObject.optBoolean(PushConst.Keys.LOCAL_TAG)
                } catch (e: JSONException) {
                    val message = "onNotifyMessageOpened parse json failed ,maybe the ext key is not ${PushConst.Keys.REMOTE_EXT}"
                    ComboLog.w(message, e)
                }
            } catch (e: JSONException) {
                val message = "onNotifyMessageOpened parse json failed ,maybe the ext key is not ${PushConst.Keys.REMOTE_EXT}"
                ComboLog.w(message, e)
            }
        }

        // Title and content are passed through as they are and may be null; ext is never null.
        val callbackData: HashMap<String, Any?> = hashMapOf(
                PushConst.PushInfo.TITLE to message?.notificationTitle,
                PushConst.PushInfo.CONTENT to message?.notificationContent,
                PushConst.PushInfo.EXT to ext
        )
        // After either callback, the launcher activity is started whether the push was local or
        // remote.
        if (isLocal) {
            PushImpl.getInstance().callback(
                    PushConst.FuncName.RECEIVE_LOCAL_PUSH,
                    PushImpl.getInstance().getResultJson(
                            data = callbackData
                    )
            )
        } else {
            PushImpl.getInstance().callback(
                    PushConst.FuncName.RECEIVE_REMOTE_PUSH,
                    PushImpl.getInstance().getResultJson(
                            data = callbackData
                    )
            )
        }

        // 拉起activity
        startMainActivity(context)

    }


    /**
     * 通知到达回调
     */
    override fun onNotifyMessageArrived(context: Context?, message: NotificationMessage?) {
        ComboLog.d("[onNotifyMessageArrived] ${message!!}")
    }

    /**
     * 通知删除回调
     */
    override fun onNotifyMessageDismiss(context: Context?, message: NotificationMessage?) {
        ComboLog.d("[onNotifyMessageDismiss] ${message!!}")
    }

    /**
     * 拿到sdk生成的设备注册ID
     */
    override fun onRegister(context: Context?, registrationId: String?) {
        ComboLog.d("[onRegister] ${registrationId!!}")
    }

    /**
     * 长连接状态
     */
    override fun onConnected(context: Context?, isConnected: Boolean) {
        // 获取到当前连接状态 true为已连接，false为未连接
        ComboLog.d("[onConnected] $isConnected")
    }

    /**
     * 设置/删除alias回调。
     */
    override fun onAliasOperatorResult(context: Context?, jPushMessage: JPushMessage?) {
        super.onAliasOperatorResult(context, jPushMessage)
        ComboLog.d("[onAliasOperatorResult] -> $jPushMessage")
    }

    /**
     * 命令回调，输出厂商通道的token
     */
    override fun onCommandResult(context: Context?, cmdMessage: CmdMessage?) {
        ComboLog.d("[onCommandResult] ${cmdMessage!!}")
        val extra = cmdMessage.extra
        // Only command 10000 with a non-null extra bundle is inspected. A missing token reads as
        // null and a missing platform as 0, which falls to the else label.
        if (cmdMessage.cmd == 10000 && extra != null) {
            val token = extra.getString("token")
            val platform = extra.getInt("platform")
            // The platform number picks a fixed label for the log line, so an unlisted number such
            // as 7 is logged as unkown. The token is written to the log at error level.
            ComboLog.e(
                    "获取到 " + when (platform) {
                        1 -> "小米"
                        2 -> "华为"
                        3 -> "魅族"
                        4 -> "OPPO"
                        5 -> "VIVO"
                        6 -> "ASUS"
                        8 -> "FCM"
                        else -> "unkown"
                    } + " 的token:" + token
            )
        }
    }

    /**
     * 设置标签的回调
     */
    override fun onTagOperatorResult(context: Context?, jPushMessage: JPushMessage?) {
        super.onTagOperatorResult(context, jPushMessage)
        // Replies whose sequence is not in tagQueue are ignored, so only requests this module
        // queued get an answer.
        if (PushImpl.getInstance().tagQueue.contains(jPushMessage?.sequence)) {
            val funcName = PushImpl.getInstance().tagQueue[jPushMessage?.sequence]
            // A failed request reports JPush's error code; a clear request reports no data; every
            // other tag request reports the tags the reply carries.
            if (jPushMessage?.errorCode != 0) {
                // With a null jPushMessage the error code is null, which is not 0, so this failure
                // branch runs and reports -1.
                PushImpl.getInstance().callback(
                        funcName,
                        PushImpl.getInstance().getResultJson(jPushMessage?.errorCode ?: -1, "tag operator failed")
                )
            } else if (PushConst.FuncName.CLEAR_TAGS == funcName) {
                PushImpl.getInstance().callback(
                        funcName,
                        PushImpl.getInstance().getResultJson()
                )
            } else {
                PushImpl.getInstance().callback(
                        funcName,
                        PushImpl.getInstance().getResultJson(
                                data = hashMapOf("tags" to jPushMessage?.tags)
                        )
                )
            }
            // Removing the entry means a repeated reply with the same sequence is ignored.
            PushImpl.getInstance().tagQueue.remove(jPushMessage?.sequence)
        }
    }

    /**
     * 检查标签的回调，返回结果中boolean字段值，true:标签存在于当前设备中 false:标签不存在于当前设备中
     */
    override fun onCheckTagOperatorResult(context: Context?, jPushMessage: JPushMessage?) {
        super.onCheckTagOperatorResult(context, jPushMessage)
        if (PushImpl.getInstance().tagQueue.contains(jPushMessage?.sequence)) {
            val msg: String
            val code: Int
            // A true check result reports code 0; a false or null result reports -201, each with a
            // short exists or does-not-exist message.
            if (jPushMessage?.tagCheckStateResult == true) {
                code = 0
                msg = "存在"
            } else {
                code = -201
                msg = "不存在"
            }
            // The answer goes to whichever function name was queued for this sequence, and the
            // entry is removed afterward.
            PushImpl.getInstance().callback(
                    PushImpl.getInstance().tagQueue[jPushMessage?.sequence],
                    PushImpl.getInstance().getResultJson(code, msg)
            )
            PushImpl.getInstance().tagQueue.remove(jPushMessage?.sequence)
        }
    }

    /**
     * 获取号码的回调
     */
    override fun onMobileNumberOperatorResult(context: Context?, jPushMessage: JPushMessage?) {
        // Only delegates to the base receiver; no module callback is sent for mobile number
        // replies.
        super.onMobileNumberOperatorResult(context, jPushMessage)
    }

    private fun startMainActivity(context: Context?) {
        val myIntent = Intent(context, PushUtils.getLauncherActivity(context))
        // NEW_TASK lets the activity start from a receiver context. SINGLE_TOP with CLEAR_TOP
        // reuses an existing launcher instance and finishes the activities above it instead of
        // stacking a new copy.
        myIntent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // With a null context, no activity is started.
        context?.startActivity(myIntent)
    }
}

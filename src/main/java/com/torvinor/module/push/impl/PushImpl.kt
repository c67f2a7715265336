package com.torvinor.module.push.impl

import android.content.Context
import cn.jpush.android.api.JPushInterface
import com.torvinor.framework.base.BaseModule
import com.torvinor.framework.base.FrameworkHandler
import com.torvinor.framework.base.SDKConfig
import com.torvinor.framework.utils.ComboLog
import com.torvinor.module.push.PushConst.FuncName
import com.torvinor.module.push.PushConst.Keys
import com.torvinor.module.push.PushConst.PushInfo
import org.json.JSONException
import org.json.JSONObject

/**
 * The push module: the game's push_ calls go to JPush; JPushReceiver answers the tag calls and
 * reports tapped notifications.
 *
 * Params: set/add/delete tags {"tags": ["a", "b"]}; check tag bind state {"tag": "a"};
 * set alias {"alias": "x"}; add local notification {"notification_id": 1, "title": "", "content": "",
 * "time": ms since the epoch (passed or absent: at once), "ext": ""}; remove local notification
 * {"notification_id": 1}; get all tags, clean tags, delete alias and clear local notifications take none.
 */
class PushImpl private constructor() : BaseModule() {

    companion object {
        const val TAGS = "tags"
        const val TAG = "tag"
        const val ALIAS = "alias"

        @JvmField
        val instance: PushImpl = PushHolder.holder

        @JvmStatic
        fun getInstance(): PushImpl = instance
    }

    private object PushHolder {
        val holder = PushImpl()
    }

    /**
     * Request sequence to the function name that issued it; JPushReceiver answers each once and
     * removes it. Touched on the main thread only.
     */
    val tagQueue = HashMap<Int, String>()

    private var sequence = 0

    private val context: Context
        get() = SDKConfig.instance.activity.applicationContext

    override fun invoke(funcName: String, params: String?) {
        ComboLog.i("invoke:funcName-->$funcName,params-->$params")
        val json = try {
            JSONObject(if (params.isNullOrBlank()) "{}" else params)
        } catch (e: JSONException) {
            ComboLog.w("params of $funcName are not json", e)
            callback(funcName, getResultJson(-1, "params are not json"))
            return
        }
        when (funcName) {
            FuncName.SET_TAGS -> JPushInterface.setTags(context, queue(funcName), tags(json))
            FuncName.ADD_TAGS -> JPushInterface.addTags(context, queue(funcName), tags(json))
            FuncName.DELETE_TAGS -> JPushInterface.deleteTags(context, queue(funcName), tags(json))
            FuncName.GET_ALL_TAGS -> JPushInterface.getAllTags(context, queue(funcName))
            FuncName.CHECK_TAG_BIND_STATE ->
                JPushInterface.checkTagBindState(context, queue(funcName), json.optString(TAG))
            FuncName.CLEAR_TAGS -> JPushInterface.cleanTags(context, queue(funcName))
            FuncName.SET_ALIAS -> JPushInterface.setAlias(context, ++sequence, json.optString(ALIAS))
            FuncName.DELETE_ALIAS -> JPushInterface.deleteAlias(context, ++sequence)
            FuncName.ADD_LOCAL_NOTIFICATION -> {
                // The local tag makes JPushReceiver report a tap as a local push.
                val extras = JSONObject()
                    .put(Keys.REMOTE_EXT, json.optString(PushInfo.EXT))
                    .put(Keys.LOCAL_TAG, true)
                JPushInterface.addLocalNotification(
                    context,
                    json.optInt(PushInfo.NOTIFICATION_ID),
                    json.optString(PushInfo.TITLE),
                    json.optString(PushInfo.CONTENT),
                    extras.toString(),
                    json.optLong(PushInfo.TIME)
                )
            }
            FuncName.REMOVE_LOCAL_NOTIFICATION ->
                JPushInterface.removeLocalNotification(context, json.optInt(PushInfo.NOTIFICATION_ID))
            FuncName.CLEAR_LOCAL_NOTIFICATION -> JPushInterface.clearLocalNotifications(context)
            else -> ComboLog.w("push has no function $funcName")
        }
    }

    override fun moduleCall(fromModuleName: String, funcName: String, params: String?) {
        ComboLog.i("module call , from module name -> $fromModuleName,func name -> $funcName,params -> $params")
    }

    private fun queue(funcName: String): Int {
        tagQueue[++sequence] = funcName
        return sequence
    }

    private fun tags(json: JSONObject): Set<String> {
        val array = json.optJSONArray(TAGS) ?: return emptySet()
        return (0 until array.length()).map { array.getString(it) }.toSet()
    }

    fun callback(funcName: String?, json: String) {
        FrameworkHandler.instance.callback(funcName, json)
    }

    /**
     * {"ret": code, "msg": msg, "data": data}; data is left out when null, and maps and collections in
     * it become JSON objects and arrays.
     */
    fun getResultJson(code: Int = 0, msg: String = "", data: Any? = null): String {
        return JSONObject().put("ret", code).put("msg", msg).put("data", data?.let { JSONObject.wrap(it) }).toString()
    }
}

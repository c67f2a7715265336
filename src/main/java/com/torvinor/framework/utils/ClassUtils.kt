package com.torvinor.framework.utils

import java.lang.reflect.Method

/**
 * Calls a channel's method by name: a public method taking the params map is preferred, else one
 * taking nothing. Only the channel's own methods count, not java.lang.Object's.
 */
object ClassUtils {

    @JvmStatic
    fun invoke(target: Any?, methodName: String, map: Map<String, Any?>?): Boolean {
        val method = findMethod(target, methodName) ?: return false
        call(target!!, method, map)
        return true
    }

    @JvmStatic
    fun invokeReturn(target: Any?, methodName: String, map: Map<String, Any?>?): Any? {
        val method = findMethod(target, methodName) ?: return null
        return call(target!!, method, map)
    }

    private fun findMethod(target: Any?, methodName: String): Method? {
        if (target == null) {
            return null
        }
        val methods = target.javaClass.methods.filter { it.name == methodName && it.declaringClass != Any::class.java }
        return methods.firstOrNull { it.parameterTypes.size == 1 && it.parameterTypes[0].isAssignableFrom(HashMap::class.java) }
            ?: methods.firstOrNull { it.parameterTypes.isEmpty() }
    }

    private fun call(target: Any, method: Method, map: Map<String, Any?>?): Any? {
        ComboLog.d("reflect call ${target.javaClass.name}.${method.name}")
        return if (method.parameterTypes.isEmpty()) method.invoke(target) else method.invoke(target, map?.let { HashMap(it) })
    }
}

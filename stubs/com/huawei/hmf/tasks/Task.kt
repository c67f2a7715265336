// Stand-in of Huawei's com.huawei.hmf.tasks (Task and its listeners), written from the callers only.
// The stand-in's services finish their work before handing back a task, so a listener runs as soon as it is added.
package com.huawei.hmf.tasks

class Task<T> private constructor(private val result: T?, private val error: Exception?) {

    @Suppress("UNCHECKED_CAST")
    fun addOnSuccessListener(listener: OnSuccessListener<T>): Task<T> {
        if (error == null) listener.onSuccess(result as T)
        return this
    }

    fun addOnFailureListener(listener: OnFailureListener): Task<T> {
        if (error != null) listener.onFailure(error)
        return this
    }

    internal companion object {
        fun <T> ofResult(result: T): Task<T> = Task(result, null)
        fun <T> ofError(error: Exception): Task<T> = Task(null, error)
    }
}

fun interface OnSuccessListener<T> {
    fun onSuccess(result: T)
}

fun interface OnFailureListener {
    fun onFailure(e: Exception)
}

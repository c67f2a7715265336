/*
 * Runs the game's download tasks from one insertion-ordered map guarded by the instance's lock.
 * The task calls change states, and most then call schedule, which starts waiting tasks until the
 * max count run. Each worker streams its file in download and then calls end, which retakes the
 * lock to settle the final state from stopAs or the error code, save the list, call back the game
 * and schedule again. A running task is stopped by setting stopAs before cancelling its call, so
 * the resulting exception counts as a stop, not a failure. init must run first, as it sets
 * context.
 */
package com.torvinor.module.download

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Build
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.torvinor.framework.base.FrameworkHandler
import com.torvinor.framework.base.SDKConfig
import com.torvinor.framework.utils.ComboLog
import com.torvinor.module.download.entity.OverEntity
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.Executors

/**
 * The game's download tasks over HTTP, and the notices of LiveService.
 *
 * Params: create takes a JSON array of {"identifier", "url", "path"}; restart, pause and delete take a
 * JSON array of identifiers; the switches take "true"/"false"; the max concurrent count a number;
 * the notice texts {"title", "content"}; update progress {"progress": 0..1}.
 * A task is written to "<path>.tmp" and renamed to its path when complete; a restart asks for the
 * rest with a Range header. Unfinished tasks are kept in SharedPreferences.
 * Callbacks: "download_progress" and "download_finish", data = the task's OverEntity
 * (ret = its errorCode: the HTTP status, or -1 when the transfer failed).
 */
class DownloadHandler private constructor() {

    /**
     * These states are stored in each OverEntity, so they appear in the saved list and in the
     * callbacks' data; DELETED is only ever a stopAs value, because a deleted task leaves the map
     * before end could assign it.
     */
    companion object {
        const val STATE_WAITING = 0
        const val STATE_DOWNLOADING = 1
        const val STATE_PAUSED = 2
        const val STATE_FINISHED = 3
        const val STATE_FAILED = 4
        /** Waiting because the network is cellular and cellular downloads are not allowed. */
        const val STATE_CELLULAR_HOLD = 5
        private const val DELETED = -1
        private const val PREFS = "combo_download"
        private const val KEY_TASKS = "tasks"
        /**
         * Minimum gap in ms between two progress callbacks from one running download; end reports
         * the final state whatever the gap.
         */
        private const val PROGRESS_INTERVAL = 200L

        @JvmField
        val instance: DownloadHandler = DownloadHandlerHolder.holder

        @JvmStatic
        fun getInstance(): DownloadHandler = instance
    }

    private object DownloadHandlerHolder {
        val holder = DownloadHandler()
    }

    /**
     * Both fields are volatile because the worker thread reads them outside the lock while the
     * public calls write them inside it.
     */
    private class Task(val entity: OverEntity) {
        @Volatile var call: Call? = null
        /** The state a running task ends in when it is stopped: paused, waiting again or deleted. */
        @Volatile var stopAs: Int? = null
    }

    private val gson = Gson()
    private val client = OkHttpClient()
    private val executor = Executors.newCachedThreadPool()
    /**
     * Map order is the order schedule starts tasks in; putting an existing identifier again keeps
     * its original position.
     */
    private val tasks = LinkedHashMap<String, Task>()
    private lateinit var context: Context
    private var maxCount = 3
    private var allowCellular = false
    private var allowNotice = true
    private var showStartNotice = false
    private var showFinishNotice = false
    private var title: String? = null
    private var content: String? = null
    private var finishTitle: String? = null
    private var finishContent: String? = null
    /**
     * Set by startLive and cleared by stopLive, by the finish notice in end and by the top-level
     * stop; internal so stop can clear it.
     */
    internal var live = false

    /**
     * Loads the unfinished tasks of the last run: they wait, paused, for the game to restart them.
     */
    @Synchronized
    fun init() {
        // save, schedule and send all use context, so any task call before init fails.
        context = SDKConfig.instance.activity.applicationContext
        // Workers still running from before end quietly: stopAs makes their error a stop, and end
        // finds the map reloaded and returns.
        tasks.values.forEach { it.stopAs = STATE_PAUSED; it.call?.cancel() }
        tasks.clear()
        // No saved list means the map stays empty.
        val saved = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_TASKS, null) ?: return
        val list: List<OverEntity> = gson.fromJson(saved, object : TypeToken<List<OverEntity>>() {}.type)
        for (e in list) {
            // Tasks that were waiting, running or held come back paused; failed ones stay failed
            // so the game can tell them apart.
            if (e.state != STATE_FAILED) e.state = STATE_PAUSED
            // The partial file's size is where a restart resumes, e.g. 4096 bytes on disk means
            // the next request asks for bytes=4096-.
            e.tmpFileSize = File(e.path + ".tmp").length()
            tasks[e.identifier] = Task(e)
        }
    }

    val unfinishedTasks: String
        /**
         * ret 0 with every task entity as a JSON array, in map order.
         */
        @Synchronized get() = result(0, "success", JSONArray(gson.toJson(tasks.values.map { it.entity })))

    @Synchronized
    fun createDownloadTasks(params: String?) {
        // A missing key or malformed JSON in any item drops the whole batch.
        val items = read(params) {
            val array = JSONArray(params)
            (0 until array.length()).map { i ->
                val json = array.getJSONObject(i)
                OverEntity().apply {
                    identifier = json.getString("identifier")
                    url = json.getString("url")
                    path = json.getString("path")
                }
            }
        } ?: return
        for (e in items) {
            // A downloading task of the same identifier is left alone; any other is replaced with
            // its old state dropped, while its partial file stays on disk, so the new task resumes
            // from it when the path matches.
            if (tasks[e.identifier]?.entity?.state == STATE_DOWNLOADING) continue
            tasks[e.identifier] = Task(e)
        }
        save()
        schedule()
    }

    /**
     * Malformed ids end the call with nothing restarted; restartAll passes null, which selects
     * every task.
     */
    fun restartDownloadTasks(params: String?) { restart(ids(params) ?: return) }

    fun restartAllDownloadTask() = restart(null)

    @Synchronized
    private fun restart(ids: List<String>?) {
        for (task in select(ids)) {
            when (task.entity.state) {
                // A task being paused has not ended yet; switching its stopAs makes end put it
                // back to waiting, and end's schedule starts it again.
                STATE_DOWNLOADING -> if (task.stopAs == STATE_PAUSED) task.stopAs = STATE_WAITING
                // Held tasks need nothing here, since schedule checks them again.
                STATE_PAUSED, STATE_FAILED -> task.entity.state = STATE_WAITING
            }
        }
        schedule()
    }

    fun pauseDownloadTasks(params: String?) { pause(ids(params) ?: return) }

    fun pauseAllDownloadTask() = pause(null)

    @Synchronized
    private fun pause(ids: List<String>?) {
        for (task in select(ids)) {
            when (task.entity.state) {
                STATE_DOWNLOADING -> {
                    // stopAs is set before the cancel so the exception the worker then gets is not
                    // recorded as an error and end marks it paused.
                    task.stopAs = STATE_PAUSED
                    task.call?.cancel()
                }
                // Not yet started, so the state changes now and the game hears it at once.
                STATE_WAITING, STATE_CELLULAR_HOLD -> {
                    task.entity.state = STATE_PAUSED
                    progress(task.entity)
                }
            }
        }
        save()
    }

    /**
     * Removes the tasks and their partial files.
     */
    @Synchronized
    fun deleteDownloadTasks(params: String?) {
        for (task in select(ids(params) ?: return)) {
            // Removed before the cancel, so the worker's end finds no task here and only deletes
            // the temp file.
            tasks.remove(task.entity.identifier)
            if (task.entity.state == STATE_DOWNLOADING) {
                task.stopAs = DELETED
                task.call?.cancel()
            } else {
                // No worker will clean up after this task, so its partial file goes now; a
                // completed file at path is kept.
                File(task.entity.path + ".tmp").delete()
            }
        }
        save()
        // The removed task no longer counts as running, so a waiting task may start while the
        // cancelled worker is still winding down.
        schedule()
    }

    @Synchronized
    fun setMaxConcurrentCount(params: String?) {
        // E.g. " 2 " gives 2, while "0", "-1", "two" or null are rejected and the old count stays.
        val count = params?.trim()?.toIntOrNull()
        if (count == null || count < 1) {
            ComboLog.w("setMaxConcurrentCount: not a count $params")
            return
        }
        // Lowering the count stops no running task; it only holds back new starts until enough
        // have ended.
        maxCount = count
        schedule()
    }

    @Synchronized
    fun allowCellularDownload(params: String?) {
        // toBoolean is true only for "true" in any case, so null or any other text turns the
        // switch off.
        allowCellular = params.toBoolean()
        schedule()
    }

    fun allowNotification(params: String?) {
        allowNotice = params.toBoolean()
    }

    /**
     * When on, the ongoing notice goes up as a task starts downloading.
     */
    fun showDownloadStartNotice(params: String?) {
        showStartNotice = params.toBoolean()
    }

    /**
     * When on, the finish notice goes up once no task is left to download, and the live service ends.
     */
    fun showDownloadFinishNotice(params: String?) {
        showFinishNotice = params.toBoolean()
    }

    fun setNotificationTitle(params: String?) {
        val json = read(params) { JSONObject(params) } ?: return
        // optString gives "" for a missing key, so a missing title or content blanks the stored
        // one.
        title = json.optString("title")
        content = json.optString("content")
    }

    fun setNotificationFinishContent(params: String?) {
        val json = read(params) { JSONObject(params) } ?: return
        finishTitle = json.optString("title")
        finishContent = json.optString("content")
    }

    fun updateProgress(params: String?) {
        // Malformed params or a missing "progress" drop the update without an error callback.
        if (allowNotice && live) {
            send(Action.UPDATE_PROGRESS, title, content, read(params) { JSONObject(params).getDouble("progress") } ?: return)
        }
    }

    /**
     * Starts the live service with its ongoing notice; params may give its {"title", "content"}.
     */
    fun startLive(params: String?) {
        // Null or blank params start the service with the stored texts; malformed JSON starts
        // nothing.
        val json = read(params) { if (params.isNullOrBlank()) JSONObject() else JSONObject(params) } ?: return
        live = true
        // A key missing from params falls back to the texts set by setNotificationTitle.
        send(Action.START_LIVE, json.optString("title", title), json.optString("content", content))
    }

    fun stopLive() {
        if (live) {
            live = false
            send(Action.STOP_LIVE, null, null)
        }
    }

    /**
     * Back in the foreground, the network may have changed: tasks held for cellular are checked again.
     */
    fun onAppForward() {
        // schedule expects the lock, which this method is not marked to take.
        synchronized(this) { schedule() }
    }

    /**
     * E.g. ["a","b"] gives [a, b]; identifiers unknown to the map are later skipped by select.
     */
    private fun ids(params: String?): List<String>? = read(params) {
        val array = JSONArray(params)
        (0 until array.length()).map { array.getString(it) }
    }

    /**
     * Params that are not what the call expects (null too) are logged, and the call does nothing.
     */
    private inline fun <T> read(params: String?, parse: () -> T): T? = try {
        parse()
    } catch (ex: Exception) {
        ComboLog.w("download: params not as the call expects: $params", ex)
        null
    }

    /**
     * Both branches build a new list, so callers may remove from the map while walking it.
     */
    private fun select(ids: List<String>?): List<Task> =
        if (ids == null) tasks.values.toList() else ids.mapNotNull { tasks[it] }

    /**
     * Starts waiting tasks in their order while fewer than the max count run, unless the network is
     * cellular and that is not allowed. Called holding the lock.
     */
    private fun schedule() {
        // Checked once per pass: while held, every waiting task is marked held and none starts,
        // even below the max count.
        val held = !allowCellular && isCellular()
        // E.g. max 3 with one running: the next two waiting tasks in map order start, and the loop
        // stops.
        var running = tasks.values.count { it.entity.state == STATE_DOWNLOADING }
        for (task in tasks.values) {
            val e = task.entity
            if (e.state != STATE_WAITING && e.state != STATE_CELLULAR_HOLD) continue
            if (held) {
                // The game hears only the change into held, not every later pass.
                if (e.state != STATE_CELLULAR_HOLD) {
                    e.state = STATE_CELLULAR_HOLD
                    progress(e)
                }
                continue
            }
            // Once the count is reached, the remaining tasks wait in order for end to free a slot.
            if (running >= maxCount) break
            running++
            e.state = STATE_DOWNLOADING
            // Clears a stop request left from an earlier run, so the new worker does not cancel
            // its call at once.
            task.stopAs = null
            executor.execute { download(task) }
        }
        // running includes tasks already downloading, so any active download opens the live notice
        // when start notices are on.
        if (running > 0 && allowNotice && showStartNotice && !live) {
            startLive(null)
        }
    }

    @Suppress("DEPRECATION")
    private fun isCellular(): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Only an active mobile network holds tasks; no active network counts as not cellular, so
        // tasks start anyway.
        return cm.activeNetworkInfo?.type == ConnectivityManager.TYPE_MOBILE
    }

    private fun download(task: Task) {
        val e = task.entity
        val tmp = File(e.path + ".tmp")
        val start = System.currentTimeMillis()
        // Time spent in earlier runs of this task, so downloadTime keeps growing across pauses and
        // restarts.
        val timeBefore = e.downloadTime
        var lastReport = 0L
        // Clears the last run's error, which end would otherwise take as a failure.
        e.errorCode = 0
        e.errorMessage = ""
        try {
            tmp.parentFile?.mkdirs()
            val have = tmp.length()
            val request = Request.Builder().url(e.url)
            // E.g. 4096 bytes on disk asks for bytes=4096-; an empty or absent temp file asks for
            // the whole file.
            if (have > 0) {
                request.header("Range", "bytes=$have-")
            }
            val call = client.newCall(request.build())
            task.call = call
            // A stop that arrived before the call was stored could not cancel it, so it is
            // cancelled here and execute throws into the stop path.
            if (task.stopAs != null) call.cancel()
            call.execute().use { response ->
                if (!response.isSuccessful) {
                    e.errorCode = response.code()
                    e.errorMessage = response.message()
                    return@use
                }
                val body = response.body()!!
                // 206 means the server honoured the Range; any other success sends the whole file,
                // so the temp file is rewritten from zero.
                val append = response.code() == 206
                e.tmpFileSize = if (append) have else 0
                // E.g. 4096 kept plus a 10000-byte remainder gives 14096; an unknown length (-1)
                // gives 0, and progress then stays 0.
                e.totalFileSize = body.contentLength().let { if (it < 0) 0 else e.tmpFileSize + it }
                FileOutputStream(tmp, append).use { out ->
                    val input = body.byteStream()
                    val buffer = ByteArray(16 * 1024)
                    var received = 0L
                    while (true) {
                        val n = input.read(buffer)
                        if (n < 0) break
                        out.write(buffer, 0, n)
                        received += n
                        e.tmpFileSize += n
                        val now = System.currentTimeMillis()
                        e.downloadTime = timeBefore + now - start
                        // Bytes per second for this run only: 50000 bytes in 500 ms gives 100000;
                        // the max with 1 avoids dividing by zero.
                        e.speed = received * 1000 / maxOf(now - start, 1)
                        e.progress = if (e.totalFileSize > 0) e.tmpFileSize.toFloat() / e.totalFileSize else 0F
                        // lastReport starts at 0, so the first chunk always reports.
                        if (now - lastReport >= PROGRESS_INTERVAL) {
                            lastReport = now
                            progress(e)
                        }
                    }
                }
                val target = File(e.path)
                // An older file at the target is removed first, so the rename does not depend on
                // replacing it.
                target.delete()
                if (!tmp.renameTo(target)) {
                    e.errorCode = -1
                    e.errorMessage = "cannot move the download to ${e.path}"
                }
            }
        } catch (ex: Exception) {
            // A stopped task's cancelled call throws here; with stopAs set no error is recorded,
            // and end uses stopAs instead.
            if (task.stopAs == null) {
                ComboLog.w("download ${e.identifier} failed", ex)
                e.errorCode = -1
                e.errorMessage = ex.message ?: ex.toString()
            }
        }
        end(task)
    }

    private fun end(task: Task) {
        val e = task.entity
        // The worker thread takes the same lock as the public calls before touching the map.
        synchronized(this) {
            val stopAs = task.stopAs
            task.call = null
            if (stopAs == DELETED) {
                // Only the worker can remove a deleted running task's temp file, after its output
                // stream is closed.
                File(e.path + ".tmp").delete()
            }
            // The task was deleted, replaced or reloaded by init while it ran, so nothing more is
            // saved or reported for it.
            if (tasks[e.identifier] !== task) return
            e.state = when {
                // A stop wins over the error its cancel caused, e.g. paused rather than failed.
                stopAs != null -> stopAs
                e.errorCode != 0 -> STATE_FAILED
                else -> STATE_FINISHED
            }
            if (e.state == STATE_FINISHED) {
                e.progress = 1F
                // A finished task leaves the map, and so the saved list, at once.
                tasks.remove(e.identifier)
            }
            save()
            if (e.state == STATE_FINISHED || e.state == STATE_FAILED) {
                // Finished and failed tasks get download_finish with ret as errorCode and msg as
                // its message, or "success" when that is empty; paused or waiting ones get a
                // progress callback.
                FrameworkHandler.instance.callback("download_finish",
                    result(e.errorCode, e.errorMessage.ifEmpty { "success" }, JSONObject(gson.toJson(e))))
            } else {
                progress(e)
            }
            // This task's slot is free now, so the next waiting task can start.
            schedule()
            // Paused and failed tasks do not count, so the finish notice can go up while they are
            // still listed.
            val left = tasks.values.any { it.entity.state in listOf(STATE_WAITING, STATE_DOWNLOADING, STATE_CELLULAR_HOLD) }
            if (!left && live && allowNotice && showFinishNotice) {
                live = false
                send(Action.FINISH, finishTitle, finishContent)
            }
        }
    }

    private fun progress(e: OverEntity) {
        // ret 0 with the whole entity; also sent for state changes that are not a finish.
        FrameworkHandler.instance.callback("download_progress", result(0, "progress", JSONObject(gson.toJson(e))))
    }

    private fun save() {
        // The whole map is stored as one JSON string, written in the background by apply.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY_TASKS, gson.toJson(tasks.values.map { it.entity })).apply()
    }

    private fun result(code: Int, msg: String, data: Any): String =
        JSONObject().put("ret", code).put("msg", msg).put("data", data).toString()

    private fun send(action: Action, title: String?, content: String?, progress: Double = 0.0) {
        val intent = Intent(context, LiveService::class.java)
            .putExtra(LiveService.STATE, action)
            .putExtra("notification_title", title)
            .putExtra("notification_content", content)
            .putExtra("notification_progress", progress)
        // Only START_LIVE starts the service in the foreground on Android O and up; the other
        // actions go through startService.
        if (action == Action.START_LIVE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent)
        } else {
            context.startService(intent)
        }
    }
}

/**
 * Ends the live service (the game's activity is going away).
 */
fun stop(context: Context) {
    // Clearing live first makes later progress updates and finish notices skip the service.
    DownloadHandler.instance.live = false
    context.stopService(Intent(context, LiveService::class.java))
}

package ru.ralvotor.courier

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import java.util.concurrent.ConcurrentHashMap

object DownloadManager {

    enum class Status { QUEUED, DOWNLOADING, PAUSED, DONE, ERROR }

    data class State(
        val progress: Float = 0f,
        val status: Status = Status.DOWNLOADING,
        val error: String? = null,
    )

    val downloads = MutableStateFlow<Map<String, State>>(emptyMap())
    // Read and written from the main thread and the IO workers alike.
    private val jobs = ConcurrentHashMap<String, Job>()
    private val pausedFlags = ConcurrentHashMap<String, Boolean>()

    private fun set(filename: String, transform: (State) -> State) {
        /**
         * A filename with no entry starts from the default State: progress 0, DOWNLOADING.
         */
        downloads.update { cur -> cur + (filename to transform(cur[filename] ?: State())) }
    }

    fun start(filename: String, cityNameEn: String) {
        // A call while the previous job for this file is still active only lifts a pause that the
        // job has not reached yet, so that job goes on.
        if (jobs[filename]?.isActive == true) {
            if (pausedFlags.replace(filename, true, false)) set(filename) { it.copy(status = Status.DOWNLOADING) }
            return
        }
        pausedFlags[filename] = false
        // QUEUED until the IO worker picks the job up and the transfer begins.
        set(filename) { it.copy(status = Status.QUEUED, error = null) }
        DownloadForegroundService.start(App.getContext())
        jobs[filename] = App.scope.launch(Dispatchers.IO) {
            try {
                set(filename) { it.copy(status = Status.DOWNLOADING) }
                val ok = OfflineMaps.download(
                    filename, cityNameEn,
                    // A cancelled job stops at its next read, even once a new start has cleared the flag.
                    isPaused = { pausedFlags[filename] == true || !isActive },
                    onProgress = { p -> set(filename) { it.copy(progress = p.toFloat()) } },
                )
                // A false result is recorded as PAUSED, and the last progress is kept.
                if (ok) set(filename) { it.copy(progress = 1f, status = Status.DONE) }
                else set(filename) { it.copy(status = Status.PAUSED) }
            } catch (e: Exception) {
                // After cancel() the entry stays removed (a last progress report may have put it back),
                // unless the file has been started again.
                if (e is CancellationException) { if (!jobs.containsKey(filename)) clear(filename) }
                else set(filename) { it.copy(status = Status.ERROR, error = e.message) }
            } finally {
                // This runs on success, failure and cancellation, so the service check no longer
                // sees this job; a newer job for the same file stays.
                jobs.remove(filename, coroutineContext.job)
                maybeStopService()
            }
        }
    }

    /** Помечает загрузку как приостановленную; текущая загрузка прерывается через [pausedFlags]. */
    fun pause(filename: String) {
        pausedFlags[filename] = true
        set(filename) { it.copy(status = Status.PAUSED) }
        maybeStopService()
    }

    fun resume(filename: String, cityNameEn: String) = start(filename, cityNameEn)

    fun cancel(filename: String) {
        // Setting the flag makes isPaused return true to the running download as well as
        // cancelling its job.
        pausedFlags[filename] = true
        jobs[filename]?.cancel()
        jobs.remove(filename)
        OfflineMaps.delete(filename)
        downloads.update { it - filename }
        maybeStopService()
    }

    fun clear(filename: String) {
        downloads.update { it - filename }
    }

    private fun maybeStopService() {
        // The service keeps running while any job is live or any entry is still marked
        // DOWNLOADING.
        val anyActive = jobs.values.any { it.isActive } ||
            downloads.value.values.any { it.status == Status.DOWNLOADING }
        if (!anyActive) DownloadForegroundService.stop(App.getContext())
    }
}

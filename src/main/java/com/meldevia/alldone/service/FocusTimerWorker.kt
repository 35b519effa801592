/*
 * Runs a focus timer as WorkManager work and mirrors it in a notification. schedule enqueues one
 * unique worker per task id, and its doWork polls the shared TimerModel about once a second on the
 * worker thread, posting the model's text. When the model reads zero, it stops the model, posts a
 * done notification and, at most once, bumps the stored focus section. cancel sets the shared
 * isCancelled flag, which schedule clears again.
 */
package com.meldevia.alldone.service

import android.content.Context
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.meldevia.alldone.preferences.UserPreferencesRepository
import com.meldevia.alldone.ui.focus.TimerModel
import com.meldevia.alldone.util.LastOpenedItemHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch
import timber.log.Timber

class FocusTimerWorker(context: Context, workerParameters: WorkerParameters) : Worker(context, workerParameters) {

    companion object{

        /**
         * Volatile so that a write from schedule or cancel on another thread is seen by the
         * worker's loop check.
         */
        @Volatile
        var isCancelled = false

        @JvmStatic
        fun schedule(context: Context, taskId: Int, remainingMillis:Long) {
            // Cleared first, or a flag left set by an earlier cancel would end the new loop before
            // its first tick.
            isCancelled = false

            val data = Data.Builder()
                .putInt("task_id", taskId)
                .putLong(EXTRA_MILLIS_LEFT, remainingMillis)
                .build()

            // The tag equals the unique work name, so cancelAllWorkByTag in cancel finds this
            // request.
            val sendNotificationRequest = OneTimeWorkRequest.Builder(FocusTimerWorker::class.java)
                .setInputData(data)
                .addTag("FOCUS_$taskId")
                .build()

            val workManager = WorkManager.getInstance(context)
            // KEEP ignores this request while work with the same name is still pending or running,
            // so a second schedule for one task never starts a second loop.
            workManager.enqueueUniqueWork("FOCUS_$taskId",ExistingWorkPolicy.KEEP, sendNotificationRequest)
        }

        @JvmStatic
        fun cancel(context: Context, taskId: Int){
            isCancelled = true

            val workManager = WorkManager.getInstance(context)
            workManager.cancelAllWorkByTag("FOCUS_$taskId")

            NotificationHelper.hideTimerNotification(context)
        }

    }



    override fun doWork(): Result {
        // A missing task id reads as 0 and missing millis as 0.
        val taskId = inputData.getInt("task_id", 0)
        val remainingMillis = inputData.getLong(EXTRA_MILLIS_LEFT, 0)

        // Lazy so the repository is only built when a finished timer actually advances the
        // section.
        val userPreferences = lazy { UserPreferencesRepository(applicationContext) }

        NotificationHelper.createTimerNotificationChannel(applicationContext)

        // Polls the shared TimerModel about once a second; ends when the model stops, cancel()
        // sets the flag or the work is stopped.
        while (TimerModel.isRunning && !isCancelled && !isStopped) {
            try {
                NotificationHelper.showTimerNotification(applicationContext, TimerModel.toString())

                Thread.sleep(1000)
                if(TimerModel.getRemainingMilliseconds() == 0L) {
                    TimerModel.stop()

                    Timber.e("CURRENT SECTION FOCUS READY ${LastOpenedItemHelper.isFocusAlreadyDone}")
                    // The flag is set inside the coroutine after the write, so it guards repeats
                    // only once that write has run.
                    if(LastOpenedItemHelper.isFocusAlreadyDone.not()){
                        // advance the stored focus section once per finished timer
                        GlobalScope.launch(Dispatchers.IO) {
                            // Takes the flow's first value, or 0 if none: stored 2 writes 3.
                            val currentSection = userPreferences.value.focusSection.firstOrNull() ?: 0
                            userPreferences.value.setFocusSection(currentSection + 1)
                            Timber.e("CURRENT SECTION FocusTimerWorker: ${currentSection + 1}")
                            LastOpenedItemHelper.isFocusAlreadyDone = true
                        }
                    }

                    NotificationHelper.showTimerDoneNotification(applicationContext)
                }
            } catch (e: InterruptedException) {
                // Restores the interrupt status that sleep cleared, then leaves the loop.
                Thread.currentThread().interrupt()
                break
            }
        }

        // Success is returned whichever way the loop ended, so WorkManager never retries it.
        return Result.success()
    }
}

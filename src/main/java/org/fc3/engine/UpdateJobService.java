/*
 * Runs the scheduled update check on its own thread: fetch, then notifyIfNew when an Info came
 * back, then Reports.flush. After that it always calls jobFinished without a retry, even if
 * something threw.
 */
package org.fc3.engine;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.util.Log;

/** Фоновая проверка обновлений по расписанию. */
public final class UpdateJobService extends JobService {
    @Override
    public boolean onStartJob(JobParameters params) {
        new Thread(() -> {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            try {
                UpdateChecker.Info info = UpdateChecker.fetch(getApplicationContext());
                if (info != null) {
                    UpdateChecker.notifyIfNew(getApplicationContext(), info);
                }
                // заодно отправляем накопленные отчёты
                Reports.flush(getApplicationContext());
            } catch (Throwable t) {
                Log.w("fc3-update", "фоновая проверка", t);
            }
            jobFinished(params, false);
        }, "fc3-update-job").start();
        // Returning true tells the scheduler that work continues until jobFinished is called from
        // the worker thread.
        return true; // работа ещё идёт, см. jobFinished()
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning true asks the scheduler to reschedule the job if it is stopped before
        // finishing.
        return true;
    }
}

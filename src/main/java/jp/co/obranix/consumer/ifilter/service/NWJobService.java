package jp.co.obranix.consumer.ifilter.service;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import jp.co.obranix.consumer.ifilter.blocker.AppWatcher;
import jp.co.obranix.consumer.ifilter.http_client.AutoActivate;

/**
 * Network jobs: 0 runs the automatic activation, 1 retries the app list sync.
 */
public class NWJobService extends JobService {
    /** Runs the job once a network is up, after delayMs (a negative delay: at once). */
    public static void schedule(Context context, int jobId, long delayMs) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        scheduler.schedule(new JobInfo.Builder(jobId, new ComponentName(context, NWJobService.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setMinimumLatency(Math.max(0, delayMs))
                .build());
    }

    public static void cancel(Context context, int jobId) {
        ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).cancel(jobId);
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        if (params.getJobId() == 0) {
            sendBroadcast(new Intent("ACTIVATE").setClass(this, AutoActivate.class));
            return false;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean done = AppWatcher.getInstance().syncAll(true);
                jobFinished(params, !done);
            }
        }).start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return true;
    }
}

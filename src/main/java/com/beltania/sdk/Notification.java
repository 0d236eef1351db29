/*
 * A Firebase JobDispatcher job service that only logs job start and stop.
 */
package com.beltania.sdk;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.beltania.common.util.Console;

public class Notification extends JobService{

    @Override
    public boolean onStartJob(JobParameters job) {
        Console.e("JOB HERE + " + job.getTrigger() + " - " + job.isRecurring());
        // False reports the job as already finished.
        return false;
    }
    @Override
    public boolean onStopJob(JobParameters job) {
        Console.e("JOB HERE - ");
        // True asks for a retry after a stop.
        return true;
    }
}

package cz.d2s.goldlover;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Android's JobScheduler hands the work enqueued for a job (JobWorkItem) to the job's service when
 * it runs the job; Robolectric's enqueue drops it. This keeps it for the tests that run the job.
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class ShadowJobSchedulerWithWork extends ShadowJobScheduler.ShadowJobSchedulerImpl {

    static final Queue<JobWorkItem> work = new ConcurrentLinkedQueue<>();

    @Implementation
    @Override
    public int enqueue(JobInfo job, JobWorkItem item) {
        work.add(item);
        return super.enqueue(job, item);
    }
}

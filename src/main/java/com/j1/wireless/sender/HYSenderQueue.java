package com.j1.wireless.sender;

import com.j1.healthcare.patient.utils.Constants;
import com.lidroid.xutils.util.LogUtils;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Process-wide executor that runs both sender and receive tasks. Callers get the single instance
 * through shareInstance.
 */
public class HYSenderQueue
        extends ThreadPoolExecutor
{
    private static HYSenderQueue queue = null;
    private static BlockingQueue<Runnable> workQueue = null;

    public HYSenderQueue(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
                         BlockingQueue<Runnable> workQueue)
    {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
        // The handler never throws, so callers never get a RejectedExecutionException when the
        // pool is at its maximum. The task waits in the static queue until afterExecute runs it.
        super.setRejectedExecutionHandler(new RejectedExecutionHandler()
        {
            @Override
            public void rejectedExecution(Runnable r, ThreadPoolExecutor executor)
            {
                HYSenderQueue.workQueue.offer(r);
            }
        });

    }

    /**
     * workQueue here is the static field, the unbounded queue of rejected tasks, not the
     * SynchronousQueue that was passed to the constructor.
     */
    @Override
    protected void afterExecute(Runnable r, Throwable t)
    {
        // After each task finishes, one waiting task is taken from the queue and resubmitted. poll
        // returns null when nothing is waiting.
        Runnable rejectedTask = workQueue.poll();
        if (rejectedTask != null) {
            super.execute(rejectedTask);
        }
    }

    public void cancel()
    {
        shutdown();
        queue = null;
        HYKeepAliveManager.shareInstance().cancel();
    }

    public static HYSenderQueue shareInstance()
    {
        HYSenderQueue queue = null;
        if (HYSenderQueue.queue != null) {
            queue = HYSenderQueue.queue;
        }
        else {
            // A SynchronousQueue stores no tasks. execute either hands the task to an idle thread,
            // starts a new thread up to the maximum, or falls to the rejection handler, which keeps
            // the task in workQueue.
            workQueue = new LinkedBlockingQueue<Runnable>();

            int corePoolSize = 4;
            // Four core threads are kept. The maximum scales with the connection capacity, so a
            // capacity of 5 allows 50 threads.
            int maxThreadNum = Constants.CONNECTION_MAX_CAPACITY * 10;

            // Threads above the core count exit after 60 idle seconds.
            int maxLiveTime = 60;
            queue = new HYSenderQueue(corePoolSize, maxThreadNum, maxLiveTime, TimeUnit.SECONDS,
                    new SynchronousQueue<Runnable>());

            HYSenderQueue.queue = queue;
        }
        return queue;
    }

    /**
     * Exceptions from execute are logged here and never reach the caller.
     */
    public void executeSenderTask(HYSenderTask task)
    {
        try {
            execute(task);
            LogUtils.d(String.format("SENDER Task TaskCount: %d AliveTask: %d",
                    getTaskCount(),
                    getActiveCount()));
        }
        catch (Exception ex) {
            LogUtils.d("SENDER " + ex.getStackTrace());
        }
    }

    public void executeReceiveTask(HYReceiveTask task)
    {
        try {
            execute(task);
            LogUtils.d(String.format("SENDER Task TaskCount: %d AliveTask: %d",
                    getTaskCount(),
                    getActiveCount()));
        }
        catch (Exception ex) {
            LogUtils.d("SENDER " + ex.getStackTrace());
        }
    }
}

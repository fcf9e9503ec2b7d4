/*
 * Queues each task on SdkManager's single background thread, so tasks run one after another, and
 * SdkManager.init must have run first.
 */
package com.fhcore.common.task;

import android.content.Context;

import com.fhcore.common.sdk.SdkManager;

//Runs tasks on the SDK's thread
public class TaskRunner {

    public TaskRunner(Context context) {
    }

    //Runs the task, then tells the listener FINISHED, or FAILED when it throws
    public void run(final Task task, final Task.Listener listener) {
        SdkManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                int state = Task.State.FINISHED;
                try {
                    task.execute();
                    // finish runs only when execute returned normally. An exception from either
                    // gives FAILED, and the listener is told on the SDK thread in both cases.
                    task.finish();
                } catch (Exception e) {
                    state = Task.State.FAILED;
                }
                listener.onStateChanged(state);
            }
        });
    }
}

/*
 * Contract for work run by TaskRunner. TaskRunner calls execute and then finish on the SDK thread
 * and reports FINISHED or FAILED to a Listener; it does not call cancel.
 */
package com.fhcore.common.task;

//A unit of work run by TaskRunner
public abstract class Task {

    //final states given to Listener
    public interface State {
        int FINISHED = 1;
        int FAILED = 2;
    }

    public interface Listener {
        void onStateChanged(int finalResult);
    }

    public abstract void execute();

    public abstract void cancel();

    public abstract void finish();
}

/*
 * Container-free WorkerInterface implementation; doWork prints synchronously on the caller's
 * thread.
 */
package com.test.worker;

public class WorkerImpl implements WorkerInterface {
    @Override
    public void doWork() {
        System.out.println( "WorkerImpl doing work" );
    }
}

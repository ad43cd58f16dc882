/*
 * Single-method contract shared by the plain WorkerImpl and the asynchronous WorkerEjb.
 */
package com.test.worker;

public interface WorkerInterface {
    void doWork();
}

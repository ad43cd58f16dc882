/*
 * Each call yields a new plain WorkerImpl, not the container-managed WorkerEjb.
 */
package com.test.worker;

public class WorkerFactory {
    public static WorkerInterface getInstance() {
        return new WorkerImpl();
    }
}

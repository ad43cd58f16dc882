/*
 * Stateless local EJB implementing WorkerInterface: the container runs doWork asynchronously,
 * outside any transaction, and it only prints a message.
 */
package com.test.worker;

import javax.ejb.Asynchronous;
import javax.ejb.LocalBean;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;

@Stateless
@LocalBean
@TransactionAttribute(TransactionAttributeType.NEVER)
public class WorkerEjb implements WorkerInterface {

    /**
     * Callers return at once, and the void result reports neither completion nor failure back.
     */
    @Asynchronous
    @Override
    public void doWork() {
        System.out.println( "WorkerEjb doing work" );
    }
}

/*
 * A request-scoped named bean for views, holding a doWorkOutput property and a doWork action that
 * fetches a worker from ServiceBeanCreator each time it runs.
 */
package com.test.web;

import com.test.cdi.ext.ServiceBeanCreator;
import com.test.worker.WorkerInterface;

import javax.enterprise.context.RequestScoped;
import javax.inject.Named;

@Named
@RequestScoped
public class IndexPage {

	private String doWorkOutput;

	/*
	 * Calls doWork on the default WorkerInterface implementation resolved
	 * through ServiceBeanCreator.
	 */
	public void doWork() {
		System.out.println("IndexPage.doWork() calling WorkerImpl.doWork");
		// The worker bean is Dependent, so every click gets a freshly created and injected worker.
		WorkerInterface worker = ServiceBeanCreator.getService(WorkerInterface.class);
		worker.doWork();
	}

	public String getDoWorkOutput() {
		return doWorkOutput;
	}

	public void setDoWorkOutput(String doWorkOutput) {
		this.doWorkOutput = doWorkOutput;
	}
}

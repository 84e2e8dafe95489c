/*
 * Runs a given Runnable on a one-thread scheduled executor inside a JFace progress operation,
 * showing an indeterminate task. It polls the task's future until it is done. If the user cancels
 * through the monitor meanwhile, the future is cancelled with interruption and isCanceled turns
 * true, so callers can check it after run returns.
 */
package com.calvetro.expert;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

public class CancelableRunnableWithProgress implements IRunnableWithProgress {
	/**
	 * Set only inside run, once the monitor reports a cancel.
	 */
	boolean isCanceled = false;
	Runnable backgroundProcess; 
	public boolean isCanceled() {
		return isCanceled;
	}
		

	public CancelableRunnableWithProgress(Runnable backgroundProcess) {		
		this.backgroundProcess = backgroundProcess;
	}

	@Override
	public final void run(IProgressMonitor monitor)
			throws InvocationTargetException, InterruptedException {
	    monitor.beginTask("Submit Task", IProgressMonitor.UNKNOWN);
	    monitor.subTask("Checking Configuration ...");
	    ScheduledExecutorService scheduler =Executors.newScheduledThreadPool(1);
	    Future<?> backgroundProcessThreadFuture =  scheduler.submit(backgroundProcess);	  	    
	    // poll until the task ends, forwarding a user cancel to it
        	while(!backgroundProcessThreadFuture.isDone()){	      
            if (monitor.isCanceled()) {
            	monitor.subTask("Canceling ... Please wait");
                // After cancel, isDone is true, so the loop ends at once even if the Runnable
                // ignores the interrupt and keeps running.
                backgroundProcessThreadFuture.cancel(true);
                isCanceled = true;
            } 
        }   
        // shutdown stops new submissions but does not wait for a task that is still running.
        scheduler.shutdown();
        monitor.done();        
	}
}

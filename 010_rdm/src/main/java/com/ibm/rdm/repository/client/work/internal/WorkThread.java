/*
 * Worker loop that takes a Work from the shared queue and runs the job on it. It sleeps 200 ms
 * after every poll, whether or not work was found, and repeats until the manager is stopped.
 */
package com.ibm.rdm.repository.client.work.internal;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.repository.client.RDMRepositoryClientPlugin;
import com.ibm.rdm.repository.client.work.Work;
import com.ibm.rdm.repository.client.work.WorkJob;
import com.ibm.rdm.repository.client.work.WorkManager;

public class WorkThread extends Thread{
	private static final long WAITTIME = 200;
	WorkJob workJob;
	WorkManager manager;
	WorkQueue queue;
	
	public WorkThread(WorkManager manager, WorkQueue queue, WorkJob workJob){
		this.manager = manager;
		// As a daemon, this polling thread does not keep the JVM alive.
		setDaemon(true);
		this.workJob = workJob;
		this.queue = queue;
	}
	
	public void run()
	{
		while(!manager.isStopped()){
			long waittime = WAITTIME;
            Work work = queue.getWork();           
            if(work != null)
                dispenseWork(work);
            //do nothing if there is no item
            //so this loop keeps running
            try{
                sleep(waittime);
            }catch(InterruptedException e){}
        }
	}

    private void dispenseWork(Work work)
    {
        String id = work.getID();
        try
        {
            workJob.run(work);
        }
        catch (RuntimeException e)
        {
            // A failing job must not end this worker thread.
            RDMPlatform.log(RDMRepositoryClientPlugin.getPluginId(), e);
        }
        finally
        {
            // Releasing the id in finally lets later work for this id be handed out even when the
            // job throws.
            queue.releaseId(id);
        }
    }
}

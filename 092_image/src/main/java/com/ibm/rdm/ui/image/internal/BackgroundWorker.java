/*
 * Queues image-generation requests for URIs and works through them on background Eclipse jobs,
 * passing the generated full-size and thumbnail data to ImageService.recordNewImage.
 * queueProcessing adds a request under the queue lock, drops duplicates through the enqueued set,
 * and schedules the shared main job. That job's run calls doRun, which repeatedly calls doSomeWork
 * to take one request at a time until the queue is empty. Each job records the URI it is currently
 * working on. waitChild compares a parent URI against those records to decide whether to start an
 * extra job on the same queue.
 */
package com.ibm.rdm.ui.image.internal;

import com.ibm.rdm.core.Tracing;
import com.ibm.rdm.repository.client.utils.URLRedirector;
import com.ibm.rdm.ui.image.IImageProvider;
import com.ibm.rdm.ui.image.ImageProvider;
import com.ibm.rdm.ui.image.Messages;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.emf.common.util.URI;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Display;

public class BackgroundWorker
{
	static final String DISPLAY_NAME = Messages.BackgroundWorker_Task_name;
	
	private static final BackgroundWorker instance = new BackgroundWorker();
	private Queue<QueueElement> queue;
	/**
	 * Holds the same elements as queue, for quick duplicate checks; both are changed only while
	 * holding the queue lock.
	 */
	private Set<QueueElement> enqueued;
	private InternalJob job;
	/**
	 * Extra jobs started by waitChild; each one removes itself after draining the queue.
	 */
	private List<InternalJob> childrenJobs;
	
	private BackgroundWorker()
	{
		queue = new LinkedList<QueueElement>();
		enqueued = new HashSet<QueueElement>();
		job = new InternalJob();
		childrenJobs = new LinkedList<InternalJob>();
	}
	
	static BackgroundWorker getInstance()
	{
		return instance;
	}
	
	protected IStatus doRun(IProgressMonitor monitor, InternalJob job)
	{
		// The amount of work is unknown because other threads can add to the queue while this loop
		// runs.
		monitor.beginTask(DISPLAY_NAME, IProgressMonitor.UNKNOWN);
		while( doSomeWork( monitor, job ) )
		{
			monitor.worked(1);
		}
		
		return Status.OK_STATUS;
	}
	
	protected boolean doSomeWork( IProgressMonitor monitor, InternalJob job)
	{
		QueueElement queueElement;
		synchronized( queue )
		{
			if( queue.isEmpty() )
				return false;
			
			queueElement = queue.remove();
			// Taking the element out of enqueued before generation starts lets a later request for
			// the same URI be queued again rather than ignored.
			enqueued.remove( queueElement );
		}
		
		work( queueElement.uri, queueElement.urlRedirector, queueElement.contentType, queueElement.etag, monitor , job);
		return true;
	}
	
	public void queueProcessing( URI uri )
	{
		queueProcessing( uri, null, null, null );
	}
	
	
	public void queueProcessing( URI uri, URLRedirector urlRedirector, String contentType, String etag )
	{
		//if the job has already been queued for processing, then just ignore it as it will
		//just repeat what the other request is doing.
		synchronized( queue )
		{
			// QueueElement.equals compares only uri and redirector, so a request that differs from
			// a queued one only in content type or etag is dropped.
			if( enqueued.contains( new QueueElement( uri, urlRedirector, contentType, etag )))
			{
				return;
			}
			if( Debug.TRACE_UPDATES )
			{
				Tracing.message( "Queueing Thumbnail for Update: " + uri ); //$NON-NLS-1$	
			}
			QueueElement queueElement = new QueueElement( uri, urlRedirector, contentType, etag );
			queue.add( queueElement );
			enqueued.add(queueElement);
		}
		
		// Scheduled outside the lock; if the job is already running, Eclipse runs it again after
		// it finishes, so an element added after its last empty check is still processed.
		job.schedule();
	}
	
	/**
	 * Blocks until the shared main job finishes, whatever URI is passed. It refuses to run on the
	 * UI thread, where joining would freeze the display, and an interrupt ends the wait silently.
	 */
	public void wait( URI uri ) throws IllegalAccessException
	{
		if( Display.getCurrent() != null )
		{
			throw new IllegalAccessException( Messages.ImageService_Invalid_thread);
		}
		
		try
		{
			job.join();
		}
		catch( InterruptedException e ){}
	}
	
	public void waitChild(URI uri, URI parentURI)
	{
		//if the parentURI is the URI belonging to the main job we should create
		//a new job and wait for that one
		if (parentURI.equals(job.getCurrentURI()) || isChildJob(parentURI))
		{
			InternalJob childJob = new InternalJob();
			childrenJobs.add(childJob);
			childJob.schedule();
			try
			{
				childJob.join();
			}catch(InterruptedException e){}
		}
	}
	
	//search childrenJobs for a job having the given parent
	private boolean isChildJob(URI parentURI)
	{
		boolean isChild = false;
		for (InternalJob iJob : childrenJobs)
		{
			if(parentURI.equals(iJob.getCurrentURI()))
			{
				isChild = true;
				break;
			}
		}
		return isChild;
	}
	
	protected void work(URI uri, URLRedirector urlRedirector, String contentType, String eTag, IProgressMonitor monitor, InternalJob job )
	{
		// Set before generation so that waitChild can tell which parent each job is working on.
		job.setCurrentURI(uri);
		// With no content type, a null image is recorded at once so the URI still gets a cache
		// entry; with a content type that has no registered provider, nothing is recorded.
		if( contentType != null )
		{
			IImageProvider provider = ProviderRegistry.getRegistry().getProviderFor( contentType );
			if( provider != null )
			{
				if( Debug.DEBUG )
				{
					Tracing.startPerformanceTest( Debug.PERF_UPDATE_MESSAGE, uri.toString());
				}
										
				ImageData data = null;
				ImageData thumbnail = null;
				// ImageProvider instances get the redirector and produce both sizes; other
				// providers yield only full-size data, leaving thumbnail null.
				if( provider instanceof ImageProvider )
				{
					ImageProvider imgProvider = (ImageProvider) provider;
					imgProvider.setURLRedirector( urlRedirector );
					data = imgProvider.generateFullsizeImageFor( uri );
					thumbnail = imgProvider.generateThumbnailFor( uri );
				}
				else
				{
					data = provider.generateImageFor( uri );
				}
				
				if( Debug.DEBUG )
				{
					Tracing.endPerformanceTest(Debug.PERF_UPDATE_MESSAGE, Debug.PERF_UPDATE_TARGET);	
				}
				
				ImageService.getService().recordNewImage(uri, data,  thumbnail , eTag );
			}
		}
		else
		{
			ImageService.getService().recordNewImage(uri, null, null, null );
		}
	}
	
	class InternalJob extends Job
	{
		private URI currentURI;

		public InternalJob()
		{
			super( DISPLAY_NAME );
			setPriority( Job.LONG );
		}
    	
    	
    	protected IStatus run( IProgressMonitor monitor )
    	{
    		IStatus status = doRun( monitor, this );
    		// The main job is never added to childrenJobs, so this removal matters only for child
    		// jobs.
    		childrenJobs.remove(this);
    		return status;
    	}

		public URI getCurrentURI()
		{
			return currentURI;
		}
	  
		public void setCurrentURI(URI currentURI)
		{
			this.currentURI = currentURI;
		}
	}
	
	private static class QueueElement
	{
		public QueueElement( URI uri, URLRedirector urlRedirector, String contentType, String etag )
		{
			this.uri = uri;
			this.urlRedirector = urlRedirector;
			this.contentType = contentType;
			this.etag = etag;
		}
		
		URI uri;
		URLRedirector urlRedirector;
		String contentType;
		String etag;	
		
		@Override
		public boolean equals( Object obj )
		{
			if( obj == this )
				return true;
			
			if( !( obj instanceof QueueElement ))
				return false;
			
			QueueElement otherQueueElement = (QueueElement) obj;
			if( !uri.equals( otherQueueElement.uri ))
				return false;
			if( urlRedirector == null )
			{
				if( otherQueueElement.urlRedirector == null )
					return true;
				else
					return false;
			}
			else
			{
				return urlRedirector.equals( otherQueueElement.urlRedirector );
			}
		}
		
		@Override
		public int hashCode()
		{
			// Uses the same two fields as equals; for example, a uri hash of 2 and a null
			// redirector give 17 + 74 + 0 = 91.
			int result = 17;
			result = result + 37 * uri.hashCode();
			result = result + 37 * (urlRedirector == null ? 0 : urlRedirector.hashCode());
			return result;
		}
	}

}

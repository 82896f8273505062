package com.ibm.rdm.ui.image.internal;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.core.Tracing;
import com.ibm.rdm.repository.client.utils.URLRedirector;
import com.ibm.rdm.ui.image.IImageListener;
import com.ibm.rdm.ui.image.IImageService;
import com.ibm.rdm.ui.image.ImageBundle;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.ISafeRunnable;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.util.SafeRunnable;
import org.eclipse.swt.graphics.ImageData;

public class ImageService implements IImageService
{
	private static ImageService instance;
	
	private final ListenerList listeners;
	private Map<URI, ImageBundle> images;
	private List<URI> imageOrder;
	/**
	 * Cap on cached bundles; imageOrder keeps insertion order so the oldest is evicted first. At
	 * 1, each new record evicts the previous one.
	 */
	public static int MAX_IMAGE_STORE = 1; //Should be configurable
	
	private ImageService()
	{
		this.listeners = new ListenerList();
		// Synchronized because background jobs write entries while callers on other threads read
		// them.
		images = Collections.synchronizedMap(new HashMap<URI, ImageBundle>());
		imageOrder = new ArrayList<URI>();
	}
	
	public static ImageService getService()
	{
		if( instance == null )
		{
			instance = new ImageService();
		}
		
		return instance;
	}
	
	public void addImageListener(IImageListener listener)
	{
		listeners.add( listener);
	}

	public void flush() throws IllegalAccessException
	{
		BackgroundWorker.getInstance().wait( null );
	}

	public ImageBundle getCurrentImage(URI targetURI)
	{
		return getCurrentImage( targetURI, null, null );
		
	}
	
	public ImageBundle getCurrentImage(URL targetURL)
	{
		return getCurrentImage( targetURL, null, null );
	}

	public ImageBundle getCurrentImage(URL targetURL, URLRedirector urlRedirector, Map<String, String> resourceProperties)
	{
		return getCurrentImage( URI.createURI(targetURL.toString()), urlRedirector, resourceProperties );
	}

	public ImageBundle getCurrentImage(URI targetURI, Map<String, String> resourceProperties)
	{
		return getCurrentImage( targetURI, null, resourceProperties );
	}

	public ImageBundle getCurrentImage(URI targetURI, URLRedirector urlRedirector)
	{
		return getCurrentImage( targetURI, urlRedirector, null );
	}

	public ImageBundle getCurrentImage(URI targetURI, URLRedirector urlRedirector, Map<String, String> resourceProperties )
	{
		ImageBundle desc =  images.get( targetURI );
		// Read from the "contentType" and "etag" keys; a null map leaves both null.
		String contentType = resourceProperties == null ? null : resourceProperties.get("contentType"); //$NON-NLS-1$
		String eTag = resourceProperties == null ? null : resourceProperties.get("etag"); //$NON-NLS-1$
		
		
		// there is no image so request one (we should have this queued)
		if( desc == null )
		{
			// Returns null at once; the image arrives later through newImageAvailable.
			BackgroundWorker.getInstance().queueProcessing( targetURI, urlRedirector, contentType, eTag );
			return null;
		}
		
		// there is an image yet it my not be the one we want. If we found it from
		// a different etag and the etag changed then we want to re-do it
		if( eTag != desc.getETag() && ( eTag == null || !eTag.equals( desc.getETag() ) ))
		{
			BackgroundWorker.getInstance().queueProcessing( targetURI, urlRedirector, contentType, eTag );
			return null;
		}

		return desc;
	}

	public ImageDescriptor getFullsizeImage(URI targetURI) throws IllegalAccessException
	{
		ImageBundle bundle = getCurrentImage(targetURI);
		if( bundle == null )
		{
			BackgroundWorker.getInstance().wait( targetURI );
			bundle = getCurrentImage(targetURI);
		}
		
		return bundle == null ? null : bundle.getFullsize();
	}

	public ImageDescriptor getThumbnail(URI targetURI) throws IllegalAccessException
	{
		ImageBundle bundle = getCurrentImage(targetURI);
		if( bundle == null )
		{
			BackgroundWorker.getInstance().wait( targetURI );
			bundle = getCurrentImage(targetURI);
		}
		
		return bundle == null ? null : bundle.getThumbnail();
	}
	
	//this is used when getting the thumbnail of an link coming from child resource. the difference is that
	//we will check in background for the child resource thumbnail but on this thread for the children thumbnails
	public ImageDescriptor getChildThumbnail(URI targetURI, URI parentURI, URLRedirector urlRedirector, Map<String, String> resourceProperties)
	{
		ImageDescriptor desc = null;
		//first: try to get the thumbnail
		ImageBundle bundle = getCurrentImage(targetURI, resourceProperties);
		//if the thumbnail is not available, wait for the child background job to generate it
		if (bundle == null)
		{
			// Blocks until a child job drains the queue, which holds the request getCurrentImage
			// queued just above.
			BackgroundWorker.getInstance().waitChild( targetURI, parentURI );
			bundle = getCurrentImage(targetURI, resourceProperties);
		}
		if( bundle != null )
		{
			desc = bundle.getThumbnail();
		}
		return desc;
	}

	/**
	 * Runs a safe runner on a given listeners and invokes the imagestale method
	 * @param runner - the safe runner
	 * @param uri the given uri for whome the image is stale
	 */
	private void run(Runner runner, URI uri)
	{
		Object[] notify = listeners.getListeners();
		if( Debug.TRACE_NOTIFY )
		{
			Tracing.message( "Thumbnail Became Stale: " + uri );	 //$NON-NLS-1$
		}
		
		runner.uri = uri;
		runner.result = false;
		// Stops at the first listener that returns true; one interested listener is enough to
		// regenerate.
		for (int j = 0; j < notify.length; j++)
		{
			runner.listener = (IImageListener) notify[j];
			SafeRunner.run(runner);
			if( runner.result )
			{
				break;
			}
		} 
		
		// if result is true, we need to schedule the job to update
		if( runner.result )
		{
			// Requeued with no content type, so the worker records a bundle without image data for
			// it.
			BackgroundWorker.getInstance().queueProcessing( uri );
		}
		else
		{
			// if no one wanted to know we no longer need to know either
			images.remove( uri );
		}
		
	}
	 
	public void handleDependencyChanges(URI[] uris)
	{
		// One Runner is reused for every notification; run resets its uri and result each time.
		Runner runner = new Runner();
		for (int i = 0; i < uris.length; i++)
		{
			for (URI uri : new ArrayList<URI>( images.keySet() ) )
			{
				// Cached keys may carry fragments; matching on the fragment-free URI makes one
				// changed resource stale all its fragment entries.
				if( uri.trimFragment().equals( uris[i] ))
				{
					run(runner, uri);
				}
			}
		}
	}
	
	class Runner implements ISafeRunnable
	{
		IImageListener listener;
		URI uri;
		boolean result;
		
		public void handleException(Throwable exception)
		{
			RDMPlatform.log("com.ibm.rdm.ui.image", exception); //$NON-NLS-1$
		}

		public void run() throws Exception
		{
			result = listener.imageStale(uri);
		}	
	}

	public void removeImageListener(IImageListener listener)
	{
		listeners.remove(listener);
	}

	/**
	 * Updates the internal record of a given image (indexed by URI) and notifies any listeners
	 * of the fact. This notification is run with a safe runner. Listeners may perform
	 * work on the UI thread, and thus we cannot perform a o-thread switch uner the covers.
	 * 
	 * @param uri
	 * @param data
	 * @param thumbnail - the thumbnail image data
	 */
	public void recordNewImage(URI uri, ImageData data, ImageData thumbnail, String eTag )
	{
		RepositoryImageDescriptor largeDesc = data == null ? null : new RepositoryImageDescriptor( uri, data, eTag , false);
		RepositoryImageDescriptor thumbDesc =  data == null ? null : new RepositoryImageDescriptor( uri, thumbnail, eTag , true);
		final ImageBundle bundle = new ImageBundle( uri, largeDesc, thumbDesc );
		//remove the top image entry from the list if the number exceeds the allowed max number of images
		if (imageOrder.size() == MAX_IMAGE_STORE)
		{
			URI removeURI = imageOrder.remove(0);
			images.remove(removeURI);
		}
		images.put( uri, bundle );
		imageOrder.add(uri);
		Object[] list = listeners.getListeners();
		for (int i = 0; i < list.length; i++)
		{
			IImageListener listener = (IImageListener) list[i]; 
			final IImageListener l = listener;
			final URI u = uri;
			// Each listener has its own SafeRunner so one that throws does not stop the rest; this
			// runs on the calling worker thread.
			SafeRunner.run(new SafeRunnable()
			{
				public void run() throws Exception
				{
					l.newImageAvailable(u, bundle);
				}
			});
		}
	}

	public ImageDescriptor getScaledImageDescriptor( ImageDescriptor descriptor, int width, int height )
	{
		return null;
	}

}

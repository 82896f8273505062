package com.ibm.rdm.fronting.server.rrs.publish.internal;

import com.ibm.rdm.fronting.server.rrs.publish.PublishService;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;

/**
 * This class is used to prefetch resource documents fo improving Publish service performance
 * Multiple threads are used to accelerate the process of fetching
 * Access is synchronized to prevent concurrent modification
 *
 */
public class ResourcesHarvester {
	/**
	 * Soft cap on held documents; putResource refuses once the map holds more than this, so up to
	 * CACHE_SIZE + 1 entries can be stored.
	 */
	private final static int CACHE_SIZE=100;
	
	/**
	 * prefetched resources keyed by resource URI
	 */
	private Map<String, Document> resources = new HashMap<String, Document>(CACHE_SIZE);	

		
	/**
	 * URIs handed to bees and not yet stored; callers use it to decide whether to wait for a
	 * prefetch.
	 */
	private Set<String> scheduled = new HashSet<String>(CACHE_SIZE);

	
	
	/**
	 * We use multiple threads harvesting resources 
	 *
	 */
	private static class Bee extends Thread implements Runnable
	{
		String[] resourceUris;
		PubResourceContext pubResourceContext;
		ResourcesHarvester harvester; 
		
		public Bee(String[] resourceUris, PubResourceContext pubResourceContext, ResourcesHarvester harvester)
		{
			this.resourceUris  = resourceUris;
			this.pubResourceContext  = pubResourceContext;
			this.harvester = harvester;
		}
		
		@Override
		public void run() 
		{
			Document d = null;
			for(String resourceUri : resourceUris)
			{
				
				try
				{
					// Null slots occur because distribute fills receiver arrays that are sized one
					// larger than needed.
					if (resourceUri== null) continue;	
					  d = null;
						PubResourceContext.DescribeInfo  info = pubResourceContext.getDescribeInfo(resourceUri, true);						
						if (info != null)
					   d = pubResourceContext.getResourceDocument(info.uri);
					   
					   // wait until the cache has room for the document
					   while (! harvester.putResource(resourceUri, d)) 
					   {
						   Thread.sleep(250);
					   }
					   d = null;
				}				
				catch (Exception ex) 
				{
					 PublishService.logger.warn(ex);
				}
				finally 
				{
					// Runs even after a failure; a null document is accepted without storing, so a
					// URI that failed stays in scheduled.
					harvester.putResource(resourceUri, d);
					d = null;
				}
			}
		}
	}
	
	
	
	private ResourcesHarvester()
	{
		
	} 
	
	
	static private ResourcesHarvester harvester;
	/**
	 * @return the singleton object
	 */
	synchronized static public ResourcesHarvester getInstance()
	{
		if (harvester == null)
			harvester = new ResourcesHarvester();
		
		return harvester;
	}
	
	/**
	 * fetch a single resource directly, or split the work among up to four bees
	 * @param pubResourceContext
	 * @param uris
	 */
	synchronized public void startHarvesting(PubResourceContext pubResourceContext,  String[] uris ) throws Exception
	{		
		// Zero URIs do nothing; one URI is fetched on the calling thread; fewer than 6 use one
		// bee, fewer than 20 two bees, otherwise four.
		if (uris.length == 0)
			return;
		
		if (uris.length ==1)
		{
			PubResourceContext.DescribeInfo  info = pubResourceContext.getDescribeInfo(uris[0], true);
			// A URI with no describe info is never stored.
			if (info != null)
			  putResource(uris[0], pubResourceContext.getResourceDocument(info.uri));
				
		}		
		else if (uris.length < 6 )
		{
			scheduled.addAll(Arrays.asList(uris));
			Bee bee = new Bee(uris, pubResourceContext, this);
			bee.start();
		}
		else if (uris.length <20)
		{
			 scheduled.addAll(Arrays.asList(uris));
			 // Each half gets length/2 + 1 slots, e.g. 7 URIs give two arrays of 4, enough for the
			 // 4 and 3 assigned.
			 String[] uris1   = new String[uris.length/2 +1];
			 String[] uris2   = new String[uris.length/2 +1];
			 
			 distribute(uris, uris1, uris2);
			 Bee bee1 = new Bee(uris1, pubResourceContext, this);
			 Bee bee2 = new Bee(uris2, pubResourceContext, this);
			 bee1.start();	
			 bee2.start();
		}
		else {
			 scheduled.addAll(Arrays.asList(uris));
			 // Each quarter gets length/4 + 1 slots, e.g. 21 URIs give four arrays of 6 for shares
			 // of 6, 5, 5 and 5.
			 String[] uris1   = new String[uris.length/4 +1];
			 String[] uris2   = new String[uris.length/4 +1];
			 String[] uris3   = new String[uris.length/4 +1];
			 String[] uris4   = new String[uris.length/4 +1];

			 distribute(uris, uris1, uris2, uris3, uris4);

			 Bee bee1 = new Bee(uris1, pubResourceContext, this);
			 Bee bee2 = new Bee(uris2, pubResourceContext, this);
			 Bee bee3 = new Bee(uris3, pubResourceContext, this);
			 Bee bee4 = new Bee(uris4, pubResourceContext, this);
			 bee1.start();	
			 bee2.start();	
			 bee3.start();	
			 bee4.start();	
		}
	}
		
	
	  /**Distribute strings from src array to the receivers in turn.
	   * Nothing is distributed if src.length exceeds the total receiver length.
	   * @param src : source string array
	   */

		 private static void distribute( String[] src, String[] receiver1, String[] receiver2)
		 {
		    	if( src==null || receiver1==null || receiver2==null || src.length==0 || receiver1.length==0 || receiver2.length==0)
		    		return;
		    	
		    	// Returns without copying when the receivers are too small, leaving them all null.
		    	if( src.length > receiver1.length + receiver2.length )
		    		return;
		    	
		    	int index_src = 0;
		    	int index_receiver_1 = 0;
		    	int index_receiver_2 = 0;
		    	
		    	while(index_src < src.length)
		    	{
		    		// Assigns round-robin, so receiver1 always gets the extra element when the
		    		// count is odd.
		    		receiver1[index_receiver_1++] = src[index_src++];
		    		if (index_src < src.length) receiver2[index_receiver_2++] = src[index_src++];		    		
		    	}
		    }
	 
		 private static void distribute( String[] src, String[] receiver1, String[] receiver2, String[] receiver3, String[] receiver4)
		 {
		    	if( src==null || receiver1==null || receiver2==null || receiver3==null || receiver4==null || src.length==0 || receiver1.length==0 || receiver2.length==0 || receiver3.length==0 || receiver4.length==0)
		    		return;
		    	
		    	int sum = 0;
		    	sum += receiver1.length; sum += receiver2.length;sum += receiver3.length; sum += receiver4.length;
		    	
		
		    	if( src.length > sum )
		    		return;
		    	
		    	int index_src = 0;
		    	int index_receiver_1 = 0;
		    	int index_receiver_2 = 0;
		    	int index_receiver_3 = 0;
		    	int index_receiver_4 = 0;
		    	
		    	while(index_src < src.length)
		    	{
		    		receiver1[index_receiver_1++] = src[index_src++];
		    		if (index_src < src.length) receiver2[index_receiver_2++] = src[index_src++];
		    		if (index_src < src.length) receiver3[index_receiver_3++] = src[index_src++];		    		
		    		if (index_src < src.length) receiver4[index_receiver_4++] = src[index_src++];		    		
		    	}
		    }


		 
		 
		/**
		 * store the prefetched document in the Map
		 * @param resourceUri
		 * @param resource
		 * @return false if the cache is full, true otherwise
		 */
		synchronized public boolean putResource(String resourceUri, Document resource)
		{
			// A null document reports success so callers stop retrying, but the URI is not removed
			// from scheduled.
			if (resource == null) return true;
			if (resources.size() > CACHE_SIZE) return false;
			
			resources.put(resourceUri, resource);
			
			scheduled.remove(resourceUri);
			return true;
		}
		
		
		/**
		 * return the prefetched document from the Map and remove resource
		 * @param resourceUri
		 * @return
		 */
		synchronized public Document pullResource(String resourceUri)
		{
			Document resource = resources.get(resourceUri);
			// Each prefetched document is handed out only once; a second pull returns null.
			if (resource != null) resources.remove(resourceUri);
			return resource;
		}
		
		/**
		 * check if work has been submitted to bees and not yet delivered
		 * it is needed because we have single instance serving requests from many components concurrently
		 * @param resourceUri
		 * @return
		 */
		synchronized public boolean isScheduled(String resourceUri)
		{
			return  scheduled.contains(resourceUri);			
		}
		
		
}

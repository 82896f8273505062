/*
 * Keeps a reference count per user id in the shared cache, under the project-template user cache
 * type, so a user counts as present while some add has not yet been matched by a remove. Add and
 * remove are synchronized read-modify-write steps: each reads the count, then either writes the
 * count plus or minus one with a fresh one-day expiry, or removes the entry when the last
 * reference goes. The cache is fetched lazily from the service provider on first use. A nested
 * XPath binding interface describes a SOAP response shape.
 */
package com.ibm.rdm.fronting.server.cache.member.projecttemplates;

import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.core.internal.RRSActivator;
import com.ibm.team.jfs.app.cache.ICache;
import com.ibm.team.jfs.app.xml.binding.Namespace;
import com.ibm.team.jfs.app.xml.binding.Namespaces;
import com.ibm.team.jfs.app.xml.binding.XPathLocation;

import java.sql.Date;
import java.util.List;
import java.util.concurrent.TimeoutException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ProjectTemplateUserService implements IProjectTemplateUserService	
{
	/**
	 * Logs under the interface's class name, not this class's.
	 */
	private static Log logger = LogFactory.getLog(IProjectTemplateUserService.class);
	
	IInternalServiceProvider serviceProvider;
	ICache cache;
	
	// 1 day in ms
	long expiration = 86400000L;

	public ProjectTemplateUserService(IInternalServiceProvider serviceProvider) {
		this.serviceProvider = serviceProvider;
	}
	
	private ICache getCache() {
		if (cache == null) {
			// The provider must be an RRSActivator; the cache is assigned before the affinity call
			// below, so the nested getCache() returns it instead of recursing.
			cache = ((RRSActivator)serviceProvider).getCacheService();
			getCache().setCacheAffinity(ProjectTemplateOperationUserType.INSTANCE.getTypeKey(), ICache.CacheAffinity.LOCAL_ONLY);
		}
		return cache;
	}
	
	
	@Override
	public synchronized void addUserToCache(String userId) {
		Integer cacheEntryCount = null;
		try {
			// A timeout is printed and leaves the count null, so the user is treated as absent and
			// gets a fresh count of 1.
			cacheEntryCount = (Integer) getCache().get(ProjectTemplateOperationUserType.INSTANCE.getTypeKey(), userId);
		} catch (TimeoutException e) {
			e.printStackTrace();
		}
		if (cacheEntryCount != null) {
			cacheEntryCount = cacheEntryCount+1;
			try {
				// Each add pushes the expiry one day past now; for example, two adds give a count
				// of 2.
				getCache().updateWithExpiration(ProjectTemplateOperationUserType.INSTANCE.getTypeKey(),
						userId, cacheEntryCount, new Date(System.currentTimeMillis()+expiration));
			} catch (TimeoutException e) {
				e.printStackTrace();
			}
		} else {
			
			cacheEntryCount = 1;
			try {
				getCache().setWithExpiration(ProjectTemplateOperationUserType.INSTANCE.getTypeKey(), 
						userId, cacheEntryCount, new Date(System.currentTimeMillis() + expiration));
			} catch (TimeoutException e) {
				e.printStackTrace();
			}
		}
		
	}

	@Override
	public boolean isUserInCache(String userId) {
		Integer cacheEntry = null;
		try {
			cacheEntry = (Integer) getCache().get(ProjectTemplateOperationUserType.INSTANCE.getTypeKey(), userId);
		} catch (TimeoutException e) {
			logger.debug("CRRRS4122E"+"  Exception occurred while getting the cache entry for user: " + userId );
			e.printStackTrace();
		}
		// Any entry means present, whatever its count; a timed-out lookup reads as absent.
		if ( cacheEntry != null) {
			return true;
		}
		return false;
	}

	@Override
	public synchronized void removeUserFromCache(String userId) {
		Integer cacheEntryCount = null;
		try {
			cacheEntryCount = (Integer) getCache().get(ProjectTemplateOperationUserType.INSTANCE.getTypeKey(), userId);
		} catch (TimeoutException e) {
			e.printStackTrace();
		}
		// Removing an unknown user, or one whose lookup timed out, changes nothing.
		if (cacheEntryCount != null ) {
			// A count of 1 or less is the last reference, so the entry is dropped; for example,
			// count 2 becomes 1 and stays, then the next remove deletes it.
			if(cacheEntryCount <=1 ) {
				try {
					getCache().remove(ProjectTemplateOperationUserType.INSTANCE.getTypeKey(), userId);
				} catch (TimeoutException e) {
					e.printStackTrace();
				}
			} else {
				cacheEntryCount = cacheEntryCount-1;
				try {
					getCache().updateWithExpiration(ProjectTemplateOperationUserType.INSTANCE.getTypeKey(),
							userId, cacheEntryCount, new Date(System.currentTimeMillis()+expiration));
				} catch (TimeoutException e) {
					e.printStackTrace();
				}
			}
		}
		
	}
	
	/**
	 * Binds a SOAP envelope: returnValues collects each values node under the response body, and
	 * each ReturnValue exposes the text at its keys/id.
	 */
	@Namespaces({ @Namespace(prefix = "soapenv", uri = "http://schemas.xmlsoap.org/soap/envelope/")})
	public interface ResponseBinding
	{
		@XPathLocation(path="/soapenv:Envelope/soapenv:Body/response/returnValue/values")
		List<ReturnValue> returnValues();

		interface ReturnValue
		{
			@XPathLocation(path="keys/id")
			String getId();
		}
	}

}

/*
 * Loads user photos from a repository over REST and keeps them in a bounded cache keyed by photo
 * path, shared through INSTANCE. Both user-typed overloads reduce to a repository and a photo
 * path. Every cache access is synchronized on the cache, so a fetch holds the lock while it waits
 * on the network. clearImagesForRepository evicts the paths that start with a repository's URL.
 */
package com.ibm.rdm.ui.utils;

import com.ibm.rdm.client.api.IRequirementsRepository;
import com.ibm.rdm.client.api.RRCRestClient;
import com.ibm.rdm.client.api.RestResponse;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.User;
import com.ibm.rdm.repository.client.cache.AbstractCache;
import com.ibm.rdm.repository.client.cache.DefaultCache;
import com.ibm.rdm.repository.client.utils.RepositoryUtil;
import com.ibm.rdm.ui.Icons;
import com.ibm.rdm.ui.RDMUIPlugin;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWTException;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;

public class UserImageUtil {
	/**
	 * The capacity comes from the rrc.userimage.cache.size system property, default 100; a
	 * non-numeric value makes parseInt throw during class initialization.
	 */
	private static int MAX_CACHE_ENTRIES = Integer.parseInt(System.getProperty("rrc.userimage.cache.size", "100")); //$NON-NLS-1$ //$NON-NLS-2$
	public static UserImageUtil INSTANCE = new UserImageUtil();
	
	private DefaultCache<String,ImageData> cache = new DefaultCache<String,ImageData>(MAX_CACHE_ENTRIES);
	

	private UserImageUtil() {
		
	}
	public ImageData getUserImage(RepositoryUtil.RepositoryUser user) {
		return getUserImage(user.getRepository(),user.getPhotoPath());
	}
	
	public ImageData getUserImage(User user) {
		return getUserImage(user.getProject().getRepository(),user.getPhoto());
	}

	public ImageData getUserImage(Repository repo, String photoPath) {
		synchronized (cache) {
			ImageData imageData = null;
			// A null path gets the default image with no request and no cache entry.
			if (photoPath != null) {
				imageData = cache.get(photoPath);
			}
			else {
				imageData = Icons.DEFAULT_USER_IMAGE.getImageData();
			}
			if (imageData == null) {
				try {
					Map<String, String> requestHeaders = new HashMap<String,String>();
					IRequirementsRepository jfsRepository = repo.getJFSRepository().getJfsRepository();
					String jsessionId = jfsRepository.getJsessionId();
					// The session id goes out as the CSRF header only when the repository has one.
					if (jsessionId != null) {
						requestHeaders.put("X-Jazz-CSRF-Prevent", jsessionId);
					}
					RestResponse response = RRCRestClient.INSTANCE.performGet(jfsRepository, photoPath, requestHeaders);
					
					if (HttpURLConnection.HTTP_OK == response.getResponseCode()) {
						ImageLoader loader = new ImageLoader();
						try {
							// Only the first frame is kept and cached. An undecodable image or a
							// non-200 response returns the default image uncached, so the next
							// call fetches again.
							imageData = loader.load(response.getStream())[0];
							cache.put(photoPath, imageData);
						}
						catch (SWTException e) {
							imageData = Icons.DEFAULT_USER_IMAGE.getImageData();
						}
					}
					else {
						imageData = Icons.DEFAULT_USER_IMAGE.getImageData();
					}
				}
				catch (MalformedURLException e) {
					RDMPlatform.log(RDMUIPlugin.getPluginId(),e);
				}
				catch (IOException e) {
					RDMPlatform.log(RDMUIPlugin.getPluginId(),e);
				}
			}
			return imageData;
		}
	}
	
	public void clearImagesForRepository(Repository repo) {
		synchronized (cache) {
			// Both sides are lowercased, so a key is evicted when its text starts with the
			// repository URL, ignoring case.
			final String repoURL = repo.getUrl().toString().toLowerCase();
			
			cache.removeEntries(new AbstractCache.KeyCondition() {
				@Override
				public boolean acceptKey(Object key) {
					return key.toString().toLowerCase().startsWith(repoURL);
				}
			});
		}	
	}
}

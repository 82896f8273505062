package com.ibm.rdm.integration.doors.image;

import com.ibm.rdm.client.api.Repository;
import com.ibm.rdm.client.api.RestResponse;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.integration.doors.DoorsIntegrationPlugin;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.cache.CachingRRCRestClient;
import com.ibm.rdm.repository.client.utils.ProjectUtil;
import com.ibm.rdm.ui.image.internal.ImageService;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.core.internal.preferences.Base64;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;

/**
 * Class used to convert the images in the content section of the artifact into the Base64 binary data form. If the image
 * cannot be found on the server, the "image not found" icon is used instead.
 */
public class ImageConversion {

	/**
	 * Gives the image tag type from the xml node
	 * @param ImageNode: Input incoming node from the xml document
	 * @return: TagType enum value of the type DIAGRAM or IMAGE.
	 */
	public static ImageType.TagType getTagTypeFromTag(String ImageNode) {
		// Anything without "img" in it, including null, is treated as a diagram, so Table is never
		// returned here.
		ImageType.TagType tagType = ImageType.TagType.Diagram;
		if (ImageNode != null && ImageNode.contains("img")) {
			tagType = ImageType.TagType.Image;
		}

		return tagType;
	}
	
	/**
	 * Returns the base 64 array of bytes with the image from the URI.
	 * @param uri
	 * @param tagType
	 * @param streamLength optional out parameter to contain the length of the returned byte array
	 * @return
	 */
	public static byte[] getImageByteData(URI uri, ImageType.TagType tagType, long[] streamLength) {

		// A URL that does not exist on the server gives the bundled "image not found" icon instead
		// of the real image.
		ImageDescriptor desc = getImageDescriptor(uri, tagType);
		if (desc == null) {
			desc = ImageDescriptor.getMissingImageDescriptor();
		}
		ImageData imageData = desc.getImageData();
		ImageLoader loader = new ImageLoader();
		loader.data = new ImageData[] { imageData };
		ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();
		BufferedOutputStream bufferedOS = new BufferedOutputStream(byteArrayOS);
		try {
			// Unlike getImageForTable, a save failure here is not caught and propagates to the
			// caller after the stream is closed.
			loader.save(bufferedOS, SWT.IMAGE_PNG);
		} finally {
			try {
				bufferedOS.close();
			} catch (IOException e) {
				RDMPlatform.log(DoorsIntegrationPlugin.getPluginId(), e);
			}
		}
		// Read the bytes only after close, because the buffered stream may still hold data that
		// has not been flushed into the byte array.
		byte[] bytes = byteArrayOS.toByteArray();
		try {
			// If encoding throws, the raw PNG bytes are returned and streamLength is left
			// unchanged.
			bytes = Base64.encode(bytes);
			if (streamLength!=null) {
				// The length is that of the Base64 text, not the PNG; for example 300 PNG bytes
				// encode to 400 bytes.
				streamLength[0] = bytes.length;
			}
		}catch (Exception e) {
			RDMPlatform.log(DoorsIntegrationPlugin.getPluginId(), e);
		}
		return bytes;
	}

	/**
	 * Returns the input stream for the base 64 array of bytes with the image from the URI.
	 * @param uri
	 * @param tagType
	 * @param streamLength optional out parameter to contain the length of the input stream
	 * @return
	 */
	public static InputStream getImageInputStream(URI uri, ImageType.TagType tagType, long[] streamLength) 
	{
			return new BufferedInputStream(new ByteArrayInputStream(getImageByteData(uri, tagType, streamLength)));
	}
	
	/**
	 * Returns the input stream for the base 64 array of bytes with the image from the specified table.
	 * @param uri Notation definition for resolving the table
	 * @param tableId Specifies the table to generate the image for.
	 * @param streamLength optional parameter contains the length of the stream when a non-null length array is specified.
	 */
	public static InputStream getImageForTable(URI uri, String tableId, long[] streamLength) {
		
		ITableImageHandler hand = getTableImageHandler();
		// If no handler is registered, getTableImageHandler returns null and this call throws
		// NullPointerException.
		ImageData imageData = hand.generateImageForTable(uri, tableId);
		
		ImageLoader loader = new ImageLoader();
		loader.data = new ImageData[] { imageData };
		ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();
		BufferedOutputStream bufferedOS = new BufferedOutputStream(byteArrayOS);
		try {
			// A save failure is only logged, so the caller gets an empty stream with length 0.
			loader.save(bufferedOS, SWT.IMAGE_PNG);
		} catch (Exception e) {
			RDMPlatform.log(DoorsIntegrationPlugin.getPluginId(), e);
		} finally {
			try {
				bufferedOS.close();
			} catch (IOException e) {
				RDMPlatform.log(DoorsIntegrationPlugin.getPluginId(), e);
			}
		}
		byte[] bytes = byteArrayOS.toByteArray();
		try {
			bytes = Base64.encode(bytes);
			if (streamLength!=null) {
				streamLength[0] = bytes.length;
			}
		}catch (Exception e) {
			RDMPlatform.log(DoorsIntegrationPlugin.getPluginId(), e);
		}
		
		return new BufferedInputStream(new ByteArrayInputStream(bytes));
	}
	

	/**
	 * Gets the image descriptor based on the URI to provide ImageData for the image.
	 * @param uri
	 * @param tagType: Image Tag type: DIAGRAM or IMAGE
	 * @return
	 */
	private static ImageDescriptor getImageDescriptor(URI uri, ImageType.TagType tagType) {
		
		boolean exists = false;
		URL url = null;
		try {
			url = new URL(uri.toString());
			// The existence check makes a network HEAD request before any image is loaded.
			exists = exists(url);
		} catch (MalformedURLException e) {
			exists = false;
		}

		if (exists) {
			// Table is handled like Image here, since only Diagram goes through the image service.
			if (ImageType.TagType.Diagram.equals(tagType)) {
				
				ImageDescriptor desc = null;
				try {
					desc = ImageService.getService().getFullsizeImage(uri);
					if (desc == null) {
						// the uri wasn't found the first time - we'll flush
						// the cache and try again
						ImageService.getService().flush();
						// A single retry after flushing the cache; a second miss returns null to
						// the caller.
						desc = ImageService.getService().getFullsizeImage(uri);
					}
					
				} catch (IllegalAccessException e) {
					RDMPlatform.log(DoorsIntegrationPlugin.getPluginId(), e);
				}
				return desc;
			} else {
				// Type IMAGE
				return (ImageDescriptor) Platform
						.getAdapterManager().loadAdapter(url,
								ImageDescriptor.class.getName());
			}
		} else {
			// The bundle icon is preferred; the JFace missing-image descriptor is the last
			// fallback.
			URL imgUrl = FileLocator.find(DoorsIntegrationPlugin.getDefault().getBundle(), new Path("icons/full/elcl16/image_not_found.gif"), null);
			if (imgUrl != null) {
				return ImageDescriptor.createFromURL(imgUrl);
			}
			else{
				return ImageDescriptor.getMissingImageDescriptor();
			}
		}
	}

	/** 
	 * Check to see if a URL exists by sending a HEAD request to the repository of its project.
	 * @param url
	 * @return if the url does exist
	 */
	protected static boolean exists(URL url) {
		try {
			// Any failure other than IOException, such as a URL with no known project, propagates
			// to the caller.
			Project proj = ProjectUtil.getInstance().getProject(url);
			Repository repo = proj.getJFSProject().getRepository();
			RestResponse response = CachingRRCRestClient.INSTANCE.performHead(repo, url.toString());
			// Only an exact 200 counts as existing; redirects and other 2xx codes count as
			// missing.
			if (response.getResponseCode() == 200) {
				return true;
			}
			return false;
		} catch (IOException e) {
			return false;
		}
	}

	 protected static ITableImageHandler getTableImageHandler() {

		    // Handlers come from the "tableImageHandler" extension point, and the first one that
		    // can be created wins.
		    IConfigurationElement[] configs = Platform.getExtensionRegistry().getConfigurationElementsFor("com.ibm.rdm.integration.doors",
				"tableImageHandler");
		    
		   	    for (IConfigurationElement config : configs) {
		        try {
		          return (ITableImageHandler) config.createExecutableExtension("tableImageHandler");
		        } catch (CoreException e) {
		        	// A handler that fails to be created is logged and skipped, and the next one
		        	// is tried.
		        	RDMPlatform.log(DoorsIntegrationPlugin.getPluginId(), e);
		         }
		      }
		     return null;
	  }
	 
	
}

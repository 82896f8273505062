/*
 * Turns a UI selection into a list of ArtifactDetail rows (id, name, type, icon) for reporting. It
 * keeps only repository entries whose MIME type matches the requested artifact type, plus reviews
 * when the review type is asked for. Icons come from one static resource manager layered over the
 * JFace global registry, which every call to getArtifacts shares.
 */
package com.ibm.rdm.ui.reporting.utils;

import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.review.model.ClientSideReview;
import com.ibm.rdm.review.model.ReviewInfo;
import com.ibm.rdm.ui.utils.DocumentUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.graphics.Image;

public class ArtifactList {

	/**
	 * Shared by all calls; images created through it are held by this manager rather than by the
	 * returned details.
	 */
	private static ResourceManager resourceManager = new LocalResourceManager(JFaceResources.getResources());

	/**
	 * Value holder that getArtifacts fills field by field; type holds the requested artifact type,
	 * not the entry's own MIME type.
	 */
	public static class ArtifactDetail{
		private String name;
		private String id;
		private String type;	
		private Image image;

		/**
		 * @return the name
		 */
		public String getName() {
			return name;
		}
		/**
		 * @return the id
		 */
		public String getId() {
			return id;
		}
		/**
		 * @return the type
		 */
		public String getType() {
			return type;
		}
		/**
		 * @param name the name to set
		 */
		public void setName(String name) {
			this.name = name;
		}
		/**
		 * @param id the id to set
		 */
		public void setId(String id) {
			this.id = id;
		}
		/**
		 * @param type the type to set
		 */
		public void setType(String type) {
			this.type = type;
		}
		
		public void setImage(Image image){
			this.image = image;
		}
		
		public Image getImage(){
			return image;
		}
	}
	
	private static  Image getImage (ImageDescriptor imageDesc){
		return resourceManager.createImage(imageDesc);
	}

	public static List<ArtifactDetail> getArtifacts(IStructuredSelection selection, String artifactType) {
	
		// Sized to the selection as an upper bound, since non-matching elements are skipped.
		List <ArtifactDetail> results = new ArrayList<ArtifactDetail>(selection.size());			
		for (Iterator<?> iterator = selection.iterator(); iterator.hasNext();) {
			
			Object obj = iterator.next();
			// A null artifactType lets every Entry through, and the type comparison ignores case.
			if (obj instanceof Entry){
				Entry entry = (Entry) obj;
				// Ignore artifacts which don't match the specified type
				if (artifactType!=null && !artifactType.equalsIgnoreCase(entry.getMimeType())){
					continue;
				}
				ArtifactDetail detail = new ArtifactDetail();
				// The id is the last path segment of the resource URL, e.g. ".../resources/abc"
				// gives "abc"; with no slash, lastIndexOf returns -1 and the whole URL is kept.
				detail.setId(entry.getResourceUrl().substring(entry.getResourceUrl().lastIndexOf("/")+1));
				detail.setName(entry.getShortName());	
				detail.setType(artifactType);
				detail.setImage(getImage(DocumentUtil.lookupImageDescriptor(entry.getMimeType(), entry.getShortName())));		
				results.add(detail);
			}else if ((obj instanceof ClientSideReview) && (MimeTypeRegistry.REVIEW.getMimeType().equalsIgnoreCase(artifactType))){
				
				// Reviews are taken only when artifactType equals the review MIME type ignoring
				// case; a null artifactType never matches, so reviews are then skipped, and other
				// selection objects are always dropped.
				ClientSideReview review = (ClientSideReview)obj;
				ArtifactDetail detail = new ArtifactDetail();
				ReviewInfo info = review.getReviewInfo();
				
				detail.setId(info.getURI().substring(info.getURI().lastIndexOf("/")+1));
				detail.setName(info.getName());				
				detail.setType(artifactType);
				detail.setImage(getImage(DocumentUtil.lookupImageDescriptor(MimeTypeRegistry.REVIEW.getMimeType(), info.getName())));
				results.add(detail);
			}
		}
		return (results);
	}

}

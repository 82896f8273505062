/*
 * Describes one filter entry: a category plus a MimeType that is null for the external-URL and
 * placeholder entries. getName picks the display label from the category type. Equality and hash
 * code combine the category type with the mime type object.
 */
package com.ibm.rdm.linking.ui;

import com.ibm.rdm.repository.client.utils.MimeType;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.content.IContentType;

/**
 * Model that represents Filter By AND Filter In categories 
 *
 */
public class FilterLinkType {	
	
	MimeType mimeType = null;
	FilterLinkCategory filterCategory = null;
	
	protected FilterLinkType(FilterLinkCategory category, MimeType mimeType ) 
	{
		this.mimeType = mimeType;
		this.filterCategory = category;
	}
	
	public FilterLinkCategory.CategoryType getCategoryType() {
		return this.filterCategory.getType();
	}
	
	public FilterLinkCategory getCategory(){
		return filterCategory;
	}
	
	/**
	 * Returns the filter type name to be displayed in the corresponding filter lists items 
	 */
	public String getName() {
		if (getCategoryType() == FilterLinkCategory.CategoryType.ARTIFACT) {
			// Artifact entries use the name of the platform content type registered for the mime
			// string, falling back to the mime type's display name.
			IContentType contenttype = Platform.getContentTypeManager().getContentType(mimeType.getMimeType());
			if (contenttype != null){
				return contenttype.getName();
			}
			return mimeType.getDisplayName(); // best effort
		}
		else if (getCategoryType() == FilterLinkCategory.CategoryType.EXTERNAL) {
			return Messages.FilterLinkType_ExternalURL;
		}
		else if (getCategoryType() == FilterLinkCategory.CategoryType.PLACEHOLDER) {
			return Messages.FilterLinkType_Placeholder;
		}
		else if (getCategoryType() == FilterLinkCategory.CategoryType.UPLOADED) {
			// Every uploaded entry gets this same label, whatever its mime type.
			return Messages.FilterLinkType_Uploaded;
		}
		return Messages.FilterLinkType_Unknown;
	}
	
	public MimeType getMimeType() 
	{
		return mimeType;
	}
	
	public boolean equals(Object obj) 
	{
		if (obj instanceof FilterLinkType) 
		{
			FilterLinkType type = (FilterLinkType)obj;
			// Mime types are compared by reference, so two distinct MimeType objects are unequal
			// even if they describe the same type.
			if (type.getCategoryType() == this.getCategoryType() && type.getMimeType() == this.getMimeType())
				return true;
		}
		return false;
	}

	public int hashCode() 
	{
		// The category hash equals its type's hash, and a null mime type adds nothing, so equal
		// entries hash alike.
		int hashCode = filterCategory.hashCode();		
		if (this.getMimeType() != null)
			hashCode += this.getMimeType().hashCode();
		return hashCode;
	}
}

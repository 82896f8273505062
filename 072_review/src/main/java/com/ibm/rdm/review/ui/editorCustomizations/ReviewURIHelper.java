/*
 * Returns the URI to edit by removing the rrc:review query parameter from a review-mode URI. A URI
 * without that parameter is returned as passed.
 */
package com.ibm.rdm.review.ui.editorCustomizations;

import com.ibm.rdm.ui.utils.IURIHelper;

import org.eclipse.emf.common.util.URI;

public class ReviewURIHelper implements IURIHelper {

	public URI getURIForEditing(URI uri) {
		String original = uri.toString();
		String copy = original;
		int index = copy.indexOf("rrc:review="); //$NON-NLS-1$
		if(index > -1){
		  // A preceding '&' is included in the cut, so x?a=1&rrc:review=r becomes x?a=1 with no
		  // stray separator.
		  if (copy.charAt(index-1) == '&')
		    index = index-1;	
		
		  //Isolate the review query parameter up to the next '&'
		  int postAnd = copy.indexOf("&", index + 1); //$NON-NLS-1$
		  if(postAnd > -1)
			    copy = copy.substring(index, postAnd);
		  else
			    copy = copy.substring(index, copy.length());
		  
		  //remove review portion
		  original = original.replace(copy, ""); //$NON-NLS-1$
		    // A lone trailing '?' is dropped, so x?rrc:review=r becomes x.
		    if(original.endsWith("?"))
			   original = original.substring(0, original.length()-1);
		  
		  return URI.createURI(original);
		}
		return uri;
	}

}

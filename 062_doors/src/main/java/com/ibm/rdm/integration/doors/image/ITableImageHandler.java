package com.ibm.rdm.integration.doors.image;

import org.eclipse.emf.common.util.URI;
import org.eclipse.swt.graphics.ImageData;

/**
 * This interface describes a handler to generate an image for a given DOORS table.
 */
public interface ITableImageHandler {
	
	/**
	 * Generates an image for the given URI with the given Id of a table.
	 * 
	 * @param notationUri The URI of the notation definition.
	 * @param tableId The Id of the table to generate the image for
	 * @return The generated image
	 */
	public ImageData generateImageForTable(URI notationUri, String tableId);
}

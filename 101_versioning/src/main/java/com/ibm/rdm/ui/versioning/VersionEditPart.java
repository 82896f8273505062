/*
 * GEF edit part whose model is a version's URL; its figure is a VersionFigure built from the part,
 * that URL and the image folder given at construction.
 */
package com.ibm.rdm.ui.versioning;

import com.ibm.rdm.ui.versioning.figures.VersionFigure;

import java.net.URL;

import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;

/**
 *  GEF edit part for versions, figure is a VersionFigure.
 */
public class VersionEditPart extends AbstractGraphicalEditPart
{  
	private String imageFolder;
	
	public VersionEditPart(URL url, String folder) 
	{
		imageFolder = folder;
 	    setModel(url);
 	}
	
	protected URL getUrl()
	{
		return (URL)getModel();
	}
	
	@Override
    protected IFigure createFigure()
    {		
		return new VersionFigure(this, getUrl(), imageFolder);
	}		
	
    /**
     * No edit policies are installed, so the part takes no editing requests.
     */
    protected void createEditPolicies()
    {}
}

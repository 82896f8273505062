/*
 * Gives a term tooltip only when the target is an EMF URI that parses as a java.net.URL and
 * ResourceUtil reports it exists. getTooltipFor repeats this check and returns null when it fails.
 */
package com.ibm.rdm.ba.glossary.ui.util;

import com.ibm.rdm.ba.glossary.ui.TermInformationControl;
import com.ibm.rdm.repository.client.utils.ResourceUtil;
import com.ibm.rdm.ui.utils.IToolTipProvider;

import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.emf.common.util.URI;
import org.eclipse.swt.widgets.Shell;

/**
 * tooltip provider for terms
 *
 */
public class TermToolTipProvider implements IToolTipProvider
{

    public TermInformationControl getTooltipFor(Shell parent, Object target)
    {
    	if (!providesTooltipFor(target)) {
    		return null;
    	}
        return new TermInformationControl(parent, (URI)target);
    }

    public boolean providesTooltipFor(Object target)
    {
    	if (!(target instanceof URI)) {
    		return false;
    	}
    	URI uri = (URI)target;
    	URL url;
		try {
			// URI schemes that java.net.URL does not know throw here and get no tooltip.
			url = new URL(uri.toString());
		} catch (MalformedURLException e) {
			return false;
		}
    	
        return ResourceUtil.exists(url); 
    }

}

package com.ibm.rational.rpe.xdc;

import com.ibm.rational.etl.common.exception.ETLException;
import com.ibm.rational.etl.common.service.ResourceGroupManager;
import com.ibm.rational.etl.common.service.XDCService;
import com.ibm.rational.etl.data.model.Resource;
import com.ibm.rational.etl.data.model.ResourceGroup;
import com.ibm.rational.etl.data.model.XMLDataConfiguration;
import com.ibm.rational.etl.dataextraction.ui.dialogs.ETLWizardDialog;

import java.io.File;
import java.util.Random;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

/**
 * Utility class for doing REST discovery
 **/

public class XDCUtil {
	
	/**
	 * Shared by all instances; it makes temp file names unique when two are made in the same
	 * millisecond.
	 */
	private static final Random random = new Random();
	private String tempfolder = "";
	private String authentication = "";
	private static final String RPE_XDC_BASEURL = "RPE.XDC.BASEURL"; //$NON-NLS-1$
	
	/**
	 * The folder is used as given; it is not created or checked here.
	 */
	public XDCUtil(String tempfolder) {
		this.tempfolder = tempfolder;
	}
	
	public String getAuthentication() {
		return authentication;
	}
	
	/**
	 * Returns a temporary file name inside the temp folder
	 */
	private String getTempFileName(String prefix, String extension) {
		// Example: prefix "xdc" and extension "xdc" give a name like xdc1700000000000_-12345.xdc,
		// and nextInt may be negative.
		String tmpfile = new StringBuilder(String.valueOf(prefix)).append(System.currentTimeMillis()).append("_").append(random.nextInt()).append(".").append(extension).toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		return new File(tempfolder, tmpfile).getAbsolutePath();
	}

	public Resource discoverRESTResource(String name, String description, boolean schema) throws XDCException {
		// Get the RPE base URL
		String baseurl = ""; //$NON-NLS-1$
		// If there is no store, the base URL stays empty, but the later putValue on the store
		// would then throw a NullPointerException.
		IPreferenceStore store = PlatformUI.getPreferenceStore();
		if (store != null) baseurl = store.getString(RPE_XDC_BASEURL);
		
		String tmppath = getTempFileName("xdc", "xdc"); //$NON-NLS-1$ //$NON-NLS-2$
		
		// The configuration file must exist on disk before it can be opened as a model.
		XDCService.instance.create(tmppath);
		XMLDataConfiguration model = XDCService.instance.open(tmppath);

		// Open XDC and create the resource
		ResourceGroupManager resourceGroupManager = new ResourceGroupManager(model);
		ResourceGroup resourceGroup = null;
		try {
			// The group starts as a placeholder; name, description and URL are overwritten before
			// the wizard sees it.
			resourceGroup = resourceGroupManager.createResourceGroup("RPE", "RPE", "", 0, model.getResourceGroupCategory(), "", 1); //$NON-NLS-1$ //$NON-NLS-2$
			resourceGroup.setName(name);
			resourceGroup.setDescription(description);
			resourceGroup.setUrl(baseurl);
			XDCWizard wizard = new XDCWizard(resourceGroup);
			wizard.setWindowTitle("REST Resource Discovery"); //$NON-NLS-1$
			wizard.setHelpAvailable(false);
			ETLWizardDialog dialog = new ETLWizardDialog(Display.getDefault().getActiveShell(), wizard);
			dialog.setHelpAvailable(false);
			// This blocks until the user closes the wizard, so the group's URL and resources below
			// reflect the user's input.
			dialog.open();
			
			// Update the settings
			store.putValue(RPE_XDC_BASEURL, resourceGroup.getUrl());
			// No resource discovered returns null rather than throwing, so callers must check for
			// null.
			if (resourceGroup.getResource().size() <= 0) return null;
			authentication = resourceGroup.getAuthentication();
			// Only the first discovered resource is used; any others are dropped.
			Resource resource = resourceGroup.getResource().get(0);
			if (schema){
			String schemaURL = buildSchemaURL(resource);
			resource.setUrl(schemaURL);
			} else{
				//Unified with other resources without duplicating URL
				String url = resource.getResourceGroup().getUrl();
				if(resource.getUrl()!=null){
					url += resource.getUrl();
				}
				resource.setUrl(url);
			}
			return resource;
		} catch (ETLException e) {
			throw new XDCException(e);
		}
	}
	/**
	 * Builds the schema URL of a resource: a relative resource URL is prefixed with the
	 * group's base URL and gets the "metadata=schema" query parameter appended.
	 */
	private String buildSchemaURL(Resource res)throws XDCException{
		// A null or blank URL is returned unchanged, with no schema parameter added.
		if (res.getUrl() == null || res.getUrl().trim().isEmpty()) {
			// the resource has no URL
			return res.getUrl();
		}
		else {
			String schemaURL = res.getUrl();
			// Only relative URLs get the group prefix and the schema parameter; an absolute URL is
			// returned as it is.
			if(schemaURL.startsWith("/")){
				schemaURL = res.getResourceGroup().getUrl() + res.getUrl();
		
			// Example: "/items" becomes base + "/items?metadata=schema", and "/items?a=1" becomes
			// base + "/items?a=1&metadata=schema".
			if (schemaURL.indexOf("?") < 0) { //$NON-NLS-1$
				schemaURL += "?metadata=schema"; //$NON-NLS-1$
			}
			else {
				schemaURL += "&metadata=schema"; //$NON-NLS-1$
			}
			}
			return schemaURL;
		}
		
	}
	
	
	}

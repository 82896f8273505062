/*
 * Edits an existing ReqPro connection in a two-page wizard and, on finish, writes the result to
 * both the ReqPro server and the Composer repository. isConnectionValid fetches the server's
 * transaction-log map and compares its project GUID and external ID with the connection; both
 * getNextPage and performFinish depend on it. On finish the server page's edits are applied, and a
 * project change first removes the old links and service document. Then the tlog map and project
 * properties are written, mapping migration may run, the connection is saved and the sync flags
 * are updated. Cancel copies the stored "old" values back onto the connection.
 */
package com.ibm.rdm.integration.ui.wizards;

import com.ibm.rdm.client.api.RRCRestClient;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.integration.ReqProIntegrationHandler;
import com.ibm.rdm.integration.common.ReqProConnection;
import com.ibm.rdm.integration.common.ResourceUtils;
import com.ibm.rdm.integration.ui.Activator;
import com.ibm.rdm.integration.ui.Messages;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.query.JRSResultsParser;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.ui.PlatformUI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ReqProConnectionWizard extends RequirementsWizard	
{
	
	/**
	 * Connection being edited; performFinish replaces it with what the server page returns, and
	 * performCancel restores its fields from their old counterparts.
	 */
	private ReqProConnection connection;
	
	/**
	 * Attribute names read from the tlog map in isConnectionValid and written by
	 * buildProjectTlogMapContent, so both sides use the same names.
	 */
	private static final String Object_ID = "ObjectID";
	private static final String External_ID = "ExternalID";
	/**
	 * XPath to the transaction entries of the tlog map; isConnectionValid inspects only the first
	 * match.
	 */
	private static final String Tlogmap_entry = "//transactionLogMap/transaction";
	/**
	 * Set to true by isConnectionValid when the server's map already links this GUID to this
	 * Composer project; updateReqProMappings then skips the migration.
	 */
	private Boolean mapExists = false;
	
	public ReqProConnectionWizard(ReqProConnection connection)
	{
		setWindowTitle(Messages.EditWizard_title);
		// Needed because updateReqProMappings runs its migration through getContainer().run with a
		// progress monitor.
		setNeedsProgressMonitor(true);
		this.connection = connection;
        setDefaultPageImageDescriptor(getImageDescriptor());
	}
	
	
	/***************************************************************************
	 * Validate the connection before moving to the next page
	 **************************************************************************/
	@Override
	public IWizardPage getNextPage(IWizardPage page) {
		
		// Validation contacts the server every time Next is pressed; returning null leaves the
		// wizard on the current page.
		if(isConnectionValid())
		{
			//Check if a connection has been removed and there is no project specified
			if(getConnection().isRemoveConnection() && getConnection().getReqProProject() == "")
			{
				 // A removed connection with an empty project has nothing to sync with, so both
				 // directions are switched off before the options page is shown.
				 getConnection().setPullFromReqPro(false);
				 getConnection().setPushToReqPro(false);
			}
			return super.getNextPage(page);
		}
		else
		{
			//Give a hint to the user to choice other ReqPro project or rename the existing Requirements Composer project.
			MessageDialog.openError(getShell(), Messages.Error, Messages.Reqpro_project_alreadySynch);
			return null;
		}
		
	}

	public void addPages() 
	{
        addPage(new ServerPage());
        addPage(new SyncOptionsPage());
        // init must come after the addPage calls, because getServerPage looks the page up by name
        // and it only exists once it has been added.
        init();
    }

	private void init() 
	{
        getServerPage().setDescription(Messages.ServerPage_sync_description);
        getServerPage().setIsConnectionEditable();
        getServerPage().setConnection(connection);
        PlatformUI.getWorkbench().getHelpSystem().setHelp(getShell(), Activator.EDIT_REQPRO_CONNECTION_CSH);
	}
	
	/***************************************************************************
	 * Set the ReqPro connection information back to original values on cancel
	 **************************************************************************/
	public boolean performCancel() 
	{
		
		// Each field is reset from its stored old value; the old pull and push flags are strings,
		// so Boolean.valueOf yields true only for "true" in any letter case.
		connection.setReqProProject(connection.getReqProOldProject());
		connection.setReqProServer(connection.getReqProOldServer());
		connection.setProjectGuid(connection.getReqProOldGuid());
		connection.setReqProUserName(connection.getReqProOldUserName());
		connection.setReqProPassword(connection.getReqProOldPassword());
		connection.setPullFromReqPro(Boolean.valueOf(connection.getOldPullFromReqPro()));
		connection.setPushToReqPro(Boolean.valueOf(connection.getOldPushFromReqPro()));
		
		return true;
	}
	
	/***************************************************************************
	 * Update the ReqPro connection
	 **************************************************************************/
	public boolean performFinish() 
	{
		ServerPage serverPage = getServerPage();		
		
		try 
		{
			// The server page builds the updated connection; any exception is shown and false
			// keeps the wizard open.
			connection = serverPage.updateConnection();
		} 
		catch (Exception e) 
		{
			MessageDialog.openError(getShell(), Messages.Error, e.getMessage());
			return false;
		}
		
		// On a project change, cached results and the old links are cleared first; an empty new
		// project means the connection is being removed, so finishing stops here.
		if (getServerPage().hasProjectChanged()) 
		{
            ReqProIntegrationHandler.getInstance().clearResults();
            clearConnection();
        	if(connection.getReqProProject() == "")
        		return true;
        }
		
		SyncOptionsPage syncOptionsPage = getSyncOptionsPage();
		connection.setPushToReqPro(syncOptionsPage.getPushToReqPro());
		connection.setPullFromReqPro(syncOptionsPage.getPullFromReqPro());
		connection.setRepositoryAddress(connection.getRepositoryAddress());
		
		// The schema check comes first; only then is the tlog map fetched and compared.
		if(connection.getIsReqProSchemaValid())
		{
			if (isConnectionValid())
			{		
				// Rejects switching from one non-empty ReqPro project to a different one, compared
				// case-insensitively; for example, old "A" and new "B" fails, while a removal or
				// "a" to "A" continues.
				if(!connection.isRemoveConnection() && connection.getReqProProject() != "" && connection.getReqProOldProject() != "" && !connection.getReqProOldProject().equalsIgnoreCase(connection.getReqProProject()))
				{
					//Give a hint to the user to choice other ReqPro project or rename the existing Requirements Composer project.
					MessageDialog.openError(getShell(), Messages.Error, Messages.RRC_project_alreadySynch);
					return false;
				}
				else
				{
					// The map is written before migration and save; a failure to write it is
					// ignored, so later steps still run.
					buildProjectTlogMap();
					
					updateReqProMappings();
					
					// The old server is read before save() and passed on, so link repair uses the
					// value held before saving.
					String saveOldServer = connection.getReqProOldServer();
					if(connection.save())
					{
						setReqProRRMSync(connection.getPullFromReqPro(), connection.getPushToReqPro());
						//Repair internal links on server change
						if(getServerPage().hasServerChanged())
						{
							// Only when the server changed are internal links rewritten from the
							// old server URL to the new one.
							repairInternalLinks(saveOldServer);							
						}
						return true;
					}
					MessageDialog.openError(getShell(), Messages.Error, "Error ocurred when trying to save the Service Document");
					return false;
				}
			}
			else
			{
				//Give a hint to the user to choice other ReqPro project or rename the existing Requirements Composer project. 
				MessageDialog.openError(getShell(), Messages.Error, Messages.Reqpro_project_alreadySynch);
				return false;
			}
		}
		else
		{
			MessageDialog.openError(getShell(), Messages.Error, Messages.Schema_changes);
			return false;
		}
	}
	
	/**
	 * Full requirement mapping runs only when no map exists, an old project was set, pull is
	 * enabled and the project did not change.
	 */
	private void updateReqProMappings()
	{
		ReqProIntegrationHandler integration;
		integration = ReqProIntegrationHandler.getInstance();
		integration.clearResults();
		
		if(!mapExists)//when no mapping exists
		{
			if (connection.getReqProOldProject() != "" && getSyncOptionsPage().getPullFromReqPro()) 
			{
				if(!getServerPage().hasProjectChanged())
				{
					IRunnableWithProgress op = new IRunnableWithProgress() {
						public void run(IProgressMonitor monitor) throws InvocationTargetException {
							try {
								doMigration(monitor);
							}
							catch (Exception e) {
								throw new InvocationTargetException(e);
							}
							finally {
								// done() runs even when migration fails, so the monitor is always
								// closed.
								monitor.done();
							}
						}

						private void doMigration(IProgressMonitor monitor) throws Exception {
							ReqProIntegrationHandler integration = ReqProIntegrationHandler.getInstance();
							// The shared handler is set to this connection's repository and
							// project name before mapAllRequirements uses it.
							integration.setRepository(connection.getRepository());
							integration.setProject(connection.getProject().getName());
							integration.mapAllRequirements(monitor);
						}

					};
					try {
						// Runs forked and cancelable; failures come back wrapped in
						// InvocationTargetException and are unwrapped below for the log and the
						// dialog.
						getContainer().run(true, true, op);
					}
					catch (InterruptedException e) {
						// Cancellation by the user ends silently without an error dialog.
						return;
					}
					catch (InvocationTargetException e) {
						Throwable realException = e.getTargetException();
						RDMPlatform.log(Activator.getPluginId(), realException);
						MessageDialog.openError(getShell(), Messages.Error, realException.getMessage());
						return;
					}
				}
			}
		}		
	}

	@Override
	public ReqProConnection getConnection() 
	{
		// Returns the server page's connection, which can differ from the field until
		// performFinish assigns it.
		ServerPage serverPage = getServerPage();
		return serverPage.getConnection();
	}
	
	private ServerPage getServerPage() {
		// The names "Credentials" and "SyncOptions" must match the names the pages register, or
		// these lookups return null.
		return (ServerPage) getPage("Credentials");
	}
	
	private SyncOptionsPage getSyncOptionsPage() {
		return (SyncOptionsPage) getPage("SyncOptions");
	}
	
	/***************************************************************************
	 * Retrieve the wizard banner image.
	 **************************************************************************/
	
	private ImageDescriptor getImageDescriptor() {
		ImageDescriptor imageDescriptor = null;
        URL url = FileLocator.find(Activator.getDefault().getBundle(),
                new Path("icons/full/wizban/cnnct-reqpro-projct.png"), null); //$NON-NLS-1$
        // FileLocator returns null when the icon is not in the bundle, so the missing-image
        // descriptor is used instead.
        if (url != null) {
            imageDescriptor = ImageDescriptor.createFromURL(url);
        } 
        else 
        {
            imageDescriptor = ImageDescriptor.getMissingImageDescriptor();
        }
		return imageDescriptor;
	}
	/***************************************************************************
	 * Set RRM configuration storage on the project folder
	 **************************************************************************/
	
	private boolean setReqProRRMSync(boolean pull, boolean push)
	{
		ReqProIntegrationHandler integration = ReqProIntegrationHandler.getInstance();
		
		try 
		{
			// Stores the pull setting and user name as project properties on the ReqPro server
			// before the repository-side flags are updated.
			String content = buildProjectContent(connection.getReqProUserName(), pull);
			integration.put(ResourceUtils.buildProjectURL(connection.getReqProServer(), connection.getReqProProject()), connection.getReqProUserName(), connection.getReqProPassword(), content);
			
			//Update the RRMSync property with active configuration status
			//Modify only if there has been changes
			if(!String.valueOf(connection.getPullFromReqPro()).equalsIgnoreCase(connection.getOldPullFromReqPro()) || (getServerPage().hasProjectChanged() && connection.getPullFromReqPro()))
				connection.setRqSyncPull(connection.getPullFromReqPro());
			if(!String.valueOf(connection.getPushToReqPro()).equalsIgnoreCase(connection.getOldPushFromReqPro()) || (getServerPage().hasProjectChanged() && connection.getPushToReqPro()))
				connection.setRqSyncPush(connection.getPushToReqPro());
		} 
		catch (Exception e) 
		{
			// Any failure in building, sending or updating is shown, and false is returned.
			MessageDialog.openError(getShell(), Messages.Error, e.getMessage());
			return false;
		}

		return true;
	}
	/***************************************************************************
	 * Verify if connection points to a different ReqPro Project
	 **************************************************************************/
	private boolean isConnectionValid()
	{
		//Avoid check if config is primed for deletion
		if(connection.getReqProProject() == "" && connection.getReqProOldProject() != "" )
		{
			//delete request		
			return true;
		}
		
		ReqProIntegrationHandler integration = ReqProIntegrationHandler.getInstance();
		Document xmlDoc;
		try 
		{
			// Fetches the tlog map with the current credentials; the parser settings below only
			// affect how the response is read.
			InputStream inputStream = integration.get(ResourceUtils.buildTlogMapURLID(connection), connection.getReqProUserName(), connection.getReqProPassword());
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			//Do not resolve external entities from the server response
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			xmlDoc = builder.parse(inputStream);
			NodeList nodes = ResourceUtils.findNodes(Tlogmap_entry, xmlDoc);
			// item(0) on an empty NodeList returns null, so a server without any transaction entry
			// counts as valid.
			Element element = (Element) nodes.item(0);
			//Check if the TlogMap node does not exists
			if(element == null)
			{
				return true;
			}
			// DOM getAttribute returns an empty string for a missing attribute, which the next
			// check treats as no map.
			String projectGUID = element.getAttribute(Object_ID);
			String composerID = element.getAttribute(External_ID);
			//Check if the TlogMap node does not exists
			if(projectGUID == "")
			{
				return true;
			}
			//Check if a different Project GUID is returned
			else if(!projectGUID.equalsIgnoreCase(connection.getProjectGuid()))
			{
				// The map names another ReqPro project GUID than this connection's, so it is
				// rejected.
				return false;
			}
			//Same ReqPro project but different composer ID
			else if(!composerID.equalsIgnoreCase(connection.getRrcProjectId()))
			{
				// Same ReqPro project but mapped to another Composer project ID, so it is
				// rejected.
				return false;
			}		
			else
			{
				//No need to create the map
				mapExists = true;
			}
		}
		catch(Exception e)
		{
			// Any fetch or parse failure is reported and treated as invalid, which blocks Next and
			// Finish.
			MessageDialog.openError(getShell(), Messages.Error, Messages.Tlog_map_error);
			return false;
		}
		return true;
	}
	
	
	/***************************************************************************
	 * Build the XML content for updating the Properties entry for a given project.
	 **************************************************************************/
	private String buildProjectContent(String userid, boolean synch) throws Exception
	{
		// The builder comes from a shared pool and is handed back in finally; the new document is
		// serialized only after that.
		DocumentBuilder domBuilder = JRSResultsParser.getDocumentBuilder();
		Document newDoc = domBuilder.newDocument();
		try {
			// The result is a Projects root with one Project element carrying the RRMSync and
			// RRMSyncUser attributes.
			Element rootElement = newDoc.createElement("Projects");
			newDoc.appendChild(rootElement);

			Element element = newDoc.createElement("Project");
			ResourceUtils.buildAttribute(element, null, "RRMSync", String.valueOf(synch));
			ResourceUtils.buildAttribute(element, null, "RRMSyncUser", userid);
			rootElement.appendChild(element);
		}finally{
			JRSResultsParser.returnDocumentBuilder(domBuilder);
		}

		return ResourceUtils.writeDocument(newDoc);
	}
	
	/***************************************************************************
	 * Set RRM configuration storage on the TLog folder for the main ReqPro
	 * project
	 **************************************************************************/
	private void buildProjectTlogMap()
	{
		ReqProIntegrationHandler integration = ReqProIntegrationHandler.getInstance();
		
		try 
		{
			// Writes an RQPROJECTS object that pairs the ReqPro GUID with the Composer project ID,
			// which is the pair isConnectionValid later reads back.
			String content = buildProjectTlogMapContent(connection.getProjectGuid(), connection.getRrcProjectId());
			integration.put(ResourceUtils.buildTlogMapURL(connection.getReqProServer(), connection.getReqProProject()), connection.getReqProUserName(), connection.getReqProPassword(), content);
		} 
		catch (Exception e) 
		{
			//Failure to create the map is ignored
		}
	}
	
	/***************************************************************************
	 * Build the XML content for updating the Project GUID for a project.
	 **************************************************************************/
	private String buildProjectTlogMapContent(String reqProGUID, String projectID) throws Exception
	{
		DocumentBuilder domBuilder = JRSResultsParser.getDocumentBuilder();
		Document newDoc = domBuilder.newDocument();
		try {
			Element rootElement = newDoc.createElement("Objects");
			newDoc.appendChild(rootElement);

			Element element = newDoc.createElement("Object");
			ResourceUtils.buildAttribute(element, null, "Type", "RQPROJECTS");
			ResourceUtils.buildAttribute(element, null, Object_ID, reqProGUID);
			ResourceUtils.buildAttribute(element, null, External_ID, projectID);
			rootElement.appendChild(element);
		}finally{
			JRSResultsParser.returnDocumentBuilder(domBuilder);
		}

		return ResourceUtils.writeDocument(newDoc);
	}
	private void clearConnection()
	{
		// If the ReqPro links cannot be removed and the user declines to go on, nothing on the
		// Composer side is touched.
		if(!clearReqProLinks())
			return;
		// Sync is stopped before the links and the service document are cleared.
		stopSync();
		clearInternalLinks();
		connection.clearServiceDoc();
	}
	
	private boolean stopSync()
	{
		// Based on the settings stored before editing; when neither direction was on, there is
		// nothing to stop.
		boolean pullSetting = Boolean.valueOf(connection.getOldPullFromReqPro());
		boolean pushSetting = Boolean.valueOf(connection.getOldPushFromReqPro());
		if(!pullSetting && !pushSetting)
			return true;
		
		// Each direction is reset in its own try, so a pull failure still lets push be attempted;
		// the return value reflects only the push step.
		connection.disableSyncSettings();
		try 
		{
			if(pullSetting)
				connection.setRqSyncPull(false);		
		} 
		catch (Exception e)
		{
			MessageDialog.openError(getShell(), Messages.Error, e.getMessage());
		}
		try 
		{
			if(pushSetting)
				connection.setRqSyncPush(false);	
			return true;
		} 
		catch (Exception e)
		{
			MessageDialog.openError(getShell(), Messages.Error, e.getMessage());
			return false;
		}
	}
	private boolean clearInternalLinks()
	{
		Repository repo = connection.getProject().getRepository();
		// DELETE target is the repository URL plus rqsync with the project URL as resourceContext;
		// exceptions are swallowed and give false.
		String url = repo.getUrl().toString() + "rqsync?resourceContext=" + connection.getProject().getURL().toString();
		
		RRCRestClient client = new RRCRestClient();
		com.ibm.rdm.client.api.Repository jfsRepo = repo.getJFSRepository();
		try {
			client.performDelete(jfsRepo, url, null);
			return true;
		} catch (Exception e) {
		}
		return false;
	}
	
	private boolean clearReqProLinks()
	{
		try
		{		
			// Uses the old server, project and credentials, because the links to remove belong to
			// the project being left.
			URL projURL = ResourceUtils.buildProjectURL(connection.getReqProOldServer(), connection.getReqProOldProject());
			String externalID = connection.getRrcProjectId();
			
			// Resulting form: <project URL>/tlogmap/<Composer project ID>?objecttype=RQPROJECTS.
			URL tlogURL = new URL(projURL + "/tlogmap/" + externalID + "?objecttype=" + "RQPROJECTS");
			
			ReqProIntegrationHandler.getInstance().delete(tlogURL, connection.getReqProOldUserName(), connection.getReqProOldPassword());
		}
		catch(Exception e)
		{			
			// On failure the user chooses: yes returns true so Composer-side cleanup continues,
			// and no returns false.
			return MessageDialog.openQuestion(getShell(), "Warning", "The links cannot be removed in the Rational RequisitePro project.  Do you want to remove the " +
					"connection and related links in Rational Requirements Composer?\n\n" + e.getMessage());
		}
		return true;
	}
	
	private boolean repairInternalLinks(String oldServer)
	{
		Repository repo = connection.getProject().getRepository();
		String fromReqWebUrl = oldServer;
		String toReqWebUrl = connection.getReqProServer();
		// Both server URLs are appended with a trailing "/", for example toReqWebUrl=<new>/ and
		// fromReqWebUrl=<old>/.
		String url = repo.getUrl().toString() + "rqsync?resourceContext=" + connection.getProject().getURL().toString() +
						"&toReqWebUrl="+toReqWebUrl+"/"+"&fromReqWebUrl="+fromReqWebUrl+"/";       
		
		RRCRestClient client = new RRCRestClient();		
		com.ibm.rdm.client.api.Repository jfsRepo = repo.getJFSRepository();
		try {
			// The request carries everything in its URL, so the body is empty; a failure is
			// swallowed and returns false.
			client.performPut(jfsRepo, url, new ByteArrayInputStream("".getBytes()), "", null);
			return true;
		} catch (Exception e) {
		}
		return false;
	}
}

/*
 * Background job that lists the children of one DOORS hierarchy node by reading its feed over REST
 * and sorting each entry into containers or resources. The constructor fixes the node and defaults
 * to the database root. run fills both lists, records failures in errorMessage and calls finished,
 * a hook for subclasses, just before it returns.
 */
package com.ibm.rdm.integration.doors.op;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.integration.common.ResourceUtils;
import com.ibm.rdm.integration.doors.DoorsConnection;
import com.ibm.rdm.integration.doors.DoorsIntegrationPlugin;
import com.ibm.rdm.integration.doors.DoorsModule;
import com.ibm.rdm.integration.doors.util.DoorsRESTUtil;
import com.ibm.rdm.integration.doors.util.DoorsResponse;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FetchDoorsModuleJob extends Job {

	private DoorsConnection con;
	private DoorsModule parentModule;
	private List<DoorsModule> containers;
	private List<DoorsModule> resources;
	private String errorMessage = null;

	/**
	 * New DOORS Module fetch (from Element module uri) job
	 * @param con
	 * @param parent the module that needs to have its children fetched, or null for the database root
	 */
	public FetchDoorsModuleJob(DoorsConnection con, DoorsModule parent) {
		super("Fetch Doors Module Job");		
		this.con = con;
		containers = new ArrayList<DoorsModule>();
		resources = new ArrayList<DoorsModule>();
		parentModule = parent;
		if (parentModule == null) {
			// A null parent means the database root, reached through a relative hierarchy path and
			// built with no parent of its own, which the type check in run relies on.
			parentModule = new DoorsModule(null, con.getDatabase(), "DATABASE", "/iss/rest/hierarchy/ROOT", "");
		}
	}

	protected IStatus run(IProgressMonitor monitor) {
		
		DoorsResponse response = null;
		try {			
			// The module uri is a server-relative path, so it is appended to the server address.
			response = DoorsRESTUtil.getInstance().get(con, con.getServer()+parentModule.uri);
			if (response.isErrorResponse()) {
				errorMessage = "Unable to fetch DOORS module: " + parentModule.uri;
			} else {
				Document doc = response.getContent();
				//parse nodes and add resources
				NodeList nodes = ResourceUtils.findNodes("//atom:feed/atom:entry", doc);
				for (int i = 0; i < nodes.getLength(); i++) {
					Element entry = (Element) nodes.item(i);
					
					//get link url
					Node content = ResourceUtils.findNode("atom:content", entry);
					String contentSrc = ((Element)content).getAttributeNS(null, "src");

					//get title
					Node title = ResourceUtils.findNode("atom:title", entry);
					String text = ((Element)title).getTextContent();
					
					//get node type
					Node type = ResourceUtils.findNode("doors:node-type", entry);							
					String ct = ((Element)type).getTextContent();							
					// Children of a module that has no parent, such as the database root, are
					// typed DATABASE whatever their node-type says, so they become containers.
					if (parentModule.parent == null) {
						ct = "DATABASE";
					}
					// Only DOCUMENT entries become resources; any other type is kept as a
					// container that can be browsed further.
					if (!ct.equals("DOCUMENT")) {								
						containers.add(new DoorsModule(parentModule, text, ct, contentSrc, ""));
					}
					else {
						resources.add(new DoorsModule(parentModule,text, ct, contentSrc, ""));
					}
				}
			}				
		} catch (Exception e) {
			RDMPlatform.log(DoorsIntegrationPlugin.getPluginId(), e);
			errorMessage = e.getMessage();
		}
		
		finished();
		// The status is OK even on failure, so callers must check getErrorMessage, which is set by
		// an error response or an exception.
		return new Status(IStatus.OK, DoorsIntegrationPlugin.getPluginId(), null);
	}
	
	public String getErrorMessage() {
		return errorMessage;
	}

	protected void finished() {
	}
	
	public List<DoorsModule> getContainers() {
		return containers;
	}
	
	public List<DoorsModule> getResources() {
		return resources;
	}
	
}

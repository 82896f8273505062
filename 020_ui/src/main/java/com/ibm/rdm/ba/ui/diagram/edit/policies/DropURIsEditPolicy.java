/*
 * Turns a drop of URIs onto a diagram part into link creation, and looks up the content types of
 * link targets. getCommand handles only drop_uris requests: it builds one CreateLinkCommand per
 * dropped link through the host's link helper and chains them together. getContentType keeps the
 * results of repository HEAD requests per URI in a static cache shared by every instance.
 */
package com.ibm.rdm.ba.ui.diagram.edit.policies;

import com.ibm.rdm.ba.infra.ui.editpolicies.DragDropEditPolicy;
import com.ibm.rdm.ba.ui.CommonUIPlugin;
import com.ibm.rdm.ba.ui.diagram.dnd.LinkData;
import com.ibm.rdm.ba.ui.diagram.requests.DropURIsRequest;
import com.ibm.rdm.client.api.RestResponse;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.linking.actions.AbstractLinksHelper;
import com.ibm.rdm.repository.client.base.facade.RepositoryClientFacade;
import com.ibm.rdm.repository.client.cache.DefaultCache;
import com.ibm.rdm.richtext.model.RichtextPackage;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.emf.common.util.URI;
import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gmf.runtime.notation.NotationPackage;

public class DropURIsEditPolicy extends DragDropEditPolicy {


	/**
	 * Passes an option map to the link helper, and can execute only when a helper was given.
	 */
	public static class CreateLinkCommand extends Command{
		private AbstractLinksHelper helper;
		private Map<Object, Object> options;

		public CreateLinkCommand(AbstractLinksHelper helper, Map<Object, Object> options){
			super("CreateLink");
			this.helper = helper;
			this.options = options;
		}

		@Override
		public String getLabel() {
			return "Create Link";
		}

		@Override
		public boolean canExecute() {
			if (helper != null)
				return true;
			else
				return false;
		}
		@Override
		public void execute() {
			helper.createLink(options);
		}
	}

	public final static String DROP_URIS_ROLE = "drop_uris_role";

	public Command getCommand(Request request) {
		// Compared with ==, so the request type must be the same string object as this literal for
		// the drop to be handled.
		if (request.getType() == "drop_uris")
			return getDropURIsCommand((DropURIsRequest) request);

		return null;
	}

	protected Command getDropURIsCommand(DropURIsRequest dropRequest) {

		Command cmd = null;
		AbstractLinksHelper helper = getHost().getAdapter(AbstractLinksHelper.class);
		// With no helper adapter, or with no links in the request, the command stays null.
		if(helper != null){
			for (LinkData linkData: dropRequest.getLinks()) {

				// Each link gets its own map holding the drop location, the URI as a string and
				// the alternative text as the title.
				Map<Object,Object> options = new HashMap<Object, Object>();
				options.put(NotationPackage.Literals.LOCATION,  dropRequest.getLocation());
				options.put(RichtextPackage.Literals.LINK__HREF, linkData.getURI().toString());
				options.put(RichtextPackage.Literals.LINK__TITLE, linkData.getAlternative());
				// The first command starts the chain; for example, three links give a chain of
				// three commands that run in drop order.
				if(cmd == null)
					cmd = new CreateLinkCommand(helper, options);
				else
					cmd = cmd.chain(new CreateLinkCommand(helper, options));

			}

		}
		return cmd;

	}

	public boolean understandsRequest(Request request) {


		if (request.getType() == "drop_uris")
			return true;

		return false;
	}
	
	private static DefaultCache<URI, String> CONTENT_TYPES = new DefaultCache<URI, String>(5);
	
	/**
	 * get the content type of a link
	 * @param uri the link target
	 * @return the content type, or <code>null</code> if it could not be determined
	 */
	public static String getContentType(URI uri) {
		// A cached answer skips the network; a miss falls through to a HEAD request.
		String contentType = CONTENT_TYPES.get(uri);
	
		if (contentType == null) {
			try {

				// validates the URI as a URL before asking the repository
				URL url = new URL(uri.toString());
				// The HEAD request and the content-type read both go through the shared repository
				// client instance.
				RestResponse performHead = RepositoryClientFacade.getInstance().performHead(uri.toString());
				contentType = RepositoryClientFacade.getInstance().getContentType(performHead);
				CONTENT_TYPES.put(uri, contentType);
			} catch (MalformedURLException ex) {
				// Failures are only logged, and null is returned without anything being cached.
				RDMPlatform.log(CommonUIPlugin.getPluginId(), ex);
			} catch (IOException ex2){
				RDMPlatform.log(CommonUIPlugin.getPluginId(), ex2);
			}		
		}
		
		
		return contentType;
	}
	

}

/*
 * Copies rich text to the clipboard as HTML after rewriting links for use outside the editor.
 * getHtmlBody() builds the HTML body with the inherited helper, then convertRPCTags() walks it.
 * Each embedded artifact becomes an anchor labelled with the artifact's short name, and each
 * anchor whose target belongs to a known repository gets its href rewritten by
 * CopyAsLinkAction.convertToRPC. The static helpers are shared with the cut action.
 */
package com.ibm.rdm.ui.richtext.ex.actions;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.FetchProperties;
import com.ibm.rdm.repository.client.query.model.properties.QueryProperty;
import com.ibm.rdm.repository.client.query.model.properties.ResourceProperties;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.richtext.model.Anchor;
import com.ibm.rdm.richtext.model.Body;
import com.ibm.rdm.richtext.model.FlowContainer;
import com.ibm.rdm.richtext.model.FlowType;
import com.ibm.rdm.richtext.model.RichtextFactory;
import com.ibm.rdm.richtext.model.TextRun;
import com.ibm.rdm.richtext.model.ex.Embed;
import com.ibm.rdm.ui.actions.CopyAsLinkAction;
import com.ibm.rdm.ui.richtext.actions.CopyTextAction;
import com.ibm.rdm.ui.richtext.ex.Messages;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.common.util.URI;
import org.eclipse.ui.IWorkbenchPart;

public class RPCCopyTextAction extends CopyTextAction 
{
	public RPCCopyTextAction(IWorkbenchPart part) 
	{
		super(part);
	}

	protected Body getHtmlBody(FlowContainer fullBlock)
	{
		Body body = CopyTextAction.getHtmlContents(fullBlock);
		convertRPCTags(body);
		return body;
	}
	
	/**
	 * An href that is not a valid URL is logged and left unchanged, as is one for which no
	 * repository is found.
	 */
	public static void convertAnchorToRPC(Anchor anchor)
	{
		try {
			URL targetUrl;
			targetUrl = new URL(anchor.getHref().toString());
			
			Repository repository = RepositoryList.getInstance().findRepositoryForResource(targetUrl);
			if(repository != null)
			{
				URI targetUri = URI.createURI(CopyAsLinkAction.convertToRPC(targetUrl));
				anchor.setHref(targetUri);
			}
		} 
		catch (MalformedURLException e) 
		{
			RDMPlatform.log("com.ibm.rdm.ui.richtext.ex", e); //$NON-NLS-1$
		}
	}
	
	/**
	 * The label is the NAME property fetched for the embed's URI; if the URI is not a valid URL or
	 * the fetch returns null, the generic link text is used instead.
	 */
	public static Anchor convertEmbedToAnchor(Embed model)
	{
		Anchor anchor = RichtextFactory.eINSTANCE.createAnchor();
		URI uri = model.getUri();
		anchor.setHref(uri);
		
		String text = null;
		
		try {
			URL url = new URL(uri.toString());
			Entry entry = FetchProperties.fetch(url, null, new QueryProperty[]{ResourceProperties.NAME});
			if (entry != null) {
				text = entry.getShortName();
			}
		} catch (MalformedURLException e) {
			RDMPlatform.log("com.ibm.rdm.ui.richtext.ex", e); //$NON-NLS-1$
		}
		if (text == null) {
			text = Messages.RPCCopyTextAction_Link;
		}
		TextRun tr = RichtextFactory.eINSTANCE.createTextRun();
		tr.setText(text);
		anchor.getChildren().add(tr);
			
		return anchor;
	}
	/**
	 * Recurses depth-first. An Embed is replaced by its anchor at the same index in its parent's
	 * child list, so the anchor takes the embed's place in document order.
	 */
	public static void convertRPCTags(FlowType type)
	{
		if(type instanceof Embed)
		{
			Anchor anchor = convertEmbedToAnchor((Embed)type);
			
			convertAnchorToRPC(anchor);
			
			FlowContainer parent = type.getParent();
			int index = parent.getChildren().indexOf(type);
			parent.getChildren().set(index,anchor);
		}
		else if(type instanceof Anchor)
		{
			convertAnchorToRPC((Anchor)type);
		}
		else if(type instanceof FlowContainer)
		{
			// Iterates over a copy of the children so that replacements made by the recursive
			// calls in this same list do not disturb the loop.
			List<FlowType> children = new ArrayList<FlowType>(((FlowContainer)type).getChildren());
			for(FlowType child :children)
				convertRPCTags(child);
		}
	}
}

package com.ibm.rdm.commenting.actions;

import com.ibm.rdm.commenting.ui.Messages;
import com.ibm.rdm.commenting.ui.RDMCommentsPlugin;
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

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.ui.IWorkbenchPart;

/**
 * RPCCopyTextAction
 */
public class RPCCopyTextAction extends CopyTextAction implements ISelectionChangedListener {

    /**
     * Create a new instance for the specified editor.
     * 
     * @param part
     *            the workbench part associated with this action
     */
    public RPCCopyTextAction(IWorkbenchPart part) {
        super(part);
    }

    /**
     * Builds the contents and converts all anchors and embed nodes to rpc links
     * 
     * @see CopyTextAction#getHtmlBody(FlowContainer)
     */
    protected Body getHtmlBody(FlowContainer fullBlock) {
        // The base class builds the HTML body first; links are then rewritten in place on that
        // body.
        Body body = CopyTextAction.getHtmlContents(fullBlock);
        convertRPCTags(body);
        return body;
    }

    /**
     * Convert the supplied anchor to an rpc link entry if it points to a known rm resource.
     * 
     * @param anchor
     */
    public static void convertAnchorToRPC(Anchor anchor) {
        // convert links to RM resources to rpc links
        try {
            // Only hrefs that parse as URLs and belong to a known repository are rewritten; all
            // others are left as they are.
            URL targetUrl = new URL(anchor.getHref().toString());
            Repository repository = RepositoryList.getInstance().findRepositoryForResource(targetUrl);
            if (repository != null) {
                URI targetUri = URI.createURI(CopyAsLinkAction.convertToRPC(targetUrl));
                anchor.setHref(targetUri);
            }
        } catch (MalformedURLException e) {
            RDMPlatform.log(RDMCommentsPlugin.getPluginId(), e);
        }
    }

    /**
     * Convert the supplied embed to an anchor whose text is the resource's short name.
     * 
     * @param model
     * @return the converted anchor
     */
    public static Anchor convertEmbedToAnchor(Embed model) {
        // convert embeds into anchors
        // TODO: find the short name asynchronously, and update the text after
        // the copy occurs.
        Anchor anchor = RichtextFactory.eINSTANCE.createAnchor();
        URI uri = model.getUri();
        anchor.setHref(uri);
        String text = null;
        try {
            URL url = new URL(uri.toString());
            // This fetches the name property synchronously for each embed while the copy runs.
            Entry entry = FetchProperties.fetch(url, null, new QueryProperty[] { ResourceProperties.NAME });
            if (entry != null)
                text = entry.getShortName();
        } catch (MalformedURLException e) {
            RDMPlatform.log(RDMCommentsPlugin.getPluginId(), e);
        }
        // Falls back to the generic link text when the URL is malformed or the fetch returns no
        // entry.
        if (text == null)
            text = Messages.RPCCopyTextAction_LinkText;
        TextRun tr = RichtextFactory.eINSTANCE.createTextRun();
        tr.setText(text);
        anchor.getChildren().add(tr);
        return anchor;
    }

    /**
     * Convert all embed and anchor tags that point to known rm resources into rpc links. Use the
     * supplied type as the starting point for this search, and include the type itself.
     * 
     * @param type
     */
    public static void convertRPCTags(FlowType type) {
        // An embed is replaced in its parent by a new anchor, so the embed must already have a
        // parent.
        if (type instanceof Embed) {
            Anchor anchor = convertEmbedToAnchor((Embed) type);
            convertAnchorToRPC(anchor);
            FlowContainer parent = type.getParent();
            int index = parent.getChildren().indexOf(type);
            parent.getChildren().set(index, anchor);
        } else if (type instanceof Anchor) {
            convertAnchorToRPC((Anchor) type);
        } else if (type instanceof FlowContainer) {
            // Iterates over a snapshot, because converting an embed child replaces it in the live
            // child list.
            List<FlowType> children = new ArrayList<FlowType>(((FlowContainer) type).getChildren());
            for (FlowType child : children) {
                convertRPCTags(child);
            }
        }
    }

    /**
     * Refresh based on the selection.
     * 
     * @param event
     * @see org.eclipse.jface.viewers.ISelectionChangedListener#selectionChanged(org.eclipse.jface.viewers.SelectionChangedEvent)
     */
    public void selectionChanged(SelectionChangedEvent event) {
        update();
    }
}

/*
 * Body edit policy that handles URLs dropped into a rich-text document. No feedback is shown when
 * the document itself is dropped onto itself. getDropFileCommand finds the text leaf under the
 * drop point and sorts each dropped URL, by content type and drop detail, into lists of images,
 * anchors, requirements, diagrams, stories, rich-text embeds and collection embeds. It then builds
 * one undoable command that inserts all of them at the drop offset. Some cases cancel the whole
 * drop with a dialog and an unexecutable command, and getName supplies the anchor labels.
 */
package com.ibm.rdm.ui.richtext.ex.editpoliciies;

import com.ibm.rdm.core.util.Pair;
import com.ibm.rdm.emf.resource.common.CommonResourceSetImpl;
import com.ibm.rdm.gef.text.SearchResult;
import com.ibm.rdm.gef.text.SelectionRange;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.FetchProperties;
import com.ibm.rdm.repository.client.query.model.properties.ResourceProperties;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.richtext.model.FlowLeaf;
import com.ibm.rdm.richtext.model.RichtextPackage;
import com.ibm.rdm.ui.gef.editor.input.EditorInputHelper;
import com.ibm.rdm.ui.gef.requests.ExRequestConstants;
import com.ibm.rdm.ui.gef.requests.URLDropRequest;
import com.ibm.rdm.ui.richtext.Messages;
import com.ibm.rdm.ui.richtext.commands.ApplyStyle;
import com.ibm.rdm.ui.richtext.commands.MiniEdit;
import com.ibm.rdm.ui.richtext.commands.NonAppendingEditCommand;
import com.ibm.rdm.ui.richtext.editpolicies.BodyEditPolicy;
import com.ibm.rdm.ui.richtext.ex.commands.InsertMultiple;
import com.ibm.rdm.ui.richtext.ex.helpers.EmbedHelper;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.common.util.URI;
import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.UnexecutableCommand;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.ui.PlatformUI;

public class RPCBodyEditPolicy extends BodyEditPolicy {

	public RPCBodyEditPolicy() {
	    
	}

    public void showTargetFeedback(Request request) {
        // Only file-drop requests get feedback; every other request type shows none.
        if (request.getType() == ExRequestConstants.REQ_FILE_DROP) {
            URLDropRequest req = (URLDropRequest) request;
            URL firstURL = req.getFirstURL();
            if (firstURL != null) {
                URI uri = URI.createURI(firstURL.toString());
                // Feedback is skipped when the first dropped URL is this document's own resource
                // URI.
                if (!uri.equals(getHost().getModel().eResource().getURI())) {
                    super.showTargetFeedback(request);
                }
            }
        }
    }

    /**
     * Find the command to drop file(s), given a drop request.
     * 
     * @param request
     * @return
     */
    protected Command getDropFileCommand(URLDropRequest request) {
        SearchResult result = findDropLocation(request.getLocation());
        // With no text location under the pointer, null is returned and no command is offered.
        if (result == null || result.location == null)
            return null;
        
        FlowLeaf model = (FlowLeaf) result.location.part.getModel();
        
        URI documentUri = getHost().getModel().eResource().getURI();
        List<Pair<URI, String>> anchors = new ArrayList<Pair<URI, String>>();
        List<String> requirements = new ArrayList<String>();
        List<URI> images = new ArrayList<URI>();
        List<URI> diagrams = new ArrayList<URI>();
        List<URI> stories = new ArrayList<URI>();
        List<URI> richtextEmbeds = new ArrayList<URI>();
        List<URI> collectionEmbeds = new ArrayList<URI>();
		new CommonResourceSetImpl();
		// Inside an existing link, any non-image URL cancels the whole drop with a warning, which
		// also discards images already collected from earlier URLs.
		boolean isInAnchor = ApplyStyle.hasStyle(model, RichtextPackage.Literals.ANCHOR);
        for (URL url : request.getURLs()) {
            URI uri = URI.createURI(url.toString());
            String type = EditorInputHelper.getContentType(uri);
            if (type != null && type.startsWith("image/")) {//$NON-NLS-1$
                images.add(uri);
            }else if (isInAnchor){
			 	MessageDialog.openWarning(
						 PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
						 Messages.BodyEditPolicy_Link_Creation,
						 Messages.BodyEditPolicy_Cannot_Create_Link_In_Link
						 );
				return UnexecutableCommand.INSTANCE;

            }else if (request.getDetail() == 1) {
        		
        		// With drop detail 1, collections, stories, diagram types and unrecognized types
        		// are sorted by type, and unrecognized types become anchors. Rich text, use case,
        		// actor and requirement fall through to the self-drop and nesting checks. For
        		// example, a requirement dropped with detail 1 is embedded, while with any other
        		// detail it becomes an anchor.
        		if(!(MimeTypeRegistry.RICHTEXT.getMimeType().equals(type) ||
        				MimeTypeRegistry.USECASE.getMimeType().equals(type) ||
        				MimeTypeRegistry.ACTOR.getMimeType().equals(type) ||
        				MimeTypeRegistry.REQUIREMENT.getMimeType().equals(type))){

        			if(MimeTypeRegistry.COLLECTION.getMimeType().equals(type)){
        				collectionEmbeds.add(uri);
        			} else if(MimeTypeRegistry.STORY.getMimeType().equals(type)){
 	        					stories.add(uri);
        			} else if(MimeTypeRegistry.SKETCH.getMimeType().equals(type) ||
       	        				MimeTypeRegistry.PROCESS.getMimeType().equals(type) ||
       	        				MimeTypeRegistry.PART.getMimeType().equals(type) ||
       	        				MimeTypeRegistry.USECASE_DIAGRAM.getMimeType().equals(type) ||
       	        				MimeTypeRegistry.FLOW.getMimeType().equals(type)){
        				diagrams.add(uri);   
        			} else {
                       anchors.add(new Pair<URI, String>(uri, getName(url)));
                    }
                    // Skips the self-drop and nesting checks, which apply only to the four
                    // embeddable text types.
                    continue;
            	} else if (uri.equals(documentUri)) {
	       				// prevent recursion
	       				MessageDialog
					.openInformation(PlatformUI.getWorkbench()
							.getActiveWorkbenchWindow().getShell(),
							com.ibm.rdm.ui.richtext.ex.Messages.RPCBodyEditPolicy_CannotInsertArtifactTitle, 
							com.ibm.rdm.ui.richtext.ex.Messages.RPCBodyEditPolicy_CannotInsertSelfArtifactMessage);
	
				return UnexecutableCommand.INSTANCE;
        		}
        		else if (EmbedHelper.isDeeplyNestedEmbed(documentUri, uri)) {
            		// prevent too deeply nested embeds
            		MessageDialog
    						.openInformation(
    								PlatformUI.getWorkbench()
    										.getActiveWorkbenchWindow().getShell(),
    								com.ibm.rdm.ui.richtext.ex.Messages.RPCBodyEditPolicy_CannotInsertArtifactTitle, 
    								NLS.bind(com.ibm.rdm.ui.richtext.ex.Messages.RPCBodyEditPolicy_FailedInsertionMessage,
									getName(url)));
    				return UnexecutableCommand.INSTANCE;
                }
        		// Reached only for those four types after both checks pass.
        		richtextEmbeds.add(uri);
            } else {
                // A requirement is recorded in the requirements list and is also added as an
                // anchor.
                if (MimeTypeRegistry.REQUIREMENT.getMimeType().equals(type)) {
                    requirements.add(uri.toString());
                } 
                anchors.add(new Pair<URI, String>(uri, getName(url)));
            }
        }
        
        // create selection range, the undoRange is used to restore the
        // original selection after an undo (instead of restoring prior to
        // the edit)
        SelectionRange range = new SelectionRange(result.location, result.location, true, result.trailing);
        NonAppendingEditCommand cmd = new NonAppendingEditCommand(com.ibm.rdm.ui.richtext.ex.Messages.RPCBodyEditPolicy_DropFile); 
        cmd.setUndoRange(range);
        // All lists are passed even when empty, and every item is inserted at the same model
        // offset.
        MiniEdit edit = new InsertMultiple(model, result.location.offset, anchors, requirements, images, diagrams, stories, richtextEmbeds, collectionEmbeds);
        cmd.appendEdit(edit);
        return cmd;
    }

	/**
	 * Returns the best display name for the given url.
	 * 
	 * @param url
	 * @return
	 */
	protected String getName(URL url) {
		// Tries the fetched title first, then the repository name when the URL is the repository
		// itself, then the project name. It returns null when no repository owns the URL or
		// nothing matches, and the anchor is then paired with a null name.
		Repository repo = RepositoryList.getInstance().findRepositoryForResource(url);
		if (repo != null) {
			Entry entry = FetchProperties.fetch(url, null, ResourceProperties.TITLE);
			if (entry != null) {
				return entry.getShortName();
			} else if(repo.isRepositoryURL(url)){
				return repo.getName();
			} else {
				Project project = repo.getProjectFromProjectURL(url);
				if(project != null){
					return project.getName();
				}
			}
		}
		return null;
	}
}

package com.ibm.rdm.ui.richtext.export.word;

import com.ibm.rdm.fronting.server.common.comment.CommentEntry;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.properties.ResourceProperties;
import com.ibm.rdm.richtext.model.Body;
import com.ibm.rdm.richtext.model.Paragraph;
import com.ibm.rdm.richtext.model.RichtextFactory;
import com.ibm.rdm.richtext.model.TextRun;
import com.ibm.rdm.richtext.model.ex.DocumentRoot;
import com.ibm.rdm.richtext.model.ex.RichExtensionsFactory;
import com.ibm.rdm.richtext.model.ex.Text;
import com.ibm.rdm.richtext.model.ex.util.RichExtensionsXMLProcessor;
import com.ibm.rdm.ui.export.word.model.WordDocument;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceImpl;

/**
 * A subclass of RichTextDocWriter that adds support for comments.
 * Overrides getResource(...) in the super class so that the resource
 * is built from the text of the comment.
 *
 */
public class CommentRichTextDocWriter extends RichTextDocWriter {
	/**
	 * Set by writeResourceComments before writing starts and read back in getResource, so one
	 * instance handles one comment at a time.
	 */
	private String commentText;
	private URI artifactUri;
	
    public void writeResourceComments(CommentEntry commentEntry, WordDocument doc, IProgressMonitor monitor) {
        List<String> resUris = commentEntry.getContent().getComment().getResourceUri();

        // A comment with no resource URIs writes nothing, and the fields keep whatever the
        // previous comment left.
        if ((resUris != null) && !resUris.isEmpty())
        {
            // resolve the first resource uri against the link href of the comment
            artifactUri = URI.createURI(resUris.get(0)).resolve(URI.createURI(commentEntry.getLink().getHref()));
      
        	// Both fields must be set before writeCommentBody, because the inherited writer
        	// reaches getResource during that call.
        	commentText = commentEntry.getContent().getComment().getText();
        	writeCommentBody(commentEntry, doc, monitor);
        }
    }

    private void writeCommentBody(CommentEntry commentEntry, WordDocument doc, IProgressMonitor monitor) {
    	Entry tempEntry = new Entry();
    	// The temporary entry carries only the comment's link href as its URL, so the inherited
    	// writer runs its usual path while getResource supplies the content.
    	java.net.URI fullArtifactUri = java.net.URI.create(commentEntry.getLink().getHref());
		tempEntry.setProperty(ResourceProperties.URL, fullArtifactUri, true);
        writeResourceContents(tempEntry, doc, monitor);
	}

	@Override
	public Resource getResource(URI uri) {
		// load a custom resource using the contents of the "text" element of the comment
		RichExtensionsXMLProcessor processor = new RichExtensionsXMLProcessor();
		Resource resource = null;
		try {
			// The comment text is read as UTF-8 XML in the rich text extensions format; the URI
			// passed in is ignored.
			resource = processor.load(new ByteArrayInputStream(commentText.getBytes("UTF-8")) , null);
			// Every returned resource carries the resolved artifact URI, whether it was parsed or
			// built by hand.
			resource.setURI(artifactUri);
		} catch (IOException e) {
			// something went wrong with loading so build a resource of our own making
			resource = new ResourceImpl(artifactUri);
			
			// build the custom text model
			DocumentRoot docRoot = RichExtensionsFactory.eINSTANCE.createDocumentRoot();
			// Fallback when parsing fails: the whole raw comment text goes into one run inside one
			// paragraph, so it is still exported, only without formatting.
			Text text = RichExtensionsFactory.eINSTANCE.createText();
		    Body body = RichtextFactory.eINSTANCE.createBody();
		    Paragraph para = RichtextFactory.eINSTANCE.createParagraph();
		    TextRun tr = RichtextFactory.eINSTANCE.createTextRun();
		    tr.setText(commentText);
		    para.getChildren().add(tr);
		    body.getChildren().add(para);
		    text.setBody(body);
		    
		    // add everything up the containment hierarchy
		    docRoot.setText(text);
		    resource.getContents().add(docRoot);
		}
		return resource;
	}
	
}

/*
 * Inserts a batch of links and embedded content into rich text at a character offset inside a flow
 * leaf, as one recorded edit. Anchors, images, diagrams and stories are placed as siblings of the
 * leaf, in that order, with line breaks between them. Embedded rich text documents and collections
 * are block-level, so they go under the body after a further split. Throughout doIt the shared
 * index marks the next insertion slot. The inherited resultingLocation is set by the first item
 * created. getChangeTarget returns the body whenever block embeds are present, since those land
 * there rather than under the leaf's parent.
 */
package com.ibm.rdm.ui.richtext.ex.commands;

import com.ibm.rdm.core.util.Pair;
import com.ibm.rdm.richtext.model.Anchor;
import com.ibm.rdm.richtext.model.FlowContainer;
import com.ibm.rdm.richtext.model.FlowLeaf;
import com.ibm.rdm.richtext.model.FlowType;
import com.ibm.rdm.richtext.model.ImageType;
import com.ibm.rdm.richtext.model.ModelLocation;
import com.ibm.rdm.richtext.model.Paragraph;
import com.ibm.rdm.richtext.model.RichtextFactory;
import com.ibm.rdm.richtext.model.TextRun;
import com.ibm.rdm.richtext.model.ex.EmbeddedCollection;
import com.ibm.rdm.richtext.model.ex.EmbeddedDiagram;
import com.ibm.rdm.richtext.model.ex.EmbeddedRichtext;
import com.ibm.rdm.richtext.model.ex.EmbeddedStory;
import com.ibm.rdm.richtext.model.ex.RichExtensionsFactory;
import com.ibm.rdm.ui.gef.commands.CommandExecutionException;
import com.ibm.rdm.ui.richtext.commands.ChangeRecordingEdit;
import com.ibm.rdm.ui.richtext.commands.RemoveStyle;
import com.ibm.rdm.ui.richtext.ex.Messages;
import com.ibm.rdm.ui.richtext.util.TableUtil;

import java.util.List;

import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.common.util.URI;

public class InsertMultiple extends ChangeRecordingEdit {

    /**
     * The leaf being inserted into; doIt uses its parent and body to find where new items go.
     */
    private FlowType model;
    /**
     * Character offset within the leaf: 0 inserts before it, its size inserts after it, and
     * anything else splits it.
     */
    private int offset;
    /**
     * Each pair holds the href URI on the left and an optional display name on the right.
     */
    private List<Pair<URI,String>> anchors;
    private List<URI> images;
    private List<URI> diagrams;
    private List<URI> stories;
    private List<URI> richTextEmbeds;
    private List<URI> collectionEmbeds;
    /**
     * Href strings of anchors that get the requirement relationship.
     */
    private List<String> requirements;
    
    public InsertMultiple(FlowLeaf leaf, int location, List<Pair<URI, String>> anchors, List<String> requirements, List<URI> images, List<URI> diagrams, List<URI> stories, List<URI> richTextEmbeds, List<URI> collectionEmbeds) {
        this.model = leaf;
        this.offset = location;
        assert anchors != null;
        assert images != null;
        assert diagrams != null;
        assert stories != null;
        assert richTextEmbeds != null;
        assert collectionEmbeds != null;
        assert requirements != null;
        this.anchors = anchors;
        this.images = images;
        this.diagrams = diagrams;
        this.stories = stories;
        this.richTextEmbeds = richTextEmbeds;
        this.collectionEmbeds = collectionEmbeds;
        this.requirements = requirements;
    }

    public boolean canApply() {
        return true;
    }

    /**
     * Builds a paragraph holding a new text run; doIt places one between consecutive block embeds.
     */
    private Paragraph createPara() {
        Paragraph para = RichtextFactory.eINSTANCE.createParagraph();
        para.getChildren().add(RichtextFactory.eINSTANCE.createTextRun());
        return para;
    }

    @Override
    protected void doIt() {
        // Embedded documents and collections may not be inserted inside a table
        if (richTextEmbeds.isEmpty() && collectionEmbeds.isEmpty() || TableUtil.getTable(model) == null) {
	        FlowContainer parent = model.getParent();
	        List<FlowType> siblings = parent.getChildren();
	        // Starts with the slot just after the leaf in its parent's children.
	        int index = siblings.indexOf(model) + 1;
	        if (offset == 0) {
	            // At offset 0 the items go before the leaf, so no split is needed.
	            index--;
	        } else if (offset == model.size()) {
	            // inserting at the end of the leaf needs no split
	        } else {
	            // A mid-leaf offset splits the leaf, and the index kept from before the split puts
	            // new items just after the head part.
	            model.split(offset, parent);
	        }
	        for (int i = 0; i < anchors.size(); i++) {
	            // Only anchors after the first get a preceding line break, so a single anchor
	            // stands alone.
	            if (i > 0) {
	                siblings.add(index++, RichtextFactory.eINSTANCE.createLineBreak());
	            }
	            Pair<URI,String> anchorInfo = anchors.get(i);
	            String name = anchorInfo.right;
	            if (name == null) {
	                // With no display name, the anchor shows its decoded href instead.
	                name = URI.decode(anchorInfo.left.toString());
	            }
	            Anchor anchor = RichtextFactory.eINSTANCE.createAnchor();
	            anchor.setHref(anchorInfo.left);
	    	    // A match is made on the href string, so the entries in requirements must be
	    	    // formatted exactly as URI.toString gives them.
	    	    if (requirements.contains(anchorInfo.left.toString()))
	    	    {
	    	    	anchor.setRelationship("reqArtifact");
	    	    }
	            TextRun run = RichtextFactory.eINSTANCE.createTextRun();
	            run.setText(name);
	            anchor.getChildren().add(run);
	            
	            siblings.add(index++, anchor);
	            // The caret ends up at the start of the first anchor's text.
	            if (resultingLocation == null) {
	                resultingLocation = new ModelLocation(run, 0);
	            }
	        }
	        
	        for (int i = 0; i < images.size(); i++) {
	            // Once any earlier item has set resultingLocation, each image gets a line break
	            // before it. For example, two anchors and one image give anchor, break, anchor,
	            // break, image.
	            if (resultingLocation != null) {
	                siblings.add(index++, RichtextFactory.eINSTANCE.createLineBreak());
	            }
	            ImageType img = RichtextFactory.eINSTANCE.createImageType();
	            img.setUri(images.get(i));
	            siblings.add(index++, img);
	            if (resultingLocation == null) {
	                resultingLocation = new ModelLocation(img, 0);
	            }
	        }

	        for (int i = 0; i < diagrams.size(); i++) {
	            // Same separator rule as for images, so diagrams also follow earlier anchors and
	            // images on a new line.
	            if (resultingLocation != null) {
	                siblings.add(index++, RichtextFactory.eINSTANCE.createLineBreak());
	            }
	            EmbeddedDiagram diagram = RichExtensionsFactory.eINSTANCE.createEmbeddedDiagram();
	            diagram.setUri(diagrams.get(i));
	            siblings.add(index++, diagram);
	            if (resultingLocation == null) {
	                resultingLocation = new ModelLocation(diagram, 0);
	            }
	        }
	        
	        for (int i = 0; i < stories.size(); i++) {
	            // Same separator rule again, applied to stories.
	            if (resultingLocation != null) {
	                siblings.add(index++, RichtextFactory.eINSTANCE.createLineBreak());
	            }
	            EmbeddedStory story = RichExtensionsFactory.eINSTANCE.createEmbeddedStory();
	            story.setUri(stories.get(i));
	            siblings.add(index++, story);
	            if (resultingLocation == null) {
	                resultingLocation = new ModelLocation(story, 0);
	            }
	        }
	        
	        if (!richTextEmbeds.isEmpty()) {
	            FlowType splitNode = null;
	            int splitOffset = 0;
	            // When the index is past the last sibling, the last sibling is split at its end;
	            // otherwise the sibling at the index is split at offset 0.
	            if (index == siblings.size()) {
	                splitNode = siblings.get(index - 1);
	                splitOffset = splitNode.size();
	            }
	            else {
	                splitNode = siblings.get(index);
	            }
	            
	            // Block embeds cannot sit beside inline content, so insertion moves to the body's
	            // children.
	            parent = parent.getBody();
	            siblings = parent.getChildren();
	            // The split yields the node that follows the insertion point at body level; the
	            // embeds are then inserted before it.
	            FlowType after = splitNode.split(splitOffset, parent);
	            if (resultingLocation == null) {
	                // When nothing inline was inserted, the caret goes to the first leaf of the
	                // split-off remainder.
	                resultingLocation = new ModelLocation(RemoveStyle.getFirstLeaf(after), 0);
	            }
	            index = siblings.indexOf(after);
	            
	            for (int i = 0; i < richTextEmbeds.size(); i++) {
	                if (i > 0) {
	                    // An empty paragraph separates each pair of adjacent embedded documents.
	                    siblings.add(index++, createPara());
	                }
	                EmbeddedRichtext richtext = RichExtensionsFactory.eINSTANCE.createEmbeddedRichtext();
	                // A new URI is created from the string form of the given one.
	                richtext.setUri(URI.createURI(richTextEmbeds.get(i).toString()));
	                siblings.add(index++, richtext);
	            }
	        }
	        // Uses the same procedure as above; after rich text embeds, the index points at the
	        // split-off remainder, so collections follow the documents.
	        if (!collectionEmbeds.isEmpty()) {
	            FlowType splitNode = null;
	            int splitOffset = 0;
	            if (index == siblings.size()) {
	                splitNode = siblings.get(index - 1);
	                splitOffset = splitNode.size();
	            }
	            else {
	                splitNode = siblings.get(index);
	            }
	            
	            parent = parent.getBody();
	            siblings = parent.getChildren();
	            FlowType after = splitNode.split(splitOffset, parent);
	            if (resultingLocation == null) {
	                resultingLocation = new ModelLocation(RemoveStyle.getFirstLeaf(after), 0);
	            }
	            index = siblings.indexOf(after);
	            
	            for (int i = 0; i < collectionEmbeds.size(); i++) {
	                if (i > 0) {
	                    siblings.add(index++, createPara());
	                }
	                EmbeddedCollection collection = RichExtensionsFactory.eINSTANCE.createEmbeddedCollection();
	                collection.setUri(URI.createURI(collectionEmbeds.get(i).toString()));
	                siblings.add(index++, collection);
	            }
	        }
        }
        else {
            // Reached when document or collection embeds target a leaf inside a table.
            throw new CommandExecutionException(Messages.InsertMultiple_EmbedDocInTableError);
        }
    }

    /**
     * Returns the body when any block embed is present, since doIt changes the body's children;
     * otherwise returns the leaf's parent.
     */
    protected Notifier getChangeTarget() {
        if (richTextEmbeds != null && !richTextEmbeds.isEmpty()
                        || collectionEmbeds != null && !collectionEmbeds.isEmpty() )
            return model.getBody();
        else
            return model.getParent();
     }

}

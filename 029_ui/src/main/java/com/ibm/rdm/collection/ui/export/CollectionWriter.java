package com.ibm.rdm.collection.ui.export;

import com.ibm.rdm.base.Element;
import com.ibm.rdm.collection.Artifact;
import com.ibm.rdm.collection.ArtifactCollection;
import com.ibm.rdm.collection.rdf.DocumentRoot;
import com.ibm.rdm.collection.ui.CollectionUIMessages;
import com.ibm.rdm.collection.ui.editor.RDFOutgoingLinksHelper;
import com.ibm.rdm.collection.ui.util.CollectionSnapshotUtil;
import com.ibm.rdm.linking.adapter.ILink;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.utils.MimeType;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.ui.export.word.model.Break;
import com.ibm.rdm.ui.export.word.model.Hyperlink;
import com.ibm.rdm.ui.export.word.model.ListItem;
import com.ibm.rdm.ui.export.word.model.Text;
import com.ibm.rdm.ui.export.word.model.WordDocument;
import com.ibm.rdm.ui.export.word.provider.ExportProviderRegistry;
import com.ibm.rdm.ui.export.word.provider.WordExportProvider;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Util for building a Word Document given a collection
 */
public class CollectionWriter extends WordExportProvider {

	/**
	 * Builds the document in a fixed order: a contents list of RDM/BAW artifacts, a list of
	 * third-party artifacts, then one intro page plus exported contents for each RDM/BAW artifact.
	 */
	public void writeResourceContents(Entry entry, WordDocument document, IProgressMonitor monitor) {
		// load the artifact collection
		DocumentRoot root = (DocumentRoot) createResource(getURI(entry)).getContents().get(0);
		ArtifactCollection collection = root.getRDF().getCollection();
		List<Entry> artifactEntryList = new LinkedList<Entry>();
		List<Entry> thirdPartyArtifacts = new LinkedList<Entry>();

		// One Break instance per kind is created and then added repeatedly throughout the
		// document.
		Break pageBreak = new Break(document, "page"); //$NON-NLS-1$
		Break lineBreak = new Break(document, "text-wrapping"); //$NON-NLS-1$

		// add each artifact in the collection to the word entity
		addArtifacts: for (Artifact artifact : collection.getArtifacts()) {
			// Artifacts whose entry version cannot be resolved are omitted from every section.
			Entry artifactEntry = CollectionSnapshotUtil.getCorrectEntryVersion(collection,artifact.getUri().toString(), null);
			if (artifactEntry == null) {
				continue addArtifacts;
			}
			MimeType mime = MimeTypeRegistry.findMimeTypeForMimeTypeString(artifactEntry.getMimeType());
			// Only RDM or BAW mime types get intro pages and nested content. Every other type is
			// just listed, as a link.
			if (MimeTypeRegistry.RDM_TYPES_LIST.contains(mime) || MimeTypeRegistry.BAW_TYPES_LIST.contains(mime)) {
				// artifact is an RDM or BAW artifact so we will add the intro page for this artifact to our exported word doc
				artifactEntryList.add(artifactEntry);
			} else {
				thirdPartyArtifacts.add(artifactEntry);
			}
		}

		// Each section is written only when it has entries, so an empty collection produces no
		// headings.
		if (!artifactEntryList.isEmpty()) {
			// write the contents page
			writeText(document, CollectionUIMessages.ExportToWord_ContentsListHeader, "Heading3"); //$NON-NLS-1$
			// 16 and 32 are list type codes passed straight to the List model. The contents list
			// is plain text, while the third-party list uses hyperlinks.
			writeList(document, artifactEntryList, 16, false);
	
			document.add(lineBreak);
			writeText(document, CollectionUIMessages.ExportToWord_ContentsListDisclaimer,
					"Normal"); //$NON-NLS-1$
			
			document.add(lineBreak);
			document.add(lineBreak);
		}

		if (!thirdPartyArtifacts.isEmpty()) {
			writeText(document, CollectionUIMessages.ExportToWord_ThirdPartyHeader, "Heading3"); //$NON-NLS-1$
			writeList(document, thirdPartyArtifacts, 32, true);

			document.add(lineBreak);
			writeText(document, CollectionUIMessages.ExportToWord_ThirdPartyDisclaimer, "Normal"); //$NON-NLS-1$			
		}

		// write the contents of each artifact
		for (Entry artifactEntry : artifactEntryList) {

			// A page break before and after the intro keeps each artifact's intro on a page of its
			// own.
			document.add(pageBreak);
			// write out the intro page for the artifact
			writeIntro(artifactEntry, document);
			document.add(pageBreak);

			// write the artifact contents using the appropriate provider
			WordExportProvider provider = (WordExportProvider)ExportProviderRegistry.getInstance().getProvider(artifactEntry.getMimeType(), "doc"); //$NON-NLS-1$
			if( provider != null){
				provider.setOptions(options);
				provider.write(artifactEntry, document, monitor);
			}else{
				// A placeholder paragraph is written when no provider exists, rather than skipping
				// the artifact silently.
				writeText(document, CollectionUIMessages.ExportToWord_ExportProviderNotFound, "Normal"); //$NON-NLS-1$
			}
		}

	}

	@Override
	protected List<ILink> getOutgoingLinks(Entry entry) {
		// Outgoing links are gathered from the collection element loaded by getElement.
		return RDFOutgoingLinksHelper.gatherLinks(getElement(entry));
	}

	/**
	 * Within the word document, write the specified text with the specified style
	 */
	private void writeText(WordDocument document, String text, String paragraphStyle) {
		// The paragraph is added to the document before its run and text are attached to it.
		com.ibm.rdm.ui.export.word.model.Paragraph wordParagraph = new com.ibm.rdm.ui.export.word.model.Paragraph(document);
		document.add(wordParagraph);
		wordParagraph.setStyleProperty(paragraphStyle);

		com.ibm.rdm.ui.export.word.model.Run wordRun = new com.ibm.rdm.ui.export.word.model.Run(wordParagraph);
		wordParagraph.add(wordRun);

		Text wordText = new Text(wordRun, text);
		wordRun.add(wordText);
	}

	/**
	 * Within the word document, write the contents of the collection as a list
	 */
	private void writeList(WordDocument document, List<Entry> artifacts, int type,
			boolean linked) {
		com.ibm.rdm.ui.export.word.model.List artifactList = new com.ibm.rdm.ui.export.word.model.List(document, type);
		for (Entry artifact : artifacts) {
			if(linked){
				ListItem item = new com.ibm.rdm.ui.export.word.model.ListItem(artifactList);
				// 64 is passed unchanged as the hyperlink type. The link targets the entry URL and
				// shows its short name.
				Hyperlink hyperLinkEle = new Hyperlink(item, 64, artifact.getUrl().toString(), artifact.getShortName());
				item.add(hyperLinkEle);
				artifactList.add(item);	
			}else{
				artifactList.add(ListItem.createSimpleListItem(artifactList, artifact.getShortName(), 0));
			}
		}
		document.add(artifactList);
	}

	/**
	 * Load the artifact collection
	 */
	public Element getElement(Entry entry) {
		DocumentRoot root = (DocumentRoot) createResource(getURI(entry)).getContents().get(0);
		return root.getRDF().getCollection();
	}	
}

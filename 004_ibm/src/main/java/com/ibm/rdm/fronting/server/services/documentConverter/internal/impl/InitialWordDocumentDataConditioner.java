package com.ibm.rdm.fronting.server.services.documentConverter.internal.impl;

import com.aspose.words.Node;
import com.aspose.words.NodeCollection;
import com.aspose.words.NodeType;
import com.aspose.words.Paragraph;
import com.aspose.words.ParagraphFormat;
import com.aspose.words.Run;
import com.aspose.words.Section;
import com.aspose.words.SectionCollection;
import com.google.common.base.Splitter;
import com.ibm.rdm.fronting.server.common.ServiceManager;
import com.ibm.rdm.fronting.server.util.IConfig;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.logging.Log;

/**
 * This class is meant to perform an initial set of "fix ups" to Word document data which is based on input documents as
 * they arrive at the server vs. the processing we do to them as they get converted (which is currently done as part of
 * the {@link SimpleListLocatorVisitor} and the {@link ConvertVisitor}).  The main fix up of this type which is done
 * evolves around turning CRs in runs (see {@link #replaceCRsInRunsWithRealParagraphs()} for more details).
 * <br><br>
 * This class adds additional fix ups as we see them needed.
 */
public class InitialWordDocumentDataConditioner {

	private com.aspose.words.Document document;

	private WordConverter converter;

	public InitialWordDocumentDataConditioner(com.aspose.words.Document doc,
			WordConverter converter) {
		document = doc;
		this.converter = converter;
	}

	public void performProcessing() throws Exception {
		// This method call replaces CRs found in Runs by creating new Paragraph
		// "siblings" for paragraphs which have them in their runs
		this.replaceCRsInRunsWithRealParagraphs();
		this.mergeSectionsPossibly();
	}

	private void mergeSectionsPossibly() throws Exception
	{
		IConfig configService = (IConfig) ServiceManager
			.getService(this, IConfig.class);
		if(!configService.getWordImportMergeSections())
			return;
		// merge sections
		SectionCollection sections = document.getSections();
		// This assumes the document has at least one section. Later sections are always read at
		// index 1 because each remove shifts the next one into that position.
		Section firstSection = sections.get(0);
		if(sections.getCount() > 1) // more than one section
		{
			while(sections.getCount() > 1)
			{
				Section currentSection = sections.get(1);
				// The first section keeps its own page setup; content from the other sections is
				// appended to it.
				firstSection.appendContent(currentSection);
				currentSection.remove();
			}
		}
		else
			return;
	}

	/**
	 * Clones the passed in paragraph.
	 * <br><br>
	 * Format of clone depends on whether or not the passed in paragraph's format should be preserved.  When its true,
	 * an exact clone is created.  When its false, the clone built has paragraph formatting removed (removeNumbers on
	 * the list format object, and the first line indent removed from paragraph's paragraph formatting).
	 * @param toClone the paragraph instance to clone.  cannot be null (or you'll get NPE).
	 * @param preserveFormatting when true do an exact clone.  Otherwise strip some paragraph formatting from the clone
	 *                          as described above.
	 * @return the cloned paragraph.
	 */
	private static Paragraph cloneParagraphAndHandleFormatting(Paragraph toClone,
	                                                           boolean preserveFormatting) throws Exception{
		// The clone is shallow (no child runs); callers append the runs themselves so each
		// replacement paragraph receives only its own share of the text.
		Paragraph clone = (Paragraph) toClone.deepClone(false);
		if (!preserveFormatting) {
			// Continuation paragraphs split off at a CR must not pick up another list number or
			// bullet of their own.
			clone.getListFormat().removeNumbers();
			ParagraphFormat cloneFormat = clone.getParagraphFormat();
			if (cloneFormat.getFirstLineIndent() > 0) {
				cloneFormat.setFirstLineIndent(0D);
			} else {
				// A zero or negative first line indent is copied into the left indent before being
				// cleared, so the clone loses its hanging indent.
				cloneFormat.setLeftIndent(cloneFormat.getFirstLineIndent());
				cloneFormat.setFirstLineIndent(0D);
			}
		}
		return clone;
	}

	/**
	 * Interrogates all of the paragraphs in the current document to determine if one or more of them includes CR
	 * characters inside of its runs.  For each such paragraph which is found, a Paragraph object is created and added
	 * as a sibling directly after the existing Paragraph which contains such runs.  As part of this processing all of
	 * the runs - including but not limited to those which contain CRs - are added as children of these newly created
	 * Paragraphs.
	 * <br><br>
	 * The result of this processing is that all paragraphs are clean from having inane CRs inside of runs and the
	 * document's structure is in a more consistent state which assists with downstream processing.
	 * @throws Exception
	 */
	private void replaceCRsInRunsWithRealParagraphs() throws Exception {
		Splitter crSplitter = Splitter.on('\r');
		NodeCollection allDocumentParagraphs = document.getChildNodes(NodeType.PARAGRAPH, true);
		// Paragraphs are copied into an array up front because the replacements inserted later
		// would otherwise become part of the collection being walked, and the second pass needs
		// the same original order.
		Node[] allDocumentParagraphsArr = allDocumentParagraphs.toArray();

		int documentParagraphCount = allDocumentParagraphsArr.length;
		IdentityHashMap<Paragraph, List<Paragraph>> origParagraphsToReplacementsMapping =
				new IdentityHashMap<Paragraph, List<Paragraph>>();

		for (int paragraphIdx = 0; paragraphIdx < documentParagraphCount; paragraphIdx++) {
			Paragraph currentDocParagraph = (Paragraph)allDocumentParagraphsArr[paragraphIdx];
			NodeCollection childRuns = currentDocParagraph.getChildNodes(NodeType.RUN, false);
			boolean foundCRInRun = false;
			int runCount = childRuns.getCount();

			// Upper-casing all-caps runs happens for every paragraph, whether or not it holds a
			// CR, and it changes the stored run text itself.
			keepDocFontStyle(childRuns);

			for (int i=0;i<runCount;i++) {
				Run current = (Run)childRuns.get(i);
				if (!current.getText().contains("\r")) {
					continue;
				}
				foundCRInRun = true;
				if (getLogger() != null && getLogger().isDebugEnabled()) {
					getLogger().debug("Found a CR inside a run of text");
				}
				break;
			}
			if (foundCRInRun) {
				// create a new paragraph (list) for each CR in the current paragraph.
				List<Paragraph> replacementParagraphs = new ArrayList<Paragraph>();
				// An IdentityHashMap keys on node identity, so two paragraphs that would compare
				// equal still keep separate replacement lists.
				origParagraphsToReplacementsMapping.put(currentDocParagraph, replacementParagraphs);

				// Re-parent all children of the current paragraph into the one which was just created.
				Node[] currentParagraphChildren = currentDocParagraph.getChildNodes(NodeType.ANY, false).toArray();
				// The first replacement keeps the original formatting, including list numbering,
				// because it stands in for the original paragraph.
				Paragraph currentReplacementParagraph = cloneParagraphAndHandleFormatting(currentDocParagraph, true);
				replacementParagraphs.add(currentReplacementParagraph);
				int currentDocParagraphChildCount = currentParagraphChildren.length;
				for (int paraChildrenIdx = 0;
				     paraChildrenIdx < currentDocParagraphChildCount;
				     paraChildrenIdx++) {
					Node currentNode = currentParagraphChildren[paraChildrenIdx];
					if (currentNode.getNodeType() == NodeType.RUN) {
						Run run = (Run)currentNode;
						// Splitting "a\rb\r" gives ["a", "b", ""]: the trailing empty string still
						// starts a new, empty paragraph, so a run ending in a CR yields an extra
						// blank paragraph.
						List<String> splits = crSplitter.splitToList(run.getText());
						if (splits.size() > 1) {
							// The runs text has one or more CR, add the sub-strings between CRs as children of the
							// Paragraphs which are intermingled with the CRs.
							for (int splitIdx = 0; splitIdx < splits.size(); splitIdx++) {
								// Each piece is a deep clone of the run so that it keeps the run's
								// font; the original run is not moved, and it is removed together
								// with the original paragraph.
								Run clonedRun = (Run)run.deepClone(true);
								clonedRun.setText(splits.get(splitIdx));
								if (splitIdx != 0) {
									// Doesn't make sense to create a new paragraph for the initial run as the original
									// paragraph that is being processed needs to be the first paragraph in the replacement
									// paragraphs collection (processing below needs to see this)
									currentReplacementParagraph =
											cloneParagraphAndHandleFormatting(currentDocParagraph, false);
									replacementParagraphs.add(currentReplacementParagraph);
								}
								currentReplacementParagraph.appendChild(clonedRun);
							}
						} else {
							// Moving a node with appendChild takes it out of the original
							// paragraph, which is why the children were copied into an array
							// first.
							currentReplacementParagraph.appendChild(run);
						}
					} else {
						currentReplacementParagraph.appendChild(currentNode);
					}
				}
			}
		}
		if ((origParagraphsToReplacementsMapping == null) ||
				origParagraphsToReplacementsMapping.isEmpty()) {
			return;
		}
		// Insertion happens in a separate pass, after every paragraph has been scanned, so newly
		// inserted paragraphs are never scanned again. Each replacement goes after the one before
		// it, which keeps them in order.
		for (int paragraphIdx = 0; paragraphIdx < documentParagraphCount; paragraphIdx++) {
			Node currentOrigDocParagraph = (Paragraph)allDocumentParagraphsArr[paragraphIdx];
			Node currentInsertionPosition = currentOrigDocParagraph;
			List<Paragraph> replacementParagraphs =
					origParagraphsToReplacementsMapping.get(currentOrigDocParagraph);
			if (replacementParagraphs != null) {
				int replaceCount = replacementParagraphs.size();
				for (int i = 0; i < replaceCount; i++) {
					Paragraph currentReplacement = replacementParagraphs.get(i);
					currentInsertionPosition.getParentNode().insertAfter(
							currentReplacement, currentInsertionPosition);
					currentInsertionPosition = currentReplacement;
				}
			}
		}
		Set<Paragraph> paragraphsToDelete = origParagraphsToReplacementsMapping.keySet();
		Iterator<Paragraph> paragraphsDeleteIterator = paragraphsToDelete.iterator();
		while (paragraphsDeleteIterator.hasNext()) {
			Paragraph currentDeleteParagraph = paragraphsDeleteIterator.next();
			// The originals are removed last, after their replacements are in place, because they
			// serve as the insertion anchors.
			currentDeleteParagraph.remove();
		}
	}

	private Log getLogger() {
		return converter.getLogger();
	}

	/**
	 * The allCaps flag only affects how text is displayed, so the text is upper-cased with
	 * Locale.ROOT to keep that look once formatting is dropped, independent of the server locale.
	 */
	private void keepDocFontStyle(NodeCollection childRuns) throws Exception {
		for (int i=0;i<childRuns.getCount();i++) {
			Run current = (Run)childRuns.get(i);
			if (current != null) {
				if (current.getFont().getAllCaps() && current.getText() != null) {
					current.setText(current.getText().toUpperCase(Locale.ROOT));
				}
			}
		}
	}

}

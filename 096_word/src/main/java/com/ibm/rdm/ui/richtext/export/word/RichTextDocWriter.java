/*
 * Converts a rich-text artifact's body into the Word export model, walking the rich-text tree and
 * building matching paragraphs, runs, lists, tables, hyperlinks and images. writeResourceContents
 * is the entry point: it stores the target document, resets the inline stack and hands the body to
 * writeBody. From there writeBlockEntity, writeChild, writeFlowLeaf and writeFlowType dispatch on
 * node type and recurse through the children. Two pieces of shared state carry context down the
 * recursion: the inlines list holds the formatting containers enclosing the current text, and
 * indentation counts block-quote and list-item depth. Embedded rich text, embedded collections and
 * images are resolved against the repository, and a placeholder image is written when a target
 * can't be found.
 */
package com.ibm.rdm.ui.richtext.export.word;

import com.ibm.rdm.base.Element;
import com.ibm.rdm.baseline.ui.utils.BaselineUtil;
import com.ibm.rdm.client.api.Repository;
import com.ibm.rdm.collection.Artifact;
import com.ibm.rdm.collection.ArtifactCollection;
import com.ibm.rdm.collection.rdf.DocumentRoot;
import com.ibm.rdm.collection.ui.CollectionUIMessages;
import com.ibm.rdm.collection.ui.util.CollectionSnapshotUtil;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.linking.adapter.ILink;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.FetchProperties;
import com.ibm.rdm.repository.client.query.model.Query;
import com.ibm.rdm.repository.client.query.model.Results;
import com.ibm.rdm.repository.client.query.model.properties.QueryProperty;
import com.ibm.rdm.repository.client.query.model.properties.ResourceProperties;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.repository.client.utils.ProjectUtil;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.repository.client.utils.ResourceQueryUtil;
import com.ibm.rdm.repository.client.utils.ResourceUtil;
import com.ibm.rdm.richtext.model.AlignmentEnum;
import com.ibm.rdm.richtext.model.Anchor;
import com.ibm.rdm.richtext.model.BlockEntity;
import com.ibm.rdm.richtext.model.BlockQuote;
import com.ibm.rdm.richtext.model.Body;
import com.ibm.rdm.richtext.model.Bold;
import com.ibm.rdm.richtext.model.FlowContainer;
import com.ibm.rdm.richtext.model.FlowLeaf;
import com.ibm.rdm.richtext.model.FlowType;
import com.ibm.rdm.richtext.model.Heading1;
import com.ibm.rdm.richtext.model.Heading2;
import com.ibm.rdm.richtext.model.Heading3;
import com.ibm.rdm.richtext.model.Heading4;
import com.ibm.rdm.richtext.model.ImageType;
import com.ibm.rdm.richtext.model.InlineEntity;
import com.ibm.rdm.richtext.model.InlineMixedContainer;
import com.ibm.rdm.richtext.model.Italics;
import com.ibm.rdm.richtext.model.LineBreak;
import com.ibm.rdm.richtext.model.ListEntity;
import com.ibm.rdm.richtext.model.ListItem;
import com.ibm.rdm.richtext.model.OrderedList;
import com.ibm.rdm.richtext.model.Paragraph;
import com.ibm.rdm.richtext.model.RGBColor;
import com.ibm.rdm.richtext.model.Root;
import com.ibm.rdm.richtext.model.Span;
import com.ibm.rdm.richtext.model.StrikeThrough;
import com.ibm.rdm.richtext.model.Table;
import com.ibm.rdm.richtext.model.TableColumn;
import com.ibm.rdm.richtext.model.TableData;
import com.ibm.rdm.richtext.model.TableRow;
import com.ibm.rdm.richtext.model.TextRun;
import com.ibm.rdm.richtext.model.Underline;
import com.ibm.rdm.richtext.model.UnorderedList;
import com.ibm.rdm.richtext.model.ex.Embed;
import com.ibm.rdm.richtext.model.ex.EmbeddedCollection;
import com.ibm.rdm.richtext.model.ex.EmbeddedRichtext;
import com.ibm.rdm.ui.export.word.model.Break;
import com.ibm.rdm.ui.export.word.model.ContainerWordElement;
import com.ibm.rdm.ui.export.word.model.Hyperlink;
import com.ibm.rdm.ui.export.word.model.Image;
import com.ibm.rdm.ui.export.word.model.Run;
import com.ibm.rdm.ui.export.word.model.TableCell;
import com.ibm.rdm.ui.export.word.model.Text;
import com.ibm.rdm.ui.export.word.model.WordDocument;
import com.ibm.rdm.ui.export.word.provider.WordExportProvider;
import com.ibm.rdm.ui.export.word.writer.WordWriter;
import com.ibm.rdm.ui.image.internal.ImageService;
import com.ibm.rdm.ui.richtext.actions.RichTextActionIds;
import com.ibm.rdm.ui.richtext.ex.parts.RichTextLinksOutgoingHelper;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.graphics.ImageData;

public class RichTextDocWriter extends WordExportProvider 
{
	
	/**
	 * Carriage return that marks a soft line break inside a text run; writeTextRun splits on it
	 * and writeTextWithSoftReturns uses its first character.
	 */
	private static final String SOFT_RETURN = "\r";  //$NON-NLS-1$
	
	/**
	 * Target document, set by writeResourceContents. Top-level paragraphs, embedded names and
	 * embedded bodies are added here rather than to the current parent.
	 */
	private WordDocument document;
	
	/**
	 * Stack of enclosing inline formatting containers. writeInlineMixedContainer pushes and pops
	 * entries, and applyInlines copies all of them onto each new run. It is null until
	 * writeResourceContents runs.
	 */
	private List<InlineEntity> inlines;
	
	/**
	 * Current nesting depth from block quotes and list items, multiplied by 720 for paragraph and
	 * list-item indentation, so depth 2 gives 1440.
	 */
	private int indentation = 0;
	
	/**
	 * Pixel width above which a table's fixed column widths are converted to percentages in
	 * writeTableColumn.
	 */
	private static final int MAX_TABLE_SIZE = 600;

	/**
	 * Supplies a WordDocument whose writer is a RichTextWordWriter, so serialisation of the built
	 * model goes through that writer.
	 */
	protected WordDocument createWordDocument() {
		return new WordDocument(){
			protected WordWriter createWordWriter(PrintWriter writer) {
				return new RichTextWordWriter(writer);
			}
		};
	}
	
	/**
	 * Loads the entry's element through getElement and casts it to Root; a ClassCastException
	 * results if the element is not a Root.
	 */
	protected Body getRichTextBody(Entry entry){
		Root root = (Root) getElement(entry);
		return root.getBody();
	}
	
	/**
	 * Dispatches a block node to its writer through an instanceof chain, so only the first
	 * matching branch runs. Ordered lists pass style 16 and unordered lists pass 32. A TableData
	 * is handled here as a cell, while rows and columns arrive through writeFlowType. Anything
	 * else that adapts to Body has that body written at document level; other blocks produce
	 * nothing.
	 */
	protected void writeBlockEntity(BlockEntity entity, ContainerWordElement parent)
	{
		if(entity instanceof BlockQuote)
		{
			writeBlockQuote((BlockQuote) entity, parent);
		}
		else if(entity instanceof Heading1)
		{
			writeHeading((FlowContainer) entity, "Heading1", parent); //$NON-NLS-1$
		}
		else if(entity instanceof Heading2)
		{
			writeHeading((FlowContainer) entity, "Heading2", parent); //$NON-NLS-1$
		}
		else if(entity instanceof Heading3)
		{
			writeHeading((FlowContainer) entity, "Heading3", parent); //$NON-NLS-1$
		}
		else if(entity instanceof Heading4)
		{
			writeHeading((FlowContainer) entity, "Heading4", parent); //$NON-NLS-1$
		}
		else if(entity instanceof ListItem)
		{
			writeListItem((ListItem) entity, parent);
		}
		else if(entity instanceof OrderedList)
		{
			writeList((FlowContainer) entity, parent, 16);
		}
		else if(entity instanceof Paragraph)
		{
			writeParagraph((Paragraph) entity, parent);
		}
		else if(entity instanceof UnorderedList)
		{
			writeList((FlowContainer) entity, parent, 32);
		}
		else if(entity instanceof EmbeddedRichtext)
		{
			writeEmbeddedRichText((EmbeddedRichtext) entity, parent);
		}
		else if(entity instanceof Table){
			writeTable((Table)entity, parent);
		} 
		else if(entity instanceof TableData){
			writeTableCell((TableData)entity, parent);
		}	
		else if(entity instanceof IAdaptable)
		{
			Body body = ((IAdaptable)entity).getAdapter(Body.class);
			if(body != null)
			{
				writeBody(body);
			}
		}
	}
	
	/**
	 * Handles the flow types that writeChild could not place elsewhere; only table rows and
	 * columns produce output, and other types are dropped.
	 */
	protected void writeFlowType(FlowType flowType, ContainerWordElement parent)
	{
		if(flowType instanceof TableRow){
			writeTableRow((TableRow)flowType, parent);
		}else if(flowType instanceof TableColumn){
			writeTableColumn((TableColumn)flowType, parent);
		}
	}
	
	/**
	 * Writes an embedded rich text only when its URI parses as a URL and the resource exists; a
	 * malformed URI counts as missing and yields the not-found image named by the URI's last
	 * segment.
	 */
	protected void writeEmbeddedRichText(EmbeddedRichtext richText,
			ContainerWordElement parent)
	{
		boolean exists = false;
		
		try {
			URL url = new URL(richText.getUri().toString());
			exists = ResourceUtil.exists(url);
		} catch (MalformedURLException e) {
			exists = false;
		}
		
		if(exists)
		{
			Body body = richText.getBody();
			if(body != null)
			{
				// The name paragraph goes straight into the document, not into parent. It holds an
				// empty run using attribute 1, the value applyInline uses for Bold, followed by
				// the break and name run from writeEmbeddedName.
				if(options.isEmbedNames())
				{
					com.ibm.rdm.ui.export.word.model.Paragraph para = new com.ibm.rdm.ui.export.word.model.Paragraph(
							document);
					document.add(para);
					
					Run run = new Run(parent);
					run.setAttributes(1);
					para.add(run);
					writeEmbeddedName(richText.getUri(), para);
				}
				// writeBody always writes into the document, so embedded content lands at top
				// level whatever parent was passed.
				writeBody(body);
			}else if(richText instanceof EmbeddedCollection)
			{
				writeEmbeddedCollection((EmbeddedCollection) richText, parent);
			}
		}
		else
		{
			writeResourceNotFoundImage(parent, richText.getUri().lastSegment());
		}
	}
	
	/**
	 * Writes an embedded collection as a snapshot caption followed by a bulleted list of
	 * hyperlinks to its artifacts. Artifacts are resolved to the entry version matching the
	 * collection. When the collection has a project snapshot, artifacts absent from that baseline
	 * are drawn in gray and a disclaimer is added under the caption.
	 */
	protected void writeEmbeddedCollection(EmbeddedCollection embeddedCollection, ContainerWordElement parent)
	{
		if(options.isEmbedNames())
		{
			com.ibm.rdm.ui.export.word.model.Paragraph titlePara = new com.ibm.rdm.ui.export.word.model.Paragraph(
					document);
			document.add(titlePara);
			
			Run titleRun = new Run(parent);
			titleRun.setAttributes(1);
			titlePara.add(titleRun);
			writeEmbeddedName(embeddedCollection.getUri(), titlePara);
		}
		
		// Assumes the collection resource has at least one content object and that the first one
		// is a DocumentRoot.
		DocumentRoot root = (DocumentRoot) createResource(embeddedCollection.getUri()).getContents().get(0);
		ArtifactCollection collection = root.getRDF().getCollection();
		
		// Caption text used when there is no project snapshot; it is replaced by the baseline name
		// and creation date otherwise.
		String snapshotName = CollectionUIMessages.CollectionMessage_9;
		
		// Null artifacts and artifacts with no resolvable entry are skipped. Each kept artifact's
		// URI is also queued in missingUris, to be pruned below.
		List<Entry> artifactEntryList = new LinkedList<Entry>();
		List<String> missingUris = new LinkedList<String>();
		for(Artifact artifact : collection.getArtifacts())
		{
			if(artifact != null)
			{
				Entry artifactEntry = CollectionSnapshotUtil.getCorrectEntryVersion(collection, artifact.getUri().toString(), null);
				
				if(artifactEntry != null)
				{
					artifactEntryList.add(artifactEntry);
					missingUris.add(artifact.getUri().toString());
				}
			}
		}
		
		boolean showDisclaimer = false;
		// Without a project snapshot missingUris is cleared, so no hyperlink is drawn gray in
		// writeList. showDisclaimer stays false.
		if(collection.getProjectSnapshot() != null)
		{
			String snapshotUri = collection.getProjectSnapshot().getUri().toString();
			
			snapshotName = BaselineUtil.getBaselineNameAndCreationDateString(ProjectUtil.getInstance()
					.getProject(snapshotUri).getJFSProject(), snapshotUri);
			
			Repository repo =  RepositoryList.getInstance().findRepositoryForResource(snapshotUri).getJFSRepository();
			
			ResourceQueryUtil.ResourceQueryCriteria queryCriteria = ResourceQueryUtil.getInstance().newResourceQueryCriteria();
			queryCriteria.setEntryType(Entry.class);
			// The array is sized to missingUris, so the query asks the baseline for exactly the
			// collected artifact URIs.
			String[] uriArray = new String[missingUris.size()];
			queryCriteria.setUrls(missingUris.toArray(uriArray));
			
			String snapshot = snapshotUri.toString();
			Results queryResults = ResourceQueryUtil.getInstance().getResourcesInBaseline(repo, queryCriteria,
					snapshot, false, new Query[1]);
			// Every URI the baseline returns is removed; whatever remains is absent from the
			// snapshot. For example, with three artifacts of which two are in the baseline, one
			// URI remains and showDisclaimer becomes true.
			for(Entry entry : queryResults.getEntries())
			{
				missingUris.remove(entry.getUrl().toString());
			}
			
			showDisclaimer = !missingUris.isEmpty();
		}
		else
		{
			missingUris.clear();
		}
		
		com.ibm.rdm.ui.export.word.model.Paragraph snapshotPara = new com.ibm.rdm.ui.export.word.model.Paragraph(
				document);
		document.add(snapshotPara);
		
		Run snapshotRun = new Run(parent);
		snapshotPara.add(snapshotRun);
		
		Text snapshotNameText = new Text(snapshotPara, CollectionUIMessages.CollectionMessage_14 + ": " + snapshotName); //$NON-NLS-1$
		snapshotRun.add(snapshotNameText);
		
		// The disclaimer follows a text-wrapping break in the same run, so it appears on its own
		// line under the caption.
		if(showDisclaimer)
		{
			Text disclaimer = new Text(snapshotPara, CollectionUIMessages.SnapshotBar_ItemsNotInSnapshotDisclaimer1);
			Break lineBreak = new Break(document, "text-wrapping");
			snapshotRun.add(lineBreak);
			snapshotRun.add(disclaimer);
		}
		
		// Style 32 matches the value used for unordered rich-text lists; linked is true, so every
		// entry becomes a hyperlink.
		writeList(artifactEntryList, missingUris, 32, true, parent);
	}

	/**
	 * Resolves the entry to a URI, loads the resource and returns the text of its first content
	 * object. The resource must not be empty, and that object must be a rich-text ex DocumentRoot.
	 */
	public Element getElement(Entry entry)
	{
		URI uri = getURI(entry); 

		Resource resource = getResource(uri);

		com.ibm.rdm.richtext.model.ex.DocumentRoot docRoot = (com.ibm.rdm.richtext.model.ex.DocumentRoot) resource.getContents().get(0);

		return docRoot.getText();
	}
	
	/**
	 * Collects the links contained in the entry's rich-text body, starting from an empty map.
	 */
	public List<ILink> getOutgoingLinks(Entry entry) 
	{
		Body body = getRichTextBody(entry);
		return RichTextLinksOutgoingHelper.gatherLinks(body,
				new HashMap<>());
	}
	
	/**
	 * Adds one export list item to parent and writes the rich-text item's children into it.
	 * Paragraph children are flattened: their contents go straight into the item with no paragraph
	 * of their own.
	 */
	protected void writeListItem(ListItem richTextItem, ContainerWordElement parent)
	{
		com.ibm.rdm.ui.export.word.model.ListItem exportItem = new com.ibm.rdm.ui.export.word.model.ListItem(parent);
		
		exportItem.setIndentation(720 * indentation);
		parent.add(exportItem);
		
		//Find the nested list level
		int level = -1;
		FlowType richTextParent = richTextItem.getParent();
		while(richTextParent instanceof ListEntity){
			level++;
			richTextParent = richTextParent.getParent();
		}
		level = Math.min(level,8);
		exportItem.setLevel(level);
		
		// Raised only while children are written, so nested paragraphs and items indent one step
		// further; the decrement afterwards restores the depth for siblings.
		indentation++;
		
		List<FlowType> children = richTextItem.getChildren();
		for(int i=0;i<children.size();i++)
		{
			FlowType child = children.get(i);
			
			if(child instanceof Paragraph)
			{
				writeChildren(((FlowContainer) child).getChildren(), exportItem);
			}
			else
			{
				writeChild(child, exportItem);
			}
		}
		indentation--;
	}
	
	/**
	 * Adds an export table and writes every child into it. Column children must come before rows,
	 * because writeTableCell looks up sizes that writeTableColumn registers on this table.
	 */
	protected void writeTable(Table table, ContainerWordElement parent)
	{
		com.ibm.rdm.ui.export.word.model.Table exportItem = new com.ibm.rdm.ui.export.word.model.Table(parent);
		parent.add(exportItem);
		List<FlowType> children = table.getChildren();
		for(int i=0;i<children.size();i++)
		{
			FlowType child = children.get(i);
			writeChild(child, exportItem);
		}
	}
	
	protected void writeTableRow(TableRow tableRow, ContainerWordElement parent)
	{
		com.ibm.rdm.ui.export.word.model.TableRow exportItem = new 
			com.ibm.rdm.ui.export.word.model.TableRow(parent);
		parent.add(exportItem);
		List<FlowType> children = tableRow.getChildren();
		for(int i=0;i<children.size();i++)
		{
			FlowType child = children.get(i);
			writeChild(child, exportItem);
		}
	}
	
	/**
	 * Registers a column size on the parent, which must be the export Table (it is cast).
	 * Percentage columns keep their percentage. Fixed widths are converted when the whole table
	 * exceeds MAX_TABLE_SIZE: a column "200" in an 800-pixel table becomes 25.0 percent. Narrower
	 * tables keep the pixel width. A width that is not an integer string makes Integer.parseInt
	 * throw NumberFormatException.
	 */
	protected void writeTableColumn(TableColumn tableColumn, ContainerWordElement parent)
	{
		com.ibm.rdm.ui.export.word.model.TableColumn exportItem = null;
		if(tableColumn.isPercentageBased())
		{
			double percent = tableColumn.getPercentageWidth();
			exportItem = new com.ibm.rdm.ui.export.word.model.TableColumn(parent,percent);
			((com.ibm.rdm.ui.export.word.model.Table)parent).getColumnSizes().add(new 
					com.ibm.rdm.ui.export.word.model.TableColumn.ColumnSize(percent));
		}else{
			int tableWidth;
			if((tableWidth = tableColumn.getTable().calculatePixelWidth()) >  MAX_TABLE_SIZE)
			{
				double percent = ((double) Integer.parseInt(tableColumn.getWidth())/tableWidth * 100);
				exportItem = new com.ibm.rdm.ui.export.word.model.TableColumn(parent,percent);
				((com.ibm.rdm.ui.export.word.model.Table)parent).getColumnSizes().add(new 
						com.ibm.rdm.ui.export.word.model.TableColumn.ColumnSize(percent));
			}else{
				int pixelWidth = Integer.parseInt(tableColumn.getWidth());
				exportItem = new com.ibm.rdm.ui.export.word.model.TableColumn(parent,pixelWidth);
				((com.ibm.rdm.ui.export.word.model.Table)parent).getColumnSizes().add(new 
						com.ibm.rdm.ui.export.word.model.TableColumn.ColumnSize(pixelWidth));
			}
		}		
		parent.add(exportItem);
	}
	
	/**
	 * parent is the export row, and its parent is cast to the export Table so the cell can take
	 * the size registered for its column index together with its background color.
	 */
	protected void writeTableCell(TableData tableData, ContainerWordElement parent)
	{
		int columnIndex = tableData.getColumnIndex();
		com.ibm.rdm.ui.export.word.model.Table table =
			(com.ibm.rdm.ui.export.word.model.Table)parent.getParent();		
		com.ibm.rdm.ui.export.word.model.TableColumn.ColumnSize columnSize = table.getColumnSize(columnIndex);
		RGBColor bgColor = tableData.getBackgroundColor();
		TableCell exportItem = new TableCell(parent, columnSize, bgColor);
		parent.add(exportItem);
		List<FlowType> children = tableData.getChildren();
		for(int i=0;i<children.size();i++)
		{
			FlowType child = children.get(i);
			writeChild(child, exportItem);
		}
	}
	
	protected void writeChildren(List<FlowType> children, ContainerWordElement parent)
	{
		for(int i=0;i<children.size();i++)
		{
			FlowType child = children.get(i);
			writeChild(child, parent);
		}
	}
	
	/**
	 * If parent is already an export list, the rich-text list's children are appended to it and
	 * listStyle is ignored; nested lists therefore share one export list and are told apart only
	 * by item levels.
	 */
	protected void writeList(FlowContainer richTextList, ContainerWordElement parent, int listStyle)
	{
		com.ibm.rdm.ui.export.word.model.List exportList = null;
		if(parent instanceof com.ibm.rdm.ui.export.word.model.List)
		{
			exportList = (com.ibm.rdm.ui.export.word.model.List) parent;
		}else{
			exportList = new com.ibm.rdm.ui.export.word.model.List(parent,listStyle);
			parent.add(exportList);
		}
		writeChildren(richTextList.getChildren(), exportList);
	}
	
	/**
	 * Builds a list of artifact entries. In linked mode each non-null entry becomes a hyperlink
	 * labelled with its short name, wrapped in a gray run when its URL is in missingUris. In
	 * unlinked mode each entry becomes a plain item with its short name, and a null entry would
	 * throw. The list is added to parent only after all items are built.
	 */
	private void writeList(List<Entry> artifacts, List<String> missingUris, int type, boolean linked, ContainerWordElement parent)
	{
		com.ibm.rdm.ui.export.word.model.List artifactList = new com.ibm.rdm.ui.export.word.model.List(parent, type);
		
		for(Entry artifact : artifacts)
		{
			if(linked)
			{
				if(artifact != null)
				{
					com.ibm.rdm.ui.export.word.model.ListItem item = new com.ibm.rdm.ui.export.word.model.ListItem(
							artifactList);
					Hyperlink hyperLinkEle = new Hyperlink(item, 64, artifact.getUrl().toString(),
							artifact.getShortName());								
				
					if(missingUris.contains(artifact.getUrl().toString()))
					{
						Run run = new Run(item);
						run.setFontColor("GRAY");
						run.add(hyperLinkEle);
						item.add(run);
					}
					else
					{
						item.add(hyperLinkEle);
					}
					artifactList.add(item);
				}
			}
			else
			{
				artifactList.add(com.ibm.rdm.ui.export.word.model.ListItem.createSimpleListItem(artifactList,artifact.getShortName(), 0));
			}
		}
		
		parent.add(artifactList);
	}
	
	/**
	 * A block quote creates no element of its own; it only raises indentation by one step while
	 * its children are written into the same parent.
	 */
	protected void writeBlockQuote(BlockQuote container, ContainerWordElement parent)
	{
		indentation++;
		List<FlowType> children = container.getChildren();
		for(int i=0;i<children.size();i++)
		{
			writeChild(children.get(i), parent);
		}
		indentation--;
	}
	
	/**
	 * Writes each top-level child into the document. Every child must be a BlockEntity, since the
	 * cast throws ClassCastException otherwise.
	 */
	protected void writeBody(Body body)
	{
		EList<FlowType> children = body.getChildren();
		for(int i=0;i<children.size();i++)
		{
			BlockEntity block = (BlockEntity) children.get(i);
			writeBlockEntity(block, document);
		}
	}
	
	/**
	 * InlineMixedContainer is tested before BlockEntity, so a node matching both is treated as
	 * inline formatting. Leaves go to writeFlowLeaf, and anything else goes to writeFlowType.
	 */
	protected void writeChild(FlowType child, ContainerWordElement parent)
	{
		if(child instanceof InlineMixedContainer)
		{
			writeInlineMixedContainer((InlineMixedContainer) child, parent);
		}
		else if(child instanceof BlockEntity)
		{
			writeBlockEntity((BlockEntity) child, parent);
		}
		else if(child instanceof FlowLeaf)
		{
			writeFlowLeaf((FlowLeaf) child, parent);
		}else{
			writeFlowType(child, parent);
		}
	}
	
	/**
	 * Fetches the resource's name and MIME type and appends a text-wrapping break, then a run with
	 * attribute 1 whose text binds the MIME type's display name and the resource name into the
	 * message. A malformed URI makes the method write nothing at all.
	 */
	protected void writeEmbeddedName(URI uri, ContainerWordElement parent)
	{
		try
		{
			Entry entry = FetchProperties.fetch(new URL(uri.toString()), new NullProgressMonitor(), new QueryProperty[]{ResourceProperties.NAME, ResourceProperties.MIME_TYPE}); 
			String name = entry.getProperty(ResourceProperties.NAME);
			String mimeType = entry.getProperty(ResourceProperties.MIME_TYPE);
			String mimeTypeName = MimeTypeRegistry.findNameForMimeType(mimeType);
			
			Break brk = new Break(parent);
			brk.setType("text-wrapping");  //$NON-NLS-1$
			parent.add(brk);
			Run run = new Run(parent);
			run.setAttributes(1);
			parent.add(run);
			Text text = new Text(run, NLS.bind(Messages.RichTextDocWriter_Embedded_Name_With_Type,
					new String[]{mimeTypeName, name}));
			run.add(text);
		}
		catch(MalformedURLException e)
		{}
	}

	/**
	 * Only text runs, images and line breaks are written; other leaf types produce nothing.
	 */
	protected void writeFlowLeaf(FlowLeaf leaf, ContainerWordElement parent)
	{
		if(leaf instanceof TextRun)
		{
			writeTextRun((TextRun) leaf, parent);
		}
		else if(leaf instanceof ImageType)
		{
			writeImage((ImageType) leaf, parent);
		}
		else if(leaf instanceof LineBreak)
		{
			writeLineBreak(parent);
		}
	}
	
	/**
	 * Bold, italics, underline and strike-through add attributes 1, 2, 4 and 8, distinct powers of
	 * two, so nested formats combine on one run. A Span sets only the properties it defines:
	 * non-null colors, a positive font height and a non-null font name.
	 */
	protected void applyInline(Run run, InlineEntity inline)
	{
		if(inline instanceof Bold)
		{
			run.addAttribute(1);
		}
		else if(inline instanceof Italics)
		{
			run.addAttribute(2);
		}
		else if(inline instanceof Underline)
		{
			run.addAttribute(4);
		}
		else if(inline instanceof StrikeThrough)
		{
			run.addAttribute(8);
		}
		else if(inline instanceof Span)
		{
			Span span = (Span) inline;
			RGBColor color = span.getFontColor();
			if(color != null)
			{
				run.setFontColor(color.toString());
			}
			color = span.getBackgroundColor();
			if(color != null)
			{
				run.setBackgroundColor(color.toString());
			}
			
			int fontHeight = span.getFontHeight();
			if(fontHeight > 0)
			{
				run.setFontSize(fontHeight);
			}
			
			String fontFace = span.getFontName();
			if(fontFace != null)
			{
				run.setFontFace(fontFace);
			}
		}
	}
	
	/**
	 * Applies every inline on the stack in push order, outermost first, so for a Span inside
	 * another Span the inner one's settings are applied last.
	 */
	protected void applyInlines(Run run)
	{
		for(int i=0;i<inlines.size();i++)
		{
			InlineEntity inline = inlines.get(i);
			applyInline(run, inline);
		}
	}

	/**
	 * A run carrying the current inlines is always added first. When the text contains a soft
	 * return, that run stays empty and the text is written as separate runs by
	 * writeTextWithSoftReturns.
	 */
	protected void writeTextRun(TextRun textRun, ContainerWordElement parent)
	{
		Run run = new Run(parent);
		parent.add(run);
		applyInlines(run);
		
		if(textRun.getText().indexOf(SOFT_RETURN) != -1){
			writeTextWithSoftReturns(textRun.getText(), parent);
		}else{
			Text text = new Text(run, textRun.getText());
			run.add(text);
		}
	}
	
	/**
	 * The break sits inside a run that carries the current inlines, so it shares the surrounding
	 * formatting.
	 */
	protected void writeLineBreak(ContainerWordElement parent){
		Run run = new Run(parent);
		parent.add(run);
		applyInlines(run);
		Break brk = new Break(run);
		brk.setType("text-wrapping");  //$NON-NLS-1$
		run.add(brk);
	}
	
	/**
	 * Splits the text at each carriage return into one run per piece, with a text-wrapping break
	 * before every piece except the first. For "a\rb\rc" this gives runs "a", break+"b",
	 * break+"c". For "a\r" the remainder is empty, so a bare break is added to parent instead of a
	 * run.
	 */
	protected void writeTextWithSoftReturns(String string, ContainerWordElement parent){
		int index = -1;
		int count = 0;
		while((index = string.indexOf(SOFT_RETURN.charAt(0))) != -1){
			String subString = string.substring(0, index);
			Run run = new Run(parent);
			parent.add(run);
			applyInlines(run);
			if(count > 0)
			{
				Break brk = new Break(run);
				brk.setType("text-wrapping");  //$NON-NLS-1$
				run.add(brk);
			}
			
			Text text = new Text(run, subString);
			run.add(text);
			
			string = string.substring(index + 1, string.length());
			count++;
		}
		
		if(string.length() > 0)
		{
			Run run = new Run(parent);
			parent.add(run);
			
			// Here the break is added before applyInlines, unlike the loop, but it still comes
			// before the text in the same run.
			Break brk = new Break(run);
			brk.setType("text-wrapping");  //$NON-NLS-1$
			run.add(brk);
			
			applyInlines(run);
			Text text = new Text(run, string);
			run.add(text);
		}
		else
		{
			Break brk = new Break(parent);
			brk.setType("text-wrapping");  //$NON-NLS-1$
			parent.add(brk);
		}
	}
	
	/**
	 * If parent is already an export paragraph, that paragraph takes the heading style. A heading
	 * directly inside a rich-text list item is written into the item with no style. Otherwise a
	 * new aligned paragraph is added with the style.
	 */
	protected void writeHeading(FlowContainer container, String headingStyle, ContainerWordElement parent)
	{
		ContainerWordElement exportParent = null;
		if(parent instanceof com.ibm.rdm.ui.export.word.model.Paragraph)
		{
			exportParent = parent;
			((com.ibm.rdm.ui.export.word.model.Paragraph) exportParent).setStyleProperty(headingStyle);
		}else{
			//If this container is a list item,
			//ignore the heading and don't make a new element
			if(container.getParent() instanceof ListItem)
			{
				exportParent = parent;
			}else{
				exportParent = new com.ibm.rdm.ui.export.word.model.Paragraph(document);
				setAlignment((com.ibm.rdm.ui.export.word.model.Paragraph)exportParent,(BlockEntity)container);
				parent.add(exportParent);
				((com.ibm.rdm.ui.export.word.model.Paragraph) exportParent).setStyleProperty(headingStyle);
			}
		}
		
		List<FlowType> children = container.getChildren();
		for(int i=0;i<children.size();i++)
		{
			writeChild(children.get(i), exportParent);
		}
	}
	
	/**
	 * The image counts as present when its URI parses as a URL and either the repository resource
	 * exists or isExternalURI accepts it. Plain images get their descriptor by adapting the URL.
	 * Embeds optionally get a name, then always get a break, and are loaded full size from the
	 * image service. A missing descriptor or missing image data falls back to the not-found image.
	 */
	protected void writeImage(ImageType imageType, ContainerWordElement parent)
	{
		URI uri = imageType.getUri();
		boolean exists = false;

		URL url = null;
		try {
			url = new URL(uri.toString());
			exists = ResourceUtil.exists(url) || isExternalURI(uri);
		} catch (MalformedURLException e) {
			exists = false;
		}
		
		if (exists)
		{
			ImageDescriptor desc = null;

			if (!(imageType instanceof Embed)) {
				desc = (ImageDescriptor) Platform.getAdapterManager()
						.loadAdapter(url, ImageDescriptor.class.getName());
			} else {
				if(options.isEmbedNames())
				{
					writeEmbeddedName(imageType.getUri(), parent);
				}
				Break brk = new Break(parent);
				brk.setType("text-wrapping");  //$NON-NLS-1$
				parent.add(brk);
				try {
					desc = ImageService.getService().getFullsizeImage(
							imageType.getUri());

					// One retry: when the first lookup returns null, the service is flushed and
					// asked again before giving up.
					if (desc == null) {
						ImageService.getService().flush();
						desc = ImageService.getService().getFullsizeImage(
								imageType.getUri());
					}
				} catch (IllegalAccessException e) {
					// Only logged; desc stays null, so the not-found image is written below.
					RDMPlatform.log("com.ibm.rdm.ui.richtext.export.word", e);
				}
			}

			ImageData imageData = desc == null ? null : desc.getImageData();
			if (imageData == null) {
				writeResourceNotFoundImage(parent, imageType.getUri()
						.lastSegment());
			} else {
				Image image = new Image(parent, imageType.getUri()
						.lastSegment(), imageData);

				// Width and height are copied only when positive, so zero or negative values leave
				// the image's own dimensions.
				if (imageType.getWidth() > 0) {
					image.setWidth(imageType.getWidth());
				}
				if (imageType.getHeight() > 0) {
					image.setHeight(imageType.getHeight());
				}

				parent.add(image);
			}
		}
		else
		{
			writeResourceNotFoundImage(parent, imageType.getUri().lastSegment());
		}
	}
	
	/**
	 * Places the not-found icon in parent when parent is a paragraph, otherwise in a new paragraph
	 * added to parent; the image is labelled with the given name.
	 */
	protected void writeResourceNotFoundImage(ContainerWordElement parent, String name)
	{
		com.ibm.rdm.ui.export.word.model.Paragraph exportParagraph = null;
		if(parent instanceof com.ibm.rdm.ui.export.word.model.Paragraph)
		{
			exportParagraph = (com.ibm.rdm.ui.export.word.model.Paragraph) parent;
		}else{
			exportParagraph = new com.ibm.rdm.ui.export.word.model.Paragraph(parent);
			parent.add(exportParagraph);
		}
		
		ImageDescriptor desc = RichTextActionIds.ICON_IMAGE_NOT_FOUND;
		Image image = new Image(parent, name, desc.getImageData());
		exportParagraph.add(image);
	}
	
	/**
	 * An anchor with children becomes a hyperlink to its href, holding the written children, and
	 * is not pushed onto the inline stack. Every other container, including an anchor with no
	 * children, is cast to InlineEntity and kept on the stack only while its children are written,
	 * so text inside picks up its formatting.
	 */
	protected void writeInlineMixedContainer(InlineMixedContainer inline, ContainerWordElement element)
	{
		if(inline instanceof Anchor)
		{
			Anchor anchor = (Anchor) inline;
			if(anchor.getChildren().size() > 0)
			{
				URI uri = anchor.getHref();
				Hyperlink link = new Hyperlink(element, 64, uri.toString(), null);
				element.add(link);
				List<FlowType> children = inline.getChildren();
				for(int i=0;i<children.size();i++)
				{
					writeChild(children.get(i), link);
				}
				return;
			}
		}
		
		inlines.add((InlineEntity) inline);
		List<FlowType> children = inline.getChildren();
		for(int i=0;i<children.size();i++)
		{
			writeChild(children.get(i), element);
		}
		// remove drops the first equal entry. This pairs with the add above, provided the children
		// leave the stack as they found it.
		inlines.remove(inline);
	}
	
	/**
	 * Reuses parent when it is already an export paragraph, so alignment is then not reapplied.
	 * Otherwise a new paragraph is aligned and added. In both cases the indentation is set from
	 * the current depth.
	 */
	protected void writeParagraph(Paragraph paragraph, ContainerWordElement parent){
		com.ibm.rdm.ui.export.word.model.Paragraph exportParagraph = null;
		if(parent instanceof com.ibm.rdm.ui.export.word.model.Paragraph){
			exportParagraph = (com.ibm.rdm.ui.export.word.model.Paragraph)parent;
		}else{
			exportParagraph = new com.ibm.rdm.ui.export.word.model.Paragraph(document);
			setAlignment(exportParagraph, paragraph);
			parent.add(exportParagraph);
		}
		
		exportParagraph.setIndentation(720 * indentation);
		EList<FlowType> children = paragraph.getChildren();
		for(int i = 0;i<children.size();i++)
		{
			writeChild(children.get(i), exportParagraph);
		}
	}
	
	/**
	 * A null alignment leaves the paragraph untouched. Value 2 maps to right, 0 to center, and
	 * every other value to left.
	 */
	protected void setAlignment(com.ibm.rdm.ui.export.word.model.Paragraph paragraph, BlockEntity block){
		AlignmentEnum alignEnum = block.getAlignment();
		if(alignEnum == null){
			return;
		}
		String alignment = null;
		switch(alignEnum.getValue()){
			case 2:
				alignment = "right"; //$NON-NLS-1$
				break;
			case 0:
				alignment = "center"; //$NON-NLS-1$
				break;
			default:
				alignment = "left"; //$NON-NLS-1$
		}
		
		paragraph.setAlignment(alignment);
	}

	/**
	 * Must run before the other write methods: it binds the target document and gives the inline
	 * stack a fresh empty list, without which applyInlines would fail on a null list.
	 */
	public void writeResourceContents(Entry entry, WordDocument document, IProgressMonitor monitor) 
	{
		this.document = document;
		this.inlines = new ArrayList<InlineEntity>();
		
		Body body = getRichTextBody(entry);
		writeBody(body);
	}
	
	/**
	 * Returns false for a null URI and true for a relative one. An absolute URI counts as internal
	 * when some repository has the same authority and first path segment, compared
	 * case-insensitively, or when an available repository recognises its URL as a project or
	 * baseline URL. A URI with no segments, or one matched by no repository, is external.
	 */
	public static boolean isExternalURI(URI uri)
	{
		if(uri == null)
			return false;
		
		if(!uri.hasAbsolutePath())
			return true;
		
		URL url = null;
		try
		{
			// A malformed URI leaves url null; the authority check still runs, but the project and
			// baseline test is skipped.
			url = new URL(uri.toString());
		}
		catch (MalformedURLException e) {
		}
		
		if(uri.segmentCount() > 0) {
			String contextRoot = uri.segment(0);
			String authority = uri.authority();
			
			List<com.ibm.rdm.repository.client.Repository> repositories = RepositoryList.getInstance().getRepositories();
			for(int i = 0; i < repositories.size(); i++)
			{
			
				com.ibm.rdm.repository.client.Repository repository = repositories.get(i);
				URI repoURI = URI.createURI(repository.getUrl().toString());
				// Repositories whose URL has no path segment can never match and are passed over.
				if(repoURI.segmentCount() > 0)
				{
					String repoContextRoot = repoURI.segment(0);
					try
					{
						if((repoURI.authority() != null && repoURI.authority().equalsIgnoreCase(authority)) && (repoContextRoot.equalsIgnoreCase(contextRoot)))
							return false;
						else if(url != null && repository.isAvailable() && 
								(repository.isProjectURL(url) || repository.isBaselineUrl(url.toString())))
						{
							return false;
						}
					}catch(RuntimeException e)
					{
						//A protected repository can throw a RuntimeException caused by an
						//IOException (e.g. "401 Unauthorized"), so ignore those.
						//Any other exception types are rethrown
						if(!(e.getCause() instanceof IOException))
						{
							// Only exceptions whose cause is an IOException are swallowed, which
							// skips that repository; any other RuntimeException aborts the check.
							throw e;
						}
					}
				}
				
			}
			return true;
		}
		return true;
	}
}

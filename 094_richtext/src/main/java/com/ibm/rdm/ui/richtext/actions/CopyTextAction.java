/*
 * Copies the current text selection to the system clipboard in three formats at once: the
 * SmartCopier's model copy for rich-text pasting, plain text with blocks separated by the platform
 * line separator, and an HTML fragment. The HTML is made by wrapping the copied block in a Body,
 * saving it through an EMF XML resource into a string, and cutting out what lies between the body
 * tags. Subclasses can change the copier through createCopier and the HTML body through
 * getHtmlBody. The action is enabled only while a non-empty selection exists.
 */
package com.ibm.rdm.ui.richtext.actions;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.gef.text.SelectionRange;
import com.ibm.rdm.gef.text.TextEditPart;
import com.ibm.rdm.richtext.model.BlockEntity;
import com.ibm.rdm.richtext.model.Body;
import com.ibm.rdm.richtext.model.DocumentRoot;
import com.ibm.rdm.richtext.model.FlowContainer;
import com.ibm.rdm.richtext.model.FlowLeaf;
import com.ibm.rdm.richtext.model.Paragraph;
import com.ibm.rdm.richtext.model.RichtextFactory;
import com.ibm.rdm.richtext.model.Root;
import com.ibm.rdm.richtext.model.TableRow;
import com.ibm.rdm.ui.richtext.Messages;
import com.ibm.rdm.ui.richtext.RichTextTransfer;
import com.ibm.rdm.ui.richtext.commands.CopyContents;
import com.ibm.rdm.ui.richtext.commands.SmartCopier;

import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.emf.ecore.xmi.impl.XMLResourceImpl;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.HTMLTransfer;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;

public class CopyTextAction extends SelectionRangeAction {

	public CopyTextAction(IWorkbenchPart part) {
		super(part);
	}

	protected void init() {
		setText(Messages.CopyTextAction_Copy_Text); 
		setToolTipText(Messages.CopyTextAction_Copy_Tip); 
		setId(ActionFactory.COPY.getId());
		ISharedImages sharedImages = PlatformUI.getWorkbench().getSharedImages();
		setImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_COPY));
		setDisabledImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_COPY_DISABLED));

	}
	
	public void run() {
		SelectionRange range = this.getSelectionRange();
		String separator = System.getProperty("line.separator"); //$NON-NLS-1$
		String plainText = getSelectedText(range,separator);

		// The casts assume both ends of the selection sit on parts whose model is a leaf.
		FlowLeaf begin = (FlowLeaf)range.begin.part.getModel();
		FlowLeaf end = (FlowLeaf)range.end.part.getModel();

		SmartCopier copier = createCopier(begin, range.begin.offset, end, range.end.offset);
		CopyContents contents = copier.copy();
		
		// The copier is reused. The first copy keeps its default block setting for the rich-text
		// transfer, and a second copy, made after setRequiresBlock(false), supplies the full block
		// for the HTML.
		copier.setRequiresBlock(false);
		String htmlText = getTextAsHtml(copier.copy().getFullBlock(), this);
		
		// Each data object is paired with the transfer at the same index, so the two arrays must
		// keep the same order; the clipboard is disposed as soon as the contents are set.
		Clipboard clipboard = new Clipboard(null);
		clipboard.setContents(new Object[] { contents, plainText, htmlText }, new Transfer[] { RichTextTransfer.getInstance(),
				TextTransfer.getInstance(), HTMLTransfer.getInstance() });
		clipboard.dispose();
	}
	
	protected SmartCopier createCopier(FlowLeaf begin, int beginOffset, FlowLeaf end, int endOffset) {
		return new SmartCopier(begin, beginOffset, end, endOffset);
	}
	
	protected boolean calculateEnabled() {
		SelectionRange range = this.getSelectionRange();
		if (range == null || range.isEmpty()) {
			return false;
		}
		return true;
	}

	
	/**
	 * A selection inside one part is a plain substring between the two offsets. Otherwise the leaf
	 * parts are walked and the delimiter is added each time the containing block changes; the
	 * first leaf is cut from the begin offset and the last leaf up to the end offset. Example:
	 * leaf "abc" in block A and leaf "def" in block B, with begin offset 1 and end offset 2, give
	 * "bc" + delimiter + "de".
	 */
	public static String getSelectedText(SelectionRange range, String blockDelimiter) {
		
		if (range.isEmpty())
			return ""; //$NON-NLS-1$
		if (range.begin.part == range.end.part)
			return ((FlowLeaf) range.begin.part.getModel()).getText().substring(range.begin.offset, range.end.offset);

		StringBuilder buffer = new StringBuilder();
		List<TextEditPart> leafParts = range.getLeafParts();

		FlowContainer block = null;

		for (int i = 0; i < leafParts.size(); ++i) {
			// Parts whose model is not a leaf are skipped, but they still count in i, so the first
			// and last trimming is based on positions in the full part list.
			if (leafParts.get(i).getModel() instanceof FlowLeaf) {

				FlowLeaf leaf = (FlowLeaf) leafParts.get(i).getModel();
				if (block == null)
					block = leaf.getContainingBlock();
				else if (block != leaf.getContainingBlock()) {
					buffer.append(blockDelimiter);
					block = leaf.getContainingBlock();
				}
				if (i == 0)
					buffer.append(leaf.getText().substring(range.begin.offset, leaf.size()));
				else if (i == leafParts.size() - 1)
					buffer.append(leaf.getText().substring(0, range.end.offset));
				else
					buffer.append(leaf.getText());
			}
		}
		return buffer.toString();
	}
	
	/**
	 * Passes no action, so the static getHtmlContents builds the body and no subclass rewrite is
	 * applied.
	 */
	public static String getTextAsHtml(FlowContainer fullBlock) {
		return getTextAsHtml(fullBlock, null);
	}

	/**
	 * With an action, its getHtmlBody builds the body, so a subclass's rewrite of the copied
	 * content reaches the HTML; without one, getHtmlContents does.
	 */
	protected static String getTextAsHtml(FlowContainer fullBlock, CopyTextAction action) {

		// A lone table row is placed inside a newly created table so that it is written out with a
		// table around it.
		if (fullBlock instanceof TableRow) {

			FlowContainer table = RichtextFactory.eINSTANCE.createTable();
			table.getChildren().add(fullBlock);
			fullBlock = table;
		}
		Body body = action != null ? action.getHtmlBody(fullBlock) : getHtmlContents(fullBlock);

		StringWriter writer = new StringWriter();

		DocumentRoot docRoot = RichtextFactory.eINSTANCE.createDocumentRoot();

		// Mapping the empty prefix makes the HTML 4.0 namespace the default, so elements are
		// written without a prefix.
		docRoot.getXMLNSPrefixMap().put("", "http://www.w3.org/TR/REC-html40"); //$NON-NLS-1$ //$NON-NLS-2$

		Root html = RichtextFactory.eINSTANCE.createRoot();
		html.setBody(body);
		docRoot.setHtml(html);
		XMLResource xmlResource = new XMLResourceImpl();
		xmlResource.getContents().add(docRoot);
		// The resource gets a file URI, but save writes only to the StringWriter and never to that
		// file.
		xmlResource.setURI(URI.createFileURI("C://dummy")); //$NON-NLS-1$

		// No XML declaration, UTF-8 encoding, lines wrapped at 80 columns, and extended metadata
		// so the model's XML element names are used.
		Map<String, Object> options = new HashMap<String, Object>();
		options.put(XMLResource.OPTION_DECLARE_XML, Boolean.FALSE);
		options.put(XMLResource.OPTION_ENCODING, "UTF-8"); //$NON-NLS-1$
		options.put(XMLResource.OPTION_LINE_WIDTH, 80);
		options.put(XMLResource.OPTION_EXTENDED_META_DATA, Boolean.TRUE);

		try {
			xmlResource.save(writer, options);
		} catch (IOException e) {
			RDMPlatform.log("com.ibm.rdm.ui.richtext", e); //$NON-NLS-1$

		}

		String fullHtml = writer.toString();

		// Start is the first '<' after the opening body tag, and end is the last '>' before the
		// closing one. Example: "<html><body><p>x</p></body></html>" gives prefix 6, start 12 and
		// end 19, which returns "<p>x</p>".
		int prefix = fullHtml.indexOf("<body>"); //$NON-NLS-1$

		int start = fullHtml.indexOf("<", prefix + 1); //$NON-NLS-1$
		int suffix = fullHtml.indexOf("</body>"); //$NON-NLS-1$
		int end = fullHtml.lastIndexOf(">", suffix); //$NON-NLS-1$
		return fullHtml.substring(start, end + 1);
	}

	/**
	 * A Body is used as it is. Anything else goes into a new Body, and it is first wrapped in a
	 * Paragraph if the Body refuses it as a child.
	 */
	protected static Body getHtmlContents(FlowContainer container) {
		Body body = null;
		if (container instanceof Body) {
			body = (Body) container;
		} else {
			body = RichtextFactory.eINSTANCE.createBody();
			// wrap in paragraph if necessary
			if (!body.acceptsChild(container)) {
				Paragraph para = RichtextFactory.eINSTANCE.createParagraph();

				// A block entity contributes only its children to the paragraph, so its own block
				// type is lost; any other container becomes a single child of the paragraph.
				if (!(container instanceof BlockEntity)) {
					para.getChildren().add(container);
				} else {
					para.getChildren().addAll(container.getChildren());
				}

				container = para;

			}

			body.getChildren().add(container);
		}
		return body;
	}	

	/**
	 * The body of this action's HTML copy; subclasses that rewrite the copied content override it.
	 */
	protected Body getHtmlBody(FlowContainer container) {
		return getHtmlContents(container);
	}
	
	
	
	

	
	
	
	
	
	/**
	 * Reports true because copying does not change the model.
	 */
	public boolean supportsReadOnly() {
		return true;
	}

}

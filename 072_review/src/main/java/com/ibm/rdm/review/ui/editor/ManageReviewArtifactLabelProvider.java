package com.ibm.rdm.review.ui.editor;

import com.ibm.icu.text.DateFormat;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.repository.client.utils.ResourceUtil;
import com.ibm.rdm.review.model.ArtifactInfo;
import com.ibm.rdm.review.model.ClientSideReview;
import com.ibm.rdm.review.ui.Messages;
import com.ibm.rdm.ui.utils.DocumentUtil;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.jface.viewers.StyledCellLabelProvider;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

/**
 * Labels of the artifacts table of the manage section: the artifact name with the icon of its
 * content type, the version under review (its date once a revision is captured, else "Live"), and
 * the share of participants who have given it a result.
 */
public class ManageReviewArtifactLabelProvider extends StyledCellLabelProvider {

	/** The key of the row's editor that holds its progress widget (one per row, kept on the row). */
	private static final String PROGRESS_EDITOR = "progressEditor"; //$NON-NLS-1$

	private ClientSideReview review;
	private Table table;
	private ResourceManager resourceManager;

	public ManageReviewArtifactLabelProvider(ClientSideReview review, Table table, ResourceManager resourceManager) {
		this.review = review;
		this.table = table;
		this.resourceManager = resourceManager;
	}

	@Override
	public void update(ViewerCell cell) {
		Object element = cell.getElement();
		if (element instanceof ArtifactInfo) {
			ArtifactInfo artifact = (ArtifactInfo) element;
			switch (cell.getColumnIndex()) {
			case 0:
				cell.setText(artifact.getName());
				ImageDescriptor icon = getIcon(artifact.getContentType());
				// The image comes from the resource manager, so it is released with the manager
				// rather than per cell.
				if (icon != null)
					cell.setImage(resourceManager.createImage(icon));
				break;
			case 1:
				cell.setText(getVersionText(artifact));
				break;
			case 2:
				updateProgressCell(cell, artifact);
				// Returns before super.update, because this column shows a widget rather than cell
				// text.
				return;
			}
		}
		// Other elements and columns get nothing set here but still pass through super.update.
		super.update(cell);
	}

	/**
	 * The date of the captured revision; an artifact whose URI is no revision is reviewed live.
	 */
	protected String getVersionText(ArtifactInfo artifact) {
		// Shows Live when the URI is missing, is not a revision, or has no date, so a revision
		// without a date still reads Live.
		if (artifact.getURI() == null || !ResourceUtil.isRevision(artifact.getURI()) || artifact.getLastModifiedDate() == null)
			return Messages.ManageReviewArtifactLabelProvider_Live;
		// Medium date and time in the default locale.
		return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(artifact.getLastModifiedDate());
	}

	private ImageDescriptor getIcon(String contentType) {
		if (contentType == null)
			return null;
		String extension = MimeTypeRegistry.findExtensionForMimeType(contentType);
		// The second argument is built as a file name: extension pdf gives a.pdf, and an unknown
		// type gives an empty string.
		return DocumentUtil.lookupImageDescriptor(contentType, extension == null ? "" : "a." + extension); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private void updateProgressCell(ViewerCell cell, ArtifactInfo artifact) {
		TableItem item = (TableItem) cell.getItem();
		// There is one editor per row, stored on the item; the first update creates it and later
		// updates reuse it.
		TableEditor editor = (TableEditor) item.getData(PROGRESS_EDITOR);
		if (editor == null) {
			final TableEditor itemEditor = new TableEditor(table);
			// Stretches the widget to the full cell width.
			itemEditor.grabHorizontal = true;
			item.setData(PROGRESS_EDITOR, itemEditor);
			// The progress widget's parent is the table, not the row, so disposing the row alone
			// would leave it behind; this listener disposes the widget and the editor with the
			// row.
			item.addDisposeListener(new DisposeListener() {
				public void widgetDisposed(DisposeEvent e) {
					itemEditor.getEditor().dispose();
					itemEditor.dispose();
				}
			});
			editor = itemEditor;
		} else
			editor.getEditor().dispose();
		// Column 2 is the progress column handled in update.
		editor.setEditor(new IndividualArtifactProgressComposite(table, resourceManager, review, artifact), item, 2);
	}
}

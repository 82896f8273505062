/*
 * A graphical edit part lists query results as EntryGroupPart children, with a loading label until
 * results arrive and a header row above non-empty results. refreshChildren does not rebuild
 * children: it sets a wait cursor and schedules the query. handleQueryFinish later stores the
 * ResultSet and runs the real GEF refresh through superRefreshChildren, which also clears the
 * cursor. On activation the header gets a bold variant of the figure font, allocated from a local
 * resource manager.
 */
package com.ibm.rdm.ui.search.editparts;

import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.query.ResultSet;
import com.ibm.rdm.repository.client.query.XQuery;
import com.ibm.rdm.repository.client.query.model.EntryGroup;
import com.ibm.rdm.tag.FolderTag;
import com.ibm.rdm.ui.search.RDMUISearchMessages;
import com.ibm.rdm.ui.search.figures.ArtifactControlListEvent;
import com.ibm.rdm.ui.search.figures.EntryHeaderFigure;

import java.util.Collections;
import java.util.List;

import org.eclipse.draw2d.Cursors;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.jface.resource.DeviceResourceException;
import org.eclipse.jface.resource.FontDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Display;

public class SearchContentsPart extends AbstractGraphicalEditPart implements
		EditPart {

	protected ResultSet results;
	protected XQuery query;
	/**
	 * Created in createFigure, once a viewer is reachable through the parent.
	 */
	protected EntryHeaderFigure headerFigure;
	/**
	 * Added in createFigure and removed by the first handleQueryFinish that runs while the part is
	 * active.
	 */
	protected Label loadingFigure = new Label(RDMUISearchMessages.Loading);
	private LocalResourceManager resourceManger = new LocalResourceManager(
			JFaceResources.getResources());
	private ArtifactControlListEvent.GroupBy groupBy;

	/**
	 * The query exists from construction on; createQuery keeps one already present.
	 */
	public SearchContentsPart(Object model, ArtifactControlListEvent.GroupBy groupBy) {
		setModel(model);
		this.groupBy = groupBy;
		createQuery();
	}

	protected void createQuery() {
		if (query == null) {
			query = new XQuery();
		}

	}

	protected void handleQueryFinish(ResultSet results) {
		// Results that arrive after deactivation are dropped.
		if (isActive()) {
			this.results = results;
			// results must be assigned before this call, because getModelChildren reads it during
			// the refresh.
			superRefreshChildren();
			if (getFigure().getChildren().contains(loadingFigure)) {
				getFigure().remove(loadingFigure);
			}
			// The header is removed and, for non-empty results, re-added at index 0 so it always
			// stays first; an empty result shows neither the loading label nor the header.
			if (getFigure().getChildren().contains(headerFigure)) {
				getFigure().remove(headerFigure);
			}
			if (results.getEntries().size() > 0)
				getFigure().add(headerFigure, 0);
		}
	}

	protected EditPart createChild(Object model) {
		return new EntryGroupPart((EntryGroup) model, groupBy);
	}

	protected void createEditPolicies() {
	}

	protected IFigure createFigure() {
		// The header is always built with type grouping, whatever groupBy this part holds.
		headerFigure = new EntryHeaderFigure(
				ArtifactControlListEvent.GroupBy.type, null, getViewer()
						.getResourceManager());
		Figure fig = new Figure();
		ToolbarLayout toolbarLayout = new ToolbarLayout();
		toolbarLayout.setStretchMinorAxis(true);
		toolbarLayout.setSpacing(2);
		fig.setLayoutManager(toolbarLayout);
		fig.setBorder(new MarginBorder(5, 5, 5, 5));
		fig.add(loadingFigure);
		return fig;
	}

	@SuppressWarnings("unchecked")
	protected List getModelChildren() {
		// Null groups give no children, but results itself must already be set.
		if (results.getGroups() == null) {
			return Collections.emptyList();
		}
		return results.getGroups();
	}

	@Override
	public void activate() {
		// applyFont runs before super.activate, and its getFigure() call builds the figure and
		// header if they don't exist yet.
		applyFont();
		super.activate();
	}

	private void applyFont() {
		// The bold variant keeps the first font data's name and height and ORs SWT.BOLD into the
		// style, so an italic 9-point font becomes bold italic 9-point.
		FontData fd = getFigure().getFont().getFontData()[0];
		FontData boldData = new FontData(fd.getName(), fd.getHeight(), fd
				.getStyle() | SWT.BOLD);
		FontDescriptor fontdesc = FontDescriptor.createFrom(boldData);
		Font boldFont = null;
		if (fontdesc != null) {
			resourceManger.destroyFont(fontdesc);
			fontdesc = null;
		}
		if (boldData != null) {
			fontdesc = FontDescriptor.createFrom(boldData);
			try {
				boldFont = resourceManger.createFont(fontdesc);
				headerFigure.setFont(boldFont);
			} catch (DeviceResourceException e) {
				// the header keeps its current font
			}
		}

	}

	@Override
	protected void refreshChildren() {
		// The cursor change is posted to the UI thread; children are rebuilt only once the query
		// finishes.
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				getFigure().setCursor(Cursors.WAIT);
			}
		});
		query.schedule();
	}

	public void setSelected(int value) {
		super.setSelected(value);
	}

	protected void superRefreshChildren() {
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				getFigure().setCursor(null);
			}
		});
		// Runs the real GEF reconciliation against getModelChildren().
		super.refreshChildren();
	}

	public Object getAdapter(Class adapter) {
		if (adapter == FolderTag.class) {
			return getModel();
		}
		return super.getAdapter(adapter);
	}

	public Project getProjectModel() {
		// The cast succeeds only when the model is a Project or null.
		return (Project) super.getModel();
	}
}

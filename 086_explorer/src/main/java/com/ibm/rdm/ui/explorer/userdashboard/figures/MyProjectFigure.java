/*
 * Draws one project in the My Projects list as a clickable name that opens the project editor,
 * with three recent-activity counts shown either inline or in a tooltip. The constructor registers
 * a listener on the shared UserDashboardSettings singleton and builds the form for the current
 * display state. When that state changes, changeDisplay removes all children and rebuilds them
 * with createLess or createMore. dispose unregisters the listener; until it runs, the singleton
 * keeps a reference to this figure through that listener.
 */
package com.ibm.rdm.ui.explorer.userdashboard.figures;

import com.ibm.rdm.ui.explorer.ExplorerMessages;
import com.ibm.rdm.ui.explorer.figures.HyperlinkLabel;
import com.ibm.rdm.ui.explorer.icons.Icons;
import com.ibm.rdm.ui.explorer.userdashboard.UserDashboardColorConstants;
import com.ibm.rdm.ui.explorer.userdashboard.UserDashboardSettings;
import com.ibm.rdm.ui.explorer.userdashboard.UserDashboardSettings.DisplayStateListener;
import com.ibm.rdm.ui.explorer.userdashboard.UserDashboardSettings.MyProjectsDisplayState;
import com.ibm.rdm.ui.explorer.userdashboard.editparts.MyProjectsInfo;
import com.ibm.rdm.ui.gef.editor.input.EditorInputHelper;

import org.eclipse.draw2d.ActionEvent;
import org.eclipse.draw2d.ActionListener;
import org.eclipse.draw2d.Border;
import org.eclipse.draw2d.Clickable;
import org.eclipse.draw2d.Cursors;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.graphics.Font;

public class MyProjectFigure extends Figure {

	/**
	 * Holds the state the children were last built for; changeDisplay compares against it to skip
	 * rebuilds.
	 */
	private MyProjectsDisplayState displayState;

	private MyProjectsInfo project;

	private Font boldFont;
	
	private ResourceManager manager;

	/**
	 * Called whenever the shared My Projects display state changes; the cast expects the settings
	 * to pass a MyProjectsDisplayState.
	 */
	private DisplayStateListener displayStateListener = new DisplayStateListener() {
		public void displayStateChanged(Object newValue) {
			changeDisplay((MyProjectsDisplayState) newValue);
		}
	};

	public MyProjectFigure(MyProjectsInfo project, ResourceManager manager, Font boldFont) {
		this.project = project;
		this.manager = manager;
		this.boldFont = boldFont;
		UserDashboardSettings.getInstance().addMyProjectsStateListener(displayStateListener);
		displayState = UserDashboardSettings.getInstance().getMyProjectsDisplayState();
		ToolbarLayout layout = new ToolbarLayout();
		layout.setSpacing(1);
		setLayoutManager(layout);
		// The comparison is made on the LESS constant, so any other value, including null, builds
		// the expanded form.
		if (MyProjectsDisplayState.LESS.equals(displayState)) {
			createLess();
		}
		else {
			createMore();
		}

	}

	/**
	 * Expanded form: the project link, with the same 19-pixel left margin that createLess gives
	 * names without an icon, followed by the three counts shown inline.
	 */
	protected void createMore() {

		HyperlinkLabel label = new HyperlinkLabel(project.getProjectName());

		label.setLabelAlignment(PositionConstants.LEFT);
		label.setBorder(new MarginBorder(0, 19, 0, 0));
		Clickable projectHyperlink = new Clickable(label);
		projectHyperlink.setCursor(Cursors.HAND);
		projectHyperlink.setRequestFocusEnabled(false);
		projectHyperlink.setFocusTraversable(false);
		projectHyperlink.setRolloverEnabled(true);
		projectHyperlink.setFont(boldFont);
		projectHyperlink.setForegroundColor(manager.createColor(UserDashboardColorConstants.GETTING_STARTED_ADD_REPO_LABEL));
		projectHyperlink.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				navigateLink(project);
			}
		});
		add(projectHyperlink);
		// The counts sit below the link; each label gets a 15-pixel left margin inside the info
		// figure's own 19-pixel margin.
		Figure infoFigure = getInfoFigure(new MarginBorder(0, 15, 0, 0));
		add(infoFigure);
	}

	/**
	 * Fills the localized message's placeholders with the tag and with the count as text, through
	 * NLS.bind.
	 */
	private String makeLabel(String tag, int count)
	{
		return NLS.bind(ExplorerMessages.MyProjectFigure_Name_With_Count_In_Parens, new String[]{tag,Integer.toString(count)});
	}
	/**
	 * Compact form: only the link is shown, and the counts move into its tooltip. A project with
	 * any recent activity gets the recent-change icon, while one with none gets a 19-pixel left
	 * margin instead.
	 */
	protected void createLess() {
		HyperlinkLabel label = null;
		boolean hasRecentChanges = hasRecentChanges();
		if(hasRecentChanges)
		{
			label = new HyperlinkLabel(project.getProjectName(), manager.createImage(Icons.RECENT_CHANGE));
		}
		else
		{
			label = new HyperlinkLabel(project.getProjectName());
			label.setBorder(new MarginBorder(0, 19, 0, 0));
		}
		label.setLabelAlignment(PositionConstants.LEFT);
		Clickable projectHyperlink = new Clickable(label);
		projectHyperlink.setCursor(Cursors.HAND);
		projectHyperlink.setRequestFocusEnabled(false);
		projectHyperlink.setFocusTraversable(false);
		projectHyperlink.setRolloverEnabled(true);
		if(!hasRecentChanges)
		{
			projectHyperlink.setForegroundColor(manager.createColor(UserDashboardColorConstants.SECTION_TEXT_BLUE_FONT));
		}
		else
		{
			projectHyperlink.setForegroundColor(manager.createColor(UserDashboardColorConstants.SECTION_HEADER_FOREGROUND));
		}
		projectHyperlink.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				navigateLink(project);
			}
		});
		// Each rebuild creates a new tooltip figure with the current counts and a smaller margin
		// than the inline form uses.
		projectHyperlink.setToolTip(getInfoFigure(new MarginBorder(2, 5, 0, 2)));
		
		projectHyperlink.setFont(boldFont);
		projectHyperlink.setForegroundColor(manager.createColor(UserDashboardColorConstants.GETTING_STARTED_ADD_REPO_LABEL));
		add(projectHyperlink);
	}

	/**
	 * Builds a vertical stack of three labels, for recent requirements, changes and comments in
	 * that order, each made by makeLabel from its count. The border argument is set on every
	 * label, and the stack itself always gets a 19-pixel left margin.
	 */
	protected Figure getInfoFigure(Border border) {
		Figure infoFigure = new Figure();
		ToolbarLayout infoLayout = new ToolbarLayout();
		infoLayout.setSpacing(2);
		infoFigure.setBorder(new MarginBorder(0, 19, 0, 0));
		infoFigure.setLayoutManager(infoLayout);
		
		String string = makeLabel(ExplorerMessages.MyProjectFigure_0, project.getRecentRequirementCount());
		Label infoLabel = new Label(string);
		infoLabel.setBorder(border);
		infoLabel.setLabelAlignment(PositionConstants.LEFT);
		infoFigure.add(infoLabel);
		string = makeLabel(ExplorerMessages.MyProjectFigure_1, project.getRecentChangesCount());
		infoLabel = new Label(string);
		infoLabel.setBorder(border);
		infoLabel.setLabelAlignment(PositionConstants.LEFT);
		infoFigure.add(infoLabel);
		string = makeLabel(ExplorerMessages.MyProjectFigure_2, project.getRecentCommentCount());
		infoLabel = new Label(string);
		infoLabel.setBorder(border);
		infoLabel.setLabelAlignment(PositionConstants.LEFT);
		infoFigure.add(infoLabel);
		return infoFigure;
	}
	
	/**
	 * True when any of the three counts is above zero; counts that are all zero or negative mean
	 * no activity.
	 */
	protected boolean hasRecentChanges()
	{
		return project.getRecentChangesCount()>0 ||
		project.getRecentCommentCount()>0 ||
		project.getRecentRequirementCount()>0;
	}

	/**
	 * Converts the project URL to an EMF URI through its string form and opens it with the project
	 * editor id. The parameter shadows the field, but every shown caller passes the field.
	 */
	void navigateLink(MyProjectsInfo project) {
		URI uri = URI.createURI(project.getURL().toString());
		EditorInputHelper.openEditor(uri, "com.ibm.rdm.ui.explorer.ProjectEditor");//$NON-NLS-1$
	}

	/**
	 * An equal state returns early, so a repeated notification does not rebuild the children.
	 */
	private void changeDisplay(MyProjectsDisplayState displayState) {
		if (this.displayState.equals(displayState)) {
			return;
		}
		this.displayState = displayState;
	
		// The old children are removed first, so the new form does not pile up under the previous
		// one.
		removeAll();
		if (MyProjectsDisplayState.LESS.equals(displayState)) {
			createLess();
		}
		else {
			createMore();
		}
	}

	/**
	 * Only unregisters the settings listener; the children stay in place.
	 */
	public void dispose() {
		UserDashboardSettings.getInstance().removeMyProjectStateListener(displayStateListener);
	}
}

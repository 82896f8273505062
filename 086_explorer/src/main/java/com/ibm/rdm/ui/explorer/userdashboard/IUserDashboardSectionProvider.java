package com.ibm.rdm.ui.explorer.userdashboard;

import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.ui.explorer.userdashboard.figures.SectionFigure;

import java.util.List;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.swt.graphics.Font;

/**
 * A section other plug-ins contribute to the user dashboard (extension point
 * "userHomePageSectionProvider", element "homepageSectionProvider"). The dashboard reads the
 * section's models in the background with provideChildren and shows each with provideChild.
 */
public interface IUserDashboardSectionProvider {

	/**
	 * The column (1 to 3) the section is shown in.
	 */
	public int getColumnNumber();

	/**
	 * The position of the section among the sections of its column.
	 */
	public int getOrder();

	/**
	 * The figure of the whole section (header and contents) for the section's edit part.
	 */
	public SectionFigure createSectionFigure(GraphicalEditPart part, Font boldFont);

	/**
	 * Reads the models of the section's contents; runs outside of the UI thread.
	 */
	public List provideChildren(Repository repository);

	/**
	 * Orders or filters the models read, e.g. for the current display state.
	 */
	public List postProcess(List children, Repository repository);

	/**
	 * The edit part of one model of the section's contents.
	 */
	public EditPart provideChild(Object model, GraphicalEditPart parentPart);

	/**
	 * The section's current display state (as kept by UserDashboardSettings).
	 */
	public Object getDisplayState();

	/**
	 * Registers for changes of the state getDisplayState returns. Pair each call with
	 * removeDisplayStateListener for the same listener.
	 */
	public void addDisplayStateListener(UserDashboardSettings.DisplayStateListener listener);

	public void removeDisplayStateListener(UserDashboardSettings.DisplayStateListener listener);
}

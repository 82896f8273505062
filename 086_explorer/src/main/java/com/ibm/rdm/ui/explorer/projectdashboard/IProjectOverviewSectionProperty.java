package com.ibm.rdm.ui.explorer.projectdashboard;

import com.ibm.rdm.repository.client.listener.ResourceEvent;
import com.ibm.rdm.ui.sidebar.OverviewSection;

import org.eclipse.draw2d.IFigure;

/**
 * Interface for Project Overview provider
 * 
 */
public interface IProjectOverviewSectionProperty {

	/**
	 * This is invoked just before createPropertyFigures() is invoked. This 
	 * is supposed to execute any time consuming operations that the provider
	 * wants to run. The provider may 
	 * load all required values in its internal variables, so that it can quickly
	 * build the SWT required to display the values in createPropertyFigures()
	 */
	public void loadValues();

	/**
	 * This is invoked by RDM to create the SWTs corresponding to provider.
	 * 
	 * @return IFigure[] corresponding the SWT that displays the property name and value
	 */
	public IFigure[] createPropertyFigures(OverviewSection.LayoutManagerFactory layoutManagerFactory);

	/**
	 * Updates the given property figure.
	 */
	public void update(IFigure figure, int index);

	/**
	 * This is invoked by RDM when a repository change occurs 
	 * that warrants update to the Overview section property
	 * 
	 * @param event
	 */
	public void handleRepositoryChangeEvent(ResourceEvent event);

}

/*
 * Supplies a project section that builds a ConnectionPanel for a project and reports its name,
 * order and content color to the section framework. addSection must run before addListener or
 * refresh, because both hand their work to the panel it stores. getOverviewSidebarProperties finds
 * the ReqPro connection by the project's repository and name and returns at most one label/value
 * row.
 */
package com.ibm.rdm.integration.ui;

import com.ibm.rdm.integration.common.ReqProConnection;
import com.ibm.rdm.integration.ui.widget.ConnectionPanel;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.ui.explorer.projectsection.IProjectSectionChangeListener;
import com.ibm.rdm.ui.explorer.projectsection.IProjectSectionProvider;
import com.ibm.rdm.ui.widget.ICustomSectionContainer;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;

public class RequisiteProConnectionSection extends IProjectSectionProvider 
{    
	private static final String NAME = Messages.Section_name;
	
	private static final int ORDER = 1;
	
	/**
	 * Shared static color, also used by ConnectionFigure as the background of its contents
	 * rectangle.
	 */
	public static final Color CONTENT_COLOR = new Color(null,243,247,252);
    
    private ConnectionPanel connectionPanel;

    public Composite addSection(Composite parent, ICustomSectionContainer container, Project currentItem) 
    {
    	// Each call replaces the stored panel, so later listeners and refreshes reach only the
    	// newest one.
    	connectionPanel = new ConnectionPanel(parent, currentItem, container);
    	return connectionPanel;
	}   
    
    @Override
	public void addListener(IProjectSectionChangeListener listener) 
    {
    	connectionPanel.addIProjectSectionChangeListener(listener);
    }
    
    @Override
    public List<String[]> getOverviewSidebarProperties(Project project)
    {
    	List<String[]> result = new ArrayList<String[]>();
    	// The list stays empty when no connection exists or its project name is null or empty.
    	ReqProConnection connection = ReqProConnection.getReqProConnection(project.getRepository(), project.getName());
    	if(connection != null)
    	{
    		String projectName = connection.getReqProProject();
    		if(projectName != null && projectName.length() != 0)
    		{
    			result.add(new String[]{Messages.OverviewSection_LinkedTo, projectName});
    		}
    	}
    	return result;
    }
    
    @Override
    public void refresh()
    {
    	connectionPanel.refresh();
    }
    
	public void createSectionButtons(Composite parent) {}
	
	public Color getContentColor(){return CONTENT_COLOR;}

	public String getName(){return NAME;}

	public int getOrder(){return ORDER;}    
	
}

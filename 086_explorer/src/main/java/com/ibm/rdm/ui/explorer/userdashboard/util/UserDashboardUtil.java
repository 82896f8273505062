/*
 * Derives fonts from a figure's font or a given font, and builds Project handles for the current
 * repository user's project areas. The figure overloads pass the figure's font to the Font
 * overloads, and the bold overloads pass SWT.BOLD as the style, so every path ends in the
 * Font-based getModifiedFont. That method creates the font through the caller's ResourceManager,
 * so the font's lifetime follows that manager.
 */
package com.ibm.rdm.ui.explorer.userdashboard.util;

import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.impl.Factory;
import com.ibm.rdm.repository.client.utils.RepositoryUtil;
import com.ibm.rdm.repository.client.utils.RepositoryUtil.RepositoryUser;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.IFigure;
import org.eclipse.jface.resource.DeviceResourceException;
import org.eclipse.jface.resource.FontDescriptor;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;

public class UserDashboardUtil {

	public static Font getBoldFont(IFigure parentFigure,ResourceManager resManager) {
		return getBoldFont(parentFigure, 0,resManager);
	}

	public static Font getBoldFont(IFigure parentFigure, int heightDelta,ResourceManager resManager) {
		return getModifiedFont(parentFigure, heightDelta, SWT.BOLD,resManager);
	}


	public static Font getModifiedFont(IFigure parentFigure, int heightDelta, int styleDelta,ResourceManager resManager){
	  Font parentFont = parentFigure.getFont();
	  return getModifiedFont(parentFont, heightDelta, styleDelta,resManager);
	}
	

	public static Font getBoldFont(Font parentFont,ResourceManager resManager) {
		return getBoldFont(parentFont, 0,resManager);
	}
	
	public static Font getBoldFont(Font parentFont, int heightDelta,ResourceManager resManager) {
		return getModifiedFont(parentFont, heightDelta, SWT.BOLD,resManager);
	}
	
	public static Font getModifiedFont(Font parentFont, int heightDelta, int styleDelta,ResourceManager resManager){
	
		Font modifiedFont;
		// Only the first FontData entry is used. For example, height 10 with delta 2 gives 12, and
		// a NORMAL style OR-ed with BOLD gives BOLD. Because the style is OR-ed, a style bit can
		// be added but never removed.
		FontData data = parentFont.getFontData()[0];
		FontData newData = new FontData(data.getName(), data.getHeight() + heightDelta, data.getStyle() | styleDelta);
		FontDescriptor fontdesc = FontDescriptor.createFrom(newData);
		if(newData != null){
			fontdesc = FontDescriptor.createFrom(newData);
			try{
				// A DeviceResourceException makes the method return null, so callers must handle a
				// null font.
				modifiedFont = resManager.createFont(fontdesc);
				
			}catch(DeviceResourceException e){
				return null;
			}
		}else{
			return null;
		}
		return modifiedFont;
	}
	

	public static List<Project> getProjects(Repository repo) {
		RepositoryUser user = getUser(repo);
		if (user == null) {
			// A missing user yields an empty list rather than null.
			return new ArrayList<Project>();
		}
		List<String> projectNames = user.getProjectAreas();
		List<Project> projects = new ArrayList<Project>(projectNames.size());
		for (int i = 0; i < projectNames.size(); i++) {
			String projectName = projectNames.get(i);
			// Only the text after the last slash is kept, so "a/b/Proj" becomes "Proj". A name
			// without a slash is used whole.
			int slashIndex = projectName.lastIndexOf('/');
			if (slashIndex != -1) {
				projectName = projectName.substring(slashIndex + 1);
			}
			Project project = Factory.createProject(repo, projectName);
			projects.add(project);
		}
		return projects;
	}
	

	public static RepositoryUser getUser(Repository repo) {
		// Looks up the user whose id the repository itself reports as its current user.
		return RepositoryUtil.getInstance().getUser(repo, repo.getUserId());
	}


	
}

package com.ibm.rdm.ui.explorer.sidebar.recent.figures;

import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.User;
import com.ibm.rdm.repository.client.impl.RecentArtifactInfo;
import com.ibm.rdm.ui.explorer.ExplorerMessages;
import com.ibm.rdm.ui.search.figures.ResourceNameFigure;

import java.net.URL;
import java.text.DateFormat;
import java.util.Date;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.ImageFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;

/**
 * One artifact of a recent activity list: its type image and name (a link to the artifact) and,
 * below, who changed it when. Without an artifact it is the "loading" line of the list.
 */
public class RecentActivityEntryFigure extends Figure {

	/**
	 * The colour of the line that tells who changed the artifact when.
	 */
	public static final RGB DETAILS_COLOR = new RGB(128, 128, 128);

	private final RecentArtifactInfo entry;
	private ImageFigure imageFigure;

	public RecentActivityEntryFigure(RecentArtifactInfo entry, ResourceManager resourceManager) {
		this.entry = entry;
		ToolbarLayout layout = new ToolbarLayout(false);
		layout.setStretchMinorAxis(true);
		setLayoutManager(layout);
		setBorder(new MarginBorder(2, 4, 2, 4));

		// The loading line has no image figure, which is why setImage checks for null.
		if (entry == null) {
			add(new Label(ExplorerMessages.Loading_Message));
			return;
		}

		Figure nameRow = new Figure();
		ToolbarLayout rowLayout = new ToolbarLayout(true);
		rowLayout.setSpacing(3);
		rowLayout.setMinorAlignment(ToolbarLayout.ALIGN_CENTER);
		nameRow.setLayoutManager(rowLayout);
		imageFigure = new ImageFigure();
		nameRow.add(imageFigure);
		URL url = entry.getUrl();
		// An artifact without a URL gets an empty link text instead of failing.
		nameRow.add(new ResourceNameFigure(entry.getName(), url == null ? "" : url.toString(), entry)); //$NON-NLS-1$
		add(nameRow);

		// No project is passed, so the user is shown by the id taken from lastModifiedBy, not by
		// name.
		IFigure details = createUserModifiedWhenFigure(resourceManager.createColor(DETAILS_COLOR), null,
				entry.getLastModifiedBy(), entry.getUpdatedDate(), resourceManager, true);
		// The left margin moves the details line past the type image, under the name.
		details.setBorder(new MarginBorder(0, 19, 0, 0));
		add(details);
	}

	/**
	 * The artifact shown; null for the loading line.
	 */
	public RecentArtifactInfo getExtendedResource() {
		return entry;
	}

	/**
	 * The image of the artifact's type.
	 */
	public void setImage(Image image) {
		if (imageFigure != null) {
			imageFigure.setImage(image);
		}
	}

	/**
	 * A line "user  date" telling who changed something when. The user (an id or a user URL) is
	 * shown by name when the project knows the user.
	 * 
	 * @param includeTime whether the time of day is shown with the date
	 */
	public static IFigure createUserModifiedWhenFigure(Color textColor, Project project, String lastModifiedBy,
			Date modifiedDate, ResourceManager resourceManager, boolean includeTime) {
		Figure figure = new Figure();
		ToolbarLayout layout = new ToolbarLayout(true);
		layout.setSpacing(6);
		figure.setLayoutManager(layout);
		figure.setForegroundColor(textColor);

		// A missing user or date leaves out its label; with both missing the figure is empty.
		String userName = getUserName(project, lastModifiedBy);
		if (userName != null) {
			Label user = new Label(userName);
			user.setForegroundColor(textColor);
			figure.add(user);
		}
		if (modifiedDate != null) {
			// The date is in medium style and the time in short style, both in the default locale.
			DateFormat format = includeTime ? DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
					: DateFormat.getDateInstance(DateFormat.MEDIUM);
			Label date = new Label(format.format(modifiedDate));
			date.setForegroundColor(textColor);
			figure.add(date);
		}
		return figure;
	}

	/**
	 * The name of the user; the id (the last segment of a user URL) when the project does not know
	 * the user.
	 */
	private static String getUserName(Project project, String lastModifiedBy) {
		if (lastModifiedBy == null) {
			return null;
		}
		String userId = lastModifiedBy;
		// Only the last segment of a user URL is kept and percent-decoded, so "…/users/a%20b"
		// gives "a b". A trailing slash gives an empty id.
		int slash = userId.lastIndexOf('/');
		if (slash != -1) {
			userId = URI.decode(userId.substring(slash + 1));
		}
		if (project != null) {
			User[] users = project.getUsers();
			if (users != null) {
				for (User user : users) {
					// The ids must match exactly, case included. The first matching user wins.
					if (userId.equals(user.getUserId())) {
						return user.getName();
					}
				}
			}
		}
		return userId;
	}
}

package com.ibm.rdm.commenting.ui;

import com.ibm.rdm.repository.client.User;
import com.ibm.rdm.ui.figures.LinkedUserFigure;

import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.osgi.util.NLS;

public class CommentLinkedUserFigure extends LinkedUserFigure
{
	/**
	 * Constructor.
	 * @param user The {@link User} this figure represents.
	 */
	public CommentLinkedUserFigure(User user)
	{
		super(user);
	}

	/**
	 * Constructor.
	 * @param user The {@link User} this figure represents.
	 * @param resourceManager Container to use to keep track of fonts, images, and colors.
	 */
	public CommentLinkedUserFigure(User user, ResourceManager resourceManager)
	{
		super(user, resourceManager);
	}
	
	@Override
	protected String getUserString(User user)
	{
		// Binds the user's name into a localized message pattern, so each translation sets the
		// surrounding text. A null user fails at getName().
		return NLS.bind(Messages.CommentLinkedUserFigure_UserVariable, user.getName());
	}
}

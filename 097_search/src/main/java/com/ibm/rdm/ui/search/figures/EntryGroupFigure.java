/*
 * A group figure with the artifact-list margins, adding nothing of its own.
 */
package com.ibm.rdm.ui.search.figures;

import org.eclipse.jface.resource.ResourceManager;

public class EntryGroupFigure extends ArtifactListGroupFigure
{

	public EntryGroupFigure(String displayName, ResourceManager rManager)
	{
		super(displayName, rManager);
	}

}

/*
 * Loads skin XML files from the plugin bundle's skins folder through the shared JFace resource
 * manager and exposes the borders and skins that the form figures use. Named nested skins inside a
 * file supply the separate borders.
 */
package com.ibm.rdm.ui.forms.figures;

import com.ibm.rdm.ui.forms.FormsPlugin;
import com.ibm.rdm.ui.skins.Skin;
import com.ibm.rdm.ui.skins.SkinDescriptor;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.draw2d.Border;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.ResourceManager;

class SkinResources {

	/**
	 * Static fields initialize in textual order, so this must stay above the first call to skin().
	 */
	static final ResourceManager RESOURCES = JFaceResources.getResources();

	private static final String SKINS_PATH = "skins/"; //$NON-NLS-1$

	static final Skin SKIN_BUTTON = skin("button.xml");

	static final Border BORDER_SECTION_HEADER;

	static final Border BORDER_SECTION_CONTENT;

	static final Border BORDER_PAGE;

	static final Border BORDER_PAGE_CONTENT;

	static final Border BORDER_PAGE_VIEWPORT;

	static final Border BORDER_ENTRY = new SkinnedSelectionBorder(skin("entry.xml"));
	
	static final Skin SKIN_TEXT_VALUE;

	static {
		// Both section.xml and page.xml must define the nested skins named here, or getSkin's
		// result is dereferenced.
		Skin section = skin("section.xml"); //$NON-NLS-1$
		BORDER_SECTION_HEADER = section.getSkin("header").getBorder(); //$NON-NLS-1$
		BORDER_SECTION_CONTENT = section.getSkin("content").getBorder(); //$NON-NLS-1$

		section = skin("page.xml"); //$NON-NLS-1$
		BORDER_PAGE = section.getBorder();
		BORDER_PAGE_CONTENT = section.getSkin("content").getBorder(); //$NON-NLS-1$
		BORDER_PAGE_VIEWPORT = section.getSkin("viewport").getBorder(); //$NON-NLS-1$

		SKIN_TEXT_VALUE = skin("textcell.xml");
	}

	private static Skin skin(String path) {
		return (Skin) RESOURCES.create(skinDescriptor(path));
	}

	/**
	 * The path is resolved inside the forms plugin's bundle, relative to skins/.
	 */
	private static SkinDescriptor skinDescriptor(String path) {
		return new SkinDescriptor(FileLocator.find(FormsPlugin.getDefault().getBundle(), new Path(
				SKINS_PATH+path), null));
	}
}

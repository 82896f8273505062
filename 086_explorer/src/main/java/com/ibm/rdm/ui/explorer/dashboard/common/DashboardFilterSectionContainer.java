package com.ibm.rdm.ui.explorer.dashboard.common;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.ScrolledForm;

public class DashboardFilterSectionContainer extends CustomSectionContainer {

	private final static Color TITLE_COLOR = new Color(null, 153, 153, 153);
	
	/**
	 * The background colour is applied after super, overriding any colour or background image the
	 * parent container set.
	 */
	public DashboardFilterSectionContainer(Composite parent, Image[] images, Color imageBackground, Color contentColor, String title, ScrolledForm form, boolean collapsible) {
		super(parent, images, imageBackground, contentColor, title, form, collapsible);
		setTitleBkgColor(AbstractArtifactsPage.FILTER_BACKGROUND);
		setTitleColor(TITLE_COLOR);
		
		//if a bg image was set in super, null it out since we don't want one for dashboard filters
		topMiddleComposite.setBackgroundImage(null);
		
		topMiddleComposite.setBackground(AbstractArtifactsPage.FILTER_BACKGROUND);
		this.title.setBackground(AbstractArtifactsPage.FILTER_BACKGROUND);
		footer.setBackground(AbstractArtifactsPage.FILTER_BACKGROUND);
		setBackground(AbstractArtifactsPage.FILTER_BACKGROUND);
	}
	
	/**
	 * we don't want any images
	 */
	@Override
	protected Image getImage(int index) {
		// Null for every index, so the section shows no corner or edge images.
		return null;
	}
	
	/**
	 * we want to create a section with "filter selector" width (235)
	 */
	protected void createSection(){
		// Three columns with no spacing or vertical margin; the 235 width hint below takes the
		// place of the parent's sizing, and only the top and middle are created, with no bottom
		// row.
		GridLayout gLayout = new GridLayout(3,false);
		gLayout.horizontalSpacing = 0;
		gLayout.marginHeight = 0;
		gLayout.marginWidth = 5;
		gLayout.verticalSpacing = 0;
		this.setLayout(gLayout);
		//create LayoutData that will force the default width of the filter page
		GridData sectionGD = new GridData(SWT.FILL, SWT.FILL, true, false);
		//set the default width to 235
		sectionGD.widthHint = 235;
		this.setLayoutData(sectionGD);
		createTop();
		createMiddle();
	}
	
	
}

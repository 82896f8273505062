package com.ibm.rdm.ui.search.composites;

import com.ibm.rdm.attribute.style.AttributeGroupStyle;
import com.ibm.rdm.repository.client.query.model.parameters.QueryParameter;
import com.ibm.rdm.ui.search.RDMUISearchMessages;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;

/**
 * This composite consists of a group of check buttons with toggle behaviour and an attributes composite
 * the button and it's attributes composite form a pair. Clicking on the button shows (toggels) the corresponding 
 * attributesComposite. The collection of the toggle buttons is used for the attribute groups query parameters 
 * of this controls query and all the attributeComposites for the set of attribute parameters this controls query requires.
 */
public class AttributeGroupsComposite extends Composite implements SelectionListener {

	private AdvancedQueryComposite queryConstrolsComposite;
	private List<Button> buttonList;
	private Group contents;

	private AttributeGroupsComposite(Composite parent, int style, AdvancedQueryComposite qControlsComposite,
			boolean isForRequirement) {
		super(parent, style);
		setBackground(QueryControlsComposite.CLR_BG);
		this.queryConstrolsComposite = qControlsComposite;

		this.buttonList = new ArrayList<Button>();

		// set FillLayout
		setLayout(new FillLayout());
		contents = new Group(this, SWT.NONE);
		contents.setText(isForRequirement ? RDMUISearchMessages.RequirementTypes : RDMUISearchMessages.AttributeGroups);
		contents.setBackground(QueryControlsComposite.CLR_BG);
		GridLayout layout = new GridLayout(2, true);
		contents.setLayout(layout);
	}

	@Override
	public void dispose() {
		// disposing all the attribute group composites for each set controls button
		// before disposing this
		for (Button btn : buttonList) {
			// Each button's data is {entry, attributes composite}; the placeholder parent lives in
			// the advanced section, not under this composite, so it must be disposed explicitly.
			Control control = (Control)((Object[])btn.getData())[1];
			control.getParent().dispose();
		}
		super.dispose();
	}

	/**
	 * Creates an attribute group composite.
	 * @param entries - the attribute group compisites atributes
	 * @param parent - parent composite
	 * @param style
	 * @param queryControlsComposite
	 * @return the created attribute group composite
	 */
	public static AttributeGroupsComposite create(List<AttributeGroupStyle> entries, Composite parent, int style,
			final AdvancedQueryComposite queryControlsComposite, boolean isForRequirement) {
		AttributeGroupsComposite result = new AttributeGroupsComposite(parent, style, queryControlsComposite,
				isForRequirement);
		for (AttributeGroupStyle entry : entries) {
			// Entries without a display name get no button, so their attributes are never offered
			// or queried.
			if (entry.getDisplayName() != null) {
				final Button button = new Button(result.contents, SWT.CHECK);
				button.setText(entry.getDisplayName());
				button.setToolTipText(entry.getDescription());
				button.addSelectionListener(result);
				// The data array pairs the group entry (index 0) with its attributes composite
				// (index 1); the toggle, parameter and dispose code all index into it.
				button.setData(new Object[] { entry, createAttributesComposite(entry, queryControlsComposite) });
				button.setBackground(QueryControlsComposite.CLR_BG);
				result.buttonList.add(button);
			}
		}
		return result;
	}

	private static Composite createAttributesComposite(AttributeGroupStyle entry,
			final AdvancedQueryComposite queryControlsComposite) {
		Composite attributesCompositePlaceholder = new Composite(queryControlsComposite
				.getAdvancedSection(), SWT.NONE);
		// RowData(0, 0) collapses the placeholder so the attributes stay hidden until the button
		// is checked.
		attributesCompositePlaceholder.setLayoutData(new RowData(0, 0));
		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.marginTop = 0;
		gridLayout.marginBottom = 0;
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		gridLayout.verticalSpacing = 0;
		gridLayout.horizontalSpacing = 0;
		attributesCompositePlaceholder.setLayout(gridLayout);
		attributesCompositePlaceholder.setLayoutData(new RowData(0, 0));
		attributesCompositePlaceholder.setBackground(QueryControlsComposite.CLR_BG);
		return AttributeGroupStyleAttributesComposite.create(attributesCompositePlaceholder,
				queryControlsComposite, SWT.NONE, entry);
	}

	public void widgetDefaultSelected(SelectionEvent e) {
	}

	public void widgetSelected(SelectionEvent e) {
		if (e.getSource() instanceof Button) {
			// extract attributesComposite controlled by selection event source
			Button btn = (Button)e.getSource();
			Control control = (Control)((Object[])btn.getData())[1];

			// hide corresponding composite if unchecked, else show
			if (btn.getSelection()) {
				// A default RowData lets the placeholder take its preferred size, which shows the
				// attributes again.
				control.getParent().setLayoutData(new RowData());
				control.pack();
			} else {
				control.getParent().setLayoutData(new RowData(0, 0));
			}

			// refresh and resize
			queryConstrolsComposite.getQueryControlsComposite().resizeAdvancedQueryComposite();
			queryConstrolsComposite.getAdvancedSection().layout(true);
			queryConstrolsComposite.getAdvancedSection().getParent().layout(true);
			queryConstrolsComposite.getQueryControlsComposite().layout(true);
			queryConstrolsComposite.getQueryControlsComposite().getParent().layout(true);
		}
	}

	/**
	 * Creates a list of qAttribute parameters.
	 * @return the parameters as list
	 */
	public List<String> toAttributeGroupParameters() {
		List<String> result = new ArrayList<String>();
		for (Button button : buttonList) {
			if (button.getSelection()) {
				// extract corresponding entry
				result.add(((AttributeGroupStyle)((Object[])button.getData())[0]).getNamespace());
			}
		}

		return result;
	}

	/**
	 * Creates lust of attribute parameters
	 */
	public List<QueryParameter> toAttributeParameters() {
		List<QueryParameter> result = new ArrayList<QueryParameter>();
		for (Button button : buttonList) {
			if (button.getSelection()) {
				// extract corresponding attribute entry
				result.addAll(((AttributeGroupStyleAttributesComposite)((Object[])button.getData())[1])
						.toAttributeParameters());
			}
		}
		return result;
	}
}

/*
 * Builds a tabbed dialog for editing attribute values across a list of repository entries, with
 * one tab per attribute group namespace found on them. createDialogArea first runs
 * initializeAttributeData, which gathers existing values into defaultValues, maps each namespace
 * to the entries carrying it, and creates one label and one control per attribute style.
 * registerControlListeners then attaches the shared modify listener, so it must run after every
 * control exists. Edits and label checks feed modifiedControls, and okPressed turns that set into
 * a per-entry map of attribute style to value, read afterwards through
 * getModifiedArtifactsWithAttributeValues.
 */
package com.ibm.rdm.ui.explorer.dialogs;

import com.ibm.rdm.attribute.style.AttributeGroupStyle;
import com.ibm.rdm.attribute.style.AttributeStyle;
import com.ibm.rdm.attribute.style.AttributeType;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.emf.attribute.query.AttributeGroupStyleQueryManager;
import com.ibm.rdm.emf.document.AttributeUtil;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.properties.ResourceProperties;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.ui.explorer.RDMUIExplorerPlugin;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class EditAttributesDialog extends Dialog implements
		IAttributeCheckListener {

	private String title;
	private List<Entry> entries;

	/**
	 * Keyed by the '#'-terminated group namespace plus attribute id, so group "ns#" and id "a1"
	 * give "ns#a1". Only the first non-empty value seen across all entries is kept; later entries
	 * never overwrite it.
	 */
	private Map<String, String> defaultValues = new HashMap<String, String>();

	/**
	 * Controls the user edited or whose label was checked; okPressed writes values only for these,
	 * and being a set, repeated edits add a control once.
	 */
	private Set<IAttributeControl> modifiedControls = new HashSet<IAttributeControl>();

	/**
	 * These five maps are filled together in generateControl, one entry per created control, and
	 * let listeners and okPressed move between style, control, label and group namespace.
	 */
	private Map<IAttributeControl, String> controlToGroupNsMap = new HashMap<IAttributeControl, String>();
	private Map<AttributeStyle, IAttributeControl> attributeToControlMap = new HashMap<AttributeStyle, IAttributeControl>();
	private Map<IAttributeControl, AttributeStyle> controlToAttributeMap = new HashMap<IAttributeControl, AttributeStyle>();
	private Map<IAttributeControl, AttributeLabel> controlToLabelMap = new HashMap<IAttributeControl, AttributeLabel>();
	private Map<AttributeLabel, IAttributeControl> labelToControlMap = new HashMap<AttributeLabel, IAttributeControl>();

	/**
	 * Keys are namespaces without the trailing '#'; every entry in a set receives a value written
	 * to any control of that group.
	 */
	private Map<String, Set<Entry>> groupNsToArtifactEntriesMap = new HashMap<String, Set<Entry>>();

	private CTabFolder groupTabs;

	/**
	 * Filled by the first entry that has a project name and then returned for every later entry.
	 */
	Project project;

	public EditAttributesDialog(Shell parentShell, String title,
			List<Entry> entries) {
		super(parentShell);
		this.title = title;
		this.entries = entries;
	}

	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		composite.setLayout(new GridLayout(1, true));

		groupTabs = new CTabFolder(composite, SWT.NONE);
		groupTabs.setSimple(true);
		GridData layoutData = new GridData(GridData.FILL, GridData.FILL, true,
				true);
		layoutData.minimumWidth = 320;
		layoutData.minimumHeight = 240;
		groupTabs.setLayoutData(layoutData);

		initializeAttributeData();
		registerControlListeners();

		return composite;
	}

	/**
	 * Returns null when nothing is cached yet and the entry has no project name, leaving the style
	 * lookups below to run with a null project.
	 */
	private Project getProject(Entry entry) {
		if (project != null) {
			return project;
		}
		String projectName = entry.getProjectName();
		if (projectName == null) {
			return null;
		}
		Repository repo = RepositoryList.getInstance().findRepositoryForResource(
				entry.getUrl());
		project = repo.getProject(projectName);
		return project;
	}
	private void initializeAttributeData(){
		Set<String> tabs = new HashSet<String>();

		for (Entry entry : entries) {
			Project project = getProject(entry);
			Map<String, Map<String, String>> attributesMap = entry
					.getProperty(ResourceProperties.newAttributesProperty());
			List<String> attributeGroups = entry
					.getProperty(ResourceProperties.ATTRIBUTE_GROUPS);
			if (attributeGroups != null) {
				for (String groupNamespace : attributeGroups) {
					if (attributesMap != null) {
						// Normalizes the namespace to end in '#' because that is the key form used
						// in the attributes map; "ns" and "ns#" both become "ns#".
						String groupKey = groupNamespace.endsWith("#") ? groupNamespace
								: groupNamespace + "#";
						Map<String, String> attributes = attributesMap
								.get(groupKey);
						if (attributes != null) {
							for (String id : attributes.keySet()) {
								String attribute = attributes.get(id);
								// Empty values are skipped so that a blank value on one entry
								// cannot become the shared default.
								if (attribute != null && !"".equals(attribute)) {
									String key = groupKey + id;
									if (defaultValues
											.get(key) == null) {
										defaultValues.put(key,
												attribute);
									}
								}
							}
						}
					}
					try {
						// The '#' is stripped for the entries map, the style lookup and the tab
						// set, so "ns#" and "ns" share one tab.
						if (groupNamespace.endsWith("#")) {
							groupNamespace = groupNamespace.substring(0,
									groupNamespace.length() - 1);
						}
						if (groupNsToArtifactEntriesMap.get(groupNamespace) == null) {
							Set<Entry> artifactEntries = new HashSet<Entry>();
							artifactEntries.add(entry);
							groupNsToArtifactEntriesMap.put(groupNamespace,
									artifactEntries);
						} else {
							groupNsToArtifactEntriesMap.get(groupNamespace).add(
									entry);
						}

						// Tries the cached style first and queries only on a miss; an IOException
						// from either lookup is logged and the loop moves on to the next group.
						AttributeGroupStyle groupStyle = AttributeGroupStyleQueryManager
								.getInstance().getCachedStyle(groupNamespace,
										project);
						if (groupStyle == null) {
							groupStyle = AttributeGroupStyleQueryManager
									.getInstance().getStyle(groupNamespace,
											project);
						}
						if (groupStyle != null) {
							// Several entries can share a group, so the tabs set makes sure its
							// tab and controls are built only once.
							if (!tabs.contains(groupNamespace)) {
								CTabItem groupTab = new CTabItem(groupTabs,
										SWT.NONE);
								tabs.add(groupNamespace);

								GridData layoutData = new GridData(
										GridData.FILL, GridData.FILL, true,
										true);
								groupTab.setText(groupStyle.getDisplayName());
								Composite groupComposite = new Composite(
										groupTabs, 4);
								groupTab.setControl(groupComposite);
								groupComposite.setLayoutData(layoutData);
								groupComposite.setLayout(new GridLayout(4,
										false));
								for (AttributeStyle style : groupStyle
										.getAttributeStyles()) {
									generateControl(groupComposite, groupNamespace,
											style);
								}
							}
							// Runs for every entry that carries the group, so controls are
							// reseeded after each entry's values have been added to defaultValues.
							for (AttributeStyle style : groupStyle
									.getAttributeStyles()) {
								setControlDefaultValues(style);
							}
						}
					} catch (IOException e) {
						RDMPlatform.log(RDMUIExplorerPlugin.getPluginId(), e);
					}

				}
			}
		}
	}
	/**
	 * Creates the label and a control chosen by attribute type: ENUM and TEXT-like controls span
	 * two of the composite's four columns, while date controls get no layout data here.
	 */
	protected void generateControl(Composite groupComposite, String attributeGroupNs,
			AttributeStyle attributeStyle) {
		// Attribute Display Name label
		AttributeLabel label = new AttributeLabel(groupComposite,
				attributeStyle, this);
		GridData gd = new GridData(GridData.FILL,
				GridData.FILL, true, false);
		gd.horizontalSpan = 2;

		IAttributeControl control = null;
		if (attributeStyle.getType() == AttributeType.ENUM) {
			control = new AttributeEnumControl(groupComposite,
					attributeStyle);

			control.getControl().setLayoutData(gd);
		} else if (attributeStyle.getType() == AttributeType.DATE) {
			control = new AttributeDateControl(groupComposite,
					attributeStyle);
		} else {
			control = new AttributeTextControl(groupComposite,
					attributeStyle);

			
			// Seeds the text control at creation; setControlDefaultValues later reapplies it with
			// a fallback to the style's own default.
			control.getControl().setLayoutData(gd);
			((AttributeTextControl) control)
					.setDefaultValue(defaultValues.get(
							attributeStyle.getKey()) == null ? ""
							: defaultValues.get(
									attributeStyle.getKey()));
		}
		attributeToControlMap.put(attributeStyle, control);
		controlToAttributeMap.put(control, attributeStyle);
		controlToGroupNsMap.put(control, attributeGroupNs);
		controlToLabelMap.put(control, label);
		labelToControlMap.put(label, control);
		
		// On focus loss, normalizes the value of an edited, non-enum control to its attribute
		// type; untouched controls are not in modifiedControls and are skipped.
		control.getControl().addFocusListener(new FocusListener() {
			
			public void focusLost(FocusEvent e) {
				if(e.getSource() instanceof Control){
					IAttributeControl control = getModifiedControl((Control)e.getSource());
					
					if(control == null)
						return;
					
					if(control instanceof AttributeEnumControl){
						return;
					}
					String processedValue = AttributeUtil.getInstance().validValueForType(
							control.getValue(),
							controlToAttributeMap.get(control).getType().getLiteral() );
					
					// An invalid value falls back to "0" for INTEGER, DECIMAL and FLOAT and to
					// "false" for BOOLEAN; for any other type it stays null and the control keeps
					// what was typed.
					if(processedValue == null){
						switch (controlToAttributeMap.get(control).getType()) {
						case INTEGER:
						case DECIMAL:
						case FLOAT:
							processedValue = new Integer(0).toString();
							break;
						case BOOLEAN:
							processedValue = Boolean.FALSE.toString();
							break;
					}
					}
					
					// updateValue is called only when normalization changed the text, so a valid
					// value is left as it is.
					if(processedValue != null && !processedValue.equals(control.getValue())){
						
						control.updateValue(processedValue);
					}
					
				}
			}
			
			public void focusGained(FocusEvent e) {
				
			}
		});
	}
	
	/**
	 * Finds the edited control wrapping a given widget by linear search; returns null when the
	 * widget was never modified.
	 */
	private IAttributeControl getModifiedControl(Control control){
		for(IAttributeControl aControl : modifiedControls){
			if(aControl.getControl().equals(control))
				return aControl;
		}
		
		return null;
	}

	/**
	 * Picks the value by precedence: the entry value from defaultValues, else the style default,
	 * else "" for text and date controls; the enum control may receive a null id.
	 */
	protected void setControlDefaultValues(AttributeStyle attributeStyle) {
		IAttributeControl control = attributeToControlMap
				.get(attributeStyle);
		if (control instanceof AttributeTextControl) {
			String defaultValue = defaultValues.get(attributeStyle
					.getKey());
			String textValue = defaultValue == null ? attributeStyle
					.getDefaultValue() : defaultValue;
			((AttributeTextControl) control)
					.setDefaultValue(textValue == null ? "" : textValue);

		} else if (control instanceof AttributeEnumControl) {
			String defaultId = defaultValues.get(attributeStyle
					.getKey());
			String id = defaultId == null ? attributeStyle
					.getDefaultValue() : defaultId;
			((AttributeEnumControl) control)
					.selectDefaultValueById(id);
		} else if (control instanceof AttributeDateControl) {
			String defaultValue = defaultValues.get(attributeStyle
					.getKey());

			String textValue = defaultValue == null ? attributeStyle
					.getDefaultValue() : defaultValue;
			((AttributeDateControl) control)
					.setDefaultValue(textValue == null ? "" : textValue);
		}
	}

	/**
	 * Records the control as modified and checks its label so the label reflects the pending
	 * change.
	 */
	private IAttributeControlModifyListener modifyListener = new IAttributeControlModifyListener() {
		public void notifyValueChange(IAttributeControl control) {
			modifiedControls.add(control);
			controlToLabelMap.get(control).check();
		}
	};

	/**
	 * Stays null until OK is pressed, so a cancelled dialog reports null.
	 */
	Map<Entry, Map<AttributeStyle, String>> modifiedArtifactsWithAttributeValues;

	/**
	 * Covers only controls already in attributeToControlMap, which is why createDialogArea calls
	 * it after initializeAttributeData.
	 */
	protected void registerControlListeners() {
		for (IAttributeControl control : attributeToControlMap.values()) {
			control.addModifyListener(modifyListener);
		}
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(title);
	}

	public Map<Entry, Map<AttributeStyle, String>> getModifiedArtifactsWithAttributeValues() {
		return modifiedArtifactsWithAttributeValues;
	}

	private String getTextValue(IAttributeControl control) {
		return control.getValue();
	}

	/**
	 * Example: a modified control in group "g" carried by entries A and B puts style→value into
	 * both A's and B's maps, creating each inner map on first use.
	 */
	protected void okPressed() {
		modifiedArtifactsWithAttributeValues = new HashMap<Entry, Map<AttributeStyle, String>>();
		for (IAttributeControl control : modifiedControls) {
			String affectedGroupNs = controlToGroupNsMap.get(control);
			Set<Entry> affectedArtifacts = groupNsToArtifactEntriesMap
					.get(affectedGroupNs);
			for (Entry artifactEntry : affectedArtifacts) {
				if (modifiedArtifactsWithAttributeValues.get(artifactEntry) == null) {
					modifiedArtifactsWithAttributeValues.put(artifactEntry,
							new HashMap<AttributeStyle, String>());
				}
				modifiedArtifactsWithAttributeValues.get(artifactEntry).put(
						controlToAttributeMap.get(control),
						getTextValue(control));
			}
		}
		super.okPressed();
	}

	/**
	 * Lets a checked label mark its control for writing even when the value was not edited.
	 */
	public void checked(AttributeLabel label){
		this.modifiedControls.add(labelToControlMap.get(label));
	}

	/**
	 * Reverts the control's value before dropping it, so okPressed will not write this attribute.
	 */
	public void unchecked(AttributeLabel label) {
		IAttributeControl control = labelToControlMap.get(label);
		control.undoValueChange();
		this.modifiedControls.remove(control);
	}
}

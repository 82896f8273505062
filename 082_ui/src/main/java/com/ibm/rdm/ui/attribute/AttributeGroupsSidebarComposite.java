package com.ibm.rdm.ui.attribute;

import com.ibm.rdm.attribute.Attribute;
import com.ibm.rdm.attribute.AttributeFactory;
import com.ibm.rdm.attribute.AttributeGroup;
import com.ibm.rdm.attribute.BooleanAttribute;
import com.ibm.rdm.attribute.DateAttribute;
import com.ibm.rdm.attribute.DecimalAttribute;
import com.ibm.rdm.attribute.EnumerationAttribute;
import com.ibm.rdm.attribute.IntegerAttribute;
import com.ibm.rdm.attribute.StringAttribute;
import com.ibm.rdm.attribute.URIAttribute;
import com.ibm.rdm.attribute.style.AttributeGroupStyle;
import com.ibm.rdm.attribute.style.AttributeStyle;
import com.ibm.rdm.attribute.style.AttributeType;
import com.ibm.rdm.attribute.style.BaseAttributeStyle;
import com.ibm.rdm.attribute.style.EnumerationAttributeStyle;
import com.ibm.rdm.attribute.style.EnumerationLiteralStyle;
import com.ibm.rdm.attribute.style.util.StyleSwitch;
import com.ibm.rdm.base.Annotation;
import com.ibm.rdm.base.BasePackage;
import com.ibm.rdm.base.Element;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.draw2d.PatchedToolbarLayout;
import com.ibm.rdm.emf.attribute.query.AttributeGroupStyleQueryManager;
import com.ibm.rdm.emf.document.AttributeUtil;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.query.CollectionQuery;
import com.ibm.rdm.repository.client.query.Entry;
import com.ibm.rdm.repository.client.query.ResultSet;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.repository.client.utils.ResourceUtil;
import com.ibm.rdm.ui.Icons;
import com.ibm.rdm.ui.RDMUIMessages;
import com.ibm.rdm.ui.RDMUIPlugin;
import com.ibm.rdm.ui.attribute.commands.SetAttributeCommand;
import com.ibm.rdm.ui.forms.CellEditorEntry;
import com.ibm.rdm.ui.forms.PropertyEditorGroup;
import com.ibm.rdm.ui.wizards.AttributeGroupSelectionWizard;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.datatype.XMLGregorianCalendar;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.draw2d.ActionEvent;
import org.eclipse.draw2d.ActionListener;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.Viewport;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gef.commands.CommandStackEvent;
import org.eclipse.gef.commands.CommandStackEventListener;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * This is a model figure control.
 * The Attribute Groups and Attributes are managed under the same form. The Attribute Groups can be added
 * by clicking on the add new attribute groups button.
 */
public class AttributeGroupsSidebarComposite extends Figure
{

	/**
	 * The root element
	 */
	private Element element;

	/**
	 * The command stack to use when changing models
	 */
	private CommandStack commandStack;

	/**
	 * The mimetype of the root element
	 */
	private String mimetype = "";

	Button addAttributeGroupsButton; //The button to add attributes

	Composite parentComposite; //The composite where we are going to draw the controls for this control

	/**
	 * Resource manager used for managing styles
	 */
	protected ResourceManager localResourceManager;
	
	private final GroupSectionUpdater groupsSectionUpdater;
	
	private Project project;
	
	private CommandStackEventListener commandStackListener;
	
	/**
	 * Builds the AttributeGroupsSidebarComposite
	 * @param parent the parent composite
	 * @param style the style
	 * @param element the element that is selected in the main model explorer
	 * @param commandStack the command stack to use to change model objects
	 * @param mimeType the mimeType of the root element
	 */
	public AttributeGroupsSidebarComposite(Composite parent, int style, Element element, CommandStack commandStack, String mimeType, Project project)
	{
		super();
		this.parentComposite = parent;
		this.element = element;
		this.commandStack = commandStack;
		this.mimetype = mimeType;
		this.project = project;
		localResourceManager = new LocalResourceManager(JFaceResources.getResources());
		groupsSectionUpdater = new GroupSectionUpdater(this);
		// The updater follows changes to the element's annotations so groups added or removed
		// elsewhere are reflected here; dispose removes it again.
		element.eAdapters().add(groupsSectionUpdater);
		createAttributeGroupsCanvas();

		PlatformUI.getWorkbench().getHelpSystem().setHelp(parent, RDMUIPlugin.ADD_ATTRIBUTE_CSH);
		
		// After an undo or redo of a compound command, each SetAttributeCommand on an Attribute is
		// passed to its editor entry so the shown value matches the model again.
		commandStack.addCommandStackEventListener(commandStackListener = new CommandStackEventListener(){
			public void stackChanged(CommandStackEvent event) {
				//Figure out if we have an undo or redo which was generated by an
				//attribute change
				if ((event.getDetail() == CommandStack.POST_UNDO || 
				    event.getDetail() == CommandStack.POST_REDO) &&
				    event.getCommand() instanceof CompoundCommand) {
					CompoundCommand cc = (CompoundCommand)(event.getCommand());
					for (Command cmd : (java.util.List<Command>) cc.getCommands()) {
						if (cmd instanceof SetAttributeCommand &&
								((SetAttributeCommand)cmd).getElement() instanceof Attribute) {
							Attribute attr = (Attribute)((SetAttributeCommand)cmd).getElement();
							AttributeGroupsSidebarComposite.this.handleAttributeGroupChanged(attr);
						}
					}
				} else {
					return;
				}
			}
		});

		// The parent composite is cast to FigureCanvas, so this figure must be hosted in a
		// FigureCanvas or construction fails with a ClassCastException.
		Viewport viewport = ((FigureCanvas) (Object) parentComposite).getViewport();
		viewport.getHorizontalRangeModel().addPropertyChangeListener(
			new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent event) {
					// A change of the horizontal maximum means the content width changed; focus is
					// forced back to the canvas, and the figure is laid out again on every range
					// change.
					if (event.getPropertyName().equals("maximum")) { //$NON-NLS-1$
						parentComposite.forceFocus();
					}
		            layout();
		        }
			}
		);
	}

	/**
	 * Detaches the model listeners and releases the resources of this figure.
	 */
	public void dispose() {
		// The adapter has to be removed from the element and from every registered group, or the
		// model keeps notifying this disposed figure.
		element.eAdapters().remove(groupsSectionUpdater);
		commandStack.removeCommandStackEventListener(commandStackListener);
		groupsSectionUpdater.dispose();
		localResourceManager.dispose();
	}
	
	/**
	 *
	 * Handles the click of the add attribute group button
	 *
	 */
	private void handleDoctypesButtonSelected()
	{
		AttributeGroupSelectionWizard wizard = new AttributeGroupSelectionWizard(
				element, commandStack, mimetype, project);
		Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
		WizardDialog dialog = new WizardDialog(shell, wizard);
		dialog.setTitle(RDMUIMessages.AttributeGroupsSidebarComposite_modify);
		dialog.open();
	}
	
	/**
	 * This handles the act of adding a new attribute group when it is already defined in our
	 * list of annotations
	 * @param group
	 */
	private void handleAttributeGroupAdded(final AttributeGroup group) {
		//The group addition is handled in a background job. Notifications are
		//queued while the style is retrieved, the creation of the UI Elements is
		//scheduled on the UI thread and the queued notifications are sent afterwards.
		groupsSectionUpdater.queueNotifications();
		// The job always returns OK; failures are only logged.
		Job job = new Job("Add Attribute Group") {//$NON-NLS-1$
			protected IStatus run(IProgressMonitor monitor) {
				try {
					final AttributeGroupStyle attributeGroupStyle = AttributeGroupStyleQueryManager.getInstance().getStyle(group.getKey(), project);
    				// Figures may only be changed on the UI thread, so the group is built through
    				// asyncExec after the style is fetched in the background.
    				Display.getDefault().asyncExec(new Runnable() {
						public void run() {
							try {
        						// The new group goes in before the last child, which keeps the Add
        						// Attribute link at the bottom when it is present; if there are no
        						// children the index is -1 and the group is appended.
        						PropertyEditorGroup editorGroup = addAttributeGroup(attributeGroupStyle, true, getChildren().size() -1);
        						groupsSectionUpdater.registerGroupComposite(group, editorGroup);
							} finally {
								// Delivery runs in a finally block so queueing is switched off
								// even if building the group throws; otherwise later annotation
								// changes would stay queued.
								groupsSectionUpdater.sendNotifications();
							}
						}
					});
				} 
				catch (Exception e) {
					RDMPlatform.log("com.ibm.rdm.ui", e); //$NON-NLS-1$
					// On failure the queued notifications are dropped instead of sent, so changes
					// that came in while the style was being fetched are not shown.
					groupsSectionUpdater.clearNotifications();
				}
				return Status.OK_STATUS;
			}
		};
		job.schedule();
	}

	/**
	 * To most efficiently update the application models when an enumeration
	 * attribute changes its id, we need to send an update to ensure that
	 * our cell editor entry corresponds to the same changed enumeration id
	 * @param attribute The attribute being changed
	 */
	private void handleAttributeGroupChanged(Attribute attribute) {
		CellEditorEntry entry = this.attributeEntryMap.get(attribute.getKey());
		if (entry instanceof AttributeComboEntry) {
			((AttributeComboEntry)entry).setAttribute((EnumerationAttribute)attribute);
		} else if (entry instanceof AttributeTextEntry) {
			((AttributeTextEntry)entry).setAttribute(attribute);
		}
	}
	
	/**
	 * Handles removing the listener from the old group when the
	 * group is removed, and removes the group's figure.
	 * @param group the attribute group to remove the listeners from.
	 */
	private void handleAttributeGroupRemoved(AttributeGroup group) {
		PropertyEditorGroup editorGroup = groupsSectionUpdater.unregisterGroupComposite(group);
		// The figure removed is the grandparent of the group's presentation, the
		// AttributeGroupFigure that holds it; a group never registered has no figure to remove.
		if (editorGroup != null) {
			remove(editorGroup.getPresentation().getParent().getParent());
		}
	}

	/**
	 *
	 * Create the toolbarLayout class that we can draw the figure controls with
	 *
	 */
	private void createAttributeGroupsCanvas()
	{
		setBackgroundColor(ColorConstants.white);
		PatchedToolbarLayout patchLayout = new PatchedToolbarLayout();
		patchLayout.setVertical(true);
		setLayoutManager(patchLayout);
		// Controls are editable only when the project allows saving resources and the element is
		// not a revision.
		boolean enabled = project.getPermission("com.ibm.rrs.saveResource").getIsAllowed() //$NON-NLS-1$
			&& !ResourceUtil.isRevision(this.element.eResource().getURI().toString());
		addAttributeGroups(enabled);
		//The Add Attribute link is only shown for editable resources that are not requirements
		if (!mimetype.equals(MimeTypeRegistry.REQUIREMENT.getMimeType()) && enabled) {
			AddAttributeFigure addAttributeLink = new AddAttributeFigure(
				RDMUIMessages.AttributeGroupsSidebarComposite_add_more, Icons.ADD_ICON.createImage());
			addAttributeLink.setEnabled(enabled);
			addAttributeLink.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent event) {
					handleDoctypesButtonSelected();
				}
			});
			add(addAttributeLink);
		}
	}

	/**
	 *
	 * Add the existing elements from the root element to the UI elements
	 * @param enabled whether the controls should be enabled or not
	 */
	private void addAttributeGroups(final boolean enabled)
	{
		//The styles are queried in a background job; the attribute groups are
		//added on the UI thread once their style is retrieved
		Job job = new Job("Add Attribute Groups") { //$NON-NLS-1$
			protected IStatus run(IProgressMonitor monitor) {
				EList<Annotation> annotationList = element.getAnnotations();
				if (annotationList != null && !annotationList.isEmpty()) {
					for(Annotation	annotation : annotationList) {
						// Attribute groups are annotations too, so they are left out here and only
						// plain attributes are indexed by key for the style lookups below.
						if (!(annotation instanceof AttributeGroup) && annotation instanceof Attribute) {
							Attribute attribute = (Attribute)annotation;
							// attributeMap is a plain HashMap filled on this job thread and read
							// later on the UI thread in addAttributeGroup.
							attributeMap.put(attribute.getKey(), attribute);
						}
					}
					ArrayList<AttributeGroup> attributeGroups = new ArrayList<AttributeGroup>();
					AttributeGroupStyleQueryManager queryManager = AttributeGroupStyleQueryManager.getInstance();
					for(Annotation	annotation : annotationList) {
						if (annotation instanceof AttributeGroup) {
							final AttributeGroup attributeGroup = (AttributeGroup) annotation;
							attributeGroups.add(attributeGroup);
							try {
								AttributeGroupStyle attributeGroupStyle = queryManager.getStyle(attributeGroup.getKey(), project);
								// A group whose style cannot be found gets no figure and is not
								// registered, so later removal of that group is not tracked.
								if (attributeGroupStyle != null) {
									// Each group is posted separately, so groups appear in the
									// order their styles were retrieved and none appear until
									// their own lookup finishes.
									Display.getDefault().asyncExec(new Runnable() {
										public void run() {
											PropertyEditorGroup editorGroup = addAttributeGroup(attributeGroupStyle, enabled);
											groupsSectionUpdater.registerGroupComposite(attributeGroup, editorGroup);
										}
									});
								}
							} catch (IOException e) {
								RDMPlatform.log(RDMUIPlugin.getPluginId(), e.getMessage(), e, IStatus.ERROR);
							}
						}
					}
				} else if (!enabled) {
					Display.getDefault().asyncExec(new Runnable() {
						public void run() {
							//Let the user know there are no attributes to view
							add(new Label(RDMUIMessages.SearchResultsDetailsEditPart_none_defined));
						}
					});
				}
				return Status.OK_STATUS;
			}
		};
		job.schedule();
	}

	private final Map<String, Attribute> attributeMap = new HashMap<String, Attribute>();

	private PropertyEditorGroup addAttributeGroup(AttributeGroupStyle attributeGroupStyle, boolean enabled) {
		return addAttributeGroup(attributeGroupStyle, enabled, -1);
	}

	private PropertyEditorGroup addAttributeGroup(AttributeGroupStyle attributeGroupStyle, boolean enabled, int index) {
		PropertyEditorGroup group = new PropertyEditorGroup(parentComposite);
		AttributeGroupOperation op = new AttributeGroupOperation(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), element, commandStack);
		AttributeGroupFigure figure = new AttributeGroupFigure(attributeGroupStyle.getDisplayName(), localResourceManager);
		for (AttributeStyle attributeStyle : attributeGroupStyle.getAttributeStyles()) {
			// The key is namespace#id, the same form as the key of a stored attribute; for
			// namespace "ns" and id "a" the key is "ns#a".
			String key = attributeGroupStyle.getNamespace() + "#" + attributeStyle.getId(); //$NON-NLS-1$
			Attribute attribute = attributeMap.get(key);
			// A style with no stored attribute gets a new, unattached blank attribute so its
			// editor still has a value to show.
			if (attribute == null) {
				attribute = createAttribute(attributeStyle);
			}
			
			boolean compatible = AttributeUtil.getInstance().isValidAttributeForStyle(attribute, attributeStyle);
			if (!compatible) {
				//The attribute isn't compatible with the style, replace it with a blank
				attributeMap.remove(key);
				attribute = createAttribute(attributeStyle);
			}
			
			if (attributeStyle instanceof EnumerationAttributeStyle) {
				AttributeComboEntry entry = new AttributeComboEntry(op, attributeStyle, (EnumerationAttribute)attribute);
				// Entries are keyed by attribute key so undo, redo and annotation changes can find
				// the editor for an attribute; a second group with the same key replaces the
				// earlier entry.
				attributeEntryMap.put(attribute.getKey(), entry);
				entry.setEnabled(enabled);
				group.add(entry);
			} else {
				AttributeTextEntry entry;
				if (AttributeType.DATE == attributeStyle.getType()) {
					entry = new DateAttributeEntry(op, attributeStyle, attribute, localResourceManager);
				} else {
					entry = new AttributeTextEntry(op, attributeStyle, attribute, localResourceManager);
				}
				attributeEntryMap.put(attribute.getKey(), entry);
				entry.setEnabled(enabled);
				group.add(entry);
			}
		}
		group.setActive(true);
		figure.getDescriptionFigure().add(group.getPresentation());
		// An index of -1 appends the figure at the end.
		add(figure, index);
		figure.setGroupContentVisibility(true);
		return group;
	}

	private Map<String, CellEditorEntry> attributeEntryMap = new HashMap<String, CellEditorEntry>();

	public static List<String> getUsers() {
		// The query runs on the calling thread against the default repository, and the result is
		// the title of each user entry.
		CollectionQuery query = new CollectionQuery(RepositoryList.getInstance().getDefaultRepository(), "users"); //$NON-NLS-1$
		ResultSet results = query.run(null);
		List<Entry> entries = results.getEntries();
		List<String> userids = new ArrayList<String>();
		for(Entry userEntry : entries){
			userids.add(userEntry.getTitle());
		}
		return userids;
	}

	/**
	 * Retrieves the value stored for the AttributeStyle in the attributes map, or an empty string
	 * if not set.
	 * @param attributeStyle the style to use, its type will be used on the object
	 * @param attributes the attributes to retrieve the attribute from
	 * @return the string form of the attribute value
	 */
	public static String getCurrentAttributeValue(AttributeStyle attributeStyle, Map<String, Attribute> attributes)
	{
		String value = "";  //$NON-NLS-1$
		// An empty map or a missing key gives the empty string.
		if (!attributes.isEmpty()) {
			Attribute attribute = attributes.get(attributeStyle.getKey());
			if (attribute != null) {
				// The cases follow the numeric value of the attribute type; types with no case,
				// and type 0, give the empty string.
				switch (attributeStyle.getType().getValue()) {
				case 0: {
					value = "";  //$NON-NLS-1$
					break;
				}

				case 1: {
					// A stored string or URI attribute with a null value throws here, unlike the
					// decimal case, which checks for null.
					value = ((StringAttribute)(attribute)).getValue().toString();
					break;
				}

				case 2: {
					value = getCalendarDateString(((DateAttribute)(attribute)).getValue());
					break;
				}

				case 3: {
					value = String.valueOf(((IntegerAttribute)(attribute)).getValue());
					break;
				}

				case 4: {
					value = Boolean.toString(((BooleanAttribute)(attribute)).isValue());
					break;
				}
				case 5: {
					BigDecimal decimalValue = ((DecimalAttribute)(attribute)).getValue();
					if (decimalValue == null) {
						value = "";  //$NON-NLS-1$
					} else {
						value = decimalValue.toString();
					}
					break;
				}
				case 7: {
					value = ((URIAttribute)(attribute)).getValue().toString();
					break;
				}
				default:
					break;
				}
			}
		}
		return value;
	}

	/**
	 * Takes a date, and get the String representation of the date, without the time component
	 * @param value the calendar date value.
	 * @return the String version of the date, empty if the date is null
	 */
	private static String getCalendarDateString(Object value)
	{
		if (value == null)
			return new String();
		XMLGregorianCalendar calendar = (XMLGregorianCalendar)value;
		Date date = calendar.toGregorianCalendar().getTime();
		// The medium date style of the default locale is used, so the text differs between locales
		// and has no time part.
		return DateFormat.getDateInstance(DateFormat.MEDIUM).format(date);
	}

	/**
	 * Finds an enumeration literal for the corresponding ID and attribute
	 *
	 * @param enumValueID
	 * @param enumerationAttributeStyle
	 * @return the EnumerationLiteralStyle for the literal if it exists, null if it is not found
	 */
	public static EnumerationLiteralStyle getEnumerationLiteralStyleByID(String enumValueID, EnumerationAttributeStyle enumerationAttributeStyle) {
		for (EnumerationLiteralStyle literal : enumerationAttributeStyle.getLiterals()) {
			// The first literal with a matching id wins; ids are compared exactly, case included.
			if (literal.getId().equals(enumValueID)) {
				return literal;
			}
		}
		return null;
	}
	
	/**
	 * Finds an enumeration literal for the corresponding display name and attribute
	 *
	 * @param enumValueID
	 * @param enumerationAttributeStyle
	 * @return the EnumerationLiteralStyle for the literal if it exists, null if it is not found
	 */
	public static EnumerationLiteralStyle getEnumerationLiteralStyleByDisplayName(String enumValueID, EnumerationAttributeStyle enumerationAttributeStyle) {
		for (EnumerationLiteralStyle literal : enumerationAttributeStyle.getLiterals()) {
			if (literal.getDisplayName().equals(enumValueID)) {
				return literal;
			}
		}
		return null;
	}

	/**
	 * Given an attributeStyle, creates an appropriate attribute for it. The attribute's key is set such that it is
	 * linked to the attributeStyle.
	 * @param style the style to create the attribute for
	 * @return the new attribute
	 */
	public static Attribute createAttribute(AttributeStyle style) {
		Attribute attribute = null;
        switch (style.getType()) {
            case ENUM: {
            	attribute = AttributeFactory.eINSTANCE.createEnumerationAttribute();
            	break;
			}
            case STRING: {
            	attribute = AttributeFactory.eINSTANCE.createStringAttribute();
            	break;
			}
            case DATE: {
            	attribute = AttributeFactory.eINSTANCE.createDateAttribute();
            	break;
			}
            case INTEGER: {
            	attribute = AttributeFactory.eINSTANCE.createIntegerAttribute();
            	break;
			}
            case BOOLEAN: {
            	attribute = AttributeFactory.eINSTANCE.createBooleanAttribute();
            	break;
			}
            case DECIMAL: {
            	attribute = AttributeFactory.eINSTANCE.createDecimalAttribute();
            	break;
			}
            case URI: {
            	attribute = AttributeFactory.eINSTANCE.createURIAttribute();
            	break;
			}
            default:                          {
                // Any type other than the seven handled ones fails, and the message names the
                // style by display name and namespace#id.
                throw new UnsupportedOperationException(RDMUIMessages.AttributeGroupsSidebarComposite_cannot_create
                    + style.getDisplayName() + " (" + style.getGroup().getNamespace() + "#" + style.getId() + ")");  //$NON-NLS-1$
                }
        }
        // The key is taken from the style so that the new attribute is found again under the same
        // key as the style.
        attribute.setKey(style.getKey());
        return attribute;
	}

	/**
	 * Gets the displayName of an attribute style
	 */
	protected static class DisplayNameStyleSwitch extends StyleSwitch<String> {
		
		public static final DisplayNameStyleSwitch INSTANCE = new DisplayNameStyleSwitch();
		
		private DisplayNameStyleSwitch() {
			
		}
		
		@Override
		public String caseEnumerationLiteralStyle(EnumerationLiteralStyle object) {
			return object.getEnumeration().getDisplayName();
		}
		
		@Override
		public String defaultCase(EObject object) {
			if (object instanceof BaseAttributeStyle) {
				return ((BaseAttributeStyle)object).getDisplayName();
			}
			return ""; //$NON-NLS-1$
		}
	}
	
	private static class GroupSectionUpdater extends AdapterImpl implements DisposeListener {

		private Map<AttributeGroup, PropertyEditorGroup> groupToCompositeMap = new HashMap<AttributeGroup, PropertyEditorGroup>();
		private AttributeGroupsSidebarComposite owner;
		private List<Notification> queue = new ArrayList<Notification>();
		private boolean queueNotifications = false;
		
		public GroupSectionUpdater(AttributeGroupsSidebarComposite owner) {
			this.owner = owner;
		}

		public PropertyEditorGroup registerGroupComposite(AttributeGroup group, PropertyEditorGroup editorGroup) {
			PropertyEditorGroup c = groupToCompositeMap.put(group, editorGroup);
			
			// The check stops the updater being added twice to the same group, which would give
			// each notification twice.
			if (!group.eAdapters().contains(this)) {
				group.eAdapters().add(this);
			}
			
			return c;
		}
		
		public PropertyEditorGroup unregisterGroupComposite(Annotation group) {
			PropertyEditorGroup c = groupToCompositeMap.remove(group);
			group.eAdapters().remove(this);
			return c;
		}
		
		/**
		 * Stops queueing and drops the queued notifications without sending them.
		 */
		public void clearNotifications() {
			this.queueNotifications = false;
			queue.clear();
		}
		
		public void queueNotifications() {
			this.queueNotifications = true;
		}
		
		public void sendNotifications() {
			this.queueNotifications = false;
			int initialQueueSize = queue.size();
			// The bound is re-read on each pass because notifyChanged can append to the queue
			// while it is being drained; appended notifications are then delivered in the same
			// loop.
			for (int i = 0; i < queue.size(); i++) {
				Notification n = queue.get(i);
				notifyChanged(n);
				// A growing queue means a handler turned queueing back on; it is switched off
				// again so the rest of the queue is delivered instead of being queued a second
				// time.
				if (initialQueueSize < queue.size()) {
					//Someone has inserted a queueNotifications=true
					initialQueueSize = queue.size();
					this.queueNotifications = false;
				}
			}
			// The queue is cleared only after the loop, so a notification appended during delivery
			// is sent once and then dropped with the rest.
			queue.clear();			
		}
		
		public void notifyChanged(Notification msg) {
			// While queueing, only annotation changes are kept; every other notification is
			// discarded and never replayed.
			if (queueNotifications) {
				if (msg.getFeature() == BasePackage.Literals.ELEMENT__ANNOTATIONS)
					queue.add(msg);
				return;
			}
			if (msg.getFeature() == BasePackage.Literals.ELEMENT__ANNOTATIONS) {
				// A removed annotation is handled both as a group and as an attribute.
				if (msg.getEventType() == Notification.REMOVE) {
					Annotation annotation = (Annotation) msg.getOldValue();
					//Annotations aren't shared, so we try the remove either way
					if (annotation instanceof AttributeGroup){
						owner.handleAttributeGroupRemoved((AttributeGroup)annotation);
					}
					if (annotation instanceof Attribute) {
						owner.handleAttributeGroupChanged((Attribute) annotation);
					}
				} else if (msg.getEventType() == Notification.REMOVE_MANY)  {
					// A batch removal only removes group figures; removed plain attributes do not
					// update their editors here.
					for (Annotation annotation : (List<Annotation>)msg.getOldValue()) {
						if (annotation instanceof AttributeGroup)
							owner.handleAttributeGroupRemoved((AttributeGroup) annotation);
					}
				} else if (msg.getEventType() == Notification.ADD) {
					if (msg.getNewValue() instanceof AttributeGroup) {
						owner.handleAttributeGroupAdded((AttributeGroup) msg.getNewValue());
					} else if (msg.getNewValue() instanceof Attribute) {
						owner.handleAttributeGroupChanged((Attribute) msg.getNewValue());
					}
				} else if (msg.getEventType() == Notification.ADD_MANY) {
					// Added plain attributes in a batch are ignored; only single additions update
					// an attribute editor.
					for (Annotation annotation : (List<Annotation>)msg.getNewValue()) {
						if (annotation instanceof AttributeGroup) {
							owner.handleAttributeGroupAdded((AttributeGroup) annotation);
						}
					}
				}
			}
		}

		public void widgetDisposed(DisposeEvent e) {
			//We need to find the AttributeGroup that matches the composite we are getting
			AttributeGroup group = null;
			for (Map.Entry<AttributeGroup, PropertyEditorGroup> entry :  groupToCompositeMap.entrySet()) {
				// The source is matched by identity with the registered editor group, and only the
				// first match is unregistered.
				if (entry.getValue() == e.getSource()) {
					group = entry.getKey();
					break;
				}
			}
			if (group != null)
				unregisterGroupComposite(group);
		}
		
		protected void dispose() {
			// Groups are only detached from the updater; the map keeps its entries.
			if (groupToCompositeMap != null) {
				for (AttributeGroup group : groupToCompositeMap.keySet()) {
					group.eAdapters().remove(this);
				}
			}
		}
		
	}
}

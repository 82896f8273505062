/*
 * Popup that lists the links supplied by an AbstractLinksHelper, one row per link: a hyperlink
 * that opens it, a button that makes a traceable link from the selected fragment to the link's
 * target, and a delete button. createDialogArea builds the FormToolkit and scrolled form, and
 * setInput then fills them. A title-bar button starts creating a new link. Link changes go through
 * the helper and LinkingFacade, and the selected fragment comes from the helper's edit part.
 * createDialogArea must run before setInput, addLink and close, because they use the toolkit and
 * form it creates.
 */
package com.ibm.rdm.linking.ui;

import com.ibm.rdm.linking.actions.AbstractLinksHelper;
import com.ibm.rdm.linking.adapter.ILink;
import com.ibm.rdm.linking.base.fascade.LinkingFacade;
import com.ibm.rdm.richtext.model.RichtextPackage;
import com.ibm.rdm.ui.gef.editor.IFragment;
import com.ibm.rdm.ui.widget.PopupInformationControl;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.common.ui.CommonUIPlugin;
import org.eclipse.emf.common.util.URI;
import org.eclipse.gef.EditPart;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ImageHyperlink;
import org.eclipse.ui.forms.widgets.ScrolledForm;

public class LinkManagementControl extends PopupInformationControl {
	public static final String TARGET_UNDEFINED = BaseMessages.ManageLinksControl_TargetUndefined;
	
	/**
	 * Key of the dialog-settings section that getDialogSettings looks up or creates.
	 */
	private static final String ANNOTATION_POPUP_SETTINGS = "com.ibm.sid.annotations"; //$NON-NLS-1$

	private ScrolledForm form;
	/**
	 * Set by setInput; every open, delete and create action goes through it, and the selected
	 * fragment is read from its edit part.
	 */
	protected AbstractLinksHelper linksHelper;
	/**
	 * Created in createDialogArea and disposed in close; it makes every widget inside the form.
	 */
	private FormToolkit toolkit;
	
	public LinkManagementControl(Shell parent) {						
		super(parent, (SWT.TOOL | SWT.RESIZE | SWT.ON_TOP | SWT.NO_FOCUS), true, true, false, true, BaseMessages.AbstractLinksHelper_LinksTitle, null);
	}

	/**
	 * Instance initializers run once the superclass constructor has finished, so these images come
	 * from the inherited resourceManager at construction; close releases them through the same
	 * descriptors.
	 */
	private ImageDescriptor addImageDesc = ImageDescriptor.createFromFile(LinkManagementControl.class, "/icons/etool16/addLink.gif"); //$NON-NLS-1$
	private Image addImage = resourceManager.createImage(addImageDesc);
	private ImageDescriptor removeLinkImageDesc = ImageDescriptor.createFromFile(LinkManagementControl.class, "/icons/etool16/delete.gif"); //$NON-NLS-1$
	private Image removeLinkImage = resourceManager.createImage(removeLinkImageDesc);
	private ImageDescriptor makeTraceableImageDesc = ImageDescriptor.createFromFile(LinkManagementControl.class, "/icons/etool16/trace-link.gif"); //$NON-NLS-1$
	private Image makeTraceableImage = resourceManager.createImage(makeTraceableImageDesc);

	@Override
	public boolean close() {
		// Assumes createDialogArea has run, since that is the only place the toolkit is assigned.
		toolkit.dispose();
		
		//images
		resourceManager.destroyImage(addImageDesc);
		resourceManager.destroyImage(removeLinkImageDesc);
		resourceManager.destroyImage(makeTraceableImageDesc);
		return super.close();
	}
	
	
	@Override
	protected Control createDialogArea(Composite parent) {
		// create composite and layout
		Composite composite = (Composite)super.createDialogArea(parent);
		
		//create scrolled form
		toolkit = new FormToolkit(composite.getDisplay());
		form = toolkit.createScrolledForm(composite);	
		// Three columns, because addLink adds three widgets per link (hyperlink, traceable button,
		// delete button), so each link fills exactly one row.
		GridLayout layout = new GridLayout(3, false);
		form.getBody().setLayout(layout);

		// define scrolled form layout data
		FormData fd = new FormData();		
		fd.left = new FormAttachment(0);
		fd.top = new FormAttachment(0);
		// The form ends where the inherited infoLabel begins and stretches to the full width.
		fd.bottom = new FormAttachment(infoLabel);
		fd.right = new FormAttachment(100);
		form.setLayoutData(fd);
		
		return composite;
	}
	
	@Override
	protected List<Control> getForegroundColorExclusions() {
		List<Control> list = super.getForegroundColorExclusions();
		// The form is excluded so the popup's own colors are not applied to it.
		list.add(form);
		return list;
	}
	
	@Override
	protected List<Control> getBackgroundColorExclusions() {
		List<Control> list = super.getBackgroundColorExclusions();
		list.add(form);
		return list;
	}
	
	
	public boolean isFocusControl() {
		return form.isFocusControl();
	}

	@Override
	public void setFocus() {
		super.setFocus();
		form.setFocus();
	}

	/**
	 * Overridden to return whether there are already contents set in this annotation control.
	 * 
	 */
	public boolean hasContents() {

		// True once createDialogArea has built the form, whether or not any links were added.
		if (form != null){
			return true;
		}
		else{
			return false;
		}
	}
	
	/**
	 * Input must be a AbstractLinksHelper.
	 */
	public void setInput(Object input) {
		assert input instanceof AbstractLinksHelper;
		// Passing the same helper again is a no-op, so its links are not added a second time.
		if (linksHelper == input)
			return;

		linksHelper = (AbstractLinksHelper) input;		
		setTitleText(linksHelper.getLabel());
		
		// Rows are added in the order the helper returns its links.
		Iterator<ILink> iterator = linksHelper.getLinks().iterator();
		while (iterator.hasNext()) {
			ILink link = iterator.next();
			addLink(link);					
		}
		// Reflow and layout after the loop so the scrolled form recomputes its size to fit the new
		// rows.
		form.reflow(true);
		form.layout(true, true);
		form.redraw();
	}

	private void addLink(final ILink link) {

		ImageHyperlink hyperlink = toolkit.createImageHyperlink(form.getBody(), SWT.LEFT);
		hyperlink.setHref(link.getHref());
		hyperlink.setText(link.getAlternative());
		// The ILink is stored on the widget as its data.
		hyperlink.setData(link);
		hyperlink.setToolTipText(BaseMessages.ManageLinksControl_OpenLink);
		hyperlink.addHyperlinkListener(new HyperlinkAdapter(){
			@Override
			public void linkActivated(HyperlinkEvent e) {
				if (linksHelper != null) {
					linksHelper.openLink(link);
				}
			}
		});
		
		// Make Traceable button
		final ImageHyperlink addTraceableButton = toolkit.createImageHyperlink(form.getBody(), SWT.WRAP);
		addTraceableButton.setImage(makeTraceableImage);
		addTraceableButton.setToolTipText(BaseMessages.ManageLinksControl_AddTraceable);
		addTraceableButton.addHyperlinkListener(new HyperlinkAdapter(){
			public void linkActivated(HyperlinkEvent e) {
				IFragment selectedFragment = getSelectedFragment();
				// With nothing selected the click does nothing and the popup stays open.
				if (selectedFragment == null){
					return;
				}
				String targetId = selectedFragment.getLocationId();
				
				//always close on invoking another dialog
				LinkManagementControl.this.setVisible(false);
				
				// Links the selected fragment's location id to this row's href, then closes the
				// popup.
				LinkingFacade.getInstance().createTraceableElementLink(
						getParentShell(), 
						targetId, 
						link.getHref().toString());
				LinkManagementControl.this.close();
			}
		});
		
		// Delete link button
		final ImageHyperlink removeLinkButton = toolkit.createImageHyperlink(form.getBody(), SWT.WRAP);
		removeLinkButton.setImage(removeLinkImage);
		removeLinkButton.setToolTipText(BaseMessages.ManageLinksControl_DeleteLink);
		
		// canDelete is protected and returns true here; when it returns false the button is still
		// created but disabled, which keeps the row at three cells.
		if(canDelete(link)) {
			removeLinkButton.addHyperlinkListener(new HyperlinkAdapter(){
				@Override
				public void linkActivated(HyperlinkEvent e) {
					removeLink(link, hyperlink, addTraceableButton, removeLinkButton);
				}
			});
		}
		else {
			removeLinkButton.setEnabled(false);
		}
	}

	private void removeLink(final ILink link, final ImageHyperlink hyperlink, final ImageHyperlink addTraceableButton, final ImageHyperlink removeLinkButton) {
		if (linksHelper != null) {
			// The link is removed through the helper first, then all three widgets of its row are
			// disposed; with no helper nothing changes.
			linksHelper.deleteLink(link);
			hyperlink.dispose();
			addTraceableButton.dispose();
			removeLinkButton.dispose();
		}
	}
	
	protected IDialogSettings getDialogSettings() {
		IDialogSettings result = CommonUIPlugin.getPlugin()
				.getDialogSettings().getSection(ANNOTATION_POPUP_SETTINGS);
		// The section is created on first use, so later calls find and return the same section.
		if (result == null) {
			result = CommonUIPlugin.getPlugin().getDialogSettings()
					.addNewSection(ANNOTATION_POPUP_SETTINGS);
		}
		return result;
	}	
	
	protected String getStatusFieldText() {
		return ""; //$NON-NLS-1$
	}


	protected void addNewLink() {
		// The popup is hidden first; if no fragment is selected it returns still hidden and not
		// disposed.
		setVisible(false);
				
		IFragment selectedFragment = getSelectedFragment();
		if (selectedFragment == null){
			return;
		}
		String targetId = selectedFragment.getLocationId();
		String targetText = selectedFragment.getLocationDescription();
		
		if (linksHelper != null) {
			// The facade gets the selected fragment's id and description; the link it returns is
			// only stored if it has a non-blank href.
			ILink link = LinkingFacade.getInstance().createGenericElementLink(
					this.getParentShell(), 
					targetId, 
					targetText, 
					null);
			
			if (link != null && link.getHref() != null
					&& link.getHref().toString().trim().length() > 0){
				
				URI targetURI = link.getHref();
				String linkDescription = link.getAlternative();

				// Attributes keyed by the richtext link features, with the href as a string and
				// the link's alternative text as the title, which the helper turns into the new
				// link.
				Map<Object, Object> map = new HashMap<Object, Object>();
				map.put(RichtextPackage.Literals.LINK__HREF, targetURI.toString());
				map.put(RichtextPackage.Literals.LINK__TITLE, linkDescription);			
				linksHelper.createLink(map);
			}			
		}
		// The popup is disposed only while its contents still exist.
		if (getContents() != null && !getContents().isDisposed()) {
			this.dispose();
		}
	}
	
	public IFragment getSelectedFragment(){
		// The edit part is either an IFragment itself or adapted to one, and the adapter lookup
		// may also yield null.
		EditPart part = linksHelper.getPart();
		if (part == null){
			return null;
		}
		
		return
			(part instanceof IFragment)
				? (IFragment) part
				: part.getAdapter(IFragment.class);
	}

	@Override
	protected Control createTitleControl(Composite parent) {
		Composite wrapper = new Composite(parent, SWT.NONE);
		wrapper.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		// Two columns: the title fills the left, and the Add Link button sits at the right.
		GridLayout layout = new GridLayout(2, false);
		layout.marginHeight = 1;
		wrapper.setLayout(layout);		
		
		Control title = super.createTitleControl(wrapper);
		title.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		title.setForeground(COLOR_INFO_FG);
		title.setFont(getTitleFont());
		
		Button button = new Button(wrapper, SWT.PUSH);
		button.setImage(addImage);
		button.setText(BaseMessages.ManageLinksControl_AddLink);
		button.setFont(JFaceResources.getDialogFont());
		button.setToolTipText(BaseMessages.ManageLinksControl_AddNewLink);
		button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				addNewLink();
			}
		});
		// Aligned to the end and top without grabbing extra space, so the title takes the
		// remaining width.
		button.setLayoutData(new GridData(GridData.END, GridData.BEGINNING, false, false));
		return wrapper;
	}
	
	protected boolean canDelete(ILink selectedGenericLink) {
		return true;
	}
}

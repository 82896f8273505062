/*
 * Shows a link-creation dialog in which a vertical toolbar lists the link wizard contributions
 * registered for the given or active contexts. Choosing one shows that contribution's wizard pages
 * beside the toolbar, below the link text field. The dialog starts on a top wizard holding only a
 * blank page. The LinkInfo passed in is shared with the contribution wizards, and the constructor
 * points it back at this dialog so its setters call linkTextChanged and linkURIChanged. Finish is
 * enabled only while that LinkInfo is complete.
 */
package com.ibm.rdm.ui.gef.linking;

import com.ibm.rdm.ui.gef.InternalUtil;
import com.ibm.rdm.ui.gef.Messages;

import java.util.Collection;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.ProgressMonitorPart;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.contexts.IContextService;

public final class LinkWizardDialog extends WizardDialog implements LinkWizardContainer {

	LinkInfo linkInfo;

	Collection<LinkWizardContribution> contributions;

	ResourceManager resources;

	/**
	 * Initial page shown until a link target type is chosen.
	 */
	static class BlankPage extends WizardPage {

		protected BlankPage() {
			super(Messages.LinkWizardDialog_Blank_Page);
			setTitle(Messages.LinkWizardDialog_Choose_Link);
		}

		public void createControl(Composite parent) {
			Label label = new Label(parent, SWT.None);
			label.setText(Messages.LinkWizardDialog_Select_Target_Type);
			setControl(label);
		}
	}

	/**
	 * The top wizard holds only the blank start page; the pages of the chosen
	 * contribution's wizard are shown from there.
	 */
	class TopWizard extends Wizard {

		public TopWizard() {
			setWindowTitle(Messages.LinkWizardDialog_Create_Link);
			setForcePreviousAndNextButtons(true);
		}

		@Override
		public void addPages() {
			addPage(new BlankPage());
		}

		@Override
		public boolean performFinish() {
			return true;
		}
	}

	/**
	 * Built lazily by defaultIcon and then shared by every dialog.
	 */
	static ImageDescriptor DEFAULT_ICON;

	static ImageDescriptor defaultIcon() {
		if (DEFAULT_ICON == null) {
			// A 24x24 image is created only to copy out its pixel data for the descriptor, then
			// disposed right away so no native image stays allocated.
			Image image = new Image(null, 24, 24);
			DEFAULT_ICON = ImageDescriptor.createFromImageData(image
					.getImageData());
			image.dispose();
		}
		return DEFAULT_ICON;
	}

	private static boolean missingText(String text) {
		if (text == null || text.length() == 0) {
			return true;
		}
		return false;
	}

	public LinkWizardDialog(Shell parentShell, LinkInfo info, String... contexts) {
		super(parentShell, null);
		linkInfo = info;
		linkInfo.wizard = this;
		// When no context ids are given, the workbench's currently active contexts decide which
		// contributions are listed.
		if (contexts == null || contexts.length == 0) {
			IContextService contextService = PlatformUI
					.getWorkbench().getService(IContextService.class);
			Collection<String> activeContexts = contextService
					.getActiveContextIds();
			contexts = activeContexts.toArray(new String[activeContexts.size()]);
		}
		setWizard(new TopWizard());
		contributions = LinkWizardRegistry.INSTANCE
				.getBindingsFor(InternalUtil.getContextTreeFor(contexts));
		setMinimumPageSize(0, 0);
	}

	/**
	 * LinkWizard.canFinish is final and delegates here, so every contribution wizard's Finish
	 * follows LinkInfo completeness: a URI and non-empty link text.
	 */
	public boolean canFinish() {
		return linkInfo.isComplete();
	}

	Text linkText;

	@Override
	@SuppressWarnings("deprecation")
	protected Control createDialogArea(Composite parent) {
		GridDataFactory.generate(new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL), 1, 1);

		Composite result = new Composite(parent, SWT.None);
		result.setLayoutData(new GridData(GridData.FILL_BOTH));

		GridDataFactory.generate(new Label(parent, SWT.SEPARATOR
				| SWT.HORIZONTAL), 1, 1);

		// There are four columns. The first row holds the Link to label across two columns, then
		// the text label and the field. The second row holds the toolbar, a vertical separator and
		// the wizard area across two columns.
		GridLayout layout = new GridLayout(4, false);
		layout.verticalSpacing = 4;
		layout.horizontalSpacing = 9;
		result.setLayout(layout);

		Label linkTo = new Label(result, SWT.None);
		linkTo.setText(Messages.LinkWizardDialog_Link_To);
		GridDataFactory.generate(linkTo, 2, 1);

		Label linkTextLabel = new Label(result, SWT.None);
		linkTextLabel.setText(Messages.LinkWizardDialog_Text_To_Display);
		linkText = new Text(result, SWT.BORDER);
		GridDataFactory.generate(linkText, 1, 1);
		// The field starts with LinkInfo's text; linkTextChanged writes to this field, so
		// LinkInfo's text setters must run only after the dialog area exists.
		linkText.setText(linkInfo.getLinkText());

		ToolBar choices = new ToolBar(result, SWT.FLAT | SWT.VERTICAL);
		choices.setLayoutData(new GridData(GridData.FILL_VERTICAL | GridData.HORIZONTAL_ALIGN_FILL));

		GridDataFactory.generate(new Label(result, SWT.VERTICAL | SWT.SEPARATOR), 1, 1);
		Composite area = (Composite) super.createDialogArea(result);
		GridDataFactory.generate(area, 2, 1);
		// Labels the superclass placed in the wizard area are disposed; separators are added
		// around the whole area instead.
		for (Control child : area.getChildren()) {
			if (child instanceof Label) {
				child.dispose();
			}
		}
		ResourceManager resources = InternalUtil.shellResources(getShell());
		Listener selectionListener = new Listener() {
			public void handleEvent(Event event) {
				ToolItem item = (ToolItem) event.widget;
				// Radio items also fire Selection when they are deselected, so only the item
				// becoming selected shows its contribution.
				if (item.getSelection()) {
					showContribution((LinkWizardContribution) item.getData());
				}
			}
		};
		for (LinkWizardContribution entry : contributions) {
			ToolItem item = new ToolItem(choices, SWT.RADIO);
			item.setText(entry.getName());
			ImageDescriptor image = entry.getIcon();
			if (image == null) {
				image = defaultIcon();
			}
			// TODO: Dispose image when disposing area
			item.setImage(resources.createImage(image));
			item.addListener(SWT.Selection, selectionListener);
			// TODO: When data is disposed, also dispose image corresponding to
			// data
			item.setData(entry);
		}
		return result;
	}

	@Override
	protected ProgressMonitorPart createProgressMonitorPart(
			Composite composite, GridLayout pmlayout) {
		return new ProgressMonitorPart(composite, pmlayout, SWT.DEFAULT) {
			@Override
			public void setVisible(boolean visible) {
				// Each visibility change restarts a 100-unit task and reports 50 units done,
				// leaving the bar half full with a message naming the new visibility.
				beginTask(NLS.bind(Messages.LinkWizardDialog_Visible, visible), 100);
				worked(50);
				super.setVisible(visible);
			}
		};
	}

	/**
	 * Called from LinkWizard.createPageControls before the pages are built; the cast expects
	 * WizardDialog's fill layout, and zero margins let pages reach the container edges.
	 */
	void fixPageContainerLayout(Composite pageContainer) {
		PageContainerFillLayout layout = (PageContainerFillLayout) pageContainer
				.getLayout();
		layout.marginWidth = 0;
		layout.marginHeight = 0;
	}

	public LinkInfo getLinkInfo() {
		return linkInfo;
	}

	/**
	 * Called by LinkInfo after its text changes, to mirror the text in the field and re-check
	 * Finish.
	 */
	void linkTextChanged() {
		linkText.setText(linkInfo.getLinkText());
		updateButtons();
	}

	void linkURIChanged() {
		updateButtons();
	}

	@Override
	protected void setWizard(IWizard newWizard) {
		if (newWizard == null) {
			// Null wizards are ignored so the top wizard stays in place
			return;
		}
		super.setWizard(newWizard);
	}

	/**
	 * Shows the starting page of the given contribution's wizard in this dialog.
	 */
	void showContribution(LinkWizardContribution data) {
		try {
			// Redraw stays off while pages are backed out and the new page is shown, and the
			// finally block restores it even when creating the wizard fails.
			getShell().setRedraw(false);
			try {
				// Steps back to the blank page before showing the new contribution's start
				// page.
				while (!(getCurrentPage() instanceof BlankPage)
						&& getCurrentPage().getPreviousPage() != null) {
					backPressed();
				}
				// Each selection builds a fresh wizard instance, and its pages are added here
				// because the dialog shows its starting page directly.
				LinkWizard wizard = data.createLinkWizard();
				wizard.addPages();
				IWizardPage startingPage = wizard.getStartingPage();
				if (missingText(startingPage.getTitle())) {
					startingPage.setTitle(NLS.bind(Messages.LinkWizardDialog_Create_Link_To, data.getName()));
				}
				if (missingText(startingPage.getDescription())) {
					startingPage.setDescription(NLS.bind(Messages.LinkWizardDialog_And_Description, data.getName()));
				}
				// Automatic link text is cleared so a previous target's text does not carry over;
				// manually edited text is kept.
				if (linkInfo.autoLinkText()) {
					linkInfo.setAutoLinkText(null);
				}
				showPage(startingPage);
			} finally {
				getShell().setRedraw(true);
			}
		} catch (CoreException e) {
			// TODO: Log better
			e.printStackTrace();
		}
	}

	@Override
	public void updateButtons() {
		super.updateButtons();
		Button button = getButton(IDialogConstants.BACK_ID);
		// On a contribution's first page the previous page is the blank page, so Back is disabled
		// there and targets are switched through the toolbar.
		if (getCurrentPage().getPreviousPage() instanceof BlankPage) {
			button.setEnabled(false);
		}
		// Back and Next are hidden rather than greyed out when disabled.
		button.setVisible(button.isEnabled());
		button = getButton(IDialogConstants.NEXT_ID);
		button.setVisible(button.isEnabled());
	}

	@Override
	public void updateWindowTitle() {
		if (getShell() == null) {
			// It is too early to update the window title yet
			return;
		}
		String title = getWizard().getWindowTitle();
		if (title == null || title.length() == 0) {
			title = Messages.LinkWizardDialog_Create_HyperLink;
		}
		getShell().setText(title);
	}
}

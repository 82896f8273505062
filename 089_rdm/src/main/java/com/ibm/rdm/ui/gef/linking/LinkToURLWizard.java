/*
 * Provides a link wizard with one page where the user types a web address. Each edit of the text
 * runs handleTextModified, which parses the address and stores the result, or null, as the shared
 * link URI. It also copies the text into the link text while that text is still automatic, and
 * tells the page whether to show an error.
 */
package com.ibm.rdm.ui.gef.linking;

import com.ibm.rdm.ui.gef.Messages;

import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

public final class LinkToURLWizard extends LinkWizard {

	@Override
	public void addPages() {
		addPage(new Page());
	}

	class Page extends WizardPage {

		protected Page() {
			super("link_to_URL_page"); //$NON-NLS-1$
		}

		public void createControl(Composite parent) {
			Composite control = new Composite(parent, SWT.None);
			GridLayout layout = new GridLayout();
			layout.marginHeight = 0;
			layout.marginWidth = 0;
			control.setLayout(layout);
			new Label(control, SWT.None).setText(Messages.LinkToURLWizard_Address);
			final Text text = new Text(control, SWT.SINGLE | SWT.BORDER
					| SWT.SEARCH);
			GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
			gridData.horizontalIndent = 10;
			text.setLayoutData(gridData);
			// Hint text shown while the field is empty.
			text.setMessage("http://www.example.com"); //$NON-NLS-1$
			text.addListener(SWT.Modify, new Listener() {

				public void handleEvent(Event event) {
					if (!handleTextModified(text.getText())) {
						setErrorMessage(Messages.LinkToURLWizard_Invalid_URL);
					} else {
						setErrorMessage(null);
					}
				}

			});
			setControl(control);
		}

		@Override
		public String getTitle() {
			return super.getTitle();
		}

		@Override
		public String getDescription() {
			return super.getDescription();
		}
	}

	boolean handleTextModified(String text) {
		URI uri = null;
		try {
			// The java.net.URI constructor serves only as a syntax check: for example, "a b"
			// throws because of the space, so uri stays null.
			new java.net.URI(text);
			uri = URI.createURI(text);
		} catch (Exception e) {
			// Invalid addresses leave the link URI unset
		}
		LinkInfo info = getContainer().getLinkInfo();
		// Setting null on failure clears any earlier URI, so Finish stays off until the address
		// parses again.
		info.setLinkURI(uri);
		if (info.autoLinkText()) {
			info.setAutoLinkText(text);
		}
		if (uri != null) {
			return true;
		}
		return false;
	}
}

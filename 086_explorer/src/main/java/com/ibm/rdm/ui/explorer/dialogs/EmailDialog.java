/*
 * Builds and sends an HTML email made of To and Subject fields plus a rich-text body that begins
 * with one link per supplied entry. The setters for entries, users, address and default subject
 * must be called before the dialog opens, because createDialogArea reads them to prefill the
 * fields and body. Send stays enabled only while the To field holds non-blank text. okPressed
 * assembles a raw message with encoded headers, posts it to the repository's mail endpoint and
 * then closes the dialog.
 */
package com.ibm.rdm.ui.explorer.dialogs;

import com.ibm.rdm.client.api.RRCRestClient;
import com.ibm.rdm.client.api.RestResponse;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.User;
import com.ibm.rdm.repository.client.utils.RepositoryUtil;
import com.ibm.rdm.richtext.model.Anchor;
import com.ibm.rdm.richtext.model.Paragraph;
import com.ibm.rdm.richtext.model.RichtextFactory;
import com.ibm.rdm.richtext.model.TextRun;
import com.ibm.rdm.ui.RDMUIMessages;
import com.ibm.rdm.ui.actions.EmailEntry;
import com.ibm.rdm.ui.explorer.ExplorerMessages;
import com.ibm.rdm.ui.explorer.RDMUIExplorerPlugin;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorPart;

/**
 * Send email dialog
 */
public class EmailDialog extends RichTextDialog {

	public static final String TO = RDMUIMessages.EmailDialog_TO;
	public static final String SUBJECT = RDMUIMessages.EmailDialog_Subject;

	/**
	 * NLS.bind fills {0} with the repository URL and {1} with the URL-encoded project area URL in
	 * getUrlForHRef.
	 */
	private static final String PROJECT_WEB_URL = "{0}web/rrc#action=com.ibm.rdm.web.pages.showProjectDashboard&projectURI={1}"; //$NON-NLS-1$
	private String subject;
	private String toList;
	private List<EmailEntry> entries;
	private String defaultSubject;
	private String toAddress;
	private Repository repo;
	private List<User> toUsers;

	public void setDefaultSubject(String defaultSubject) {
		this.defaultSubject = defaultSubject;
	}
	
	public void setToAddress(String toAddress) {
		this.toAddress = toAddress;
	}
	
	public EmailDialog(Shell parentShell, IEditorPart part, Repository repo) {
		super(parentShell, part);
		this.repo = repo;
	}

	/**
	 * validate runs after super.createContents because the OK button exists only once the button
	 * bar has been built.
	 */
	protected Control createContents(Composite parent) {
		Control control = super.createContents(parent);
		validate();
		return control;
	}

	protected Control createDialogArea(Composite parent) {
		parent = (Composite) super.createDialogArea(parent);
		parent.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		composite.setLayout(gridLayout);
		createToRow(composite);
		createSubjectRow(composite);
		createRichTextContent(composite);
		// Must follow createRichTextContent, since it appends to the body that call creates.
		addEntriesToRichText();
		return parent;
	}

	/**
	 * The first entry's link goes into the body's existing first paragraph and each later entry
	 * gets a new paragraph, so three entries fill the first paragraph and add two more.
	 */
	private void addEntriesToRichText() {
		if (entries == null)
			return;
		for (int i = 0; i < entries.size(); i++) {
			EmailEntry entry = entries.get(i);
			TextRun tr = RichtextFactory.eINSTANCE.createTextRun();
			tr.setText(entry.shortName);
			Anchor anchor = RichtextFactory.eINSTANCE.createAnchor();
			anchor.setHref(URI.createURI(getUrlForHRef(entry)));
			anchor.getChildren().add(tr);
			if (i > 0) {
				Paragraph para = RichtextFactory.eINSTANCE.createParagraph();
				para.getChildren().add(anchor);
				getBody().getChildren().add(para);
			} else {
				Paragraph para = (Paragraph) getBody().getChildren().get(0);
				para.getChildren().add(anchor);
			}
		}
	}

	/**
	 * Project area URLs become a web dashboard link, baseline URLs use the entry's RPC link, and
	 * everything else, including a failed encoding, falls through to the raw URL.
	 */
	private String getUrlForHRef(EmailEntry entry) {
		String entryUrlString = entry.url.toString();
		if(entryUrlString.startsWith(repo.getJFSRepository().getProjectAreasUrl())){
			try {
				return NLS.bind(PROJECT_WEB_URL, new String[] {repo.getJFSRepository().getUrlString(), URLEncoder.encode(entryUrlString, "UTF-8")}); //$NON-NLS-1$
			} catch (UnsupportedEncodingException e) {
				RDMPlatform.log(RDMUIExplorerPlugin.getPluginId(), e);
			}
		}else if(  entryUrlString.startsWith(repo.getJFSRepository().getJfsRepository().getUrlString() + "/baselines/")){ //$NON-NLS-1$
			return entry.getRPCLink();
		}
		return entryUrlString;
	}

	protected void createToRow(Composite parent2) {
		Label label = new Label(parent2, SWT.NONE);
		label.setText(TO);
		label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		Text text = new Text(parent2, SWT.BORDER);
		// Must run before setText, since toList starts out null.
		initToList();
		text.setText(toList);
		text.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				// Keeps toList and the Send button state in step with every keystroke.
				toList = text.getText();
				validate();
			}
		});
		text.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
	}

	private void initToList() {
		StringBuilder builder = new StringBuilder();
		// User emails joined with ", " take precedence over toAddress; with neither, toList is ""
		// and Send starts disabled.
		if (toUsers != null && toUsers.size() > 0) {
			for (int i = 0; i < toUsers.size(); i++) {
				User user = toUsers.get(i);
				if (i > 0)
					builder.append(", "); //$NON-NLS-1$
				builder.append(user.getEmail());
			}
		} else if (toAddress != null) {
			builder.append(toAddress);
		}
		toList = builder.toString();
	}

	protected void createSubjectRow(Composite parent2) {
		Label label = new Label(parent2, SWT.NONE);
		label.setText(SUBJECT);
		label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		Text text = new Text(parent2, SWT.BORDER);
		text.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				subject = text.getText();

			}
		});

		// Set after the listener is attached so the default also lands in subject; if no text is
		// ever set, subject stays null and getEmail omits the Subject header.
		if (defaultSubject != null) {
			text.setText(defaultSubject);
		}
		text.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
	}

	@Override
	protected int getShellStyle() {
		return super.getShellStyle() | SWT.RESIZE;
	}

	protected void createRichTextContent(Composite parent2) {
		Group composite = new Group(parent2, SWT.NONE);
		composite.setText(ExplorerMessages.EmailDialog_Content);
		GridLayout layout = new GridLayout();
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2,
				-1));
		super.createRichTextContent(composite);
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Reuses the OK id with a Send label, so pressing it routes through okPressed.
		createButton(parent, OK, ExplorerMessages.EmailDialog_Send, false);
		createButton(parent, CANCEL, IDialogConstants.CANCEL_LABEL, false);
	}

	private void validate() {
		// A whitespace-only recipient list counts as empty.
		boolean canSend = toList != null && toList.trim().length() > 0;
		getButton(OK).setEnabled(canSend);

	}

	protected void okPressed() {
		// get to, subject and text and send mail.
		sendEmail();
		// Closes the dialog even when sendEmail has just shown an error.
		super.okPressed();
	}

	/**
	 * Writes From, To and optional Subject headers, the MIME and content-type lines, a blank line,
	 * then the body HTML; semicolons in To become commas, so "p;q" is sent as "p,q".
	 */
	protected String getEmail() {
		StringBuilder builder = new StringBuilder();
		builder.append("From:"); //$NON-NLS-1$
		RepositoryUtil.RepositoryUser fromUser = RepositoryUtil.getInstance().getUser(repo, repo.getUserId());
		builder.append(encode(fromUser.getName()));
		builder.append("<"); //$NON-NLS-1$
		builder.append(fromUser.getEmail());
		builder.append(">"); //$NON-NLS-1$
		builder.append("\n"); //$NON-NLS-1$
		builder.append("To:"); //$NON-NLS-1$
		builder.append(toList.replace(';', ','));
		builder.append("\n"); //$NON-NLS-1$
		if (subject != null) {
			builder.append("Subject: ");//$NON-NLS-1$
			builder.append(encode(subject));
			builder.append("\n"); //$NON-NLS-1$
		}
		builder.append("Mime-Version: 1.0;\n"); //$NON-NLS-1$
		builder.append("Content-Type: text/html; charset=\"UTF-8\";\n"); //$NON-NLS-1$
		builder.append("Content-Transfer-Encoding: 8bit;\n\n");
		builder.append(getHTML());
		return builder.toString();
	}

	/**
	 * Posts the message's UTF-8 bytes to the repository URL plus "mail".
	 */
	protected void sendEmail() {
		String email = getEmail();
		RRCRestClient client = new RRCRestClient();
		try {
			RestResponse postResponse = client.performPost(repo
					.getJFSRepository(), repo.getUrl() + "mail",
					new ByteArrayInputStream(email.getBytes("UTF-8")),
					"text/html", null);
			// Any status other than 200 produces the error dialog.
			int code = postResponse.getResponseCode();
			// Any status other than 200 is reported to the user, as are I/O errors.
			if (code != 200) {
				MessageDialog.openError(getShell(),
						ExplorerMessages.EmailDialog_Could_Not_Send,
						ExplorerMessages.EmailDialog_Email_Not_Sent);
			}

		} catch (UnsupportedEncodingException e) {
			// An encoding failure is only printed and does not show the error dialog, unlike an
			// I/O failure.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			MessageDialog.openError(getShell(),
					ExplorerMessages.EmailDialog_Could_Not_Send,
					ExplorerMessages.EmailDialog_Email_Not_Sent);
		}
	}

	/**
	 * Fixes the height at 450, makes the current width the minimum, and moves the top-left corner
	 * to the mouse cursor.
	 */
	protected void initializeBounds() {
		super.initializeBounds();
		Rectangle bounds = getShell().getBounds();
		bounds.height = 450;
		getShell().setMinimumSize(bounds.width, 0);
		// place dialog at mouse cursor
		Point pt = Display.getDefault().getCursorLocation();
		bounds.x = pt.x;
		bounds.y = pt.y;
		getShell().setBounds(bounds);
	}

	public void setEntries(List<EmailEntry> entries) {
		this.entries = entries;
	}

	/**
	 * @param toUsers the toUsers to set
	 */
	public void setToUsers(List<User> toUsers) {
		this.toUsers = toUsers;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(ExplorerMessages.EmailDialog_Send_Email);
	}
	

	/**
	 * Wraps the text as a base64 encoded word for a header, so "Hi" becomes "=?UTF-8?B?SGk=?=".
	 */
	private String encode(String string){
		StringBuilder builder = new StringBuilder();
		builder.append("=?UTF-8?B?");
		byte[] bytes = (byte[]) null;
		try {
			bytes = Base64.encodeBase64(string.getBytes("UTF-8"));
			// If UTF-8 encoding fails, the catch leaves only the empty prefix and suffix without
			// any payload.
			builder.append(new String( bytes ));
		} catch (UnsupportedEncodingException e) {
		}
		builder.append("?=");
		return builder.toString();
	}
}

/*
 * Shows a hover popup, attached to a draw2d figure through SWTFigureHover, that names the
 * repository's server and offers a link to connect to it. Choosing the link hides the hover and
 * opens a credentials dialog. The dialog is prefilled with the repository's current credentials
 * and tests what is entered against remoteUri. On OK, the new credentials go into the
 * CalmCredentialStorage singleton and are saved; a failed save shows an error dialog and is
 * logged. The two colors are fetched once in the constructor and reused by the shell, widgets and
 * border.
 */
package com.ibm.rdm.integration.calm.ui.figures;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.integration.calm.CalmMessages;
import com.ibm.rdm.integration.calm.CalmRepository;
import com.ibm.rdm.integration.calm.ui.Icons;
import com.ibm.rdm.integration.calm.ui.dialogs.UserCredentialsDialog;
import com.ibm.rdm.integration.calm.ui.preferences.CalmCredentialStorage;
import com.ibm.rdm.integration.calm.ui.preferences.CalmCredentials;
import com.ibm.rdm.ui.utils.SWTFigureHover;

import java.io.IOException;
import java.net.URI;

import org.eclipse.draw2d.IFigure;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ColorDescriptor;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.jface.window.Window;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;

public class UserLoginWidget extends SWTFigureHover {

	/**
	 * Background color for the shell, composite, label and link, resolved per instance through the
	 * resource manager passed to the constructor.
	 */
	private static final ColorDescriptor BG_COLOR_DESC = ColorDescriptor
			.createFrom(new RGB(251, 251, 236));

	private static final ColorDescriptor BORDER_COLOR_DESC = ColorDescriptor
			.createFrom(new RGB(205, 205, 153));

	/**
	 * Repository whose server authority and link type the hover shows and whose credentials the
	 * dialog edits.
	 */
	private CalmRepository repository;
	/**
	 * URI the dialog tests the entered credentials against, which can differ from the repository's
	 * own URI.
	 */
	private URI remoteUri;
	private ResourceManager resourceManager;

	private Color bgColor;
	private Color borderColor;

	public UserLoginWidget(IFigure hoverOverFigure,
			ResourceManager resourceManager, CalmRepository repository,
			URI remoteUri) {
		super(hoverOverFigure, resourceManager);

		this.resourceManager = resourceManager;
		this.repository = repository;
		this.remoteUri = remoteUri;

		// The resource manager allocates and tracks these colors, so this class keeps only
		// references to them.
		bgColor = resourceManager.get(BG_COLOR_DESC);
		borderColor = resourceManager.get(BORDER_COLOR_DESC);
	}

	/**
	 * Builds the hover content under the given shell: a filling composite holding the server label
	 * and the connect link. The shell is packed to fit, and the composite is returned.
	 */
	protected Control createHover(Shell shell)
	{
		shell.setBackground(bgColor);
		shell.setLayout(new GridLayout());

		Composite comp = new Composite(shell, SWT.NONE);
		comp.setBackground(bgColor);
		comp.setLayout(new GridLayout());
		
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		comp.setLayoutData(gd);

		CLabel label = new CLabel(comp, SWT.NONE);
		label.setBackground(bgColor);
		label.setText(NLS.bind(
				CalmMessages.UserLoginWidget_Server,
				repository.getUri().getAuthority()));
		
		// The icon depends on the link type; any other link type leaves the label without an
		// image.
		switch (repository.getLinkType()) {
		case ImplementedBy:
			label.setImage(resourceManager.get(Icons.WORK_ITEM));
			break;
		case ValidatedBy:
			label.setImage(resourceManager.get(Icons.TEST_CASE));
			break;
		}

		// The label's mouse move and enter/exit events go to the hover's own tracker, as the
		// link's do further down.
		label.addMouseMoveListener(getHoverMouseTracker());
		label.addMouseTrackListener(getHoverMouseTracker());

		Link link = new Link(comp, SWT.NONE);
		link.setBackground(bgColor);
		link.setText(CalmMessages.UserLoginWidget_ConnectToRepository);
		link.addSelectionListener(new SelectionAdapter() {

					public void widgetSelected(SelectionEvent e) {
						hide();

						// getCredentials must return a non-null object here, since its username
						// and password prefill the dialog.
						CalmCredentials oldCredentials = repository
								.getCredentials();
						UserCredentialsDialog dialog = new UserCredentialsDialog(
								Display.getDefault().getActiveShell(),
								repository, oldCredentials.getUsername(),
								oldCredentials.getPassword());
						
						// Test the entered credentials against the remote URI
						dialog.setTestUri(remoteUri);
						
						// On cancel nothing is stored or saved.
						if (dialog.open() == Window.OK) {
							// Update our username and password
							CalmCredentials creds = new CalmCredentials(
									dialog.getUsername(), dialog.getPassword(),
									repository.getLinkType());
							// putCalmCredentials resolves this URI through the repository
							// registry, so the entry is stored only if a registered repository
							// matches.
							CalmCredentialStorage.getInstance()
									.putCalmCredentials(repository.getUri(),
											creds);

							// saveCredentials rewrites the whole secure node from the in-memory
							// map. If it fails, the new entry still stays in memory for this
							// session.
							try {
								CalmCredentialStorage.getInstance()
										.saveCredentials();
							} catch (IOException ioe) {
								MessageDialog
										.openError(
												Display.getDefault()
														.getActiveShell(),
												CalmMessages.UserLoginWidget_UnableToSaveCredentialsTitle,
												CalmMessages.UserLoginWidget_UnableToSaveCredentialsMessage);
								RDMPlatform.log(
										"com.ibm.rdm.integration.calm", ioe); //$NON-NLS-1$
							}
						}
					}
				});

		link.addMouseMoveListener(getHoverMouseTracker());
		link.addMouseTrackListener(getHoverMouseTracker());
		link.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true,true));
		// Packing here sizes the shell to the composite before the hover is shown.
		shell.pack();
		return comp;
	}
	
	protected int getMarginHeight() {
		return 2;
	}

	protected int getMarginWidth() {
		return 2;
	}
	
	/**
	 * Colour used for the hover border, fetched once in the constructor.
	 */
	protected Color getBorderColor() {
		return borderColor;
	}
	
	/**
	 * After the superclass creates the shell, this adds a white rectangle inset one pixel. For a
	 * 100x40 shell it is drawn at (1,1) with size 97x37, covering x 1 to 98 and y 1 to 38 and
	 * leaving the outer pixel ring free.
	 */
	@Override
	protected void createShell() {
		super.createShell();
		getShell().addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent e) {
				Point size = shell.getSize();
				e.gc.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_WHITE));
				e.gc.drawRectangle(1, 1, size.x - 3, size.y - 3);
			}
		});
	}
	
	/**
	 * Gap of 15 between the hover and the figure it belongs to.
	 */
	protected int getHoverGap() {
		return 15;
	}
}

/*
 * Builds a login form with username and password fields, login and cancel buttons and a hidden
 * status line, and can test the entered credentials against a CalmRepository on a background job.
 * Pressing the login button, or Enter in either text field, copies the field texts into the
 * username and password fields and then forwards the event to every registered OK listener; cancel
 * forwards to the cancel listeners. A caller then invokes attemptLogin, whose job installs and
 * stores the new credentials, issues a GET and reports the outcome to login listeners, restoring
 * the previous credentials when the repository stays disconnected. Status, username and password
 * updates are posted to the display thread with asyncExec so the job can call them from its own
 * thread.
 */
package com.ibm.rdm.integration.calm.ui.dialogs;

import com.ibm.rdm.client.api.ClientAPIMessages;
import com.ibm.rdm.client.api.util.AuthenticationException;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.fronting.server.common.OSLCLinkType;
import com.ibm.rdm.integration.calm.CalmMessages;
import com.ibm.rdm.integration.calm.CalmRepository;
import com.ibm.rdm.integration.calm.ui.Icons;
import com.ibm.rdm.integration.calm.ui.preferences.CalmCredentialStorage;
import com.ibm.rdm.integration.calm.ui.preferences.CalmCredentials;

import java.io.IOException;
import java.net.URI;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Status in CLabel
 * 
 * 
 */
public class CalmLoginComposite extends Composite
{
    /**
     * Last values read from the text fields on OK, or set through the setters; the login job reads
     * these to build the credentials it tries.
     */
    private String username;
    private String password;

    private CLabel statusLbl;
    private Text userTxt;
    private Text passTxt;
    private Button okButton;
    private Button cancelButton;

    /**
     * Owns every image created in the constructor and is disposed together with this composite,
     * which frees those images.
     */
    private ResourceManager resourceManager;

    private List<SelectionListener> okSelectionListeners;
    private List<SelectionListener> cancelSelectionListeners;
    private Image errorImage;
    private Image progressImage;

    /**
     * Created on the first login attempt and reused afterwards, so each composite holds at most
     * one job instance.
     */
    private AttemptLoginJob job;

    /**
     * Notified from the job thread, not the display thread, after a test request returns without
     * an IOException.
     */
    private List<ILoginListener> loginListeners;

    private CalmRepository repository;

    public CalmLoginComposite(Composite parent, CalmRepository repository, String username, String password)
    {
        this(parent, repository, username, password, null);
    }

    /**
     * When bg is non-null it is applied to this composite and to each child control created here;
     * null leaves the default colours.
     */
    public CalmLoginComposite(Composite parent, CalmRepository repository, String username, String password,
            Color bg)
    {
        super(parent, SWT.NONE);
        this.username = username;
        this.password = password;
        this.repository = repository;

        okSelectionListeners = new LinkedList<SelectionListener>();
        cancelSelectionListeners = new LinkedList<SelectionListener>();
        loginListeners = new LinkedList<ILoginListener>();
        resourceManager = new LocalResourceManager(JFaceResources.getResources());

        setLayoutData(new GridData(SWT.CENTER, SWT.TOP, true, false));
        setLayout(new GridLayout(2, false));

        CLabel titleLbl = new CLabel(CalmLoginComposite.this, SWT.NONE);
        titleLbl.setText(NLS.bind(CalmMessages.CalmLoginComposite_LoginTo, repository.getUri().getAuthority()));
        // The title icon follows the repository link type: ImplementedBy gets the work-item icon,
        // ValidatedBy the test-case icon, and any other type the lock icon.
        if (OSLCLinkType.ImplementedBy.equals(repository.getLinkType()))
        {
            titleLbl.setImage(resourceManager.createImage(Icons.LOGIN_WORK_ITEM));
        }
        else if (OSLCLinkType.ValidatedBy.equals(repository.getLinkType()))
        {
            titleLbl.setImage(resourceManager.createImage(Icons.LOGIN_TEST_CASE));
        }
        else
        {
            titleLbl.setImage(resourceManager.createImage(Icons.LOCK));
        }
        GridData gd = new GridData(SWT.CENTER, SWT.DEFAULT, true, false);
        gd.horizontalSpan = 2;
        titleLbl.setLayoutData(gd);

        statusLbl = new CLabel(CalmLoginComposite.this, SWT.NONE);
        // Both status images are created once here, so setStatusMessage only switches between them
        // and never allocates.
        errorImage = resourceManager.createImage(Icons.STATUS_BROKEN_CONNECTION);
        progressImage = resourceManager.createImage(Icons.STATUS_CONNECTED);
        // Stays hidden, taking no visible space, until the first status message is set.
        statusLbl.setVisible(false);
        gd = new GridData(SWT.CENTER, SWT.DEFAULT, true, false);
        gd.horizontalSpan = 2;
        statusLbl.setLayoutData(gd);

        Label userLbl = new Label(this, SWT.NONE);
        userLbl.setText(CalmMessages.ServiceProvidersPreferencePage_Username);
        userTxt = new Text(this, SWT.BORDER);
        gd = new GridData(SWT.FILL, SWT.DEFAULT, true, false);
        gd.widthHint = 80;
        userTxt.setLayoutData(gd);
        userTxt.setText(username);
        // The text fields share the OK listener, so pressing Enter in a field acts exactly like
        // the login button.
        userTxt.addSelectionListener(okSelectionListener);

        Label passLbl = new Label(this, SWT.NONE);
        passLbl.setText(CalmMessages.ServiceProvidersPreferencePage_Password);
        passTxt = new Text(this, SWT.BORDER);
        gd = new GridData(SWT.FILL, SWT.DEFAULT, true, false);
        gd.widthHint = 80;
        passTxt.setLayoutData(gd);
        passTxt.setEchoChar('*');
        passTxt.setText(password);
        passTxt.addSelectionListener(okSelectionListener);

        Composite composite = new Composite(this, SWT.NONE);
        gd = new GridData(SWT.FILL, SWT.DEFAULT, true, false);
        gd.horizontalSpan = 2;
        gd.verticalIndent = 10;
        composite.setLayoutData(gd);
        composite.setLayout(new FormLayout());

        okButton = new Button(composite, SWT.PUSH);
        cancelButton = new Button(composite, SWT.PUSH);

        okButton.setText(CalmMessages.CalmLoginComposite_Login);
        FormData fd = new FormData();
        fd.width = 70;
        fd.top = new FormAttachment(0);
        // The login button is attached 10 pixels left of cancel, and cancel is pinned to the right
        // edge, giving a right-aligned pair of 70-pixel buttons.
        fd.right = new FormAttachment(cancelButton, -10, SWT.LEFT);
        okButton.setLayoutData(fd);
        cancelButton.setText(CalmMessages.CalmLoginComposite_Cancel);
        fd = new FormData();
        fd.width = 70;
        fd.top = new FormAttachment(0);
        fd.right = new FormAttachment(100);
        cancelButton.setLayoutData(fd);

        okButton.addSelectionListener(okSelectionListener);
        cancelButton.addSelectionListener(cancelSelectionListener);

        if (bg != null)
        {
            setBackground(bg);
            userLbl.setBackground(bg);
            passLbl.setBackground(bg);
            composite.setBackground(bg);
            okButton.setBackground(bg);
            cancelButton.setBackground(bg);
            titleLbl.setBackground(bg);
            statusLbl.setBackground(bg);
        }
    }

    public void setStatusMessage(final String errorMessage)
    {
        setStatusMessage(errorMessage, false);
    }

    /**
     * The update is posted with asyncExec so the login job can call this from its own thread;
     * error true selects the broken-connection image, false the connected one, and the shell is
     * packed so the label's new size shows.
     */
    public void setStatusMessage(final String errorMessage, final boolean error)
    {
        Display.getDefault().asyncExec(new Runnable()
        {
            public void run()
            {
                // The dialog may have been closed while the login job was still running.
                if (isDisposed())
                    return;
                statusLbl.setText(errorMessage);
                statusLbl.setImage(error ? errorImage : progressImage);
                statusLbl.setVisible(true);
                layout();
                getShell().pack();
            }
        });
    }

    /**
     * Asynchronously clears and hides the status label, then lays out and packs the shell again to
     * reclaim the label's space.
     */
    public void removeStatusMessage()
    {
        Display.getDefault().asyncExec(new Runnable()
        {
            public void run()
            {
                statusLbl.setText(""); //$NON-NLS-1$
                statusLbl.setVisible(false);
                layout();
                getShell().pack();
            }
        });
    }

    @Override
    public void dispose()
    {
        // The images made through resourceManager are released after the widget tree is disposed.
        super.dispose();
        resourceManager.dispose();
    }

    private void okPressed(SelectionEvent e)
    {
        // The fields are captured before any listener runs, so a listener calling getUsername or
        // getPassword sees the values just typed.
        username = userTxt.getText();
        password = passTxt.getText();

        for (SelectionListener listener : okSelectionListeners)
        {
            listener.widgetSelected(e);
        }
    }

    private void cancelPressed(SelectionEvent e)
    {
        for (SelectionListener listener : cancelSelectionListeners)
        {
            listener.widgetSelected(e);
        }
    }

    public void addOKSelectionListener(SelectionListener listener)
    {
        okSelectionListeners.add(listener);
    }

    public void addCancelSelectionListener(SelectionListener listener)
    {
        cancelSelectionListeners.add(listener);
    }

    public void removeOKSelectionListener(SelectionListener listener)
    {
        okSelectionListeners.remove(listener);
    }

    public void removeCancelSelectionListener(SelectionListener listener)
    {
        cancelSelectionListeners.remove(listener);
    }

    public String getUsername()
    {
        return username;
    }

    public String getPassword()
    {
        return password;
    }

    /**
     * The field changes at once, so getUsername returns the new value immediately, while the text
     * widget is updated later on the display thread.
     */
    public void setUsername(String username)
    {
        this.username = username;
        Display.getDefault().asyncExec(new Runnable()
        {
            public void run()
            {
                userTxt.setText(getUsername());
            }
        });
    }

    public void setPassword(String password)
    {
        this.password = password;
        Display.getDefault().asyncExec(new Runnable()
        {
            public void run()
            {
                passTxt.setText(getPassword());
            }
        });
    }

    /**
     * Attempt to login at the given URI. This method returns immediately, and starts a job.
     * 
     * @param testUri
     */
    public void attemptLogin(URI testUri)
    {
        // A second call cancels the existing job and reschedules the same instance with the new
        // URI, so repeated presses reuse one job rather than creating several.
        if (job != null)
            job.cancel();
        else
            job = new AttemptLoginJob();

        job.setUri(testUri);
        job.schedule();
    }

    private class AttemptLoginJob extends Job
    {
        private URI uri;

        public AttemptLoginJob()
        {
            super(CalmMessages.AttemptLoginJob_AttemptLoginJobName);
        }

        public void setUri(URI uri)
        {
            this.uri = uri;
        }

        @Override
        protected IStatus run(final IProgressMonitor monitor)
        {
            // With no URI set the job does nothing and still finishes with OK status.
            if (uri != null)
            {
                repository.disconnect();
                // The stored credentials are kept in creds so they can be put back if the test
                // fails; the new ones are set on the repository and saved before the request, so
                // the GET uses them.
                CalmCredentials creds = CalmCredentialStorage.getInstance().getCalmCredentials(
                        repository.getUri(), repository.getLinkType());
                CalmCredentials newCreds = new CalmCredentials(username, password, repository.getLinkType());
                repository.setCredentials(newCreds);
                CalmCredentialStorage.getInstance().putCalmCredentials(repository.getUri(), newCreds);

                try
                {
                    setStatusMessage(CalmMessages.AttemptLoginJob_TestingConnection);
                    // The response itself is unused; success is judged afterwards by
                    // repository.isConnected(), and that value is what listeners receive.
                    repository.doGet(uri, "Accept", "text/xml"); //$NON-NLS-2$
                    for (ILoginListener listener : loginListeners)
                    {
                        listener.loginAttempted(newCreds, repository.isConnected());
                    }
                } catch (IOException e)
                {
                    // An IOException is only logged, so listeners are not told; the finally block
                    // still reports the failure in the status line.
                    RDMPlatform.log("com.ibm.rdm.integration.calm", e); //$NON-NLS-1$
                } finally
                {
                    // On failure the earlier credentials go back on the repository and the
                    // storage's loadCredentials is called. An AuthenticationException carrying the
                    // invalid user/password message shows the unauthorized text; any other cause
                    // shows the generic connection error.
                    if (!repository.isConnected())
                    {
                        repository.setCredentials(creds);
                        CalmCredentialStorage.getInstance().loadCredentials();

                        if (repository.getConnectionException() instanceof AuthenticationException
                                && repository.getConnectionException().getMessage().equals(
                                        ClientAPIMessages.AuthenticationUtil_Invalid_User_Pass))
                        {
                            setStatusMessage(CalmMessages.AttemptLoginJob_Unauthorized, true);
                        }
                        else
                        {
                            setStatusMessage(CalmMessages.AttemptLoginJob_UnknownConnectionError, true);
                        }
                    }
                }
            }
            // OK is returned even when login fails; the outcome reaches callers only through login
            // listeners and the status label.
            return Status.OK_STATUS;
        }
    };

    /**
     * Called on the login job's thread; success is the repository's connection state after the
     * test request.
     */
    public interface ILoginListener
    {
        public void loginAttempted(CalmCredentials creds, boolean success);
    }

    public void addLoginListener(ILoginListener listener)
    {
        loginListeners.add(listener);
    }

    public void removeLoginListener(ILoginListener listener)
    {
        loginListeners.remove(listener);
    }

    /**
     * Treats normal selection and default selection (Enter in a text field) the same way, both
     * routing to okPressed.
     */
    private SelectionListener okSelectionListener = new SelectionListener()
    {
        public void widgetDefaultSelected(SelectionEvent e)
        {
            okPressed(e);
        }

        public void widgetSelected(SelectionEvent e)
        {
            okPressed(e);
        }
    };

    private SelectionListener cancelSelectionListener = new SelectionListener()
    {
        public void widgetDefaultSelected(SelectionEvent e)
        {
            cancelPressed(e);
        }

        public void widgetSelected(SelectionEvent e)
        {
            cancelPressed(e);
        }
    };
}

/*
 * Shows a CalmLoginComposite in a resizable dialog without the standard button bar, so the
 * composite's own login and cancel buttons close it. On login the entered username and password
 * are copied into the dialog; with no test URI the dialog closes with OK at once, otherwise it
 * registers itself as login listener and starts a login attempt, closing with OK only when that
 * attempt reports success. Cancel closes with CANCEL. setTestUri has to be called before the user
 * presses login for any validation to happen.
 */
package com.ibm.rdm.integration.calm.ui.dialogs;

import com.ibm.rdm.integration.calm.CalmMessages;
import com.ibm.rdm.integration.calm.CalmRepository;
import com.ibm.rdm.integration.calm.ui.preferences.CalmCredentials;

import java.net.URI;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class UserCredentialsDialog extends Dialog implements CalmLoginComposite.ILoginListener
{

    private CalmLoginComposite loginComposite;
    private String username;
    private String password;
    private CalmRepository repository;
    private URI testUri;

    public UserCredentialsDialog(Shell parentShell, CalmRepository repository, String username, String password)
    {
        super(parentShell);
        this.repository = repository;

        this.username = username;
        this.password = password;
    }

    @Override
    public void create()
    {
        super.create();
        getShell().setText(CalmMessages.UserCredentialsDialog_LogInToProjectArea);
    }

    /**
     * Validate the username and password against this URI.
     * 
     * @param uri
     *            null if not (just get the credentials)
     */
    public void setTestUri(URI uri)
    {
        this.testUri = uri;
    }

    @Override
    protected Control createDialogArea(Composite parent)
    {
        Composite comp = (Composite) super.createDialogArea(parent);

        loginComposite = new CalmLoginComposite(comp, repository, username, password);

        loginComposite.addOKSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent e)
            {
                username = loginComposite.getUsername();
                password = loginComposite.getPassword();

                if (testUri != null)
                {
                    // The dialog listens only when a test is needed; a failed attempt leaves it
                    // open showing the composite's error status, so the user can correct the
                    // fields and retry.
                    loginComposite.addLoginListener(UserCredentialsDialog.this);
                    loginComposite.attemptLogin(testUri);
                }
                else
                {
                    buttonPressed(IDialogConstants.OK_ID);
                }
            }
        });

        loginComposite.addCancelSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent e)
            {
                buttonPressed(IDialogConstants.CANCEL_ID);
            }
        });
        return comp;
    }

    @Override
    protected boolean isResizable()
    {
        return true;
    }

    @Override
    protected Control createButtonBar(Composite parent)
    {
        // Returning null removes the standard OK and Cancel bar; closing is driven solely by the
        // buttonPressed calls in the composite's listeners.
        return null;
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
     * Called on the login job's thread, so the close is posted to the display thread; unsuccessful
     * attempts are ignored here.
     */
    public void loginAttempted(CalmCredentials creds, boolean success)
    {
        if (success)
        {
            Display.getDefault().asyncExec(new Runnable()
            {
                public void run()
                {
                    // buttonPressed with OK_ID sets the return code and closes the dialog; the
                    // listener is then removed from the composite.
                    buttonPressed(IDialogConstants.OK_ID);
                    loginComposite.removeLoginListener(UserCredentialsDialog.this);
                }
            });
        }
    }
}

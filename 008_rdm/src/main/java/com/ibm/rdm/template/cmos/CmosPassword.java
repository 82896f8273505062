/*
 * Builds and runs a notebook page on which the user chooses between no password and a password
 * typed twice, then checks the entry and writes it into the task's CmosDataManager. The
 * constructor takes the template manager, data manager and help button from the notebook. initPage
 * then creates the Swing controls, loads saved values, and applies localized text, mnemonics,
 * fonts and colors in that order. The two radio buttons share a ButtonGroup, and each click
 * re-runs setupControls, so the password and confirmation fields are enabled only while the
 * password option is selected. isValidationOK returns a localized message for the first check that
 * fails, or null, and updateDataObject copies the page into the UsePassword, Password and SCDP
 * parameters without checking again.
 */
package com.ibm.rdm.template.cmos;

import com.ibm.rdm.RdmUtil;
import com.ibm.rdm.template.base.PageImplementorBase;
import com.ibm.rdm.template.base.RDMResourceBundle;
import com.tivoli.twg.console.TWGConsoleColor;
import com.tivoli.twg.guilibs.WindowAttributes;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;

public class CmosPassword extends PageImplementorBase implements CmosTemplateConstants
{
    /**
     * Shared with the notebook; initPageData reads from it and updateDataObject writes to it.
     */
    private CmosDataManager dataManager;
    /**
     * Localized message source, taken from the containing frame in initPage; every visible text,
     * mnemonic and validation message comes from it.
     */
    private RDMResourceBundle nlsBundle;
    
    /**
    * Constructor
    *
    * @param <code>CmosNotebook</code> the notebook containing this page
    */
    public CmosPassword(CmosNotebook notebook)
    {
        super(notebook.getTaskTemplateManager());
        initFields();
        dataManager = (CmosDataManager)notebook.getTaskDataManager();
        // Hands the notebook's help button and this page's help keyword to the fields inherited
        // from the page base class.
        this.pbHelpReference = notebook.getHelpButtonComponent();
        sHelpKeyword = "Cmos.InputModulePanelSetupPassword";
        // initPage must come last, because initPageData reads from dataManager, which is only
        // assigned a few lines above.
        initPage();
    }

    /*************************************************************************
    *
    *  Perform BasePageScreen Method wrappers and overrides
    *
    *************************************************************************/

    /**
    * Initialize the page
    */
    public void initPage()
    {
        nlsBundle = containingFrame.getRdmResourceBundle();
        // initComponents has to run first, since every later step uses the controls it creates.
        // initPageData clicks a radio button, which fires its listener and sets the enabled state
        // of the password fields.
        initComponents();
        initPageData();
        // Runs after initComponents, so it replaces the texts the controls were created with.
        setupText();
        setMnemonicsAndAccelerators();
        setFonts();
        setColors();
    }

    /**
    * Initialize the fields on this page from the data manager
    */
    public void initPageData()
    {
        // A true UsePassword flag selects the password option and fills both fields with the same
        // saved value, so an unchanged saved password passes the confirmation check.
        if (dataManager.getbooleanParameterValue("UsePassword"))
        {
            // doClick, unlike setSelected, fires the action listener, which calls setupControls
            // and enables the fields.
            rbPassword.doClick();
            pwPassword.setText(dataManager.getParameterValue("Password"));
            pwConfirm.setText(dataManager.getParameterValue("Password"));
        }
        else
        {
            // Clicking the no-password option disables both labels and both fields through the
            // same listener path.
            rbNoPassword.doClick();
        }
    }

    /**
    * If the data on the page is not valid, return the error string
    *
    * @return <code>String</code> the error message indicating the state of invalid data
    */
    public Object isValidationOK()
    {
        // Nothing is checked when the no-password option is selected; the method then returns
        // null, which means the page is valid.
        if (rbPassword.isSelected())
        {
            String password = new String(pwPassword.getPassword());
            String confirmation = new String(pwConfirm.getPassword());

            // The password is lower-cased before it is checked against the allowed set of digits,
            // letters, semicolon and space.
            if (!RdmUtil.stringContainsValidCharacterSet(password.toLowerCase(),
                    "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ; "))
            {
                // Both fields are cleared and focus returns to the first field, so the user
                // re-enters the password from scratch.
                pwPassword.setText("");
                pwConfirm.setText("");
                pwPassword.requestFocus();

                return nlsBundle.getMessage("CMOS_validateError_invalidCharacters");
            }
            
            // The comparison ignores case, so "Secret" confirmed as "SECRET" passes.
            if (!password.equalsIgnoreCase(confirmation))
            {
                // Only the confirmation is cleared here; the first entry is kept for a second try.
                pwConfirm.setText("");
                pwConfirm.requestFocus();

                return nlsBundle.getMessage("RDM_validateError_passwordConfirmation");
            }
            
            // Length is checked last, so a valid, confirmed 65-character password still fails here
            // and both fields are cleared; 64 characters is the longest length accepted.
            if (password.length() > 64)
            {
                pwPassword.setText("");
                pwConfirm.setText("");
                pwPassword.requestFocus();

                return nlsBundle.getMessage("CMOS_validateError_passwordLength");
            }
        }
        return null;
    }

    /**
    * Update values in the data object that apply to this page
    *
    * @return <code>boolean</code> True if successful.  If False is returned the task will halt
    */
    public boolean updateDataObject()
    {
        // The flag is stored whichever option is selected, so it mirrors the radio buttons.
        dataManager.setParameterValue("UsePassword", rbPassword.isSelected());
        if (rbPassword.isSelected())
        {
            // The password is stored as typed, with its original case, even though the
            // confirmation was compared without regard to case. SCDP is reset to an empty string
            // alongside it.
            dataManager.setParameterValue("Password", new String(pwPassword.getPassword()));
            dataManager.setParameterValue("SCDP", new String(""));
        }
        else
        {
            // With no password, both Password and SCDP are set to null rather than empty strings.
            // The method then returns true on both paths, so this page never halts the task.
            dataManager.setParameterValue("Password", null);
            dataManager.setParameterValue("SCDP", null);
        }
        return true;
    }

    /**
    * Enable and disable controls on the page that apply only if other controls are
    * selected
    *
    * @param bEnabled boolean indicating whether the controls should be enabled or not
    */
    public void setupControls(boolean bEnabled)
    {
        // Only the labels and fields are toggled; the radio buttons stay enabled so the user can
        // switch back.
        lbPassword.setEnabled(bEnabled);
        pwPassword.setEnabled(bEnabled);
        lbConfirm.setEnabled(bEnabled);
        pwConfirm.setEnabled(bEnabled);
    }

    /*************************************************************************
    *
    *  Private Methods
    *
    *************************************************************************/
    
    // Setup all text including messages, instructions, etc.
    private final void setupText()
    {
        taDescription.setText(nlsBundle.getMessage("CMOS_Password_taPageDesc"));
        rbPassword.setText(nlsBundle.getMessage("CMOS_Password_rbPassword"));
        rbNoPassword.setText(nlsBundle.getMessage("CMOS_Password_rbNoPassword"));
        lbPassword.setText(nlsBundle.getMessage("CMOS_Password_lbPassword"));
        lbConfirm.setText(nlsBundle.getMessage("CMOS_Password_lbConfirm"));
    }

    // Set Mnemonics and keyboard accelerators here.
    private final void setMnemonicsAndAccelerators()
    {
        // Each mnemonic is the first character of its bundle message, so an empty message would
        // throw StringIndexOutOfBoundsException.
        rbPassword.setMnemonic(nlsBundle.getMessage("CMOS_Password_rbPassword_HK").charAt(0));
        rbNoPassword.setMnemonic(nlsBundle.getMessage("CMOS_Password_rbNoPassword_HK").charAt(0));
        // The label and its field read the same key, so the label's displayed mnemonic and the
        // field's focus accelerator are the same character.
        lbPassword.setDisplayedMnemonic(nlsBundle.getMessage("CMOS_Password_lbPassword_HK").charAt(0));
        pwPassword.setFocusAccelerator(nlsBundle.getMessage("CMOS_Password_lbPassword_HK").charAt(0));
        lbConfirm.setDisplayedMnemonic(nlsBundle.getMessage("CMOS_Password_lbConfirm_HK").charAt(0));
        pwConfirm.setFocusAccelerator(nlsBundle.getMessage("CMOS_Password_lbConfirm_HK").charAt(0));
    }

    // Set all fonts used by controls on the page
    private final void setFonts()
    {
        // The password fields are left with their default font.
        Font dialogBold12 = new Font("Dialog", Font.BOLD, 12);
        Font dialogPlain12 = new Font("Dialog", Font.PLAIN, 12);
        taDescription.setFont(dialogBold12);
        rbPassword.setFont(dialogPlain12) ;
        rbNoPassword.setFont(dialogPlain12) ;
        lbPassword.setFont(dialogPlain12);
        lbConfirm.setFont(dialogPlain12);
    }

    // Set colors used for the control BG's and FG's.  Then set colors for each
    // component in the UI
    private final void setColors()
    {
        // Without window attributes the page keeps its default colors.
        WindowAttributes windowAttributes = GetWindowAttributes();
        if(windowAttributes == null)
            return;

        Color cntrlText = null;
        Color menuBG = null;
        Color accentText = null;
        Color highlightText = null;

        Color buttonFace = null;
        Color buttonShadow = null;
        Color buttonText = null;

        cntrlText = windowAttributes.getAppearanceColor(3);
        menuBG = windowAttributes.getAppearanceColor(2);
        accentText = windowAttributes.getAppearanceColor(6);
        highlightText = windowAttributes.getAppearanceColor(5);

        // button colors
        buttonFace = TWGConsoleColor.getButtonColor();
        buttonShadow = TWGConsoleColor.getControlColor();
        buttonText = TWGConsoleColor.getControlTextColor();

        // set the menuBg color for this panel
        setBackground(menuBG);

        // The menu background set on the panel is repeated on the description and radio buttons so
        // they blend with it.
        taDescription.setBackground(menuBG);
        taDescription.setForeground(cntrlText);
        rbPassword.setBackground(menuBG);
        rbPassword.setForeground(cntrlText);
        rbNoPassword.setBackground(menuBG);
        rbNoPassword.setForeground(cntrlText);
        lbPassword.setBackground(menuBG);
        lbConfirm.setForeground(cntrlText);
    }

    private final void initComponents()
    {
        bgButtonGroup = new ButtonGroup();
        taDescription = new JTextArea();
        pwPassword = new JPasswordField();
        rbPassword = new JRadioButton();
        rbNoPassword = new JRadioButton();
        pwConfirm = new JPasswordField();
        lbPassword = new JLabel();
        lbConfirm = new JLabel();
        GridBagConstraints gridBagConstraints;
        
        // Single-column GridBagLayout. Rows 0 to 6 hold the description, the no-password button,
        // the password button, the password label, the password field, the confirmation label and
        // the confirmation field, shown in that order whatever order they are added in.
        setLayout(new GridBagLayout());

        setMinimumSize(new java.awt.Dimension(0, 0));
        setMaximumSize(new java.awt.Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));



        // Word wrapping combined with the horizontal fill below lets the read-only description
        // reflow to the panel width.
        taDescription.setWrapStyleWord(true);
        taDescription.setLineWrap(true);
        taDescription.setEditable(false);
        taDescription.setText("taDescription");
        
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;        
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;        
        gridBagConstraints.insets = new java.awt.Insets(10, 10, 10, 10);
        add(taDescription, gridBagConstraints);

        // Both password fields get a fixed 330x21 preferred and minimum size, so the layout does
        // not shrink them.
        pwPassword.setPreferredSize(new java.awt.Dimension(330, 21));
        pwPassword.setMinimumSize(new java.awt.Dimension(330, 21));
        pwPassword.addActionListener(new ActionListener()
        {
            public final void actionPerformed(ActionEvent e)
            {
                pwPasswordActionPerformed(e);
            }
        });

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;        
        // The 25-pixel left inset indents the labels and fields under the radio buttons, which sit
        // at 10.
        gridBagConstraints.insets = new java.awt.Insets(5, 25, 5, 0);
        add(pwPassword, gridBagConstraints);

        // Starts with the password option selected; initPageData then clicks whichever option the
        // saved data calls for.
        rbPassword.setSelected(true);
        rbPassword.setText("rbPassword");
        bgButtonGroup.add(rbPassword);
        rbPassword.addActionListener(new ActionListener()
        {
            public final void actionPerformed(ActionEvent e)
            {
                rbPasswordActionPerformed(e);
            }
        });

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;        
        gridBagConstraints.insets = new java.awt.Insets(0, 10, 0, 10);
        add(rbPassword, gridBagConstraints);

        rbNoPassword.setText("rbNoPassword");
        bgButtonGroup.add(rbNoPassword);
        rbNoPassword.addActionListener(new ActionListener()
        {
            public final void actionPerformed(ActionEvent e)
            {
                rbNoPasswordActionPerformed(e);
            }
        });

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;        
        gridBagConstraints.insets = new java.awt.Insets(0, 10, 0, 0);
        add(rbNoPassword, gridBagConstraints);

        pwConfirm.setPreferredSize(new java.awt.Dimension(330, 21));
        pwConfirm.setMinimumSize(new java.awt.Dimension(330, 21));

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 6;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;        
        // Only this last row has weight on both axes, so it takes all spare space and keeps every
        // control pinned to the top-left.
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 25, 10, 10);
        add(pwConfirm, gridBagConstraints);

        lbPassword.setText("Enter password:");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;        
        gridBagConstraints.insets = new java.awt.Insets(5, 25, 0, 10);
        add(lbPassword, gridBagConstraints);

        lbConfirm.setText("Confirm password:");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;        
        gridBagConstraints.insets = new java.awt.Insets(5, 25, 0, 10);
        add(lbConfirm, gridBagConstraints);

    }

    private final void pwPasswordActionPerformed(ActionEvent e)
    {
    }

    /**
     * Both handlers pass rbPassword's state, so whichever button is clicked, the fields follow the
     * password option.
     */
    private final void rbPasswordActionPerformed(ActionEvent e)
    {
        setupControls(rbPassword.isSelected());
    }

    private final void rbNoPasswordActionPerformed(ActionEvent e)
    {
        setupControls(rbPassword.isSelected());
    }

    private ButtonGroup bgButtonGroup;
    private JLabel lbConfirm;
    private JLabel lbPassword;
    private JPasswordField pwConfirm;
    private JPasswordField pwPassword;
    private JRadioButton rbNoPassword;
    private JRadioButton rbPassword;
    private JTextArea taDescription;

    private final void initFields()
    {
        // Runs from the constructor after super returns and before dataManager is assigned from
        // the notebook.
        dataManager = null;
    }
}

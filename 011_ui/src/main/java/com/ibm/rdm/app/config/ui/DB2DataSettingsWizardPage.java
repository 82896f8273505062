/*
 * This wizard page collects seven DB2 data-database settings. Each setting has a text field that
 * starts from the workbench preference store, or from a built-in default, and is checked against
 * its own set of rules. Per-setting data lives in parallel static arrays indexed by DB2DataParams
 * ordinal, and the instance arrays configControls and tipLabels use the same indexing. Each edit
 * goes through configurationListener to the invalid or valid handler, which colours the field,
 * shows or hides its tip label and refreshes the wizard buttons and message. performValidation
 * clears all errors, then runs live checks on the UI thread: attach to the instance, connect to
 * the alias, and check the port of a local host.
 */
package com.ibm.rdm.app.config.ui;

import com.ibm.rdm.app.config.ui.controls.CfgLabel;
import com.ibm.rdm.app.config.ui.controls.IConfigurationControl;
import com.ibm.rdm.app.config.ui.controls.IConfigurationListener;
import com.ibm.rdm.app.config.ui.controls.TextField;
import com.ibm.rdm.app.config.ui.util.CfgRuleFactory;
import com.ibm.rdm.app.config.ui.util.ConfigRuntimeUtils;
import com.ibm.rdm.app.config.ui.util.Cursors;
import com.ibm.rdm.app.config.ui.util.DBUtils;
import com.ibm.rdm.app.config.ui.util.ICfgRule;
import com.ibm.rdm.app.config.ui.util.Messages;
import com.ibm.rdm.app.config.ui.util.RRCLogger;
import com.ibm.rdm.app.config.ui.util.SysUtils;
import com.ibm.rdm.app.config.ui.util.WorkbenchUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.PlatformUI;

public class DB2DataSettingsWizardPage extends ConfigWizardPage 
      implements IWizardPage
{
   
   /**
    * Each constant's ordinal is its index into every per-setting array and into the rule list. A
    * new constant needs an entry in each static array and a rule set added at the same position.
    */
   public enum DB2DataParams {
      DB2_DATA_SERVER,
      DB2_DATA_INSTANCE,
      DB2_DATA_PORT,
      DB2_DATA_DB_ALIAS,
      DB2_DATA_DRIVE,
      DB2_DATA_ADMIN_USER,
      DB2_DATA_ADMIN_PSWD,
      }
   
   /**
    * These are the fallback values that createControl uses when the preference store has an empty
    * string under the setting's name.
    */
   private static String[] defaultValues;  
   /**
    * Holds one rule set per setting, stored at the setting's ordinal. The sets are filled with
    * add(index, set), which throws IndexOutOfBoundsException when the index is greater than the
    * current size, so they must be added in enum order.
    */
   private static ArrayList<Set<ICfgRule>> parametersRules;
   
   private static String[] labelsValues;
   private static String[] labelsTips;
   
   /**
    * Runs once at class load, so every page instance shares the same defaults, rules, labels and
    * tips.
    */
   static
   {
    defaultValues = new String[DB2DataParams.values().length];
    
    defaultValues[DB2DataParams.DB2_DATA_SERVER.ordinal()] = "localhost";
    defaultValues[DB2DataParams.DB2_DATA_INSTANCE.ordinal()] = "DB2";
    defaultValues[DB2DataParams.DB2_DATA_PORT.ordinal()] = "50000";
    defaultValues[DB2DataParams.DB2_DATA_DB_ALIAS.ordinal()] = "JRSDB";
    // The drive starts empty and its rule set is empty as well, so any text, including none,
    // passes.
    defaultValues[DB2DataParams.DB2_DATA_DRIVE.ordinal()] = "";
    defaultValues[DB2DataParams.DB2_DATA_ADMIN_USER.ordinal()] = "db2admin";
    // The password starts empty but carries a NON_EMPTY rule, so it starts as an invalid field
    // unless the preference store supplies a value.
    defaultValues[DB2DataParams.DB2_DATA_ADMIN_PSWD.ordinal()] = "";
    
    // The argument sets only the initial capacity. The list stays empty until the add calls below
    // fill it.
    parametersRules = new ArrayList<Set<ICfgRule>>(DB2DataParams.values().length);      
    
    // DB2_DATA_SERVER validation rules
    Set<ICfgRule> ruleSet = new HashSet<ICfgRule>();
    ruleSet.add(CfgRuleFactory.createRule(ICfgRule.RuleType.NON_EMPTY));  
    ruleSet.add(CfgRuleFactory.createRule(ICfgRule.RuleType.NO_INNER_SPACE));
    parametersRules.add(DB2DataParams.DB2_DATA_SERVER.ordinal(),ruleSet);
    
    // DB2_DATA_INSTANCE validation rules
    ruleSet = new HashSet<ICfgRule>();
    ruleSet.add(CfgRuleFactory.createRule(ICfgRule.RuleType.NON_EMPTY));  
    ruleSet.add(CfgRuleFactory.createRule(ICfgRule.RuleType.NO_INNER_SPACE));
    parametersRules.add(DB2DataParams.DB2_DATA_INSTANCE.ordinal(),ruleSet);
    
    // DB2_DATA_PORT validation rules
    ruleSet = new HashSet<ICfgRule>();

    // The port has only the port-number rule and no NON_EMPTY rule.
    ruleSet.add(CfgRuleFactory.createRule(ICfgRule.RuleType.VALID_PORT_NO));
    parametersRules.add(DB2DataParams.DB2_DATA_PORT.ordinal(),ruleSet);
    
    // DB2_DATA_DB_ALIAS validation rules
    ruleSet = new HashSet<ICfgRule>();
    ruleSet.add(CfgRuleFactory.createRule(ICfgRule.RuleType.FIRST_CHAR_LETTER)); 
    ruleSet.add(CfgRuleFactory.createRule(ICfgRule.RuleType.NO_INNER_SPACE)); 
    ruleSet.add(CfgRuleFactory.createRule(ICfgRule.RuleType.NON_EMPTY));  
    ruleSet.add(CfgRuleFactory.createRule(ICfgRule.RuleType.DB_NAME_LIMITS)); 
    
    parametersRules.add(DB2DataParams.DB2_DATA_DB_ALIAS.ordinal(),ruleSet);
    
    // DB2_DATA_DRIVE validation rules
    ruleSet = new HashSet<ICfgRule>();
    
    // No rules are added, so the drive field never reports a broken rule.
    parametersRules.add(DB2DataParams.DB2_DATA_DRIVE.ordinal(),ruleSet);
    
    // DB2_DATA_ADMIN_USER validation rules
    ruleSet = new HashSet<ICfgRule>();
    ruleSet.add(CfgRuleFactory.createRule(ICfgRule.RuleType.FIRST_CHAR_LETTER)); 
    ruleSet.add(CfgRuleFactory.createRule(ICfgRule.RuleType.NO_INNER_SPACE)); 
    ruleSet.add(CfgRuleFactory.createRule(ICfgRule.RuleType.NON_EMPTY));  
    
    ruleSet.add(CfgRuleFactory.createRule(ICfgRule.RuleType.DB_NAME_LIMITS)); 
    
    parametersRules.add(DB2DataParams.DB2_DATA_ADMIN_USER.ordinal(),ruleSet);
    
    // DB2_DATA_ADMIN_PSWD validation rules
    ruleSet = new HashSet<ICfgRule>();
    ruleSet.add(CfgRuleFactory.createRule(ICfgRule.RuleType.NON_EMPTY));  
    parametersRules.add(DB2DataParams.DB2_DATA_ADMIN_PSWD.ordinal(),ruleSet);
    
    // Field captions, indexed by ordinal and read by createControl and getLabelsValues.
    labelsValues = new String[DB2DataParams.values().length];
    labelsValues[DB2DataParams.DB2_DATA_SERVER.ordinal()] = Messages.DB2DataServer_Label;
    labelsValues[DB2DataParams.DB2_DATA_INSTANCE.ordinal()] = Messages.DB2DataInstance_Label;
    labelsValues[DB2DataParams.DB2_DATA_PORT.ordinal()] = Messages.DB2DataPort_Label;
    labelsValues[DB2DataParams.DB2_DATA_DB_ALIAS.ordinal()] = Messages.DB2DataAlias_Label;
    labelsValues[DB2DataParams.DB2_DATA_DRIVE.ordinal()] = Messages.DB2DataDrive_Label;
    labelsValues[DB2DataParams.DB2_DATA_ADMIN_USER.ordinal()] = Messages.DB2DataAdminUser_Label;
    labelsValues[DB2DataParams.DB2_DATA_ADMIN_PSWD.ordinal()] = Messages.DB2DataAdminPassword_Label;
    
    // Hover help for each caption, passed to CfgLabel together with the caption.
    labelsTips = new String[DB2DataParams.values().length];
    labelsTips[DB2DataParams.DB2_DATA_SERVER.ordinal()] = Messages.DB2DataServer_Label_Tip;
    labelsTips[DB2DataParams.DB2_DATA_INSTANCE.ordinal()] = Messages.DB2DataInstance_Label_Tip;
    labelsTips[DB2DataParams.DB2_DATA_PORT.ordinal()] = Messages.DB2DataPort_Label_Tip;
    labelsTips[DB2DataParams.DB2_DATA_DB_ALIAS.ordinal()] = Messages.DB2DataAlias_Label_Tip;
    labelsTips[DB2DataParams.DB2_DATA_DRIVE.ordinal()] = Messages.DB2DataDrive_Label_Tip;
    labelsTips[DB2DataParams.DB2_DATA_ADMIN_USER.ordinal()] = Messages.DB2DataAdminUser_Label_Tip;
    labelsTips[DB2DataParams.DB2_DATA_ADMIN_PSWD.ordinal()] = Messages.DB2DataAdminPassword_Label_Tip;
   }

   /**
    * The raw array creation is needed because Java cannot create arrays of a generic type. Entries
    * stay null until createControl fills them.
    */
   private IConfigurationControl<DB2DataParams>[] configControls =
                  new IConfigurationControl[DB2DataParams.values().length];
   
   /**
    * Holds one tip label per setting. Each stays hidden until signalError or signalWarning shows
    * it with extra help in its tooltip.
    */
   private Label[] tipLabels = new Label[DB2DataParams.values().length];
   
   public String[] getLabelsValues()
   {
      return labelsValues;
   }
   
   private boolean dataDbExists;
   
   /**
    * This is true only after performValidation has connected to the alias database. It is reset to
    * false at the start of each validation run.
    */
   public boolean dataDbExists()
   {
      return dataDbExists;
   }
   
   public void setDataDbExists(boolean dataDbExists)
   {
      this.dataDbExists = dataDbExists;
   }
   
   /**
    * Returns the trimmed text of every field in ordinal order. When maskPasswords is true, the
    * password slot holds eight asterisks in place of the typed text. createControl must have run
    * first, or the null controls throw.
    */
   public String[] getControlsValues(boolean maskPasswords)
   {
      String values [] = new String [configControls.length];
      for (int index = 0; index < configControls.length; index++)
      {
         if (maskPasswords && 
               DB2DataParams.values()[index] == DB2DataParams.DB2_DATA_ADMIN_PSWD)
         {
            values[index] = "********";
         }
         else
         {
            values[index] = configControls[index].getText().trim();
         }  
      }
      
      return values;
   }
   
   protected DB2DataSettingsWizardPage(String pageName) 
   {   
      super(pageName);
   }

   public void createControl(Composite parent) 
   {           
      GridData gd;
      
      IPreferenceStore store = PlatformUI.getPreferenceStore();
      
      Composite db2Composite = new Composite(parent, SWT.NONE);      
      // The outer three-column grid places top across all three columns, then left, the settings
      // group and right in one row, and bottom in the next row.
      db2Composite.setLayout(new GridLayout(3, false));
      db2Composite.setLayoutData(new GridData(GridData.FILL_BOTH));
      
      Composite top = new Composite(db2Composite, SWT.SINGLE);
      gd = new GridData(GridData.FILL_BOTH);
      gd.horizontalSpan = 3;
      
      top.setLayoutData(gd);
      
      Composite left = new Composite(db2Composite, SWT.SINGLE);
      left.setLayoutData(new GridData(GridData.FILL_BOTH));
      
      Group db2Group = new Group(db2Composite, SWT.NONE);
      GridLayout gl = new GridLayout();
      db2Group.setLayout(gl);  
      db2Group.setLayoutData(new GridData(GridData.FILL_BOTH));
      db2Group.setText(Messages.DB2Data_Group);           
      
      Composite right = new Composite(db2Composite, SWT.SINGLE);
      right.setLayoutData(new GridData(GridData.FILL_BOTH));         
      
      Composite bottom = new Composite(db2Composite, SWT.SINGLE);
      bottom.setLayoutData(new GridData(GridData.FILL_BOTH));  
   
      Composite  mainComposite = new Composite(db2Group, SWT.NONE);
      
         // The inner grid has three equal columns. Each setting's caption cell spans one column
         // and its value cell spans two, so each setting fills one row.
         GridLayout gridLayout = new GridLayout(3, true);
         mainComposite.setLayout(gridLayout);
         GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
         
         mainComposite.setLayoutData(gridData);
                        
         for (int i = 0; i < DB2DataParams.values().length; i++)
         {
            Composite labelsComp = new Composite(mainComposite, SWT.NONE);
            
            gl = new GridLayout();
            gl.marginHeight = 2;  
            
            labelsComp.setLayout(gl); 
            
            gridData = new GridData(GridData.FILL_HORIZONTAL);
            gridData.horizontalSpan = 1;
            labelsComp.setLayoutData(gridData);
                     
            CfgLabel<DB2DataParams> label = new CfgLabel<DB2DataParams>(labelsComp, 
                                                                        SWT.H_SCROLL, 
                                                                        labelsValues[i],
                                                                        labelsTips[i]);      
            label.setCursor(Cursors.CURSOR_HELP);  
            label.addMouseListener(mouseListener);
            
            Composite valuesComp = new Composite(mainComposite, SWT.NONE);
            
            gl = new GridLayout(2, true);
            gl.marginHeight = 2;  
            valuesComp.setLayout(gl); 
            
            gridData = new GridData(GridData.FILL_HORIZONTAL);
            gridData.horizontalSpan = 2;
            valuesComp.setLayoutData(gridData);
            
            // The initial text is the preference stored under the constant's name, for example
            // DB2_DATA_PORT. If that value is empty, the field uses defaultValues. The last
            // argument is true only for the password field.
            configControls[i] = 
               new TextField<DB2DataParams>(DB2DataParams.values()[i], 
                     valuesComp, 
                     "".equals(store.getString(DB2DataParams.values()[i].toString())) ? 
                     defaultValues[i] : 
                     store.getString(DB2DataParams.values()[i].toString()),
                     parametersRules.get(i),
                     DB2DataParams.DB2_DATA_ADMIN_PSWD == DB2DataParams.values()[i]);                          
            configControls[i].addListener(configurationListener);
         
            // The foreground of the first field created is captured while the color is still
            // unset. handleValidConfigurationControl and hideAllErrors restore fields to this
            // color after an error or warning.
            if (COLOR_DEFAULT_FOREGROUND == null)
            {
               COLOR_DEFAULT_FOREGROUND = configControls[i].getForeground();
            }
            
            tipLabels[i] = new Label(valuesComp, SWT.H_SCROLL | SWT.BOLD);
            tipLabels[i].setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
            tipLabels[i].setForeground(WorkbenchUtils.COLOR_INFO);
            tipLabels[i].setText(Messages.Tip_Label);
            tipLabels[i].setCursor(Cursors.CURSOR_HELP);
         
            // The tip label is created hidden. signalError and signalWarning reveal it with the
            // tip text as its tooltip.
            tipLabels[i].setVisible(false); 
            tipLabels[i].addMouseListener(mouseListener);
         }

   
    
      setControl(db2Composite);
   } 
   
   /**
    * Checks fields in ordinal order and stops at the first invalid one. With refreshFields true,
    * that field's error is displayed, which also marks the page invalid. Otherwise the page is
    * only marked invalid. The method never marks the page valid itself.
    */
   public boolean areAllValid(boolean refreshFields)
   {
      for (int index = 0; index < DB2DataParams.values().length; index++)
      {
         // A null entry, which occurs before createControl, fails the instanceof test and is
         // skipped, so the method then returns true.
         if (configControls[index] instanceof IConfigurationControl)
         {
            if (!configControls[index].isTextValid())
            {  
               if (refreshFields)
               {
                  handleInvalidConfigurationControl(configControls[index]);
               }
               else
               {
                  setPageValid(false);
               }
               
               return false;
            }
         }
      }
      
      return true;
   }
   
   protected void handleInvalidConfigurationControl(IConfigurationControl<DB2DataParams> control)
   {
      // Null error texts and null extra info become empty strings. This relies on getBrokenRule
      // returning a rule whenever the control is invalid.
      String errorText = control.getBrokenRule().getErrorText() == null ? "" : 
         control.getBrokenRule().getErrorText();   
      String tip = control.getBrokenRule().getErrorExtraInfo() == null ? "" : 
         control.getBrokenRule().getErrorExtraInfo();
      
      signalError(control, errorText, tip);
   }
   
   /**
    * Clears this field's error display, then re-runs areAllValid(true). That way the next invalid
    * field's error appears and the page stays invalid. Example: with both port and alias invalid,
    * fixing the port puts the alias error on the page.
    */
   protected void handleValidConfigurationControl(IConfigurationControl<DB2DataParams> configControl)
   {
      configControl.setForeground(COLOR_DEFAULT_FOREGROUND);
      configControl.setToolTipText("");               
      configControl.setCursor(null);
      
      tipLabels[configControl.getFieldType().ordinal()].setVisible(false);
      
      setErrorMessage(null); 
      setMessage(getDescription(), IMessageProvider.NONE);
      setPageValid(areAllValid(true));
      
      getWizard().getContainer().updateButtons();
      getWizard().getContainer().updateMessage();
   }
   
   /**
    * Turns the field error-colored, with the error text as its tooltip and a help cursor, and
    * re-enables it. It also shows the field's tip label, puts the text in the page's error area,
    * marks the page invalid and refreshes the wizard buttons and message.
    */
   protected void signalError(IConfigurationControl<DB2DataParams> configControl,
                              String errorText, String tip)
   {
      configControl.setForeground(WorkbenchUtils.COLOR_ERROR);
      configControl.setToolTipText(errorText == null ? "" : errorText);
      configControl.setCursor(Cursors.CURSOR_HELP);
      configControl.setEnabled(true);
      
      Label errorLabel = 
         tipLabels[configControl.getFieldType().ordinal()];
      errorLabel.setToolTipText(tip == null ? "" : tip);
      errorLabel.setVisible(true);
      
      setErrorMessage(errorText);
      
      setPageValid(false);    
      
      getWizard().getContainer().updateButtons();
      getWizard().getContainer().updateMessage();
   }
   
   /**
    * Next is allowed only while the page-valid flag is set.
    */
   public boolean canFlipToNextPage() 
   {
      return isPageValid();
   }
   
   /**
    * The wizard uses this for Finish, so Finish follows the same page-valid flag as Next.
    */
   public boolean isPageComplete()
   {
      return isPageValid();
   }      
   
   /**
    * Registered on every text field in createControl. It sends each event to the invalid or valid
    * handler according to the field's current rule check.
    */
   protected IConfigurationListener configurationListener = 
      new IConfigurationListener()
      {        
         public void handleEvent(IConfigurationControl control)
         {
            if (!control.isTextValid()) 
            {
               handleInvalidConfigurationControl(control);
            }
            else
            {
              handleValidConfigurationControl(control);
            }
         }  
      }; 
      
   /**
    * Resets every field's color and tip label, clears the warning flag and the error message, and
    * marks the page valid. A later validation pass then starts from a clean state.
    */
   protected void hideAllErrors()
   {
      setPageHasNoWarnings(true);
      
      for (int i = 0; i < DB2DataParams.values().length; i++)
      {
         configControls[i].setForeground(COLOR_DEFAULT_FOREGROUND);
         tipLabels[i].setToolTipText("");
         tipLabels[i].setVisible(false);
      }
      
      setErrorMessage(null); 
      
      setPageValid(true);
   }
   
   ///////////////////////////////////////////////////////////////////////
   // Real time validation methods
   ///////////////////////////////////////////////////////////////////////
   
   public boolean isJRSDBUserValid(String jrsDBUser, String jrsDBPassword, 
                                   String[] msg)
   {
      // If the server field names the local host, the method returns true without a check.
      // Otherwise the result is whether the given user and password can attach to the instance
      // named in the instance field, with msg passed through to that call. If the local-host test
      // throws, it is logged as a warning and the host is treated as remote.
      boolean localDataHost = false;
      
      try
      {
         localDataHost = ConfigRuntimeUtils.isHostLocal(configControls[DB2DataParams.DB2_DATA_SERVER.ordinal()].getText().trim());
      }
      catch (Exception e)
      {
         RRCLogger.warn("Cannot check if DB2 data host is local", e);
      }
      
      if (localDataHost)
      {
         return true;
      }
      
      try
      {
         return DBUtils.canAttachToNode(configControls[DB2DataParams.DB2_DATA_INSTANCE.ordinal()].getText().trim(),
               jrsDBUser, jrsDBPassword, msg);
      }
      catch (Exception e)
      {
         // Any exception during the attach test is logged and reported as a failed check.
         RRCLogger.error(e.getMessage(), e);
         
         return false;
      }
   }

   /**
    * The caller is blocked until the runnable below finishes on the display thread.
    */
   public void performValidation()
   {
       hideAllErrors();
       
       Runnable runnable = new Runnable()
       { 
          public void run()
          {
             // The field rules are checked first. A broken rule shows its error, but the live
             // checks below still run.
             setPageValid(areAllValid(true));
             
             // Cleared so that a true value from an earlier run does not outlast this one.
             setDataDbExists(false);
             
             // A one-element array whose first slot is read back after the DBUtils calls and bound
             // into the error texts.
             String[] msg = new String[] {""};
             boolean localDataHost = false;
             
             try
             {
                /**
                 *  Validate existence of the DB2 data instance
                 */
                if (!DBUtils.canAttachToNode(configControls[DB2DataParams.DB2_DATA_INSTANCE.ordinal()].getText().trim(),
                      configControls[DB2DataParams.DB2_DATA_ADMIN_USER.ordinal()].getText().trim(),
                      configControls[DB2DataParams.DB2_DATA_ADMIN_PSWD.ordinal()].getText().trim(), 
                      msg))
                {
                   // If the instance cannot be attached with the admin credentials, the error goes
                   // on the instance field and the database check is skipped.
                   signalError(configControls[DB2DataParams.DB2_DATA_INSTANCE.ordinal()],
                               NLS.bind(Messages.RRCCouldNotAttachToDB2DataInstance_Error, 
                                        msg[0]),
                               Messages.CouldNotAttachToDB2Instance_Tip);
                }
                else
                {
                   /**
                    * Check if RRC DB data tables exist 
                    */
                   if (DBUtils.canConnectToDb(
                         configControls[DB2DataParams.DB2_DATA_DB_ALIAS.ordinal()].getText().trim(),
                         configControls[DB2DataParams.DB2_DATA_ADMIN_USER.ordinal()].getText().trim(),
                         configControls[DB2DataParams.DB2_DATA_ADMIN_PSWD.ordinal()].getText().trim(), 
                         msg))
                   {
                      // A successful connection to the alias means the database already exists.
                      // signalWarning reports this without marking the page invalid.
                      setDataDbExists(true);
                      
                      signalWarning(configControls[DB2DataParams.DB2_DATA_DB_ALIAS.ordinal()], 
                                    Messages.RRCDataTablesExist_Warning, 
                                    Messages.DataTablesExist_Tip);
                   }
                }
                   
                /**
                 * Check if DB2 data instance is local or remote 
                 */
                try
                {
                   // This runs whether or not the attach succeeded. If it throws, localDataHost
                   // stays false, so the port check below is skipped.
                   localDataHost = ConfigRuntimeUtils.isHostLocal(
                                          configControls[DB2DataParams.DB2_DATA_SERVER.ordinal()].getText().trim());
                }
                catch (Exception e)
                {
                   RRCLogger.error(e.getMessage(), e);
                   signalError(configControls[DB2DataParams.DB2_DATA_SERVER.ordinal()],
                               NLS.bind(Messages.RRCCannotValidateDataServer_Error, e.getMessage()), 
                               Messages.CouldNotValidateDataServer_Tip);
                }
                
                if (localDataHost)
                {
                   /**
                    * Validate if the port used by data DB2 instance is active
                    */
                   String port = configControls[DB2DataParams.DB2_DATA_PORT.ordinal()].getText().trim();
                   
                   // Only a local host gets the port check. new Integer throws
                   // NumberFormatException for non-numeric text such as an empty field, and the
                   // outer catch reports it on the instance field.
                   if (!SysUtils.isThePortActive(new Integer(port)))
                   {
                      signalError(configControls[DB2DataParams.DB2_DATA_PORT.ordinal()],
                                  Messages.RRCInactiveDB2DataPort_Error, 
                                  Messages.InactivePort_Tip);
                   }
                }
             }
             catch (Exception e)
             {
                RRCLogger.error(e.getMessage(), e);
                // Any exception not caught above is reported against the instance field, with
                // whatever text msg[0] last received, which may be empty.
                signalError(configControls[DB2DataParams.DB2_DATA_INSTANCE.ordinal()],
                      NLS.bind(Messages.RRCExceptionDuringDataInstanceCheck_Error, msg[0]), 
                      Messages.ExceptionDuringInstanceCheck_Tip);
             }
          }      
       };
       
       // syncExec runs the checks on the SWT UI thread, which the widget calls inside them
       // require, and waits for them to finish.
       WorkbenchUtils.getShell().getDisplay().syncExec(runnable);
   }
   
   /**
    * Differs from signalError in three ways: it uses the warning color, clears the no-warnings
    * flag and leaves page validity unchanged. It still shows its text through the page's error
    * area.
    */
   protected void signalWarning(IConfigurationControl<DB2DataParams> configControl,
                                String errorText, String tip)
   {
      setPageHasNoWarnings(false);
      
      configControl.setForeground(WorkbenchUtils.COLOR_WARNING);
      configControl.setToolTipText(errorText == null ? "" : errorText);
      configControl.setCursor(Cursors.CURSOR_HELP);
      configControl.setEnabled(true);
      
      Label errorLabel = 
         tipLabels[configControl.getFieldType().ordinal()];
      errorLabel.setToolTipText(tip == null ? "" : tip);
      errorLabel.setVisible(true);
      
      setErrorMessage(errorText);     
      
      getWizard().getContainer().updateButtons();
      getWizard().getContainer().updateMessage();
   }

}

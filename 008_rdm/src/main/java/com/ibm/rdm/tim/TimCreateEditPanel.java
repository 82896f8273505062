package com.ibm.rdm.tim;

import com.ibm.rdm.Assert;
import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.RdmUtil;
import com.ibm.rdm.base.AsyncClientContinue;
import com.ibm.rdm.base.ClientAsyncContinueListener;
import com.ibm.rdm.base.DbColumnReturnTwoStrings;
import com.ibm.rdm.base.RdmReturnInt;
import com.ibm.rdm.base.RdmReturnStr;
import com.ibm.rdm.base.SendFileNotifyCompleteReceiver;
import com.ibm.rdm.base.SendFileViaServiceNode;
import com.ibm.rdm.dbaccess.bean.DbAccessResultBean;
import com.ibm.rdm.template.base.RDMResourceBundle;
import com.ibm.rdm.template.base.TemplateManager;
import com.ibm.rdm.template.taskcommon.DialogImages;
import com.tivoli.twg.console.TWGConsoleColor;
import com.tivoli.twg.guilibs.WindowAttributes;
import com.tivoli.twg.libs.BadServiceNodeImplException;
import com.tivoli.twg.libs.Command;
import com.tivoli.twg.libs.ServiceNodeClosedException;
import com.tivoli.twg.libs.ServiceNodeException;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.NotSerializableException;
import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Frame used to create a new image or to edit an existing one.
 */
public class TimCreateEditPanel extends JFrame
    implements ActionListener, ImageProgressDlgNotifyReceiver, TimConstants,
    SendFileNotifyCompleteReceiver, ImageProgressCancelReceiver,
	AsyncClientContinue
{
	long lGetImageListId = 0L;
    long lTemplateId;
    boolean bRestrictToSingleTemplate;
    boolean bInvokedFromTemplate;
    // when the input module returns multivolume
    // not related to copying per volume capability
    boolean bInputMultiVolume;
    /**
     * Set only by the ImageCommonData constructor; it switches the OK action, the layout and the
     * close handling from creating an image to updating one.
     */
    boolean bEditMode;
    /**
     * Becomes true once createImage passes validation, so a later Cancel or window close runs
     * cancelImageCreation instead of simply closing; createImage clears it again only when the
     * console-file check fails.
     */
    boolean bCreatingImage;
    boolean bFileListCreated;
    /**
     * True from the start of the background file-list build for a remote jar image until
     * buildFileListComplete; while set, a confirmed cancel stops that build rather than the
     * transfer.
     */
    boolean bBuildingFileList;
    boolean bBuildRemoteConsoleJarImage;
    boolean bBuildRemoteConsoleDirImage;
    /**
     * Set on the local path only; sendNextVolumeRemote returns at once when it is set, since no
     * console files have to be sent.
     */
    boolean bFileSelectionRelativeToServer;

    /**
     * Changed through setDontAllowCancel; while true, cancelImageCreation only shows a message and
     * leaves the work running.
     */
    boolean bDontAllowCancel;

    /**
     * Rebuilt by createTimImageDescription each time it runs and attached as the first input
     * parameter of every engine command sent while it is non-null.
     */
    TimImageCreationDescription timImageCreationDescription;
    TemplateManager containingFrame;
    protected String sIMImageTypeSelected;

    protected boolean bIMImageTypeSelected;
    ImageProgressDlg imageProgressDlg;
    ImageProgressReceiver imageProgressReceiver;
    String sImageInternalName;
    
    final String strTimNlsBundle = "com.ibm.rdm.tim.nls.TimNLS";  
    /**
     * The cast means the bundle found for this name must be an RDMResourceBundle, since getMessage
     * is used for every label and message in the window.
     */
    RDMResourceBundle rdmResourceBundle = (RDMResourceBundle)ResourceBundle.getBundle(strTimNlsBundle);
    
    String sTempDir;

    ArrayList arrlTemplateNameIds;
    ArrayList arrlImageIds;
    ArrayList arrlPaths;

    ImageCommonData imageCommonData;
    TemplateImageBase templateImageBase;
    JPanel jpanelNew;
    JPanel jpanelTimButtons;
    JPanel jpanelButtons;
    JTextField textFieldName;
    JTextField textFieldName2;
    JButton pbCreateUpdate;
    JButton pbClose;
    JButton pbCancel;
    JButton pbHelp;

    protected WindowAttributes windowsAttributes;

    TimMainPanel timMainPanel;
    String sImageTypeSelected;
    DialogImages dialogImages;
    /**
     * Progress node name on the local path, "TimProgress" followed by the current time in
     * milliseconds so that two builds get different names.
     */
    String sServiceNodeProgress;
    /**
     * Server-side node name returned as output parameter 0 of the command that prepares a remote
     * build; every file transfer is sent to it.
     */
    String sServiceNodeReceiver;
    
    TimInvokedFromTemplate timInvokedFromTemplate;
    /**
     * Set by cancelInputModule; createFrameContents then disposes the frame instead of showing it.
     */
    protected boolean bCancelInputModule;
    
    SendFileViaServiceNode sendFileViaServiceNode;
    BuildFileListInThread buildFileListInThread;
    /**
     * The totals and file list below are filled by buildFileListComplete and handed to the sender
     * thread.
     */
    int cTotalFiles;
    ArrayList arrlFilesToTransfer;
    int iTotalKSelected;
    /**
     * Feedback node name for the remote jar path; its receiver is created only in
     * buildFileListComplete, after the file list exists.
     */
    String sServiceNodeSend;
    /**
     * Kept so a cancel request can pause and resume the builder's progress feedback;
     * sendNextVolumeRemote sets it while building and clears it afterwards.
     */
    FileListBuilder fileListBuilder;
    
    /**
     * Passed on to the progress dialog and, for multi-volume input, into the creation description;
     * bnextCMOSVolumeDone is passed only to the dialog.
     */
    boolean bnextVolumeIsCMOSOnly;
    boolean bnextCMOSVolumeDone;

    public void setContainingPanel(TemplateManager templateManager)
    {
        this.containingFrame = templateManager;
    }

    public void setTimMainPanel(TimMainPanel panel)
    {
        timMainPanel = panel;
    }

    public void setWindowAttributes(WindowAttributes wa)
    {
        windowsAttributes = wa;
    }

    public WindowAttributes getWindowAttributes()
    {
        return windowsAttributes;
    }
    
    public JFrame getContainingFrame()
    {
    	return containingFrame;
    }

    /**
     * Called if the selection is restricted to a single template.
     *
     * @param lSingleTemplateId
     */
    public void selectForSpecificTemplate(long lSingleTemplateId)
    {
        lTemplateId = lSingleTemplateId;
        bRestrictToSingleTemplate = true;
    }

    public void invokedFromTemplate(TimInvokedFromTemplate inv)
    {
        bInvokedFromTemplate = true;
        timInvokedFromTemplate = inv;
        // imageCommonData must already be set when this is called, since it is dereferenced here.
        imageCommonData.getImageTypeId();
    }

    public void inputIsMultiVolume()
    {
        bInputMultiVolume = true;
    }

    public void inputIsMultiVolume(boolean bMV)
    {
        bInputMultiVolume = bMV;
    }

	public void nextVolumeIsCMOSOnly() 
	{
	    bnextVolumeIsCMOSOnly = true;
	}
    
	public void setNextCMOSVolumeDone() 
	{
	    bnextCMOSVolumeDone = true;
	}
	
	public boolean getNextCMOSVolumeDone() 
	{
	    return bnextCMOSVolumeDone;
	}
	
	public boolean getNextVolumeIsCMOSOnly() 
	{
	    return bnextVolumeIsCMOSOnly;
	}

  /**
   * Loading the TemplateImageBase here means containingFrame must be set first, because
   * createImageClass queries through it, and in edit mode imageCommonData must be set too.
   */
  public void setTemplateId(long lId)
    {
        lTemplateId = lId;
        createImageClass(lTemplateId);
    }

    /**
     * Loads the TemplateImageBase class and the input module name
     * configured in the database for the given template.
     *
     * @param lTempId
     */
    protected void createImageClass(long lTempId)
    {
        // The template id is numeric, so it is appended to the statement as is.
        String sql = "select imageClassName, inputModuleName from Template" +
            " where Templateid = " + lTempId;
        ArrayList arr = containingFrame.queryDb(sql,
            "com.ibm.rdm.base.DbColumnReturnTwoStrings");
        Assert.assertNotNull(arr);
        // Exactly one Template row must match; zero rows or several rows fail the assertion before
        // the first row is read.
        boolean bThereCanBeOnlyOne = false;
        if (arr.size() == 1)
        {
            bThereCanBeOnlyOne = true;
        }
        Assert.assertTrue(bThereCanBeOnlyOne);
        DbColumnReturnTwoStrings twostrings = (DbColumnReturnTwoStrings)arr.get(0);
        Class classTemplateImageBase = null;
        try
        {
            // getString1 holds imageClassName and getString2 holds inputModuleName, in the order
            // of the select list.
            classTemplateImageBase =
                Class.forName(twostrings.getString1());
            try
            {
                // newInstance needs a public no-argument constructor; on any of the three failures
                // only a dialog is shown and templateImageBase keeps its previous value, null for
                // a new panel, which setLayout then dereferences.
                templateImageBase = (TemplateImageBase)classTemplateImageBase.newInstance();
                templateImageBase.setInputModuleName(twostrings.getString2());
                templateImageBase.setTemplateManager(containingFrame);
                templateImageBase.setTimMainPanel(timMainPanel);
                templateImageBase.setTimResourceBundle((RDMResourceBundle)rdmResourceBundle);
                // In edit mode the base learns which image it updates; setLayout repeats this call
                // before building the panel.
                if (bEditMode)
                {
                    templateImageBase.creatingInUpdateMode(imageCommonData.getId());
                }
            }
            catch (InstantiationException inst)
            {
                JOptionPane.showMessageDialog(this, "InstantiationException");
            }
            catch (IllegalAccessException ill)
            {
                JOptionPane.showMessageDialog(this, "IllegalAccessException");
            }
        }
        catch (ClassNotFoundException cls)
        {
            // if you reach this point, chances are the TemplateImageBase was
            // not properly configured in the database.
            JOptionPane.showMessageDialog(this, "ClassNotFoundException");
        }
    }

    public void setDialogImages(DialogImages images)
    {
        dialogImages = images;
    }

    public Container createFrameContents()
    {
        containingFrame.getLocation();
        // The frame is centered from its fixed size; on a 1024 by 768 screen it is placed at (1024
        // - 520) / 2 = 252 and (768 - 460) / 2 = 154.
        setSize(520, 460);

        // center the frame on the screen
        Toolkit toolkit = Toolkit.getDefaultToolkit() ;
        Dimension dim = toolkit.getScreenSize() ;
        Point pt =
            new Point((dim.width - getWidth()) / 2,
            (dim.height - getHeight()) / 2);
        setLocation(pt.x, pt.y);

        setLayout();
        // When cancelInputModule has set the flag by this point, the frame is disposed and the
        // main panel is told, without the frame ever being shown.
        if (bCancelInputModule)
        {
            RdmDebug.debug("TimCreateEditPanel.createFrameContents - in bCancelInputModule");
            imageCreateOrCancelComplete();
            dispose();
        }
        else
        {
            setVisible(true);
        }
        return this;
    }

    /**
     * Called to set the image type name in the window title.
     * @param imageType
     */
    public void setDialogImageTitle(String imageType)
    {
        String sSelect = rdmResourceBundle.getMessage("TIM_STR_CREATE") + " " + imageType + " ";
        setTitle(sSelect + rdmResourceBundle.getMessage("TIM_STR_IMAGE"));
    }

    public void setImageCommonData(ImageCommonData imageData)
    {
        imageCommonData = imageData;
    }

    /*
           Create / Edit Panel
           _______________________________
           |_________________________________|
       |-----------------------------------------------------|
           |                            sp forbuild/edit     |
           |                                                 |
           |-----------------------------------------------------|
           |                 Buttons at Bottom               |
           ___________________________________________________
    */

    public boolean setLayout()
    {
        WindowAttributes wa = getWindowAttributes();
        GridBagLayout gb1;
        GridBagConstraints gbc1;

        gb1 = new GridBagLayout();
        getContentPane().setLayout(gb1);
        getContentPane().setBackground(wa.getAppearanceColor(7));

        //ButtonPanel
                jpanelButtons = new JPanel();
        // Row 1 with zero weights keeps the button row at its preferred height, so all extra space
        // goes to the template panel.
        gbc1 = new GridBagConstraints();
        gbc1.gridx = 0;
        gbc1.gridy = 1;
        gbc1.gridwidth = 1;
        gbc1.fill = GridBagConstraints.HORIZONTAL;
        gbc1.anchor = GridBagConstraints.NORTHWEST;
        gbc1.weightx = 0.0;
        gbc1.weighty = 0.0;
        gbc1.insets = new Insets(4, 4, 4, 4);
        getContentPane().add(jpanelButtons, gbc1);
        jpanelButtons.setLayout(new FlowLayout(FlowLayout.RIGHT));
                // OK starts disabled and is turned on through enableCreateNewButton; each mnemonic
                // is the first character of its label, so an empty label would throw.
                pbCreateUpdate = new JButton(rdmResourceBundle.getMessage("OK"));
            pbCreateUpdate.addActionListener(this);
            pbCreateUpdate.setActionCommand("EditCreate");
            pbCreateUpdate.setMnemonic(rdmResourceBundle.getMessage("OK").charAt(0));
            pbCreateUpdate.setEnabled(false);
            pbCreateUpdate.setPreferredSize(new Dimension(87, 25));
            pbCreateUpdate.setMinimumSize(new Dimension(87, 25));
            jpanelButtons.add(pbCreateUpdate);
                pbCancel = new JButton(rdmResourceBundle.getMessage("TIM_BTN_CANCEL"));
            pbCancel.addActionListener(this);
            pbCancel.setActionCommand("Cancel");
            pbCancel.setMnemonic(rdmResourceBundle.getMessage("TIM_BTN_CANCEL").charAt(0));
            pbCancel.setPreferredSize(new Dimension(87, 25));
            pbCancel.setMinimumSize(new Dimension(87, 25));
        jpanelButtons.add(pbCancel);
                pbHelp = new JButton(rdmResourceBundle.getMessage("TIM_BTN_HELP"));
            pbHelp.setMnemonic(rdmResourceBundle.getMessage("TIM_BTN_HELP").charAt(0));
            pbHelp.setPreferredSize(new Dimension(87, 25));
            pbHelp.setMinimumSize(new Dimension(87, 25));
            jpanelButtons.add(pbHelp);

        // The base gets this frame before buildNewPanel runs, so calls it makes while building the
        // panel can reach the frame and its buttons.
        templateImageBase.setTimCreateEditPanel(this);
        
        // panel filled in by the TemplateImageBase
        jpanelNew = new JPanel();
        jpanelNew.setBackground(wa.getAppearanceColor(7));

        // Row 0 with weight 1.0 in both directions and fill BOTH lets the template panel take all
        // spare space as the window grows.
        gbc1 = new GridBagConstraints();
        gbc1.gridx = 0;
        gbc1.gridy = 0;
        gbc1.gridwidth = 1;
        gbc1.fill = GridBagConstraints.BOTH;
        gbc1.anchor = GridBagConstraints.NORTHWEST;
        gbc1.weightx = 1.0;
        gbc1.weighty = 1.0;
        gbc1.insets = new Insets(4, 4, 4, 4);
        getContentPane().add(jpanelNew, gbc1);

        // the common image data can now be set
        templateImageBase.setImageCommonData(imageCommonData);        
        if (bEditMode)
        {
        		// set up the Template Image Base so it will correctly decide how to react
        		templateImageBase.creatingInUpdateMode(imageCommonData.getId());
        		
            templateImageBase.buildNewPanel(jpanelNew,
                imageCommonData.getTemplateName());
            }
        else
        {
            // building an entirely new image
            templateImageBase.buildNewPanel(jpanelNew, sImageTypeSelected);
        }

        // Control passes to the base only after its panel is in place.
        templateImageBase.userHasControl();

        setColors();
        return true;
    }

    /**
     * Applies the console's button and control text colors to the three buttons and the frame's
     * appearance color to the frame and the button row.
     */
    protected void setColors()
    {
        WindowAttributes wa = getWindowAttributes();
        TWGConsoleColor btnBackground = TWGConsoleColor.getButtonColor();
        TWGConsoleColor.getControlColor();
        TWGConsoleColor labelForeground = TWGConsoleColor.getControlTextColor();

        Color clrSysRdm = wa.getAppearanceColor(7);

        setBackground(clrSysRdm);

        jpanelButtons.setBackground(clrSysRdm);
        pbCreateUpdate.setBackground(btnBackground);
        pbCreateUpdate.setForeground(labelForeground);
        pbCancel.setBackground(btnBackground);
        pbCancel.setForeground(labelForeground);
        pbHelp.setBackground(btnBackground);
        pbHelp.setForeground(labelForeground);
    }

    public void actionPerformed(ActionEvent e)
    {
        // "EditCreate" comes from the OK button and picks update or create by bEditMode; "Cancel"
        // takes the same route as closing the window.
        if (e.getActionCommand().equals("EditCreate"))
        {
            if (bEditMode)
            {
                updateImage();
            }
            else
            {
                createImage();
            }
        }
        else if (e.getActionCommand().equals("Cancel"))
        {
            imageProgressClosePressed();
        }
    }
    
    protected void cancelFileTransfer()
    {
        if (JOptionPane.showConfirmDialog(this, rdmResourceBundle.getMessage("RDM_TIM_CANCEL_FILE_TRANSFER"))
            == javax.swing.JOptionPane.YES_OPTION)
        {
        }
    }
    
    public void cancelInputModule()
    {
        templateImageBase.cancelInputModule();
        imageCreateOrCancelComplete();
        bCancelInputModule = true;
    }

    /**
     * Asks the user to confirm and then stops whichever stage is running: the file-list build, the
     * file transfer, or the build on the server.
     */
    protected void cancelImageCreation()
    {
        if (bDontAllowCancel)
        {
            JOptionPane.showMessageDialog(this, 
          	  rdmResourceBundle.getMessage("TIM_CANNOT_CANCEL_AT_THIS_POINT"));
            return;
        }

        // handle pending case or after complete
        if (fileListBuilder != null)
        {
            fileListBuilder.stopSendingFeedback();
            Thread.yield();
        }
        imageProgressDlg.ignoreFileSelection();

        if (JOptionPane.showConfirmDialog(this,
            rdmResourceBundle.getMessage("CONFIRM_CANCEL_IMAGE_CREATION"))
        == javax.swing.JOptionPane.YES_OPTION)
        {
            // Branch order matters: a list build still running is stopped first, then a remote
            // transfer; only a local build is cancelled by a command to the server.
            if (bBuildingFileList)
            {
                cancelBuildingFileList();
            }
            else if ((bBuildRemoteConsoleJarImage) 
            || (bBuildRemoteConsoleDirImage))
            {
                // let the file sender know...
                sendFileViaServiceNode.stopTransfer();
            }
            else
            {
                // The server is addressed through a node named "TIC" plus the feedback node name;
                // for a feedback node "TimProgress123" the destination is "TICTimProgress123".
                Command cmdNotify = new Command(16696L);
                String sServiceNode = "TIC" +
                    timImageCreationDescription.getServiceNodeForFeedback();

                cmdNotify.SetDestinationAddress(sServiceNode);
                try
                {
                    imageProgressReceiver.SendCommand(cmdNotify);
                }
                catch (InterruptedException inte)
                {
                    RdmDebug.error("error sending command to service node " + sServiceNode, inte);
                }
                catch (ServiceNodeClosedException snce)
                {
                   RdmDebug.error("error sending command to service node " + sServiceNode, snce);
                }
                catch (ServiceNodeException snce)
                {
                   RdmDebug.error("error sending command to service node " + sServiceNode, snce);
                }
            }
            // On a confirmed cancel every branch ends here, telling the main panel and closing the
            // frame; send failures are only logged.
            imageCreateOrCancelComplete();
            dispose();
        }
        else
        {
            // On No or Cancel the paused feedback and file selection resume.
            if (fileListBuilder != null)
            {
                fileListBuilder.startSendingFeedback();
            }
            imageProgressDlg.resumeFileSelection();
        }
    }

    /**
     * Validates the name and template input, then sends the build down the local, remote jar or
     * remote directory path depending on where the source entries are.
     */
    protected void createImage()
    {
        // The name is trimmed before the checks, which run in order: in use, blank, then SQL
        // format, each stopping at the first failure with a message.
        String sName = templateImageBase.getImageExternalName().trim();
        // this check not required for editing
        if (TimUtil.nameAlreadyInUse(sName, containingFrame))
        {
            JOptionPane.showMessageDialog(this,
                rdmResourceBundle.getMessage("TIM_IMAGE_NAME_IN_USE"));
            return;
        }

        if (sName.length() == 0)
        {
            JOptionPane.showMessageDialog(this, 
          	  rdmResourceBundle.getMessage("TIM_IMAGE_NAME_BLANK"));
            return;
        }

        if (RdmUtil.verifyFormatSqlString(sName) == null)
        {
            JOptionPane.showMessageDialog(this,
                rdmResourceBundle.getMessage("TIM_IMAGE_NAME_FORMAT_INVALID"));
            return;
        }

        // if problem, returns an error message
        Assert.assertNotNull(templateImageBase);
        // The hook may return null to let creation go on; any return other than 12288 shows the
        // message whose key is rtn.str.
        RdmReturnStr rtn = templateImageBase.justBeforeCreatingImage();
        if ((rtn != null)
            && (rtn.lReturn != 12288L))
        {
            JOptionPane.showMessageDialog(this, 
            rdmResourceBundle.getMessage(rtn.str));
            return;
        }
 
        if (!templateImageBase.validateBeforeCreatingImageOk())
        {
            return;
        }

        // The button is disabled before any work starts, so a second click cannot start another
        // build, and Enter now triggers Cancel.
        disableCreateNewButton();
        bCreatingImage = true;
        arrlPaths = templateImageBase.getSourceFilePaths();
        ArrayList arrlConsoleFiles = fileToTransferFromRemoteConsole(arrlPaths);
        if ((arrlConsoleFiles != null) && (arrlConsoleFiles.size() > 0))
        {
            // Console entries are all or nothing: with 3 paths and 1 on the console the error is
            // shown and the button is re-enabled; with 3 of 3 the remote path is taken; with 0 the
            // list is null and the build is local.
            if (arrlConsoleFiles.size() != arrlPaths.size())
            {
                JOptionPane.showMessageDialog(this, 
            	  rdmResourceBundle.getMessage("RDMTIM022E"));
                bCreatingImage = false;
                enableCreateNewButton();
                return;
            }
        }

        // If it is remote support, build these files in 
        // the background, then open the progress dialog
        if (arrlConsoleFiles != null)
        {
            // A file-or-dir value of 2 selects the directory transfer; any other value selects the
            // jar path.
            if (templateImageBase.getFileOrDir() == 2)
            {
                buildRemoteDirImage(arrlConsoleFiles);
            }
            else
            {
            buildRemoteConsoleImage(arrlConsoleFiles);
            }
        }
        else
        {
            // local support
            bFileSelectionRelativeToServer = true;
            newActionCreateImagePartTwo();
        }
    }

    /**
     * Builds the description, opens the progress dialog and a progress receiver, then starts the
     * local build with a synchronous command.
     */
    protected void newActionCreateImagePartTwo()
    {
            // The description must exist before sendTimCommand, which attaches it to the command.
            createTimImageDescription();
        Point pt = getLocation();
        imageProgressDlg = new ImageProgressDlg(this, pt,
            "TASK_IMG_CREATION_PROGRESS",
            "IMG_SUCCESSFULLY_CREATED", getWindowAttributes());
        
        imageProgressDlg.setNotifyReceiver(this);
        imageProgressDlg.setLocation(pt.x + 30, pt.y + 30);
        imageProgressDlg.setImageProgressCancelReceiver(this);
        imageProgressDlg.show();

        // The feedback node name is stored in the description so it reaches the server, and
        // cancelImageCreation derives its target from it.
        sServiceNodeProgress =
            "TimProgress" + String.valueOf(System.currentTimeMillis());
        timImageCreationDescription.setServiceNodeForFeedback(sServiceNodeProgress);

		try
        {
	        // Creation failures are only logged, so imageProgressReceiver is used below without a
	        // check.
	        imageProgressReceiver =
    	        new ImageProgressReceiver(this, sServiceNodeProgress);
        }
		catch (BadServiceNodeImplException badServiceNodeImplException) 
		{
			RdmDebug.error(badServiceNodeImplException.getMessage());
		}
		catch (ServiceNodeClosedException serviceNodeClosedException) 
		{
			RdmDebug.error(serviceNodeClosedException.getMessage());
		}
		catch (ServiceNodeException serviceNodeException) 
		{
			RdmDebug.error(serviceNodeException.getMessage());
		}
        // Create registers the receiver node; a failure is only logged and the build still starts.
        if (!imageProgressReceiver.Create())
        {
            RdmDebug.debug("problem creating Service Node " +
                sServiceNodeProgress);
        }
        // The receiver is wired to the dialog before command 16666 is sent, so feedback has
        // somewhere to go when it arrives.
        imageProgressReceiver.setImageCreationProgress(imageProgressDlg);
        // begin image creation
        sendTimCommand(16666L);
        	}

    /**
     * Collects the image entries whose files are on the console and
     * therefore have to be sent from the remote console to the server.
     *
     * @return the entries to send, or null if there are none
     */
    public ArrayList fileToTransferFromRemoteConsole(ArrayList arrlPaths)
    {
        ArrayList arrl = new ArrayList();
        Iterator it = null;
        ImageEntry entry = null;
        it = arrlPaths.iterator();
        while (it.hasNext())
        {
            entry = (ImageEntry)it.next();
            if (entry.getFileOnConsole())
            {
                arrl.add(entry);
            }
         }

        it = null;
        if (arrl.size() == 0)
        {
        		arrl = null;
        }
        return arrl;
    }

    /**
    * TimImageCreationDescription can be used by real docking or local
    * self docking
    */
    protected void createTimImageDescription()
    {
            // The image data comes first, so it reflects the values in the template panel at this
            // moment.
            TimImage timImage = getTimImageData();
        ArrayList ar = arrlPaths;
        Iterator it = ar.iterator();
        ImageEntry file;

        timImageCreationDescription = new TimImageCreationDescription();
        timImageCreationDescription.setTransferredFilesTempDir(sTempDir);
        timImageCreationDescription.setImageSubDir(templateImageBase.getImageSubDir());

        // An entry that fails validation is reported with its path and skipped; the other entries
        // are still added.
        while (it.hasNext())
        {
            file = (ImageEntry)it.next();
            if (!validateSourceFilePath(file))
            {
                JOptionPane.showMessageDialog(this,
                    rdmResourceBundle.getMessage("TIM_BAD_SOURCE_PATH") + file.getEntryFilePath());
                continue;
            }
            timImageCreationDescription.addInputLocation(file);
        }

        timImageCreationDescription.setTimImage(timImage);
    
        // The CMOS-only mark is set only together with multi-volume input, never on its own.
        if (bInputMultiVolume)
        {
		       timImageCreationDescription.setInputMultiVolumne();
					if (bnextVolumeIsCMOSOnly)
				   timImageCreationDescription.setInputMultiVolumneIsCMOSOnly();
        }
        // Copy, trim, substring and output-volume settings are taken from the template base on
        // every rebuild.
        timImageCreationDescription.setCopyFileUncompressed(templateImageBase.getCopyFileUncompressed());
		timImageCreationDescription.setRemoveLeadingSubstringInJar(templateImageBase.getTrimLeadingSubstring());
		timImageCreationDescription.setSubstringToRemove(templateImageBase.getLeadingSubstring());
        timImageCreationDescription.setMultiVolOutput(templateImageBase.getOutputMultiVol());
        timImageCreationDescription.setOutputVolMaxSizeInMeg(templateImageBase.getOutputVolMaxSizeMegs());

        // The template database insert is attached only when the base reports one.
        if (templateImageBase != null)
        {
            if (templateImageBase.hasDatabaseString())
            {
                timImageCreationDescription.setSTemplateDBInsert(
                    templateImageBase.getDatabaseString());
            }
        }
    }

    /**
     * This is handled as a two step process since we will
     * not have the sServiceNodeReceiver on the server until it has been
     * built there.
     * @param arrlPathData the image entries on the console
     */
    protected void buildRemoteConsoleImage(ArrayList arrlPathData)
    {
    	RdmDebug.debug("buildRemoteConsoleImage");
        bBuildRemoteConsoleJarImage = true;
        // The description must be complete before command 16702, which carries it and the feedback
        // node name.
        createTimImageDescription();

        sServiceNodeSend = "TimProgress"
            + String.valueOf(System.currentTimeMillis());
        timImageCreationDescription.setServiceNodeForFeedback(sServiceNodeSend);

        // now create image, but no progress is required here.
        Command cmd = sendTimCommand(16702L);

        sServiceNodeReceiver = null;
        String sFileName = null;
        try
        {
            // output parameters:
            // 1 service node name
            // 2 name of the temp directory
            try 
            {
            	// A one-second pause separates the synchronous send from reading its output
            	// parameters.
            	Thread.sleep(1000);
            }
            catch (InterruptedException inte)
            {
            	RdmDebug.error( "sleep interrupted " +inte.getLocalizedMessage());
            }
			// Output parameter 0 becomes the destination of every later file transfer for this
			// image.
			sServiceNodeReceiver = (String)cmd.GetObjectFromOutputParm(0);
			sFileName = (String)cmd.GetObjectFromOutputParm(1);
        }
        catch (ObjectStreamException eobj)
        {
    		RdmDebug.error(
    			"transferFilesFromRemoteConsoleToServer - GetObjectFromOutputParm "
        		+ "ObjectStreamException " + eobj.toString() );
        }
        catch (ClassNotFoundException ecls)
        {
		RdmDebug.error(
			"transferFilesFromRemoteConsoleToServer - GetObjectFromOutputParm "
			+ " ClassNotFoundException" + ecls.toString() );
        }

        Point pt = getLocation();
        // The dialog gets the cancel and notify receivers and both CMOS flags, but is not shown in
        // this method.
        imageProgressDlg = new ImageProgressDlg(this, pt, "TASK_IMG_CREATION_PROGRESS",
            "IMG_SUCCESSFULLY_CREATED", getWindowAttributes());
        imageProgressDlg.setLocation(pt.x + 30, pt.y + 30);
        imageProgressDlg.setImageProgressCancelReceiver(this);
        imageProgressDlg.setNotifyReceiver(this);
        imageProgressDlg.nextVolumeIsCMOSOnly(bnextVolumeIsCMOSOnly);
        imageProgressDlg.setNextCMOSVolDone(bnextCMOSVolumeDone);
       

        // The builder is fetched from the thread object before start so a cancel can pause its
        // feedback; bBuildingFileList is set first so a cancel during the build takes the right
        // branch.
        buildFileListInThread = new BuildFileListInThread(this, arrlPathData, imageProgressDlg);
        bBuildingFileList = true;
        fileListBuilder = buildFileListInThread.getFileListBuilder();

        Thread t = new Thread(buildFileListInThread, "buildRemoteConsoleImage");
        t.start();

    }
    
    /**
     * Pauses feedback, yields so the builder thread can react, cancels the build and drops the
     * dialog; callers must not use imageProgressDlg afterwards.
     */
    protected void cancelBuildingFileList()
    {
        if (fileListBuilder != null)
        {
            fileListBuilder.stopSendingFeedback();
        }
        Thread.yield();
        buildFileListInThread.cancelProcessing();
        imageProgressDlg.setVisible(false);
        imageProgressDlg = null;
    }
    
    /**
     * Records the totals of the finished file list, opens the feedback receiver on
     * sServiceNodeSend and starts the sender thread, which reports back through
     * notifyAfterSendFiles.
     */
    public void buildFileListComplete(int cTotalFiles,
                                      int iTotalKSelected, 
                                      ArrayList arrlNameFlag)
    {
        // Clearing the flag first means a cancel from now on stops the transfer rather than the
        // list build.
        bBuildingFileList = false;
        this.cTotalFiles = cTotalFiles;
        this.iTotalKSelected = iTotalKSelected;
        this.arrlFilesToTransfer = arrlNameFlag;
    
        bFileListCreated = true;
  
        try
        {
            imageProgressReceiver = new ImageProgressReceiver(this, sServiceNodeSend);
        }
        catch (BadServiceNodeImplException badServiceNodeImplException) 
        {
            RdmDebug.error(badServiceNodeImplException.getLocalizedMessage());
        }
        catch (ServiceNodeClosedException serviceNodeClosedException) 
        {
            RdmDebug.error(serviceNodeClosedException.getLocalizedMessage());
        }
        catch (ServiceNodeException serviceNodeException) 
        {
            RdmDebug.error(serviceNodeException.getLocalizedMessage());
        }

        if (!imageProgressReceiver.Create())
        {
            RdmDebug.debug("problem creating Service Node " +
                sServiceNodeSend);
        }
        imageProgressReceiver.setImageCreationProgress(imageProgressDlg);

        sendFileViaServiceNode = new SendFileViaServiceNode();
        sendFileViaServiceNode.setProgressReceiver(imageProgressDlg);
        sendFileViaServiceNode.setDestServiceNodeName(sServiceNodeReceiver);
        sendFileViaServiceNode.setSendFileNotifyCompleteReceiver(this);
        sendFileViaServiceNode.setTotalKSelected(this.iTotalKSelected);
        // The prefix removed from jar entries is taken from the description, so the sent names
        // match what the server expects.
        sendFileViaServiceNode.setPrefixToExclude(timImageCreationDescription.getSubstringToRemove());
        sendFileViaServiceNode.setArrayOfFilesToTransfer(arrlFilesToTransfer);
    
        // The transfer runs on its own thread so this callback returns at once.
        Thread tSend = new Thread(sendFileViaServiceNode, "buildFileListComplete");
        tSend.start();
    }
 
	// builds the file list of the next volume and sends the files to the server
	protected void sendNextVolumeRemote()
	{
		if (bFileSelectionRelativeToServer)
		{
			return;
		}
		RdmDebug.debug("SendNextVolumeRemote");

        // cTotalFiles and iTotalK here are local to this volume and leave the fields of the first
        // transfer untouched.
        ArrayList optifiles = new ArrayList();
        int cTotalFiles = 0;
        int iTotalK = 0;

		fileListBuilder = new FileListBuilder();
		RdmReturnInt fbrlc;
    
        Iterator it = null;
		ImageEntry entry = null;
		// All entries in arrlPaths are listed; on the remote path createImage has already checked
		// that all of them are on the console.
		it = arrlPaths.iterator();
	   	while (it.hasNext())
   		{
   			entry = (ImageEntry) it.next();
			fileListBuilder.setTreeRoot(entry.getEntryFilePath());
			fileListBuilder.setExcludeString(entry.getImagePathPrefixToExclude());
		
			fbrlc =  fileListBuilder.buildTreeList();
			// Entries whose build does not return 12288 add nothing; two entries of 300 K and 200
			// K give iTotalK 500.
			if (fbrlc.lReturn == 12288L)
			{
				cTotalFiles += fbrlc.iRtn;
				iTotalK += fileListBuilder.getTotalKSelected();
				optifiles.addAll(fileListBuilder.getListOfFilesInTree());
			}
		}

		it = null;
		entry = null;
		// Clearing the field means a cancel after this point finds no builder to pause.
		fileListBuilder = null;

		sendFileViaServiceNode = new SendFileViaServiceNode();
		sendFileViaServiceNode.setProgressReceiver(imageProgressDlg);
		sendFileViaServiceNode.setDestServiceNodeName(sServiceNodeReceiver);
		sendFileViaServiceNode.setSendFileNotifyCompleteReceiver(this);

		// only this data is needed for this transfer
		sendFileViaServiceNode.setTotalKSelected(iTotalK);
		sendFileViaServiceNode.setArrayOfFilesToTransfer(optifiles);
		Thread tSendNVout = new Thread(sendFileViaServiceNode, "SendNextVolumeRemote");
        tSendNVout.start();
	}


    /**
     * Prepare the progress dialog, send the files
     *
     * @param arrlConsoleEntries the image entries on the console
     * @return the name of the file created on the server
     */
    public String buildRemoteDirImage(ArrayList arrlConsoleEntries)
    {
        ImageEntry imageEnt = null;
        bBuildRemoteConsoleDirImage = true;
        Command cmd = null;
            // The synchronous send means the output parameters can be read right after syncSend
            // returns.
            cmd = new Command(16718L);
        cmd.SetDestinationAddress("RDMSystemEngine");
         
        containingFrame.syncSend(cmd);
        
        String sTempCreatedFileName = null;
        try
        {
            sServiceNodeReceiver = (String)cmd.GetObjectFromOutputParm(0);
            sTempCreatedFileName = (String)cmd.GetObjectFromOutputParm(1);
        }
        catch (ObjectStreamException eobj)
        {
    		RdmDebug.error( "transferFilesFromRemoteConsoleToServer - GetObjectFromOutputParm "
                + "ObjectStreamException " + eobj.toString() );
        }
        catch (ClassNotFoundException ecls)
        {
			RdmDebug.error(
				"transferFilesFromRemoteConsoleToServer - GetObjectFromOutputParm "
                + " ClassNotFoundException" + ecls.toString() );
        }

        // Only the last path component becomes the internal name; "/tmp/img42.tmp" gives
        // "img42.tmp".
        File fr = new File(sTempCreatedFileName);
        sImageInternalName = fr.getName();
        
        String strExclude = null;

        ArrayList optifiles = new ArrayList();
        FileListBuilder fbr = new FileListBuilder();
        RdmReturnInt fbrlc;
        int iTotalK = 0;
        Iterator itConsole = null;
        int cTotalFiles = 0;
        
        ImageEntry entry = null;
        itConsole = arrlConsoleEntries.iterator();
         
        // One builder is reused for all entries, and its exclude string is set only when an entry
        // has one, so a null prefix leaves the earlier entry's exclude string in place.
        while (itConsole.hasNext())
        {
            entry = (ImageEntry)itConsole.next();
            fbr.setTreeRoot(entry.getEntryFilePath());
            
            strExclude = entry.getImagePathPrefixToExclude();
            if (strExclude != null)
            {
                fbr.setExcludeString(strExclude);
            }
            
            fbrlc =  fbr.buildTreeList();
            // As in sendNextVolumeRemote, only entries returning 12288 add to the totals and the
            // file list.
            if (fbrlc.lReturn == 12288L)
            {
                cTotalFiles += fbrlc.iRtn;
                iTotalK += fbr.getTotalKSelected();
                optifiles.addAll(fbr.getListOfFilesInTree());
            }
            strExclude = null;
        }

        itConsole = null;
         
        Point pt = getLocation();
        // Unlike the other paths, this dialog uses the file-transfer title and is shown before the
        // transfer starts.
        imageProgressDlg = new ImageProgressDlg(this, pt,
            "FILE_TRANSFER_PROGRESS",
            "IMG_SUCCESSFULLY_CREATED", 
            getWindowAttributes());
        imageProgressDlg.setLocation(pt.x + 30, pt.y + 30);
        imageProgressDlg.setImageProgressCancelReceiver(this);
        imageProgressDlg.setNotifyReceiver(this);
        imageProgressDlg.show();
         
        sendFileViaServiceNode = new SendFileViaServiceNode();
        sendFileViaServiceNode.setProgressReceiver(imageProgressDlg);
        sendFileViaServiceNode.setDestServiceNodeName(sServiceNodeReceiver);
        sendFileViaServiceNode.setSendFileNotifyCompleteReceiver(this);
        sendFileViaServiceNode.setTotalKSelected(iTotalK);
        sendFileViaServiceNode.setArrayOfFilesToTransfer(optifiles);
    
        // The method does not wait for the transfer; the image is requested later, in
        // notifyAfterSendFiles.
        Thread t1 = new Thread(sendFileViaServiceNode, "buildRemoteDirImage");
        t1.start();
        
        RdmDebug.debug("after wait");
 
        return sTempCreatedFileName;
    }

    /**
     * This is the callback needed by SendFileViaServiceNode
     * to OK the processing of a new image
     */
    public void notifyAfterSendFiles()
    {
        // Only the directory path acts on this callback; after a jar transfer nothing happens
        // here.
        if (bBuildRemoteConsoleDirImage)
        {
            // The description is rebuilt after the transfer and given the temporary file name as
            // both the internal name and the image name.
            createTimImageDescription(); 
            timImageCreationDescription.getTimImage().setInternalName(sImageInternalName);
            timImageCreationDescription.setImageName(sImageInternalName);
       
            // Multi-volume input only marks the volume complete in the dialog; single-volume input
            // finalizes with command 16719 and then reports completion.
            if (bInputMultiVolume)
    	    {
				if (bnextVolumeIsCMOSOnly)
				   imageProgressDlg.nextVolumeIsCMOSOnly(bnextVolumeIsCMOSOnly);
        	    imageProgressDlg.imageVolumeComplete();
        	}
        	else
        	{
				sendTimCommand(16719L);
            	imageProgressDlg.imageCreationComplete();
        	}
       	}
    }

    /**
     * Sends a command synchronously to the system engine and returns it so the caller can read its
     * output parameters.
     */
    protected Command sendTimCommand(long timcommand)
    {
        Command cmd = null;
        cmd = new Command(timcommand);
		cmd.SetDestinationAddress("RDMSystemEngine");
        cmd.setCommandCompleteListener(containingFrame);
        
        // When a description exists it is the first input parameter; a serialization failure is
        // only logged and the command is sent without it.
        if (timImageCreationDescription != null)
        {
                try
                {
                    cmd.AddObjectAsInputParm(timImageCreationDescription);
                }
                catch (NotSerializableException exNotSerial)
                {
                    RdmDebug.error("-- NotSerializableException: " + exNotSerial.getMessage());
                }
            }
        containingFrame.syncSend(cmd);
        return cmd;
    	}

	/**
	 * Asynchronous variant: the description is parameter 0 and the client id, boxed as a Long,
	 * parameter 1; with no description neither is added.
	 */
	protected Command sendTimCommand(long timcommand, long lClientId)
    {
        Command cmd = new Command(timcommand);
		cmd.SetDestinationAddress("RDMSystemEngine");
        cmd.setCommandCompleteListener(containingFrame);
        if (timImageCreationDescription != null)
        {
                try
                {
	        	    cmd.AddObjectAsInputParm(timImageCreationDescription);
    		        Long longAsync = new Long(lClientId);
        	        cmd.AddObjectAsInputParm(longAsync);

            	}
                catch (NotSerializableException exNotSerial)
                {
                    RdmDebug.error("-- NotSerializableException: " + exNotSerial.getMessage());
                }
        }

        containingFrame.asyncSend(cmd);

        return cmd;
	}

	/**
     * Prepares the following volume and asks the server asynchronously
     * to process it.
     */
    public boolean nextVolumeReady()
    {
        // Prepares the following volume through the template base and asks the server,
        // asynchronously, to process it; the reply arrives in continueProcessing.
        RdmDebug.debug("TimMainPanel.nextVolumeReady");
        long lClientId;
        RdmReturnStr rc;

        // Each following volume uses the internal name recorded for the first one and is marked as
        // not being the first volume.
        timImageCreationDescription.setImageName(sImageInternalName);
        timImageCreationDescription.setIsFirstVolume(false);
        rc = templateImageBase.beforeProcessingFollowingVolume(timImageCreationDescription);
    
        // A return other than 12288 from the base stops here with its message and false.
        if ((rc != null)
            && (rc.lReturn != 12288L))
        {
            JOptionPane.showMessageDialog(this, 
          	  rdmResourceBundle.getMessage(rc.str));
            return false;
    }

		ClientAsyncContinueListener listen = ClientAsyncContinueListener.getObject();
		if (listen == null)
		{
			RdmDebug.error("TimCreateEditPanel - unable to get ClientAsyncContinueListener");
			return false;
		}
		// The Integer 1 registered here is the value continueProcessing matches to call
		// nextVolPreparedOnServer; the returned client id travels with command 16671.
		lClientId = listen.addWaitRequest(TimCreateEditPanel.this, new Integer(1));
		sendTimCommand(16671L, lClientId);
        return true;
    }

	/**
	 * Sends the next volume when the server is ready for it; the result is true in every case.
	 */
	protected boolean nextVolPreparedOnServer()
	{
		sendNextVolumeRemote();
		return true;
		}

    /**
     * Completes the image and returns the list that the completion command yields as its only
     * output parameter, or null when it has any other number of output parameters.
     */
    public ArrayList multiVolumeDone()
    {
        Command cmd = imageCreationComplete();
        ArrayList arrl = null;
        if (cmd.NumOutputParms() == 1)
        {
            try
            {
                arrl = (ArrayList)cmd.GetObjectFromOutputParm(0);
            }
            catch (ObjectStreamException eobj)
            {
        		RdmDebug.error( "transferFilesFromRemoteConsoleToServer - GetObjectFromOutputParm "
                    + "ObjectStreamException " + eobj.toString() );
            }
            catch (ClassNotFoundException ecls)
            {
	    		RdmDebug.error(
		    		"transferFilesFromRemoteConsoleToServer - GetObjectFromOutputParm "
                    + " ClassNotFoundException" + ecls.toString() );
            }
        }

        return arrl;
    }

    /**
     * Marks the description as not the first volume and sends command 16754 synchronously.
     */
    public void multiVolumeCancel()
    {
        timImageCreationDescription.setIsFirstVolume(false);
        sendTimCommand(16754L);
    }

    /**
     * Only the remote directory path tells the dialog that cancellation has finished.
     */
    public void stopProcessingComplete()
    {
        if (bBuildRemoteConsoleDirImage)
        {
            imageProgressDlg.imageCancellationComplete();
        }
    }

    /**
     * Accepts every entry here, so the bad-path branch in createTimImageDescription is reached
     * only through an override.
     */
    protected boolean validateSourceFilePath(ImageEntry ent)
    {
        return true;
    }

    /**
     * Validates the edited fields, writes changes to the database, refreshes the image list and
     * closes the window.
     */
    protected void updateImage()
    {
        // The changed state is read before validation, and an unchanged image skips the name
        // checks and the database write.
        boolean bDataHasChanged = templateImageBase.dataHasChanged();
        RdmDebug.debug("bDatachanged " + bDataHasChanged);

        RdmReturnStr rtStr = templateImageBase.validateUserEdits();
        // The message is shown as the base returned it, without a bundle lookup.
        if (rtStr.bReturn == false)
        {
            JOptionPane.showMessageDialog(this, rtStr.str);
            return;
        }
        //reaching this point means that the data entry is valid

        if (bDataHasChanged)
        {
            String sName = templateImageBase.getImageExternalName().trim();

            // if the image name has changed then we need to validate
            if (sName.compareToIgnoreCase(imageCommonData.sExternalName) != 0)
            {
                if (TimUtil.nameAlreadyInUse(sName, containingFrame))
                {
                    JOptionPane.showMessageDialog(this,
                        rdmResourceBundle.getMessage("TIM_IMAGE_NAME_IN_USE"));
                    return;
                }
            }

            if (sName.length() == 0)
            {
                JOptionPane.showMessageDialog(this, 
          	    rdmResourceBundle.getMessage("TIM_IMAGE_NAME_BLANK"));
                return;
            }

            if (RdmUtil.verifyFormatSqlString(sName) == null)
            {
                JOptionPane.showMessageDialog(this,
                    rdmResourceBundle.getMessage("TIM_IMAGE_NAME_FORMAT_INVALID"));
                return;
            }

            // the edited data is valid so update the database.
            updateDatabase();
            // update the images list in the main list screen
            updateImageListAfterUpdate();
            TimImage timImage = getTimImageData();
            templateImageBase.imageEditComplete(timImage.getInternalName());
        }
        // close the window
        mainActionCancel();
    }

    /**
     * Asks before discarding only when the base reports changed data.
     */
    protected void cancelUpdate()
    {
        boolean bDataHasChanged = templateImageBase.dataHasChanged();
        boolean bProceedWithCancel = false;
        if (bDataHasChanged)
        {
            if (JOptionPane.showConfirmDialog(this,
                   rdmResourceBundle.getMessage("RDM_TIM_ABANDON_CHANGES"))
              == javax.swing.JOptionPane.YES_OPTION)
            {
                bProceedWithCancel = true;
            }
        }
        else
        {
            bProceedWithCancel = true;
        }

        if (bProceedWithCancel)
        {
            mainActionCancel();
        }
    }

    protected void updateImageListAfterUpdate()
    {
        if (timMainPanel != null)
        {
            timMainPanel.imageDataHasChanged();
        }
    }

    /**
     * Writes the edited fields back to the RdmImage row with the image's id and stamps DateLastUse
     * with today's date.
     */
    protected void updateDatabase()
    {
        RdmDebug.debug("UpdateDatabase called");

        TimImage data = getTimImageData();
        // java.sql.Date prints as yyyy-mm-dd, so only the date part reaches DateLastUse.
        Date dtUse = new Date();
        java.sql.Date sqldate = new java.sql.Date(dtUse.getTime());
        // The external name comes from verifyFormatSqlString in getTimImageData; the four
        // free-text fields go through quoteSqlLiteral.
        String sql = "Update RdmImage set externalName = '" + data.getExternalName() +
            "',  description = '" + quoteSqlLiteral(data.getDescription()) +
            "',  language = '" + quoteSqlLiteral(data.getLanguage()) +
            "',  ExecutableName = '" + quoteSqlLiteral(data.getExeName()) +
            "',  ExecutableParms = '" + quoteSqlLiteral(data.getExeParms()) +
            "',  ImageTypeId = '" + data.getImageType() +
            "',   DateLastUse = '" + sqldate +
            "' where id = " + data.getId();
        containingFrame.updateDb(sql);
    }

    /**
     * Doubles every single quote so the text stays inside one SQL string literal; "O'Neil" becomes
     * "O''Neil", and a null value becomes the text "null".
     */
    private static String quoteSqlLiteral(Object value)
    {
        String s = String.valueOf(value);
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            if (c == '\'')
            {
                sb.append('\'');
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Both branches dispose the frame; only a frame started from the template panel also tells the
     * dialog images that building is complete.
     */
    public void mainActionCancel()
    {
        // If this dialog was started from the template panel
        if (bInvokedFromTemplate)
        {
            dialogImages.imageBuildingComplete();
            // delete this creation dialog
            dispose();
        }
        else
        {
            dispose();
        }
        imageCreateOrCancelComplete();
    }

    public void actionHelp()
    {
    }

    /**
     * The mnemonic is the eighth character of the label, so the TIM_BTN_CREATE_IMAGE message must
     * be at least eight characters long.
     */
    public void updatePanelButtons()
    {
        pbCreateUpdate.setText(rdmResourceBundle.getMessage("TIM_BTN_CREATE_IMAGE"));
        pbCreateUpdate.setActionCommand("CreateImage");
        pbCreateUpdate.setMnemonic(rdmResourceBundle.getMessage("TIM_BTN_CREATE_IMAGE").charAt(7));
        pbCreateUpdate.setEnabled(false);
        pbCancel.setVisible(true);
    }

    /**
     * Enabling also makes OK the default button; disabling moves the default to Cancel, so Enter
     * never triggers a disabled button.
     */
    public void enableCreateNewButton()
    {
        pbCreateUpdate.setEnabled(true);
        getRootPane().setDefaultButton(pbCreateUpdate);
    }

    public void disableCreateNewButton()
    {
        pbCreateUpdate.setEnabled(false);
        getRootPane().setDefaultButton(pbCancel);
    }

    public boolean consoleIsRemote()
    {
        return TimUtil.consoleIsRemote();
    }

    /**
     * Copies the current template input into a new TimImage; in edit mode its id is the image id,
     * otherwise the template id.
     */
    public TimImage getTimImageData()
    {
        RdmDebug.debug("getNewImageData");

        TimImage timImage = new TimImage();
        if (bEditMode)
        {
            timImage.setId(templateImageBase.getImageId());
        } else
        {
            timImage.setId(lTemplateId);
        }

        // The external name is stored in the form verifyFormatSqlString returns, which createImage
        // and updateImage have already checked is not null.
        timImage.setExternalName(RdmUtil.verifyFormatSqlString(templateImageBase.getImageExternalName()));

        RdmDebug.debug("setExternalName " + templateImageBase.getImageExternalName());

        timImage.setDescription(templateImageBase.getImageDescription());
        RdmDebug.debug("setDescription " + templateImageBase.getImageDescription());

        timImage.setImageStruct(templateImageBase.getFileOrDir());

        timImage.setExeName(templateImageBase.getExeName());
        RdmDebug.debug("setExeName " + templateImageBase.getExeName());

        timImage.setExeParms(templateImageBase.getExeParms());
        RdmDebug.debug("setExeParms " + templateImageBase.getExeParms());

        timImage.setImageType(templateImageBase.getImageType());
        RdmDebug.debug("setImageType " + templateImageBase.getImageType());

		timImage.setTemplateId(lTemplateId);
		timImage.setInternalName(templateImageBase.getImageInternalName());
        timImage.setLanguage(templateImageBase.getLanguage());
        RdmDebug.debug("setLanguage " + templateImageBase.getLanguage());

        return timImage;
    }

    /**
     * Loads one rdmImage row into an ImageCommonData; the assertion fails unless exactly one row
     * has the id.
     */
    protected ImageCommonData getSingleImageFromDatabase(int imageId)
    {
        String sql =
            "SELECT id, " +
            "externalName, " +
            "internalName, " +
            "description, " +
            "imageStruct," +
            "templateId, " +
            "imageTypeId," +
            "language, " +
            "dateCreated, " +
            "dateLastUse, " +
            "executableName," +
            "executableParms, " +
            "sizeInMegs " +
            "from rdmImage " +
            "where id = " + new Integer(imageId).toString() + " ;";

        ArrayList arr = containingFrame.queryDb(sql, "com.ibm.rdm.tim.ImageCommonData");
        Assert.assertNotNull(arr);
        Assert.assertEquals(arr.size(), 1);
        return (ImageCommonData)arr.get(0);
    }

	/**
	 * For access type 12291 it only checks that results exist and logs their count; nothing else
	 * is done with them.
	 */
	public void haveDbResults(DbAccessResultBean bean)
    {
		RdmDebug.debug(" TimMainPanel haveDbResults");
		RdmDebug.debug("-- bean.getSqlStatement(): " + bean.getSqlStatement());

	    if (bean.getAccessType() == 12291)
    	{
        	ArrayList al = bean.getQueryResultingObjects();
	        Assert.assertNotNull(al);
		RdmDebug.debug("-- ready to parse the result set");
	        RdmDebug.debug("ArrayList size " + al.size());
 		}
	}


	/**
	 * Finalizes a multi-volume build, closes or frees the window and notifies the main panel; the
	 * command is null for single-volume input.
	 */
	public Command imageCreationComplete()
    {
        Command cmd = null; 
        // The description must exist here; the directory path finalizes with 16719, the other
        // paths mark a following volume and send 16672.
        if (timImageCreationDescription.getInputMultiVolume())
        {
            if(bBuildRemoteConsoleDirImage)
            {
				cmd = sendTimCommand(16719L);
            }
            else
            {
                timImageCreationDescription.setIsFirstVolume(false);
                	cmd = sendTimCommand(16672L);
            }
            }

        // From the template panel the frame simply closes; otherwise OK becomes Close and Cancel
        // is disabled before the pane is removed.
        if (bInvokedFromTemplate)
        {
            dialogImages.imageBuildingComplete();
            dispose();
        }
        else
        {
            pbCreateUpdate.setText(rdmResourceBundle.getMessage("TIM_BTN_CLOSE"));
            pbCancel.setEnabled(false);
            removePaneFromDesktop();
        }

        imageCreateOrCancelComplete();
        return cmd;
            }

    /**
     * The yield lets the dispose take effect before the main image list is refreshed.
     */
    public void removePaneFromDesktop()
    {
        dispose();
        Thread.yield();
        updateImageListAfterUpdate();
    }

    public void setImageInternalName(String s)
    {
        sImageInternalName = s;
                
    }

    /**
     * Passes the image's internal name and the id of the TimImage in the current description to
     * the base, so a description must have been built first.
     */
    public void giveTemplateImageBaseControlAtImageComplete()
    {
        templateImageBase.imageCreationComplete(sImageInternalName,
            timImageCreationDescription.getTimImage().getId());
    }

    /**
     * Handles Cancel and window close alike; edit mode wins over a running creation, and with
     * neither the frame closes at once.
     */
    public void imageProgressClosePressed()
    {
        if (bEditMode)
        {
            cancelUpdate();
        }
        else if (bCreatingImage)
        {
            cancelImageCreation();
        }
        else
        { 
            dispose();
            imageCreateOrCancelComplete();
        }
    }

    /**
     * Existing help is removed before the new context is added, so repeated calls do not stack
     * help entries on the button and panel.
     */
    public void setHelpContext(String sHelpCtx)
    {
        if (containingFrame != null)
        {
            containingFrame.getHelpContext().removeHelp(pbHelp);
            containingFrame.getHelpContext().removeHelp(jpanelNew);
            containingFrame.getHelpContext().addHelp(pbHelp, sHelpCtx);
            containingFrame.getHelpContext().addHelp(jpanelNew, sHelpCtx);
        }
    }
    
    /**
     * A frame opened without a main panel skips the notification.
     */
    protected void imageCreateOrCancelComplete()
    {
        // only when invoked from the main TIM panel
        if (timMainPanel != null)
        {
            timMainPanel.imageCreateOrCancelComplete(this);
        }
    }

    void setDontAllowCancel(boolean bDontAllow)
    {
        bDontAllowCancel = bDontAllow;
    }



	// GUI controller implementation, handles the tracking of
	// outstanding async requests.
	public void continueProcessing(Object dataAtInvocation, Object data)
	{
		Integer iAsync = (Integer)dataAtInvocation;
		switch (iAsync.intValue())
		{
			case 1:
				nextVolPreparedOnServer();
				break;
			default:
				RdmDebug.error("TimCreateEditPanel - unexpected iWhere passed to continueProcessing");
				break;
		}
	}

    /**
     * Resets the state flags and references before the window is used; lTemplateId,
     * containingFrame and templateImageBase are left at their Java defaults.
     */
    private final void initFields()
    {
    		lGetImageListId  = 0L;
    		imageProgressDlg= null;
    		imageProgressReceiver= null;
    		bInvokedFromTemplate= false;
    		bInputMultiVolume= false;
    		bEditMode= false;
    		bCreatingImage= false;
    		bFileListCreated= false;
    		bBuildingFileList= false;
    		bBuildRemoteConsoleJarImage= false;
    		bBuildRemoteConsoleDirImage= false;
    		bFileSelectionRelativeToServer= false;
    		bDontAllowCancel= false;
    		sTempDir= null;
    		arrlPaths= null;
    		imageCommonData= null;
    		timMainPanel= null;
    		sImageTypeSelected= null;
    		dialogImages= null;
    		sServiceNodeProgress= null;
    		sServiceNodeReceiver= null;
    		bCancelInputModule= false;
    		sendFileViaServiceNode= null;
    		buildFileListInThread= null;
    		cTotalFiles= 0;
    		arrlFilesToTransfer= null;
    		iTotalKSelected= 0;
    		sServiceNodeSend= null;
    		fileListBuilder= null;
    		bnextVolumeIsCMOSOnly= false;
    		bnextCMOSVolumeDone= false;
    }

	public TimCreateEditPanel()
    {
        initFields();
        
		// The async listener singleton is fetched up front, so nextVolumeReady later gets an
		// existing instance.
		ClientAsyncContinueListener.getObject();
		setupWindowListener();	
    }

    /**
     * Edit mode is fixed at construction; setTemplateId and setLayout then prepare the base for
     * updating this image.
     */
    public TimCreateEditPanel(ImageCommonData imageCommonData)
    {
        this();
        bEditMode = true;
        this.imageCommonData = imageCommonData;
	}
    
	/**
	 * With DO_NOTHING_ON_CLOSE the title-bar close runs imageProgressClosePressed, so it gets the
	 * same confirmation and cleanup as Cancel.
	 */
	private final void setupWindowListener()
	{
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(
			new WindowListener()
			{

				public final void windowOpened(WindowEvent ev){}
				public final void windowClosed(WindowEvent ev){}
				public final void windowIconified(WindowEvent ev){}
				public final void windowDeiconified(WindowEvent ev){}
				public final void windowActivated(WindowEvent ev){}
				public final void windowDeactivated(WindowEvent ev){}
				
				public final void windowClosing(WindowEvent ev)
				{
					imageProgressClosePressed();
				}
			}
		);	
	}
}

/*
 * Imports an exported task or image XML file into the repository and database, driven either by a
 * console (run on a thread) or by the command line (CLIImportTask, CLIImportImage). Each pass
 * funnels through doNormalServerWork: prepareForImport parses the XML, checks names and ids with
 * the validator and collects SQL into arrlSQLStrings. The pass then checks disk space, copies
 * files, runs the SQL in one update and refreshes task drivers and CommandList files. All steps
 * share one working holder, dataHolderToProcess, through which error messages and collected maps
 * travel between steps. In console mode a service node and a ServerCopyProgressThread observer
 * send progress, failures and cancel replies back to the console's feedback node.
 */
package com.ibm.rdm.tools.taskimex;

import com.ibm.rdm.Assert;
import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.RdmSystemValues;
import com.ibm.rdm.RdmUtil;
import com.ibm.rdm.RdmUtilForLinux;
import com.ibm.rdm.base.CopyObserver;
import com.ibm.rdm.base.RdmReposFileOutputStream;
import com.ibm.rdm.base.RunDbAction;
import com.ibm.rdm.template.base.QualificationValidationCallerBase;
import com.ibm.rdm.template.base.RDMDataManager;
import com.ibm.rdm.template.datacommon.RdmTaskInfo;
import com.ibm.rdm.tim.timinput.IMFileSystem;
import com.ibm.rdm.tools.taskimex.nls.TaskimexNLS;
import com.tivoli.twg.libs.BadServiceNodeImplException;
import com.tivoli.twg.libs.Command;
import com.tivoli.twg.libs.ServiceNode;
import com.tivoli.twg.libs.ServiceNodeClosedException;
import com.tivoli.twg.libs.ServiceNodeException;
import com.tivoli.twg.log.TWGRas;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.ResourceBundle;

import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * This class handles task imports. The importing XML file is parsed and edited by
 * the validator and then it writes to the database via the dataManager. The data used to
 * import the task exported xml file comes from the console. The data is contained in
 * the ImportExportDataHolder object.
 * 
 * @see ImportExportDataHolder
 * @see ImportExportUtil
 * 
 */
public class TaskImportHandler implements TaskimexConstants, Runnable {
   /**
    * Bytes per megabyte, used to round the required space up to whole megabytes in the disk-space
    * error message.
    */
   private static final int MB = 1048576; // 1*1024 * 1024

   private TaskimexNLS nlsBundle;
   /**
    * Holder supplied by the console via setImportExportDataHolder; its feedback node name
    * addresses every message the service node sends.
    */
   private ImportExportDataHolder importExportDataHolderFromConsole;
   /**
    * Holder built by the command-line constructors from the XML path; only doCLIServerWork reads
    * it.
    */
   private ImportExportDataHolder importExportDataHolderFromCommandLine;

   private XMLHandler xmlHandler;
   private String sXMLFileFullPath;
   private ImportExportValidator validator;
   private ImportExportDataManager dataManager;

   /**
    * Last error text. An empty string means success, so the checks in doNormalServerWork compare
    * it with "" rather than null.
    */
   private String sErrorMessage;
   /**
    * Names and ids gathered from the ImageInfo, TaskInfo and TemplateInfo nodes. The duplicate and
    * id-mapping steps that follow parsing read from it.
    */
   private ImportInfo info;
   /**
    * Map built by the validator from exported task ids. updateTaskDriver looks up each exported
    * toid in it to get the id it maps to.
    */
   private Hashtable hashtableTaskIds;
   /**
    * Exported toid (Long) to template id (Integer), filled from the TaskNameInfo node.
    */
   private Hashtable hashtableTaskToTemplate;
   private ArrayList arrlTaskInfo;

   private TaskImportHandlerServiceNode snTaskImportHandler;
   private CopyObserver observer;
   private boolean bRemoteConsole;

   /**
    * All SQL statements produced while mapping the XML. doDatabaseUpdate runs the whole list in
    * one call; in command type 2 it is replaced by the console's list.
    */
   private ArrayList arrlSQLStrings;
   /**
    * Selects the branch in run: 1 runs the full import, 2 only applies the console's SQL list; any
    * other value fails with 8194.
    */
   private int iCommandType;
   /**
    * Result read by getReturnCodeFromThread. init and each successful database update set 8251;
    * run sets 8194 on every failure path.
    */
   private long lReturnCode;
   private RDMDataManager rdmDataManager;
   /**
    * Working holder created in init and reused through the whole pass. Steps hand results and
    * error messages to each other through it.
    */
   private ImportExportDataHolder dataHolderToProcess;
   /**
    * Task-name map passed to the validator when task ids are built; renameSubTasksIfNameChanged
    * later reads it back from the holder to rewrite SUBTASK lines.
    */
   private Hashtable hashtableTaskNames;
   /**
    * Images already in the database, fetched before parsing so that existing entries can be
    * removed from the ImageInfo node.
    */
   private ArrayList arrlExistingImages;
   /**
    * Ids recorded for images removed from the XML because they already exist; merged into the
    * ImageIds map so references to them still resolve.
    */
   private Hashtable hashtableRemovedImages;

   Hashtable hashtableRemovedBiosImageIds;
   ArrayList arrlRemovedImageNames;
   /**
    * Command-line rename request mapping the old name (key) to the new name (value). It holds at
    * most one entry and stays null unless both names are non-empty.
    */
   private Hashtable htNamesForCLI;
   /**
    * True for console-driven work; the CLI entry points clear it. It decides whether failures go
    * to the observer or to standard output.
    */
   private boolean bGUI;

   /**
    * Must be called before run, since both command types read the console holder without a null
    * check.
    */
   public void setImportExportDataHolder(ImportExportDataHolder importExportDataHolder) {
      importExportDataHolderFromConsole = importExportDataHolder;
   }

   public void setCommandType(int iCommandType) {
      this.iCommandType = iCommandType;
   }

   /**
    * Thread entry for console-driven imports. The resource bundle is loaded first because every
    * failure path, including the catch below, reads messages from it.
    */
   public void run() {
      bGUI = true;
      try {
         RdmDebug.debug("In " + "TaskImportHandler");
         nlsBundle = (TaskimexNLS) ResourceBundle.getBundle("com.ibm.rdm.tools.taskimex.nls.TaskimexNLS");
         switch (iCommandType) {
            case 1:
               // Type 1 does the full import on the console's holder. For a remote console it
               // stops after sending the prepared data to the console.
               boolean status = doNormalServerWork(importExportDataHolderFromConsole);
               if (status == false)
                  lReturnCode = 8194L;
               break;

            case 2:

               // The service node and observer are created before doDatabaseUpdate because, in GUI
               // mode, its failure branch calls observer.copyFailed without a null check.
               snTaskImportHandler = createServiceNode("TIH" + importExportDataHolderFromConsole.getServiceNodeForFeedback());
               // Uses the SQL list the console sends back instead of building one, so no XML
               // parsing happens in this branch.
               arrlSQLStrings = importExportDataHolderFromConsole.getListOfSQLStrings();

               dataManager = new ImportExportDataManager();
               observer = new ServerCopyProgressThread(this);
               observer.setImportExportType(4);
               boolean bStatus = doDatabaseUpdate();

               if (!bStatus) {
                  // On a failed update the copied files are removed again so that the repository
                  // does not keep files with no database rows.
                  ImportExportUtil.cleanupImportedFiles(importExportDataHolderFromConsole, true, null);
                  lReturnCode = 8194L;
               } else {
                  // Drivers and sub-task names are updated only after the SQL succeeded, because
                  // they refer to the task ids the update created.
                  updateTaskDriver(importExportDataHolderFromConsole);
                     // need to take care of script task name changed
                     if (hasScriptTaskImported(importExportDataHolderFromConsole)) {
                        renameSubTasksIfNameChanged(importExportDataHolderFromConsole);
                     }
               }

               // Closing the node ends console messaging for this thread.
               if (snTaskImportHandler != null)
                  closeServiceNode();
               break;

            default:
               lReturnCode = 8194L;
               break;
         }
      } catch (Exception e) {
         RdmDebug.error(nlsBundle.getMessage("RDMIE005E"), e);
         lReturnCode = 8194L;
      }

   }

   /**
    * Meaningful only after run has returned; it starts at the value set by init.
    */
   public long getReturnCodeFromThread() {
      return lReturnCode;
   }

   /**
    * Do image import and return error message. This is for CLI
    * 
    * @return error message
    */
   public String CLIImportImage() {
      // Marks the pass as command-line before doNormalServerWork, so no service node or observer
      // is created and messages are printed instead.
      bGUI = false;
      nlsBundle = (TaskimexNLS) ResourceBundle.getBundle("com.ibm.rdm.tools.taskimex.nls.TaskimexNLS");
      // The flag makes prepareForImport require an Image_Export root and pass 5 instead of 6 to
      // the CLI name checks.
      importExportDataHolderFromCommandLine.setImageExport(true);
      return doCLIServerWork();
   }

   /**
    * Do task import and return error message. This is for CLI
    * @return error message
    */
   public String CLIImportTask() {
      bGUI = false;
      nlsBundle = (TaskimexNLS) ResourceBundle.getBundle("com.ibm.rdm.tools.taskimex.nls.TaskimexNLS");
      // The flag makes prepareForImport require a Task_Export root element.
      importExportDataHolderFromCommandLine.setTaskExport(true);
      return doCLIServerWork();
   }

   /**
    * Runs the command line import and returns its error message. When the work fails without
    * leaving a message in the data holder, the message the work recorded is returned instead.
    */
   private final String doCLIServerWork() {
      boolean bStatus = doNormalServerWork(importExportDataHolderFromCommandLine);
      String sMsg = dataHolderToProcess.getErrorMsg();
      if (!bStatus && (sMsg == null || sMsg.equals("")))
         return sErrorMessage;
      return sMsg;
   }

   /**
    * Main import pipeline: copy inputs into the working holder, prepare and validate, check space,
    * copy files, update the database, then fix drivers and sub-task names. Returns false at the
    * first failing step, usually after cleaning up copied files.
    */
   private final boolean doNormalServerWork(ImportExportDataHolder idh) {
      // Only the XML text and image flag move from the caller's holder; all later results
      // accumulate in dataHolderToProcess.
      dataHolderToProcess.setXMLString(idh.getXMLString());
      dataHolderToProcess.setImageExport(idh.isImageExport());
      if (bGUI) {
         // The node name is "TIH" followed by the console's feedback node name, which appears to
         // keep nodes distinct per console.
         snTaskImportHandler = createServiceNode("TIH" + importExportDataHolderFromConsole.getServiceNodeForFeedback());

         observer = new ServerCopyProgressThread(this);
         observer.setImportExportType(4);
         dataHolderToProcess.setRemoteConsole(idh.isRemoteConsole());

      }
      // full path
      sXMLFileFullPath = idh.getXMLFileFullPath();
      // normalize the file separators for the current OS
      sXMLFileFullPath = RdmUtilForLinux.correctFileSeparatorFromPath(sXMLFileFullPath);
      // Name and parent directory are split here so that prepareForImport can look the file up in
      // its source directory listing.
      String sXmlFileName = new File(sXMLFileFullPath).getName();
      String sSrcDirName = new File(sXMLFileFullPath).getParent();
      dataHolderToProcess.setXMLFileFullPath(sXMLFileFullPath);
      dataHolderToProcess.setSourceDir(sSrcDirName);
      dataHolderToProcess.setXMLFileName(sXmlFileName);
      rdmDataManager = new RDMDataManager();

      //		this is the valid template util objs from database
      ArrayList arlTemplateUtilObjs = rdmDataManager.getAllTemplateUtilObjFromDb();
      xmlHandler = new XMLHandler();
      xmlHandler.setTemplateUtilObjs(arlTemplateUtilObjs);

      validator = new ImportExportValidator();
      validator.setTemplateUtilObjs(arlTemplateUtilObjs);

      dataManager = new ImportExportDataManager();
      try {
         //step 1
         prepareForImport();

         // Every normal return from prepareForImport leaves a message in the holder. It is empty
         // only when step 7 found SQL to run or found only images that already exist, so any text
         // here means nothing should be copied.
         sErrorMessage = dataHolderToProcess.getErrorMsg();
         if (!sErrorMessage.equalsIgnoreCase("")) {
            if (bGUI) {
               if (observer != null)
                  observer.copyFailed(sErrorMessage);

            } else
               System.out.println(sErrorMessage);

            RdmDebug.error("ERROR" + sErrorMessage);
            ImportExportUtil.cleanupImportedFiles(dataHolderToProcess, true, null);
            return false;
         }
      } catch (InvalidDirectoryException ide) {
         // The directory exception's message is kept and reported again by the common check below.
         sErrorMessage = ide.getErrorMessage();
         if (bGUI) {
            if (observer != null)
               observer.copyFailed(sErrorMessage);
         } else
            System.out.println(sErrorMessage);
         RdmDebug.error("ERROR" + sErrorMessage);
         ImportExportUtil.cleanupImportedFiles(dataHolderToProcess, true, null);
      } catch (SAXException se) {
         sErrorMessage = se.getLocalizedMessage();
         se.printStackTrace();
         if (bGUI) {
            if (observer != null)
               observer.copyFailed(sErrorMessage);
         } else
            System.out.println(sErrorMessage);
         RdmDebug.error("ERROR" + sErrorMessage);
      } catch (IOException ioe) {
         sErrorMessage = ioe.getLocalizedMessage();
         ioe.printStackTrace();
         if (bGUI) {
            if (observer != null)
               observer.copyFailed(sErrorMessage);
         } else
            System.out.println(sErrorMessage);
         RdmDebug.error("ERROR" + sErrorMessage);
      }

      // Reached after a caught exception. A non-empty message from any catch block ends the pass
      // here.
      if (!sErrorMessage.equalsIgnoreCase("")) {
         if (bGUI) {
            if (observer != null)
               observer.copyFailed(sErrorMessage);
         } else
            System.out.println(sErrorMessage);

         RdmDebug.error("ERROR" + sErrorMessage);
         ImportExportUtil.cleanupImportedFiles(dataHolderToProcess, true, null);
         return false;
      }

      // step 2, send message to the console and let the console handle who selected what.
      if (bGUI && dataHolderToProcess.isRemoteConsole()) {
         String base = RdmSystemValues.getBase();

         dataHolderToProcess.setRdmBasePath(base);
         sendDataToConsole(8267, dataHolderToProcess);
         return true;
      }

      // step 3, retrieve the XML file and all the TemplateIds
      ArrayList arrTaskFilesRetrieved = ImportExportUtil.getTaskFilesToCopy(dataHolderToProcess);
      dataHolderToProcess.addListOfFilesToProcess(arrTaskFilesRetrieved);

      // The total size also receives the names collected when existing images were removed during
      // parsing.
      long lSpaceRequired = ImportExportUtil.getTotalFilesSize(arrTaskFilesRetrieved, arrlRemovedImageNames);

      RdmDebug.debug("lSpaceRequired is " + lSpaceRequired);

      // A command-line image import with nothing to copy fails with RDMIE045E. The message is
      // stored in the holder so that doCLIServerWork returns it.
      if (lSpaceRequired == 0 && !bGUI && dataHolderToProcess.isImageExport()) {

         sErrorMessage = sErrorMessage = nlsBundle.getMessage("RDMIE045E");
         dataHolderToProcess.setErrorMsg(sErrorMessage);
         return false;
      }
      // step 4, check the space
      String destPartition = RdmSystemValues.getBase();
      // Free space is measured on the partition of the server base path.
      long spaceAvailable = ImportExportUtil.getDiskSpaceAvailable(destPartition, true, null, false);
      boolean canCopy = ImportExportUtil.isEnoughDiskSpace(spaceAvailable, lSpaceRequired);
      if (canCopy == false) {
         sErrorMessage = nlsBundle.getMessage("RDMIE008E");
         // append the space required, rounded up to whole MB
         String sNLS = nlsBundle.getMessage("RDMIE038E");
         // Rounds up to whole megabytes: 1,500,000 bytes gives (1,500,000 + 1,048,575) / 1,048,576
         // = 2, and exactly 1,048,576 bytes gives 1.
         String partialMsg = RdmUtil.sqlSubstituteSubstring(sNLS, "%1", (lSpaceRequired + MB - 1) / MB);

         sErrorMessage += partialMsg;
         if (bGUI) {
            if (observer != null)
               observer.copyFailed(sErrorMessage);
         } else
            System.out.println(sErrorMessage);
         RdmDebug.error("ERROR" + sErrorMessage);
         ImportExportUtil.cleanupImportedFiles(dataHolderToProcess, true, null);
         return false;
      }

      // step 5, record the space required
      dataHolderToProcess.setTotalFileSize(lSpaceRequired);

      // step 6, retrieves the files and places them in the correct location
      //		just do the copy of the files
      sErrorMessage = ImportExportUtil.copyFiles(dataHolderToProcess, observer, false, null);

      if (!sErrorMessage.equalsIgnoreCase("")) {
         ImportExportUtil.cleanupImportedFiles(dataHolderToProcess, true, null);
         if (bGUI) {
            if (observer != null)
               observer.copyFailed(sErrorMessage);
         } else
            System.out.println(sErrorMessage);
         RdmDebug.error("ERROR" + sErrorMessage);
         return false;
      }

      // Runs only after every file is in place. A failed update removes the copied files again.
      boolean bStatus = doDatabaseUpdate();

      if (!bStatus) {
         ImportExportUtil.cleanupImportedFiles(dataHolderToProcess, true, null);
         return false;
      }

      updateTaskDriver(dataHolderToProcess);
      // need to take care of script task name changed
      if (hasScriptTaskImported(dataHolderToProcess)) {
         renameSubTasksIfNameChanged(dataHolderToProcess);
      }
      return true;
   }

   /**
    * Validates the import file and parses it, then builds the id and name maps and the SQL list.
    * Every early return leaves a non-empty error message in the holder instead of throwing.
    */
   private final void prepareForImport() throws InvalidDirectoryException, SAXException, IOException {
      String sInvalidFileMessage = "";

      if (!bGUI) {
         // Only the command line validates the path itself; console paths come from the console's
         // own selection.
         sInvalidFileMessage = validator.validateImportFilePath(dataHolderToProcess.getXMLFileFullPath());
         if (!sInvalidFileMessage.equals("")) {
            // when using the CLI, there will be the automatic type check and invalid dir check.
            dataHolderToProcess.setErrorMsg(sInvalidFileMessage);
            return;
         }
      }
      String sXMLFileName = dataHolderToProcess.getXMLFileName();
      String sSourceDir = dataHolderToProcess.getSourceDir();
      // Copied files go under the repository directory.
      String destDir = RdmSystemValues.getRepository();

      dataHolderToProcess.setDestinationDir(destDir);

      //validator is not used to retrieve images, so it is called right here
      arrlExistingImages = dataManager.getExistingImages();

      if (!bGUI && htNamesForCLI != null && htNamesForCLI.size() != 0) {
         ArrayList arrlNames = new ArrayList(htNamesForCLI.values());
         // values() yields the new name. In CLI mode the check passes 5 for image imports and 6
         // otherwise.
         String sNameToBeImported = (String) arrlNames.get(0);
         boolean bNameExists = validator.checkNewNameFromCLIExist(sNameToBeImported, 6 - (dataHolderToProcess.isImageExport() ? 1 : 0));
         if (bNameExists) {
            if (dataHolderToProcess.isImageExport())
               sInvalidFileMessage = nlsBundle.getMessage("RDMIE043E");
            else
               sInvalidFileMessage = nlsBundle.getMessage("RDMIE046E");
            // A clash does not return here, but the message stays in sInvalidFileMessage. It is
            // then reported at the missing-file check or by the CLI export-type check, either of
            // which ends the pass.
            System.out.println(sInvalidFileMessage);
         }
      }

      // step 2, locate the XML file; for a remote console it is written to the temp directory
      String fullFileName = "";
      if (!dataHolderToProcess.isRemoteConsole()) {
         fullFileName = dataHolderToProcess.getXMLFileFullPath();
      } else {
         //need to get the xml file
         fullFileName = RdmSystemValues.getTemp() + File.separator + sXMLFileName;

         FileOutputStream fos = null;
         try {
            fos = new FileOutputStream(fullFileName);
         } catch (Exception e) {
            sInvalidFileMessage = nlsBundle.getMessage("RDMIE035E") + e.getMessage();
            RdmDebug.error("ERROR: " + sInvalidFileMessage);
            dataHolderToProcess.setErrorMsg(sInvalidFileMessage);
            return;
         }
         PrintStream pw = new PrintStream(fos);
         pw.println(dataHolderToProcess.getXMLString());

         pw.close();
      }

      ArrayList arrlDestDirFileNames = new ArrayList();
      boolean bFileExists = false;
      ArrayList arrlFileNames;
      if (!dataHolderToProcess.isRemoteConsole())
         arrlFileNames = IMFileSystem.listDirFile(sSourceDir);
      else
         arrlFileNames = IMFileSystem.listDirFile(RdmSystemValues.getTemp());

      // A match needs a listed name equal to the full path, ignoring case. With an empty or null
      // listing the file is treated as missing.
      if (arrlFileNames != null && arrlFileNames.size() != 0) {
         for (int i = 0; i < arrlFileNames.size(); i++) {
            String name = (String) arrlFileNames.get(i);
            if (fullFileName.compareToIgnoreCase(name) == 0) {
               bFileExists = true;
               break;
            }
         }
      }

      if (bFileExists == false) {
         // An earlier message, such as a name clash, takes priority over the generic RDMIE006E.
         if (sInvalidFileMessage.equals("")) {
            sInvalidFileMessage = nlsBundle.getMessage("RDMIE006E");
         }
         dataHolderToProcess.setErrorMsg(sInvalidFileMessage);
         return;
      }
      //step 3, parse the .XML file.

      Node docElement = xmlHandler.parseXMLFile(fullFileName);

      //step 4, make sure the export type matches the requested import
      if (!bGUI) {
         // The command line refuses a file whose root element does not match the requested import
         // kind, for example a Task_Export file given to CLIImportImage.
         if (dataHolderToProcess.isImageExport() && docElement.getNodeName().compareToIgnoreCase("Image_Export") != 0)
            sInvalidFileMessage = nlsBundle.getMessage("RDMIE034E");
         if (dataHolderToProcess.isTaskExport() && docElement.getNodeName().compareToIgnoreCase("Task_Export") != 0)
            sInvalidFileMessage = nlsBundle.getMessage("RDMIE034E");

         if (sInvalidFileMessage.compareTo("") != 0) {
            dataHolderToProcess.setErrorMsg(sInvalidFileMessage);
            return;
         }
      }

      // The Version node is taken out of the document through removeNode before the child loops.
      // Its first text child is the export version stored in the holder.
      Node nodeVersion = xmlHandler.removeNode(docElement, "Version");
      String version = nodeVersion.getFirstChild().getNodeValue();
      dataHolderToProcess.setRDMExportVersion(version);
      //step 5, collect the import info for duplicate checking and replace.
      info = new ImportInfo();
      if (!bGUI && htNamesForCLI != null && htNamesForCLI.size() != 0) {
         //there should only be one to be replaced
         boolean bCreatedForCLI = xmlHandler.checkForCLIImportingName(docElement, (String) htNamesForCLI.keys().nextElement(), 6 - (dataHolderToProcess.isImageExport() ? 1 : 0));
         if (!bCreatedForCLI) {
            dataHolderToProcess.setErrorMsg(nlsBundle.getMessage("RDMIE047E"));
            return;
         }
      }
      // Only ImageInfo, TaskInfo and TemplateInfo children feed the import info; other top-level
      // nodes are left for the SQL mapping loops.
      for (Node nodeChild = docElement.getFirstChild(); nodeChild != null; nodeChild = nodeChild.getNextSibling()) {
         if (nodeChild.getNodeName().compareTo("ImageInfo") == 0) {
            // this removes the images that already exist, but records their ids
            xmlHandler.removeAllExistingImages(nodeChild, arrlExistingImages, hashtableRemovedImages, hashtableRemovedBiosImageIds, arrlRemovedImageNames);
         }
         if (nodeChild.getNodeName().compareTo("ImageInfo") == 0 ||
            nodeChild.getNodeName().compareTo("TaskInfo") == 0 ||
            nodeChild.getNodeName().compareTo("TemplateInfo") == 0)
            xmlHandler.getImportInfo(nodeChild, info);

      }
      // A root that is neither Image_Export nor Task_Export builds no SQL here. Step 7 then ends
      // the pass with RDMIE017E.
      if (docElement.getNodeName().compareToIgnoreCase("Image_Export") == 0) {
         //go to doProcessingBeforeCopyImages
         sInvalidFileMessage = doProcessingBeforeCopyImages(docElement);
         if (!sInvalidFileMessage.equals("")) {
            //if this fails, don't need to copy files
            dataHolderToProcess.setErrorMsg(sInvalidFileMessage);
            return;
         }
      } else if (docElement.getNodeName().compareToIgnoreCase("Task_Export") == 0) {
         //go to doProcessingBeforeCopyTasks

         sInvalidFileMessage = doProcessingBeforeCopyTasks(docElement, false);
         // The task maps are stored in the holder even when processing failed, because they are
         // stored before the error check.
         dataHolderToProcess.setHashtableTaskIds(hashtableTaskIds);
         dataHolderToProcess.setHashtableTaskToTemplate(hashtableTaskToTemplate);
         dataHolderToProcess.setTaskInfos(arrlTaskInfo);
         dataHolderToProcess.setHashtableTaskNames(hashtableTaskNames);
         if (!sInvalidFileMessage.equals("")) {
            //if this fails, don't need to copy files
            dataHolderToProcess.setErrorMsg(sInvalidFileMessage);
            return;
         }
      }

      //step 6, check for duplicate bios levels.
      if (info.getBiosLevels() != null && info.getBiosLevels().size() != 0) {
         // Duplicated BIOS levels travel in the holder; sendProgressMessage forwards them to the
         // console.
         dataHolderToProcess.setDuplicatedBiosLevels(getDuplicatedBios());
         RdmDebug.debug("TaskImportHandler: importing the same bios level");
      }

      //step 7, put the results into the data holder
      if (arrlSQLStrings != null && arrlSQLStrings.size() > 0) {
         dataHolderToProcess.addListOfSQLStrings(arrlSQLStrings);
         dataHolderToProcess.setErrorMsg("");
      } else
         if (docElement.getNodeName().compareToIgnoreCase("Image_Export") == 0 && hashtableRemovedImages != null && hashtableRemovedImages.size() != 0) {

            dataHolderToProcess.setErrorMsg("");
            if (arrlRemovedImageNames != null && arrlRemovedImageNames.size() != 0) {
               dataHolderToProcess.addRemovedImageNames(arrlRemovedImageNames);
            }
         } else {
            dataHolderToProcess.setErrorMsg(nlsBundle.getMessage("RDMIE017E"));
         }
   }

   /**
    * Builds the ImageNames, ImageIds and BiosImageIds maps in that order, then lets the XML
    * handler turn each top-level child into SQL appended to arrlSQLStrings. Returns the first
    * validator error, or "" on success.
    */
   private final String doProcessingBeforeCopyImages(Node docElement) {
      ArrayList arrlNamesToValidate = new ArrayList();
      String sErrorMessage = "";
      Hashtable hashtableImageNames = null;
      // A command-line rename uses a copy of the old-to-new map in place of the validator's
      // duplicate-name map.
      if (!bGUI && htNamesForCLI != null && htNamesForCLI.size() != 0) {
         hashtableImageNames = new Hashtable();
         hashtableImageNames.putAll(htNamesForCLI);
      } else {
         hashtableImageNames = validator.createHashtableForDuplicatedNames(arrlExistingImages, info.getImageNames());
      }
      arrlNamesToValidate.add(new HashtableInfo("ImageNames", hashtableImageNames));

      Hashtable hashtableImageIds = null;
      ArrayList arrlErrorMessages = new ArrayList();
      hashtableImageIds = validator.createHashtableForImageIds(info.getImageIds(), arrlErrorMessages);

      if (hashtableRemovedImages != null && hashtableRemovedImages.size() != 0) {
         // putAll lets ids of images that already exist replace any entry for the same key from
         // the validator.
         hashtableImageIds.putAll(hashtableRemovedImages);
      }
      arrlNamesToValidate.add(new HashtableInfo("ImageIds", hashtableImageIds));
      // The ImageIds entry is added to the list before this check, but the list is discarded when
      // an error is returned.
      if (arrlErrorMessages.size() > 0)
         return (String) arrlErrorMessages.get(0);

      Hashtable hashtableBiosImageIds = null;

      if (info.getBiosImageIds() != null && info.getBiosImageIds().size() != 0) {

         hashtableBiosImageIds = validator.createHashtableForOtherImageIds("BiosImage", info.getBiosImageIds(), arrlErrorMessages);
      }

      if (hashtableRemovedBiosImageIds != null && hashtableRemovedBiosImageIds.size() != 0) {
         if (hashtableBiosImageIds == null)
            hashtableBiosImageIds = new Hashtable();
         hashtableBiosImageIds.putAll(hashtableRemovedBiosImageIds);
      }

      // The entry is added even when it is null, which happens when neither the import nor the
      // removed images supplied BIOS image ids.
      arrlNamesToValidate.add(new HashtableInfo("BiosImageIds", hashtableBiosImageIds));

      if (arrlErrorMessages.size() > 0)
         return (String) arrlErrorMessages.get(0);

      for (Node node = docElement.getFirstChild(); node != null; node = node.getNextSibling()) {
         // true is passed here, where the task path passes its bISO argument; no task info list is
         // given for images.
         ArrayList arrlSQLs = xmlHandler.mapValuesAndCreateSQLsToImport(node, arrlNamesToValidate, true, null);
         arrlSQLStrings.addAll(arrlSQLs);
      }
      return "";
   }

   /**
    * Builds the named maps the XML handler needs to rewrite task exports, in the order
    * TaskToTemplate, ImageNames, ImageIds, BiosImageIds, StructuredTableIds, TaskIds, Parameters.
    * It then maps each top-level child to SQL. After each validator call it returns the first
    * error collected.
    */
   private final String doProcessingBeforeCopyTasks(Node docElement, boolean bISO) {
      ArrayList arrlNamesToValidate = new ArrayList();

      ArrayList arrlErrorMessages = new ArrayList();
      Node nodeTaskInfo = null;
      String sErrorMessage = "";
      // TaskNameInfo is required; without it the import stops with RDMIE014E.
      nodeTaskInfo = xmlHandler.removeNode(docElement, "TaskNameInfo");
      if (nodeTaskInfo == null) {
         String message = nlsBundle.getMessage("RDMIE014E");
         RdmDebug.error("ERROR: " + message);
         return message;
      }
      arrlTaskInfo = xmlHandler.getTaskInfo(nodeTaskInfo);
      if (arrlTaskInfo != null && arrlTaskInfo.size() != 0) {
         hashtableTaskToTemplate = new Hashtable();
         for (int i = 0; i < arrlTaskInfo.size(); i++) {
            RdmTaskInfo taskInfo = (RdmTaskInfo) arrlTaskInfo.get(i);

            long toid = taskInfo.getToid();
            int templateId = taskInfo.getTemplateId();
            // Keys are exported toids, so a later lookup needs a Long key, not a primitive long.
            hashtableTaskToTemplate.put(new Long(toid), new Integer(templateId));
         }
         arrlNamesToValidate.add(new HashtableInfo("TaskToTemplate", hashtableTaskToTemplate));
      } else {
         String message = nlsBundle.getMessage("RDMIE015E");
         RdmDebug.error("ERROR: " + message);
         return message;
      }

      Hashtable hashtableImageNames = null;
      // Without existing images no duplicate-name map is built, and a null ImageNames entry is
      // passed on.
      if (arrlExistingImages != null && arrlExistingImages.size() != 0) {
         hashtableImageNames = validator.createHashtableForDuplicatedNames(arrlExistingImages, info.getImageNames());
      }

      arrlNamesToValidate.add(new HashtableInfo("ImageNames", hashtableImageNames));

      Hashtable hashtableImageIds = null;

      if (info.getImageIds() != null && info.getImageIds().size() != 0) {
         hashtableImageIds = validator.createHashtableForImageIds(info.getImageIds(), arrlErrorMessages);
      }

      if (arrlErrorMessages.size() > 0)
         return (String) arrlErrorMessages.get(0);

      if (hashtableRemovedImages != null && hashtableRemovedImages.size() != 0) {
         if (hashtableImageIds == null) {
            hashtableImageIds = new Hashtable();
         }
         hashtableImageIds.putAll(hashtableRemovedImages);
      }
      arrlNamesToValidate.add(new HashtableInfo("ImageIds", hashtableImageIds));

      Hashtable hashtableBiosImageIds = null;
      if (info.getBiosImageIds() != null && info.getBiosImageIds().size() != 0) {

         hashtableBiosImageIds = validator.createHashtableForOtherImageIds("BiosImage", info.getBiosImageIds(), arrlErrorMessages);
      }
      if (hashtableRemovedBiosImageIds != null && hashtableRemovedBiosImageIds.size() != 0) {
         if (hashtableBiosImageIds == null)
            hashtableBiosImageIds = new Hashtable();
         hashtableBiosImageIds.putAll(hashtableRemovedBiosImageIds);
      }
      arrlNamesToValidate.add(new HashtableInfo("BiosImageIds", hashtableBiosImageIds));
      if (arrlErrorMessages.size() > 0)
         return (String) arrlErrorMessages.get(0);

      Hashtable hashtableStructuredTableIds = null;
      if (info.getStructuredTableParameterInfo() != null && info.getStructuredTableParameterInfo().size() != 0) {
         // Existing structured table parameters are queried only when the import carries some.
         ArrayList arrlExistingStructuredTableParms = dataManager.getExistingStructuredTableParameters();

         hashtableStructuredTableIds = validator.createHashTableForStructuredTableParmIds(arrlExistingStructuredTableParms, info.getStructuredTableParameterInfo(), arrlErrorMessages);

      }

      arrlNamesToValidate.add(new HashtableInfo("StructuredTableIds", hashtableStructuredTableIds));
      if (arrlErrorMessages.size() > 0)
         return (String) arrlErrorMessages.get(0);

      String sNameToBeImported = "";
      if (htNamesForCLI != null && htNamesForCLI.size() != 0) {
         //there should only be one to be replaced
         ArrayList arrlNames = new ArrayList(htNamesForCLI.values());
         // values() yields the new name from the command-line rename; otherwise "" is passed.
         sNameToBeImported = (String) arrlNames.get(0);
      }
      // Also fills hashtableTaskNames, which the caller stores in the holder for the later SUBTASK
      // rename.
      hashtableTaskIds = validator.createHashtableForTaskIds(info.getTaskIds(), arrlTaskInfo, arrlErrorMessages, hashtableTaskNames, sNameToBeImported);
      if (arrlErrorMessages.size() > 0)
         return (String) arrlErrorMessages.get(0);

      arrlNamesToValidate.add(new HashtableInfo("TaskIds", hashtableTaskIds));

      Hashtable hashtableUserDefined = null;
      // Existing parameters and scan prompts are read from the database only when the import
      // defines some.
      if (info.getUserDefinedParameterAndScanPromptInfo() != null && info.getUserDefinedParameterAndScanPromptInfo().size() != 0) {
         ArrayList arrExistingParametersAndScanPrompts = dataManager.getExistingUserDefinedParametersAndScanPrompts();
         hashtableUserDefined = validator.createHashTableForScanPromptAndUserDefinedParameter(bISO, arrExistingParametersAndScanPrompts, info.getUserDefinedParameterAndScanPromptInfo(), arrlErrorMessages);
      }
      if (arrlErrorMessages.size() > 0)
         return (String) arrlErrorMessages.get(0);

      arrlNamesToValidate.add(new HashtableInfo("Parameters", hashtableUserDefined));

      for (Node node = docElement.getFirstChild(); node != null; node = node.getNextSibling()) {
         // Each child is mapped with the full list of maps and the task info list, and the
         // resulting SQL is appended to the shared list.
         ArrayList arrlSQLs = xmlHandler.mapValuesAndCreateSQLsToImport(node, arrlNamesToValidate, bISO, arrlTaskInfo);
         arrlSQLStrings.addAll(arrlSQLs);
      }
      return "";
   }

   /**
    * Runs the whole collected SQL list in one updateDatabase call. On success it signals the
    * observer and sets return code 8251.
    */
   private final boolean doDatabaseUpdate() {
      boolean success;
      success = dataManager.updateDatabase(arrlSQLStrings);
      if (!success) {
         sErrorMessage = nlsBundle.getMessage("RDMIE013E");

         // In GUI mode the observer must already exist; both callers create it before reaching
         // this point.
         if (bGUI)
            observer.copyFailed(sErrorMessage);
         else
            System.out.println(sErrorMessage);
         RdmDebug.error("ERROR: " + sErrorMessage);

         return false;
      }
      if (observer != null)
         observer.copySucceeded();

      lReturnCode = 8251L;
      return true;
   }

   private final void closeServiceNode() {
      try {
         snTaskImportHandler.Close();
      } catch (ServiceNodeException snException) {
         snException.printStackTrace();
      }
   }

   /**
    * Called through the observer. It builds a fresh holder with percent, optional message and any
    * duplicated BIOS levels, addressed to the console's feedback node. It therefore needs the
    * console holder and an open service node.
    */
   private final void sendProgressMessage(int percent, int commandCode, String message) {
      Assert.assertNotNull(snTaskImportHandler);
      Command cProgressMessage = new Command(commandCode);
      cProgressMessage.SetDestinationAddress(importExportDataHolderFromConsole.getServiceNodeForFeedback());
      ImportExportDataHolder holder = new ImportExportDataHolder();

      ArrayList duplicatedBios = dataHolderToProcess.getDuplicatedBiosLevels();
      if (duplicatedBios != null && duplicatedBios.size() != 0) {
         holder.setDuplicatedBiosLevels(dataHolderToProcess.getDuplicatedBiosLevels());
      }
      holder.setIPercentDone(percent);
      if (message != null)
         holder.setErrorMsg(message);
      try {
         cProgressMessage.AddObjectAsInputParm(holder);
      } catch (NotSerializableException nse) {
         RdmDebug.error("TaskImportHandler sendProgressMessage ", nse);
      }

      sendTheMessage(cProgressMessage);
   }

   /**
    * Nothing is sent when dataHolder is null; a holder that cannot be serialized is logged and the
    * command is still sent without it.
    */
   private final void sendDataToConsole(int commandCode, ImportExportDataHolder dataHolder) {
      Command cProgressMessage = new Command(commandCode);
      cProgressMessage.SetDestinationAddress(importExportDataHolderFromConsole.getServiceNodeForFeedback());
      if (dataHolder != null) {
         try {
            cProgressMessage.AddObjectAsInputParm(dataHolder);
         } catch (NotSerializableException e) {
            RdmDebug.error("TaskExportHandler sendProgressMessage ", e);
         }

         sendTheMessage(cProgressMessage);
      }
   }

   /**
    * Sending is asynchronous, and failures are only logged, so callers are never told that a
    * message was lost.
    */
   private final void sendTheMessage(Command command) {
      try {
         snTaskImportHandler.SendAsynchCommand(command);
      } catch (ServiceNodeClosedException snce) {
         RdmDebug.error("TaskImportHandlerController sendTheMessage ", snce);
      } catch (InterruptedException ie) {
         RdmDebug.error("TaskImportHandlerController sendTheMessage ", ie);
      } catch (ServiceNodeException sne) {
         RdmDebug.error("TaskImportHandler sendTheMessage ", sne);
      }
   }

   /**
    * Returns null only when construction throws; a node whose Create() returned false is still
    * returned and used.
    */
   private final TaskImportHandlerServiceNode createServiceNode(String serviceNode) {
      TaskImportHandlerServiceNode snTaskImportHandler = null;

      try {
         snTaskImportHandler = new TaskImportHandlerServiceNode(this, serviceNode);

         if (snTaskImportHandler.Create())
            RdmDebug.debug("ServiceNode creation was successful.");
         else
            RdmDebug.error("ServiceNode creation failed.");

      } catch (BadServiceNodeImplException bsni) {
      } catch (ServiceNodeClosedException snce) {
      } catch (ServiceNodeException sne) {
      }

      return snTaskImportHandler;
   }

   /**
    * Service node that receives console commands for a handler. Command 16733 calls
    * cancelDataImport, and any other command gets return code 8195.
    */
   static class TaskImportHandlerServiceNode extends ServiceNode {
      final TaskImportHandler handler;
      public boolean CommandReceived(Command iCmd) {
         if (TWGRas.isTraceEnabled(4294967296L))
            TWGRas.entry(4294967296L, "ImageProgressReceiver.CommandReceived()" + (int) iCmd.CommandCode());

         switch ((int) iCmd.CommandCode()) {
            case 16733:
               RdmDebug.debug("received cancel message!!!!!!!");
               handler.cancelDataImport();
               break;

            default:
               RdmDebug.debug("TaskHandlerServiceNode.CommandReceived() unknown command:" + (int) iCmd.CommandCode());
               iCmd.SetReturnCode(8195L);
               break;

         }
         // Returns true for known and unknown commands alike; rejection is signalled only through
         // the return code.
         return true;
      }

      TaskImportHandlerServiceNode(TaskImportHandler handler) throws BadServiceNodeImplException, ServiceNodeClosedException, ServiceNodeException {
         super();
         this.handler = handler;
      }

      public TaskImportHandlerServiceNode(TaskImportHandler handler, String sTaskName) throws BadServiceNodeImplException, ServiceNodeClosedException, ServiceNodeException {
         super(sTaskName);
         this.handler = handler;
      }
   }

   /**
    * Observer that forwards every progress or message callback to the handler's
    * sendProgressMessage, and so to the console.
    */
   static class ServerCopyProgressThread extends BaseCopyProgressThread {
      final TaskImportHandler handler;
      public void sendProgressOrMessage(int percent, int commandCode, String message) {
         handler.sendProgressMessage(percent, commandCode, message);
      }

      public ServerCopyProgressThread(TaskImportHandler handler) {
         super(false);
         this.handler = handler;
      }
   }

   /*
    * called when the console sends a cancel command
    */
   public void cancelDataImport() {
      // A copy still running is stopped through the stop flag; once it has finished, the console
      // receives command 8273 with a warning. Without an observer, as on the command line, nothing
      // happens.
      if (observer != null) {
         if (!observer.isDone()) {
            observer.setStop(true);
         } else {
            ImportExportDataHolder holder = new ImportExportDataHolder();
            holder.setErrorMsg(nlsBundle.getMessage("WarningMsgFailedToCancel"));
            sendDataToConsole(8273, holder);
         }
      }
   }

   /**
    * For each imported task, looks up the id mapped from its exported toid and updates the
    * template's task drivers. Every toid in the task info list must have an entry in the id map.
    * One RunDbAction is shared by all updates and closed at the end.
    */
   private final void updateTaskDriver(ImportExportDataHolder holder) {
      ArrayList arrlTaskInfos = holder.getTaskInfos();
      Hashtable ht = holder.getHashtableTaskIds();

      // Returns early for imports with no task infos or no id map, such as image imports.
      if (arrlTaskInfos == null || arrlTaskInfos.size() == 0 || ht == null || ht.size() == 0) {
         return;
      }
      RunDbAction da = new RunDbAction();
      for (int i = 0; i < arrlTaskInfos.size(); i++) {
         RdmTaskInfo taskInfo = (RdmTaskInfo) arrlTaskInfos.get(i);
         long toid = taskInfo.getToid();
         int templateId = taskInfo.getTemplateId();

         QualificationValidationCallerBase.updateTemplateTaskDrivers(((Long) ht.get(new Long(toid))).longValue(), templateId, false, da);

      }
      da.closeConnection();
      da = null;

   }

   /**
    * Returns the imported BIOS levels that match a database level, ignoring case, using the
    * import's spelling. addToListIfDoesNotExist keeps each level from appearing more than once;
    * the result is empty when either list is empty.
    */
   private final ArrayList getDuplicatedBios() {
      ArrayList arrlDuplicatedBios = new ArrayList();
      ArrayList arrlNamesFromDb = dataManager.getExistingBiosLevels();

      ArrayList arrlNamesFromImport = info.getBiosLevels();

      if (arrlNamesFromDb == null || arrlNamesFromDb.size() == 0 || arrlNamesFromImport == null || arrlNamesFromImport.size() == 0)
         return arrlDuplicatedBios;

      for (int i = 0; i < arrlNamesFromDb.size(); i++) {
         String sFromDB = (String) arrlNamesFromDb.get(i);
         for (int j = 0; j < arrlNamesFromImport.size(); j++) {
            String sFromCurrentImport = (String) arrlNamesFromImport.get(j);
            if (sFromCurrentImport.compareToIgnoreCase(sFromDB) == 0) {
               ImportExportUtil.addToListIfDoesNotExist(arrlDuplicatedBios, sFromCurrentImport);
            }
         }
      }
      return arrlDuplicatedBios;

   }

   /**
    * True as soon as any imported task maps to template id 10. The result decides whether
    * CommandList files are rewritten.
    */
   private final boolean hasScriptTaskImported(ImportExportDataHolder holder) {
      Hashtable htTaskToTemplate = holder.getHashtableTaskToTemplate();
      if (htTaskToTemplate == null || htTaskToTemplate.size() == 0) {
         return false;
      }
      boolean bFoundScriptTemplate = false;
      Enumeration eKeys = htTaskToTemplate.keys();
      while (eKeys.hasMoreElements()) {
         Long lToid = (Long) eKeys.nextElement();
         int iTemplateId = ((Integer) htTaskToTemplate.get(lToid)).intValue();
         if (iTemplateId == 10) {
            bFoundScriptTemplate = true;
            break;
         }
      }
      return bFoundScriptTemplate;
   }

   /**
    * Rewrites the CommandList file of each imported task with template id 10, replacing SUBTASK
    * lines whose name appears in the task-name map. Missing or unreadable files are logged and
    * skipped.
    */
   public void renameSubTasksIfNameChanged(ImportExportDataHolder holder) {
      Hashtable ht = holder.getHashtableTaskNames();
      Hashtable htTaskId = holder.getHashtableTaskIds();
      Hashtable htTaskToTemplate = holder.getHashtableTaskToTemplate();

      if (ht == null || ht.size() == 0) {
         return;
      }
      // get the command list
      String sTemplateRoot = RdmSystemValues.getTemplateRoot() ;
      String sTemplateIdFolder = sTemplateRoot + File.separator + "10";

      ArrayList arrlTaskIds = new ArrayList();
      // The keys are exported toids, shared by the id map and the task-to-template map. Each key
      // must therefore exist in both, or the Integer lookup fails.
      Enumeration eTemplateIds = htTaskId.keys();
      while (eTemplateIds.hasMoreElements()) {
         Long lTemplateId = (Long) eTemplateIds.nextElement();
         int iTemplateId = ((Integer) htTaskToTemplate.get(lTemplateId)).intValue();
         if (iTemplateId == 10) {
            arrlTaskIds.add((Long) htTaskId.get(lTemplateId));
         }
      }
      for (int i = 0; i < arrlTaskIds.size(); i++) {
         long iTaskId = ((Long) arrlTaskIds.get(i)).longValue();
         // The path is <template root>/10/<new task id>/CommandList, with separators corrected for
         // the current system.
         String sTaskIdFolder = RdmUtilForLinux.correctFileSeparatorFromPath(sTemplateIdFolder + File.separator + String.valueOf(iTaskId) + File.separator + "CommandList");
         File drvFile = new File(sTaskIdFolder);

         BufferedReader br = null;
         try {
            br = new BufferedReader(new FileReader(drvFile));
         } catch (FileNotFoundException e) {
            RdmDebug.error("Exception in TaskImportHandler.renameSubTasks. Error: " + e.getMessage());
            continue;
         }

         String sInput = null;
         String sContent = "";
         try {
            while ((sInput = br.readLine()) != null) {
               // Every line is trimmed and written back with CRLF, so indentation is not kept even
               // on lines that do not change.
               sInput = sInput.trim();
               if (sInput.indexOf("SUBTASK") == 0) {
                  // The lookup key is the whole trimmed SUBTASK line after romoveDoubleQuote; a
                  // hit means the sub-task was renamed during import.
                  String sName = (String) ht.get(RdmUtil.romoveDoubleQuote(sInput));

                  if (sName != null) { // means the sub-task name has changed. Need to change it in
                     // command list file.
                     sContent += ("SUBTASK" + " " + "\"" + sName + "\"" + "\r\n");
                  } else {
                     sContent += (sInput + "\r\n");
                  }
               } else {
                  sContent += (sInput + "\r\n");
               }
            }
            br.close();
            //delete the file, then create a new one.
            drvFile.delete();
            RdmReposFileOutputStream fout = null;
            fout = new RdmReposFileOutputStream(sTaskIdFolder);
            PrintStream dos = new PrintStream(fout);

            dos.println(sContent);

            dos.close();
         } catch (IOException e) {
            RdmDebug.error("Exception in TaskImportHandler.renameSubTasks. Error: " + e.getMessage());
            continue;
         }
      }
   }

   /**
    * Resets all state so that each constructor starts from the same defaults: console mode, return
    * code 8251 and empty collections for SQL, names and removed images.
    */
   private final void init() {
      importExportDataHolderFromConsole = null;
      importExportDataHolderFromCommandLine = null;
      xmlHandler = null;
      sXMLFileFullPath = "";
      validator = null;
      dataManager = null;
      sErrorMessage = "";
      info = null;
      hashtableTaskIds = null;
      hashtableTaskToTemplate = null;
      arrlTaskInfo = null;
      observer = null;
      bRemoteConsole = false;
      arrlSQLStrings = new ArrayList(); //saves all the SQLs to run
      lReturnCode = 8251L;
      rdmDataManager = null;
      dataHolderToProcess = new ImportExportDataHolder();
      hashtableTaskNames = new Hashtable();
      arrlExistingImages = new ArrayList();
      hashtableRemovedImages = new Hashtable();
      hashtableRemovedBiosImageIds = new Hashtable();
      arrlRemovedImageNames = new ArrayList();
      htNamesForCLI = null;
      bGUI = true;
   }

   public TaskImportHandler() {
      init();
   }

   /**
    * Command-line constructor that can request a rename. The rename map is created only when both
    * names are non-empty; otherwise it behaves like the one-argument constructor.
    */
   public TaskImportHandler(String fullFileName, String oldName, String newName) {
      init();
      importExportDataHolderFromCommandLine = new ImportExportDataHolder();
      importExportDataHolderFromCommandLine.setXMLFileFullPath(fullFileName);
      if (oldName != null && oldName.length() != 0 && newName != null && newName.length() != 0) {
         htNamesForCLI = new Hashtable();
         htNamesForCLI.put(oldName, newName);
      }

   }

   /**
    * Command-line constructor without a rename; CLIImportTask or CLIImportImage must be called to
    * run the import.
    */
   public TaskImportHandler(String fullFileName) {
      init();
      importExportDataHolderFromCommandLine = new ImportExportDataHolder();
      importExportDataHolderFromCommandLine.setXMLFileFullPath(fullFileName);
   }
}

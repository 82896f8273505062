/*
 * Supplies the English text for the image management screens as a resource bundle: window and tab
 * titles, button labels, progress and confirmation dialog text, file transfer error messages and
 * numbered package error messages such as RDMTIM001E. The constructor calls initContents, which
 * builds a table of key/value rows held in oContents, and getContents hands that same table back
 * on request. getParentBundleName gives RDMResourceBundle the class name of a second bundle to
 * name as its parent. Each row pairs a key with its display text, and the key is what a lookup
 * matches, so renaming a key stops lookups that use the old one.
 */
package com.ibm.rdm.tim.nls;

import com.ibm.rdm.template.base.RDMResourceBundle;

/**
 * Overrides getContents and getParentBundleName from RDMResourceBundle; all text lives in code,
 * built per instance by the constructor.
 */
public class TimNLS extends RDMResourceBundle {
  /**
   * Each row is a two-element array, key first and display text second. The field stays null until
   * initContents has run, which the constructor does as its last step.
   */
  private Object[][] oContents;

  /*
   * (non-Javadoc)
   * 
   * @see com.ibm.rdm.template.base.RDMResourceBundle#getContents()
   */
  public Object[][] getContents() {
    // Returns the field itself rather than a copy, so a caller that writes into a row changes the
    // text every later lookup on this instance sees.
    return oContents;
  }
  
  /**
   * RDMResourceBundle method
   * @return Get the parent bundle properties file name
   */
  public String getParentBundleName() {
    // The parent is named by a plain string, not a class reference, so the compiler does not check
    // it; it must match that bundle's package and class name exactly or the name will not resolve
    // to it.
    return "com.ibm.rdm.template.tools.nls.ToolsNLS";
  }
  
  /**
   * Private and final, and called only from the constructor, so the table is built exactly once
   * per instance.
   */
  private final void initContents() {
    // Rows are grouped by use: GUI titles, labels, prompts and progress text first, then the
    // package error messages RDMTIM001E to RDMTIM026E, then the transfer file error texts. Some
    // rows end with a comma after the text, as in TIM_BTN_EXPORT, and the outer list ends with one
    // too; Java allows a trailing comma in an array initializer, so each such row still has
    // exactly two elements. Values keep embedded \n for multi-line dialogs, and ENTER_NEXT_VOLUME
    // ends with one so any text shown after it starts on a new line.
    oContents = new Object[][] {

    // properties for Image Management GUI
    // window title: RDM Image Management //
    { "RDM_TIM_IMAGE_MANAGEMENT_TITLE", "Image Management" }, //
    { "RDM_TIM_NO_IMAGES_SELECTED_TO_DELETE", "No Image has been selected to delete" }, //
    { "RDM_TIM_MUST_SELECT_ONE_IMAGE_TO_EDIT", "Can edit only when one Image selected" }, //
    { "RDM_TIM_ERROR_RETRIEVING_IMAGE_FROM_DATABASE", "Error retrieving the image from the database" }, //
    { "RDM_TIM_ERROR_ADDING_IMAGE_TO_DATABASE", "Error adding image information to the database" }, //
    { "RDM_TIM_ABANDON_CHANGES", "Changes were made. Abandon changes?" },
    { "RDM_TIM_NO_CHANGES_FOR_UPDATE", "No changes were made. Nothing to update." },
    { "RDM_TIM_IMAGES_COULD_NOT_BE_DELETED", "The following Images could not be deleted: " },
    { "RDM_TIM_NO_IMAGES_SELECTED_TO_REPLICATE", "No images have been selected to replicate" },
    { "RDM_TIM_MUST_SELECT_ONE_IMAGE_FOR_TASK", "Must select one Image to associate with a task" },
    { "RDM_TIM_PROPERTIES_MODIFIED", "\nModifying these properties will only be reflected in future tasks.\nDo you wish to continue? " },
    { "TIM_PAGE_DESCRIPTION", "Image management can be performed on this page." }, //
    { "TIM_NAME", "Image Name" }, //
    { "TIM_STR_NAME", "Image name:" }, //
    { "TIM_TYPE", "Type" }, //
    { "TIM_DETAILS_INSTRUCTIONS", "The image details are displayed on this page." }, //
    { "TIM_INSTRUCTIONS", "An image can be configured on this page." }, //
    { "TIM_DESCRIPTION", "Image Description" }, //
    { "TIM_STR_DESCRIPTION", "Image description:" }, //
    { "TIM_INTERNAL_NAME", "Internal Name" }, //
    { "TIM_STR_DATE_CREATE", "Date created:" }, //
    { "TIM_STR_DATE_LASTACCESS", "Date last accessed:" }, //
    { "TIM_STR_INTERNAL_NAME", "Internal name:" }, //
    { "TIM_STR_SIZE", "Size in MB:" }, //
    { "TIM_STR_CREATE", "Create" }, //
    { "TIM_STR_EDIT", "Edit" }, //
    { "TIM_STR_IMAGE", "Image" }, //
    { "TIM_STR_IMAGE_PROPERTIES", "Image Properties" }, //
    { "TIM_BTN_REPLICATE", "Replicate..." }, //
    { "TIM_BTN_DELETE", "Delete" }, //
    { "TIM_BTN_CREATE_NEW", "Create..." }, //    
    { "TIM_BTN_EDIT", "Edit..." },
    { "TIM_BTN_CANCEL", "Cancel" }, //
    { "TIM_BTN_CLOSE", "Close" }, //
    { "TIM_BTN_OK", "OK" }, //
    { "TIM_BTN_HELP", "Help" },
    { "TIM_BAD_SOURCE_PATH", "Bad Source Path" }, //
    { "TIM_BTN_CREATE_IMAGE", "Create Image" }, // button label
    { "TIM_BTN_UPDATE", "Update" }, // button label
    { "TIM_BTN_EXPORT", "Export...", },
	{ "RDM_TIM_MUST_SELECT_AT_LEAST_ONE_IMAGE_TO_EXPORT", "At least one image must be selected for export", },
	{ "TIM_CHOOSE_EXPORT_DESTINATION", "Choose where to export the images to", },
	{ "IMAGE_EXPORT_PROGRESS", "Image export progress", },
	{ "EXPORT_COMPLETE", "Image export complete", },
    { "TIM_STR_IMAGEPROPERTIES", "Image Properties" }, // GUI label for image properties frame
    { "TIM_STR_GENERAL", "General" }, // GUI label for image properties frame general tab
    { "TIM_STR_SOURCE", "Setup" }, // GUI label for image properties frame setup tab
    { "TIM_IMAGE_NAME_IN_USE", "Image name already in use" }, // dialog box label
    { "TIM_IMAGE_NAME_BLANK", "Image name is blank" }, // dialog box message
    { "TIM_IMAGE_NAME_ALL_SPACES", "Image name is spaces" }, // dialog box message
    { "TIM_IMAGE_NAME_FORMAT_INVALID", "The image name is invalid" }, // dialog box message
    { "TASK_IMG_CREATION_PROGRESS", "Task Image Creation Progress" },
    { "DRIVER_DELETE_PROGRESS", "Driver Deletion Progress" },
    { "DRIVER_CREATION_PROGRESS", "Driver Creation Progress" },
    { "DRIVER_PLEASEWAIT_CANCEL", "You cannot cancel the process." },
    { "DRIVER_SUCCESSFULLY_CREATED", "Driver update was successful.", },
    { "IMG_CREATION_PROGRESS", "Image Creation Progress", }, //
    { "IMG_FILE_TRANSFER_PROGRESS", "Image File Transfer Progress", }, //
    { "FILES_COPIED", "Files copied:" }, // 
    { "MEGS_COPIED", "Megabytes copied:", }, //
    { "PERCENT_DONE", "Percent completed:", }, //
    { "FILES_SELECTED", "Preparing files:", },
    { "DESCRIPTION_PLEASEWAIT_DRIVER", "Please wait... this may take a few minutes, while we process the Driver selected." },
    { "DESCRIPTION_FILES_SELECTED", "Files that have been selected are being prepared for copying." },
    { "DESCRIPTION_FILES_COPIED", "Files that have been selected are being copied." },
    { "IMG_SUCCESSFULLY_CREATED", "Image successfully created", }, //
    { "RDM_IMG_CREATION_TITLE", "RDM Image Creation", }, //
    { "OK", "OK", },//
    { "DONE", "Done", }, { "CANCEL", "Cancel" }, //
    { "ENTER_NEXT_VOLUME", "Insert next volume into drive and select OK,\n", }, {
      "ENTER_NEXT_CMOS_VOLUME", "Insert the volume containing the CMOS utility and select OK,\n", },
    { "OR_DONE_IF_NO_MORE_VOLS", "otherwise select Done when completed", },
    { "OR_DONE_IF_NO_CMOS", "otherwise select Done to skip build CMOS utility.", },
    { "FILE_TRANSFER_PROGRESS", "File Transfer to Director Server Progress" },
    { "FILE_TRANSFER_PROGRESS_COMPLETE", "Transfer Complete" }, //
    { "ERROR_CREATING_IMAGE", "Error occurred creating Image" }, //
    { "TRANSFER_TO_SERVER_COMPLETE", "Files transferred to Server" },
    { "CONFIRM_CANCEL_IMAGE_CREATION", "Are you sure you want to cancel creating the image", }, //
    { "IMAGE_CREATION_CANCEL_COMPLETE", "Image creation cancelled", }, //
    { "IMAGE_FILE_TRANSFER_CANCEL_COMPLETE", "File transfer for image creation cancelled", }, //
    { "REPLICATE_IMAGES", "Replicate Images" }, //
	{ "CONFIRM_CANCEL_IMAGE_EXPORT", "Are you sure you want to cancel exporting the image(s)" }, {
	  "ERROR_IMAGE_SOURCE", "Error accessing source." },
	    { "TIM_CANNOT_CANCEL_AT_THIS_POINT", "Image creation cannot be cancelled at this point",}, //
	    { "TIM_CONFIRM_DELETE", "Are you sure you want to delete?", },
	    
	// package error messages
		{ "RDMTIM001E", "Error reading image source" },
		{ "RDMTIM002E", "Error writing to image destination" },
		{ "RDMTIM003E", "Error writing image zip exception" },
		{ "RDMTIM004E", "Error merging multi-volume image " },
		{ "RDMTIM005E", "Unable to read input file" },
		{ "RDMTIM006E", "Error building directory image" },
		{ "RDMTIM007E", "Error copying image" },
		{ "RDMTIM008E", "Error creating image file" },
		{ "RDMTIM009E", "Error closing image file" },
		{ "RDMTIM010E", "Error adding file to image" },
		{ "RDMTIM011E", "Error appending with multi-volume image" },
		{ "RDMTIM012E", "Error closing image input file" },
		{ "RDMTIM013E", "Unable to add file to image" },
		{ "RDMTIM014E", "Unable to add file in jar merge - probably duplicate files" },
		{ "RDMTIM015E", "Error exporting image(s)" },
		{ "RDMTIM016E", "Servicenode error" },
		{ "RDMTIM017E", "Error: File size is zero" },
		{ "RDMTIM018E", "Error: File must be a normal file: not a directory or other system file"},
		{ "RDMTIM019E", "Error: Unable to determine whether image can be deleted"}, 
		{ "RDMTIM021E", "\nFile access permissions at the image source\n" +
						"must be valid for the User ID/Password used\n" +
						"to log in to the Director Console.\n\n" +
						"Image creation is cancelled." },
		{ "RDMTIM022E", "You cannot mix local and Server files in building an image" },
		{ "RDMTIM023E", "Duplicate file ignored" },
		{ "RDMTIM024E", "Not enough disk space to create image" },
		{ "RDMTIM025E", "Unable to build list of files to copy" },
		{ "RDMTIM026E", "Unable to build list of files to copy - is source disk in drive?" },	    
	    
	    { "TIM_FOLLOWING_INFO_NOTED", "The files have been copied.  Additional information has been provided below." },
	    { "TIM_FILE_NAME", "File Name" },
	    { "TIM_MESSAGE", "Message"},
	    { "RDM_TIM_IMAGE_BEING_CREATED_CANNOT_CLOSE", "Images are being manipulated. This panel cannot be closed"},
	    // TIM_TITLE_MESSAGES=Image Creation Messages
	    { "TIM_TITLE_MESSAGES", "Image Creation Messages"},
	    
	    { "IMAGE_IN_USE_IN_COMMAND_LIST", "Image is referenced in a command list", },
	    { "CANT_DELETE_IMAGE_REFERENCED_IN_CLIENT_PARAM", "Image cannot be deleted. It is referenced by a User Parameter", },
	    { "RDM_jopTIM_Title", "Image Management"},
	    { "RDM_jopTIM_Fail", "This image may not work:\n"},
	    { "RDM_jopTIM_Fail_Image_Launcher", "Failed to create or update this image launcher batch file."},
	    { "ERROR_UNKNOWN_MESSAGE", "Transfer file error: unknown error." },
		{ "ERROR_FILE_IS_NULL_MESSAGE", "Transfer file error: file is null." },
		{ "ERROR_FILE_CANNOT_OPEN_MESSAGE", "Transfer file error: file cannot be opened."},
		{ "ERROR_FILE_FAILED_TO_READ_MESSAGE", "Transfer file error: failed to read file."},
		{ "ERROR_FILE_CANNOT_READ_MESSAGE", "Transfer file error: file cannot be read."},
		{ "ERROR_FILE_DOES_NOT_EXIST_MESSAGE", "Transfer file error: file does not exist."},
		{ "ERROR_FILE_NAME_INVALID_MESSAGE", "Transfer file error: file nane is invalid."},
		{ "ERROR_FILE_FAILED_TO_CLOSE_MESSAGE", "Transfer file error. File cannot be closed."},
		
    };
  }

  /**
   * Creating the bundle fills the table, so getContents returns a non-null array on any call made
   * after construction.
   */
  public TimNLS() {
    // Java requires the superclass constructor call to come first; oContents is still null while
    // it runs, and only initContents on the next line sets it.
    super();
    // Replaces oContents with a freshly built table, so each instance owns its own rows rather
    // than sharing them with other TimNLS objects.
    initContents();
  }

}

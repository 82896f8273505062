package com.ibm.rdm.template.cmos;

import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.template.base.RDMResourceBundle;
import com.ibm.rdm.template.base.TaskCommonConstants;
import com.ibm.rdm.template.base.TaskTemplateManager;
import com.ibm.rdm.template.datacommon.RdmImageInfo;
import com.ibm.rdm.template.stc.AbstractStcHelper;
import com.ibm.rdm.template.stc.ClientMachine;
import com.ibm.rdm.template.stc.ClientMachineAttribute;
import com.ibm.rdm.template.stc.Column;
import com.ibm.rdm.template.stc.GridColumnList;
import com.ibm.rdm.template.stc.NotebookGridList;
import com.ibm.rdm.template.stc.SqlExecutorException;
import com.ibm.rdm.template.stc.StcConstants;
import com.ibm.rdm.template.stc.StcEnvironment;
import com.ibm.rdm.template.stc.TaskImageResult;
import com.ibm.rdm.template.stc.TextFieldControl;
import com.ibm.rdm.template.stc.ValueMapper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.ResourceBundle;

/**
 * This class is used by the STC panel and is used to perform any special
 * operations done to template and non-template data to either display a value
 * that should be different than what was stored or to convert between 
 * the internal values and the external values
 */
public class CmosStcHelper
    extends AbstractStcHelper
    implements Serializable, TaskCommonConstants, CmosTemplateConstants, StcConstants
{
	/**
	 * Each mapper is keyed by an image's internal name and maps it to one derived value; all four
	 * are filled in the same loop, so a key present in one is present in all.
	 */
	private ValueMapper valMapperCmosImage;
	private ValueMapper valMapperCmosExe;
	private ValueMapper valMapperCmosExeParms;
	private ValueMapper valMapperDepBiosInternalName;

	/**
	 * Stays null when the query returns no images, so later code must check for null before use.
	 */
	private CmosImageInfo[] arrCmosImages;
	/**
	 * Stays null when the task has no images; getNotebookGridList then returns a notebook with no
	 * grids.
	 */
	private TaskImageResult[] arrTaskImages;

	
//-------------------------------------------------------------------------------------
/**
 * Set TOID and create the value mappers for it.
 * 
 * CmosStcHelper helper class creates the TaskImageInfo object and initial value mapper
 * so it can be accessed by other methods that get called as the stc invokes them
 */
	public void setToid(long toid)
	{
	    RdmDebug.entry("CmosStcHelper.setToid()");

		// The base toid must be set before the mappers are built, since the image lookups below
		// are made for this toid.
		super.setToid(toid);	
		createValueMapper(toid);
		
	    RdmDebug.exit("CmosStcHelper.setToid()");
	}
	
	/**
	 * Creates the value mappers from the task images and the Cmos images
	 * @param toid task id
	 */	
	private final void createValueMapper(final long toid)
    {
        RdmDebug.entry("CmosStcHelper.createValueMapper()");
        
		try
		{
	        // Only the first task image is used later, for its column position.
	        ArrayList arrLTaskImageInfo = getTaskImageInfoByToid(toid, CmosTemplateConstants.TEMPLATE_ID);
			if (arrLTaskImageInfo != null && arrLTaskImageInfo.size() != 0)
			{
				arrTaskImages = new TaskImageResult[arrLTaskImageInfo.size()];
				arrLTaskImageInfo.toArray(arrTaskImages);
			}

			ArrayList arrlCmosImgInfoResult = getCmosImageInfo();
			if (arrlCmosImgInfoResult != null && arrlCmosImgInfoResult.size() > 0)
			{				
				// The list is sized exactly so toArray fills this array rather than allocating a
				// new one.
				arrCmosImages = new CmosImageInfo[arrlCmosImgInfoResult.size()];
				arrlCmosImgInfoResult.toArray(arrCmosImages);
				
				// Generate the value mappers	
				for (int i = 0; i < arrCmosImages.length; i++)
				{
					// Internal names are used as strings so they can match the parameter values
					// stored for a client.
					String stringId = String.valueOf(arrCmosImages[i].getInternalName());
					String external = arrCmosImages[i].getExternalName();
					String exe  = arrCmosImages[i].getExecutableName();
					String exeParm = arrCmosImages[i].getExecutableParms();
					
					int biosImageId = arrCmosImages[i].getDependingBiosImageId();
					// Assumes at least one BIOS image exists for the depending id; an empty result
					// throws IndexOutOfBoundsException, which the SqlExecutorException handler
					// does not catch.
					ArrayList arrLBiosImageInfo =  getBiosImageInfoById(biosImageId);
					String biosInteralName = ((RdmImageInfo)arrLBiosImageInfo.get(0)).getInternalName();

					// A duplicate internal name adds a second mapping for the same key; which
					// value wins depends on ValueMapper.
					valMapperCmosImage.addMapping(stringId, external);
					valMapperCmosExe.addMapping(stringId, exe);
					valMapperCmosExeParms.addMapping(stringId, exeParm);
					valMapperDepBiosInternalName.addMapping(stringId, biosInteralName);
				}
			}
		}
		catch(SqlExecutorException exc)
		{
			// A query failure is only logged, so the mappers may be partly filled and lookups for
			// missing images fall back to whatever ValueMapper returns for an unknown key.
			RdmDebug.error(exc.getMessage());
		}
		finally
		{
			RdmDebug.exit ("CmosStcHelper.createValueMapper()");
		}
	}
	
	//-----------------------------------------------------------------------------------------------
     /**
	 *  Constructs the NotebookGridList object for this template.  This object will be used to define
	 *  the details of the STC panel that the user will see for this template.
	 *
	 *  @return NotebookGridList object for data defined in this template.
	 */
	public NotebookGridList getNotebookGridList()
	{
		RdmDebug.entry("CmosStcHelper.getNotebookGridList()");
		
		NotebookGridList retval = new NotebookGridList();

		// if imagesList is empty, return with just an empty Notebook columsList
		// with no grids added

		String sNglTabName = "GENERAL";
		
		// With no task images there is no column position to use, so no grid is built.
		if (arrTaskImages == null || arrTaskImages.length == 0)
		{
			RdmDebug.exit ("CmosStcHelper.getNotebookGridList()");
			return retval;
		}
			
		arrTaskImages[0].getParmId();

		// The image column is placed at the task column position of the first task image only.
		int iTaskColPos = arrTaskImages[0].getTaskColPos();
		
		GridColumnList gridP = new GridColumnList();
		gridP.setNameKey(sNglTabName);  //set the tab bookmark name
			
		// Construct the Column for the "CmosImage" parameter
		Column parmImage = new Column(CMOS_IMAGE_PARAMID, CMOS_IMAGE_PARAMNAME);
		parmImage.setControl(new TextFieldControl());
		// Read-only because the stored value is an internal name shown through the mapper, not
		// free text.
		parmImage.setReadOnly(true);
	
		// Set the column position of the parameter input
		parmImage.setPosition(iTaskColPos);

		// Add the column to the list of columns in this grid
		gridP.addColumn(parmImage);
		
		// Add the grid of columns to the list of grids in this Notebook grid
		retval.addGrid(gridP);
		
		RdmDebug.exit ("CmosStcHelper.getNotebookGridList()");
		return retval;
	}

	//-----------------------------------------------------------------------------
	//computeDerivedValues called to get the external values for the
	//Cmos Image names for display in the STC panel
	//Incoming clientMachine[] has the parmIds and their values. Values are Internal Name for CmosImage. 
	public void computeDerivedValues(ClientMachine[] cmAttrs)
	{
	    RdmDebug.entry("CmosStcHelper.computeDerivedValues()");

		// A null or empty array is left untouched.
		if (cmAttrs != null && cmAttrs.length > 0)
		{
			for (int i = 0; i < cmAttrs.length; i++)
			{
				ClientMachine clientMachine = cmAttrs[i];
				String currentValue = clientMachine.getParameter(CMOS_IMAGE_PARAMID);
				String value = currentValue;
				// A null value is written back as null rather than mapped.
				if (currentValue != null)
				{
					// The stored internal name is replaced by its external name for display only;
					// updateClientMachineAttributes converts it back before saving.
					value = valMapperCmosImage.getExternalName(currentValue);
				}
				clientMachine.putParameter(CMOS_IMAGE_PARAMID, value);
			}
		}
	    
	    RdmDebug.exit("CmosStcHelper.computeDerivedValues()");
	}

     /**
	 * updateClientMachineAttributes(ClientMachineAttribute[] attributes)
	 * for Cmos the internal name for selected image name (external) is saved
	 *
	 */
	public ClientMachineAttribute[] updateClientMachineAttributes(ClientMachineAttribute[] attributes)
	{
		RdmDebug.entryExit("CmosStcHelper.updateClientMachineAttributes()");
		
		attributes = updateClientMachineAttributesForCmosExe(attributes);
		
		return attributes;
	}
	
	private final ClientMachineAttribute[] updateClientMachineAttributesForCmosExe (ClientMachineAttribute[] attributes)
	{
	    RdmDebug.entry("CmosStcHelper.updateClientMachineAttributesForCmosExe()");
	    
		ArrayList arrlCmAttrs = new ArrayList();
		
	// attributes are organized by columns --- all rows for a column, then all rows on 
	// next column, etc.
		for (int i = 0; i < attributes.length; i++)
		{
			ClientMachineAttribute cmAttr = attributes[i];
	
			// Incoming STC-only values are dropped and rebuilt below from the chosen image, so
			// stale executable, parameter or BIOS values are never saved.
			if ( cmAttr.getParmId() == STC_ONLY_CMOS_IMAGE_EXE_PARAMID 
			                           || cmAttr.getParmId() == STC_ONLY_CMOS_EXEPARM_PARAMID
			                           || cmAttr.getParmId() == STC_ONLY_CMOS_BIOSIMAGE_PARAMID )
			{
				continue; //don't save these values
			}
				
			if (cmAttr.getParmId() == CMOS_IMAGE_PARAMID)
			{
			    // Converts the external name picked in the panel back to the internal name that is
			    // stored.
			    cmAttr = valMapperCmosImage.getInternalName(cmAttr);
			    arrlCmAttrs.add(cmAttr);
			    
				String internalImageName = cmAttr.getValue();
				String cmosExe = valMapperCmosExe.getExternalName(internalImageName);
				String cmosExeParm = valMapperCmosExeParms.getExternalName(internalImageName);
				String BiosInternalName = valMapperDepBiosInternalName.getExternalName(internalImageName);
				
				long moid =  cmAttr.getMoid();
				// Each new attribute uses the moid of the image attribute, so the derived values
				// land on the same client machine.
				ClientMachineAttribute cmAttrExe = new ClientMachineAttribute(moid, STC_ONLY_CMOS_IMAGE_EXE_PARAMID, cmosExe);
				ClientMachineAttribute cmAttrExeParms = new ClientMachineAttribute(moid, STC_ONLY_CMOS_EXEPARM_PARAMID, cmosExeParm);
				ClientMachineAttribute cmAttrBiosInternalName = new ClientMachineAttribute(moid, STC_ONLY_CMOS_BIOSIMAGE_PARAMID, BiosInternalName);
				arrlCmAttrs.add(cmAttrExe);
				arrlCmAttrs.add(cmAttrExeParms);
				arrlCmAttrs.add(cmAttrBiosInternalName);
			}
			else
			{
				arrlCmAttrs.add(cmAttr);
			}				
		}
		
		// The result can be longer than the input: every image attribute adds three derived
		// attributes.
		ClientMachineAttribute[] arrClientMachineAttributes = new ClientMachineAttribute[arrlCmAttrs.size()];
		arrlCmAttrs.toArray(arrClientMachineAttributes);

		RdmDebug.exit("CmosStcHelper.updateClientMachineAttributesForCmosExe()");
		return arrClientMachineAttributes;
	}

	public void postProcessNgl(NotebookGridList nbgl)
	{
		RdmDebug.entry("CmosStcHelper.postProcessNgl()");
		
		// The cast through Object compiles only if the bundle really is an RDMResourceBundle; any
		// other type throws ClassCastException.
		RDMResourceBundle props =
				(RDMResourceBundle) (Object) ResourceBundle.getBundle(CmosTemplateConstants.TEMPLATE_BUNDLE);

		int numGrids = nbgl.getNumGrids();
		for (int i = 0; i < numGrids; i++)
		{
			GridColumnList gcl = nbgl.getGridColumnList(i);
			
			String tabNameAndBookmarkName = gcl.getNameKey();
			// The grid name key is both the message key for the tab title and the selector for the
			// help link below.
			gcl.setName(props.getMessage(tabNameAndBookmarkName));		

			if (tabNameAndBookmarkName.equals("GENERAL"))
			{
				gcl.setHelp(HELP_STC_PANEL_GENERAL);
			}
			else if (tabNameAndBookmarkName.equals("USER_PARAMETERS"))
			{
				// Tabs with any other name key get no help link.
				gcl.setHelp(HELP_STC_PANEL_USER_PARAM);
			}
		}
	
		RdmDebug.exit("CmosStcHelper.postProcessNgl()");
	}

	public ArrayList getCmosImageInfo() throws SqlExecutorException
	{
	    RdmDebug.entry("StcHelperbAccessForTemplates.getCmosImageInfo()");
	    
		TaskTemplateManager ttm = (TaskTemplateManager)(StcEnvironment.instance().getTemplateManager());
		StringBuffer sqlStmt = new StringBuffer(QUERY_CMOSIMAGE_STATEMENT);
		ArrayList arrResult = ttm.queryDb(sqlStmt.toString(), CMOSIMAGE_CLASSPATH);

		if(arrResult != null && arrResult.size() > 0)
		{
			RdmDebug.debug("Size of arrlCmosImageInfo is " + arrResult.size());
		    RdmDebug.exit("StcHelperbAccessForTemplates.getCmosImageInfo()");
			return arrResult;
		}
		
		// An empty or null query result also ends here, so callers get an empty list rather than
		// null.
		RdmDebug.debug("Error occurred, returning empty list");		
		RdmDebug.exit("StcHelperbAccessForTemplates.getCmosImageInfo()");
		return new ArrayList();
	}
	
	private final void initValueMappers()
	{
		valMapperCmosImage = new ValueMapper(CMOS_IMAGE_PARAMID);
		valMapperCmosExe = new ValueMapper(STC_ONLY_CMOS_IMAGE_EXE_PARAMID);
		valMapperCmosExeParms = new ValueMapper(STC_ONLY_CMOS_EXEPARM_PARAMID);
		valMapperDepBiosInternalName = new ValueMapper(STC_ONLY_CMOS_BIOSIMAGE_PARAMID);
	}

	public CmosStcHelper()
	{
		super();
		// Mappers must exist before setToid, because createValueMapper adds to them without
		// creating them.
		initValueMappers();
		
		RdmDebug.entryExit("CmosStcHelper.CmosStcHelper()");
	}
}

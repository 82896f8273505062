/*
 * Maps raidclone task parameters between stored values and display names for the STC client grids.
 * setToid fills two ValueMappers from database queries. One maps image internal name to external
 * name for parameter 1002, the file name, and the other maps image type id to type name for
 * parameter 1001, the file type. computeDerivedValues uses them to swap each client's stored
 * values for display names, and updateClientMachineAttributes maps edited attributes back before
 * saving, so setToid must run before either. postProcessNgl localizes the grid tab names and sets
 * help ids.
 */
package com.ibm.rdm.template.raidclone;

import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.RdmUtil;
import com.ibm.rdm.template.base.RDMResourceBundle;
import com.ibm.rdm.template.base.TaskCommonConstants;
import com.ibm.rdm.template.base.TaskTemplateManager;
import com.ibm.rdm.template.datacommon.RdmImageInfo;
import com.ibm.rdm.template.datacommon.RdmImageTypeInfo;
import com.ibm.rdm.template.stc.AbstractStcHelper;
import com.ibm.rdm.template.stc.ClientMachine;
import com.ibm.rdm.template.stc.ClientMachineAttribute;
import com.ibm.rdm.template.stc.GridColumnList;
import com.ibm.rdm.template.stc.NotebookGridList;
import com.ibm.rdm.template.stc.StcEnvironment;
import com.ibm.rdm.template.stc.ValueMapper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.ResourceBundle;

public class RaidcloneStcHelper extends AbstractStcHelper implements Serializable, TaskCommonConstants, RaidcloneTemplateConstants {

	/**
	 * Keyed by parameter id: 1002 carries the selected image's internal name, as the data manager
	 * saves it, and 1001 carries the image type.
	 */
	private ValueMapper valMapperRaidcloneImage;
	private ValueMapper valMapperRaidcloneImageType;	
	
	// RdmImage objects retrieved from DB in createValueMappers()
	private RdmImageInfo[] arrRaidcloneImages; 

	public RaidcloneStcHelper() {
		super();
		valMapperRaidcloneImage = new ValueMapper(1002);
		valMapperRaidcloneImageType = new ValueMapper(1001);
	}
	
	/*
	 * We overroad this because we need the toid.
	 */
	public void setToid(long toid) {
		super.setToid(toid);
		RdmDebug.entry("RaidcloneStcHelper.setToid()");

		// Runs after the superclass records the toid; each call queries the database again and
		// adds mappings to the mappers made in the constructor.
		createValueMappers(toid);

		RdmDebug.exit("RaidcloneStcHelper.setToid()");
	}
	
	/**
	 * Create valuemappers. This method is called on a setToid()
	 */
	private final void createValueMappers(long toid) {
		RdmDebug.entry("RaidcloneStcHelper.createValueMappers()");

		// First create raidclone images for Task
        String rdmImageQuery = "SELECT  id, externalName, internalName, description, " +
        		"templateId, imageTypeId,  dateCreated, dateLastUse, " +
        		"executableName, executableParms, sizeInMegs " +
        		"FROM rdmImage " +
        		"WHERE (templateId = %1) "+
        		"ORDER BY rdmImage.externalName";
       
        String sRdmClassName = "com.ibm.rdm.template.datacommon.RdmImageInfo";
        // The same fixed template id is substituted for %1 in both queries.
        String sArg = String.valueOf(16);
        String sQuery = RdmUtil.substituteSubstring(rdmImageQuery,"%1",sArg);

        TaskTemplateManager tmpMgr = (TaskTemplateManager) StcEnvironment.instance().getTemplateManager();
        ArrayList arrImages = tmpMgr.queryDb(sQuery, sRdmClassName);
        // A null or empty image result leaves both the image mapper and arrRaidcloneImages
        // untouched.
        if (arrImages != null && arrImages.size() != 0)
		{
			arrRaidcloneImages = new RdmImageInfo[arrImages.size()];
			arrImages.toArray(arrRaidcloneImages);
			
	        for (int m=0;m<arrRaidcloneImages.length; m++) {
	        	// Keys on the internal name because that is the value stored for parameter 1002;
	        	// for example, an image stored under internal name A is shown as its external name
	        	// B.
	        	String sImageId = String.valueOf(arrRaidcloneImages[m].getInternalName());
	        	String sImageName = arrRaidcloneImages[m].getExternalName(); 
	        	valMapperRaidcloneImage.addMapping(sImageId, sImageName);
	        }
		}
		
        String imageTypeQuery = "SELECT rdmImageType.* FROM rdmImageType "+
        "WHERE (templateId = %1) "; //id   externalName  description   classname templateId
		sQuery = RdmUtil.substituteSubstring(imageTypeQuery, "%1", String.valueOf(16));
        sRdmClassName = "com.ibm.rdm.template.datacommon.RdmImageTypeInfo";
        arrImages = tmpMgr.queryDb(sQuery, sRdmClassName);
        for (int j = 0; j < arrImages.size(); j++) {
        	RdmImageTypeInfo oImageType = (RdmImageTypeInfo) arrImages.get(j);
        	// Type ids become decimal strings, so id 3 becomes the key "3", because client
        	// parameters are read as strings.
        	valMapperRaidcloneImageType.addMapping(Integer.toString(oImageType.getImageTypeId()), oImageType.getImageTypeName());
        }
		RdmDebug.exit("RaidcloneStcHelper.createValueMappers()");		
	}
	
    /*
     * computeDerivedValues
     *
     * Description: Replaces the file type and file name parameters of each client
     *              with their external names.
     */    
    public void computeDerivedValues(ClientMachine[] arrClients) {
        RdmDebug.entry("RaidcloneStcHelper.computeDerivedValues()");
        String extName; 
	 	for (int i = 0; i < arrClients.length; ++i) {
	 		ClientMachine client = arrClients[i];
	 		String sImageType = client.getParameter(1001);
	 		
	 		extName = valMapperRaidcloneImageType.getExternalName(sImageType);
	 		client.putParameter(1001, extName);
	 		
	 		String sImageid = client.getParameter(1002);
	 		// A missing file name stays null and is written back as null instead of being looked
	 		// up.
	 		String externalName = sImageid;
			if (sImageid != null)
	 		externalName = valMapperRaidcloneImage.getExternalName(sImageid);
	 		
	 		client.putParameter(1002, externalName);
	 	}
        RdmDebug.exit("RaidcloneStcHelper.computeDerivedValues()");
    }

    /*
     * updateClientMachineAttributes
     *
     * Description: Converts the displayed file name and file type back to
     *              their internal values before saving.
     */    
    public ClientMachineAttribute[] updateClientMachineAttributes (ClientMachineAttribute[] attArr) {
        RdmDebug.entry("RaidcloneStcHelper.updateClientMachineAttributes()");
            for (int i = 0; i < attArr.length; ++i) {
                // Only attributes with parameter ids 1002 and 1001 are replaced and all others
                // stay as they are; the same array is returned with its entries replaced in place.
                if (attArr[i].getParmId() == 1002) {
                    attArr[i] = valMapperRaidcloneImage.getInternalName(attArr[i]);  
                }
                else if (attArr[i].getParmId() == 1001) {
                    attArr[i] = valMapperRaidcloneImageType.getInternalName(attArr[i]); //convert image type name to id
                }
            }
        RdmDebug.exit("RaidcloneStcHelper.updateClientMachineAttributes()");
        return attArr;
    }

	/*
	 * We overroid this method merely for the purpose of setting the proper
     * context help string for the Stc panels.
	 */	
	public void postProcessNgl(NotebookGridList ngl) {
        RDMResourceBundle bundle = (RDMResourceBundle) (Object) ResourceBundle.getBundle("com.ibm.rdm.template.raidclone.nls.RaidcloneNLS");
        GridColumnList gcl;
        int cRows = ngl.getNumGrids();
        for (int i = 0; i < cRows; i++) {
            gcl = ngl.getGridColumnList(i);
            String tabNameId = gcl.getNameKey();
            // Each grid's display name comes from the raidclone bundle using its name key; only
            // the GENERAL and USER_PARAMETERS tabs get a raidclone help id here.
            gcl.setName(bundle.getMessage(tabNameId));
            if (tabNameId.equals("GENERAL")) {
            	// stc specific prompt id strings
            	gcl.setHelp("Raidclone.StcPanelGeneral");
            } else if (tabNameId.equals("USER_PARAMETERS")) {
            	gcl.setHelp("Raidclone.StcPanelUserParam");
            }
        }
    }

}

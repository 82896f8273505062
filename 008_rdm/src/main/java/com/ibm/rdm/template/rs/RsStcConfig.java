package com.ibm.rdm.template.rs;

import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.base.DbAccessBase;
import com.ibm.rdm.template.base.RDMResourceBundle;
import com.ibm.rdm.template.base.TaskCommonConstants;
import com.ibm.rdm.template.base.TaskUtil;
import com.ibm.rdm.template.stc.ClientMachine;
import com.ibm.rdm.template.stc.StcConstants;

import java.util.ArrayList;
import java.util.ResourceBundle;

/**
 *  This class is intended to be used by the RsQualification class to generate info needed by the
 *  Delete Mappings and Boot Setting pages.
 */
public class RsStcConfig extends DbAccessBase implements RsTemplateConstants, TaskCommonConstants, StcConstants
{
	private long taskId;
	private long systemId;
	private RsXmlLun[] rsxmlLuns;
	private ClientMachine client;
	private int taskType;
	private String dbCommand;
	
    RDMResourceBundle nlsBundle;


	/**
	 * remove any entries put in the STC DB due to previous configurations
	 */
	public void deletePrevStcClientTaskDataEntries()
	{
		RdmDebug.entry( "RsStcConfig.deletePrevStcClientTaskDataEntries()" );

		this.dbCommand = new StringBuffer( "DELETE FROM StcClientTaskData WHERE Toid = " ).append( this.taskId ).append( " AND Moid = " ).append( this.systemId ).toString();
		runDbUpdate( this.dbCommand );

		RdmDebug.exit( "RsStcConfig.deletePrevStcClientTaskDataEntries()" );
	}


	/**
	 * Generates the client parameters for the delete or boot setting task type.
	 */
	public void generateConfig()
	{
		RdmDebug.entry( "RsStcConfig.generateConfig()" );
		
		if( this.taskType == 2 || this.taskType == 3 )
		{
			RsUtils rsUtils = new RsUtils();
			// Earlier delete selections are read before the delete below, because that delete
			// would otherwise remove them.
			ArrayList arrayDeleteInfoFromStc = rsUtils.getDeleteInfoFromSTC( this.systemId, this.taskId, null, null );
			this.deletePrevStcClientTaskDataEntries();
			RsLunAccess l = RsLunAccess.getObject();
			// LUN numbering starts at 1 so that parameter names match "LUN1.…" and so on; the name
			// parameters must exist before addParametersForLuns looks up their ids.
			for( int i = 1;i<= this.rsxmlLuns.length;i++ )
			{
				l.buildDeleteMappingParm( i );
				l.buildStorageServerParm( i );
				l.buildLunNameParm( i );
				l.buildLunNumberParm( i );
			}
			this.addParametersForLuns( arrayDeleteInfoFromStc );
		}

		else if( this.taskType == 1 )
		{
			this.addBootableLuns();
		}

		else
		{
			RdmDebug.error( "RsStcConfig called with invalid TaskType." );
		}

		RdmDebug.exit( "RsStcConfig.generateConfig()" );
	}


	/**
	 * add the parameters for each LUN to the database, and to the client machine object
	 */
	private final void addParametersForLuns( ArrayList arrayDeleteInfoFromStc )
	{
		RdmDebug.entry( "RsStcConfig.addParametersForLuns()" );

		// Each LUN uses up to four sequence numbers in order: the delete mapping, then storage
		// server, LD name and LUN number.
		int iSeq = 1;

		for( int i = 0; i < this.rsxmlLuns.length; i++ )
		{
			int iLunNumber = i + 1;
			int iParamIdDeleteMapping = this.getParmIdByParmName( RsStatic.getDeleteMappingParmName( iLunNumber ) );
			
			boolean bCurrentMoi = false;
			for( int n = 0; n < arrayDeleteInfoFromStc.size(); n++ )
			{
				RsStcDelete info = (RsStcDelete)arrayDeleteInfoFromStc.get( n );
				
				// A stored selection is reused only when the LD name, LUN number and storage
				// server all match; null names in the stored info would throw here.
				if( info.getLUNname().compareTo( this.rsxmlLuns[i].getLDName() ) == 0 && info.getLUNnumber() == this.rsxmlLuns[i].getLUN() && info.getStorageServer().compareTo( this.rsxmlLuns[i].getstorageName() ) == 0 )
				{
					bCurrentMoi = true;
					this.insertParameter( iParamIdDeleteMapping, info.getDeleteSelection(), iSeq++ );
					break;
				}
			}
			
			// Without a stored selection, the default comes from the task type: 3 deletes the
			// mapping and the LUN, 2 deletes only the mapping.
			if( bCurrentMoi == false )
			{
				if( this.taskType == 3 )
				{
					this.insertParameter( iParamIdDeleteMapping, this.nlsBundle.getMessage( "RDM_RsDelete_DeleteMappingAndLun" ), iSeq++ );
				}
				else if( this.taskType == 2 )
				{
					this.insertParameter( iParamIdDeleteMapping, this.nlsBundle.getMessage( "RDM_RsDelete_DeleteMapping" ), iSeq++ );
				}
			}

			int iParamIdStorageServer = this.getParmIdByParmName( RsStatic.getLunStorageServerParmName( iLunNumber ) );
			this.insertParameter( iParamIdStorageServer, this.rsxmlLuns[i].getstorageName(), iSeq++ );

			int iParamIdLdName = this.getParmIdByParmName( RsStatic.getLunNameParmName( iLunNumber ) );
			this.insertParameter( iParamIdLdName, this.rsxmlLuns[i].getLDName(), iSeq++ );

			int iParamIdLunNumber = this.getParmIdByParmName( RsStatic.getLunNumberParmName( iLunNumber ) );
			this.insertParameter( iParamIdLunNumber, String.valueOf( this.rsxmlLuns[i].getLUN() ), iSeq++ );
		}

		RdmDebug.exit( "RsStcConfig.addParametersForLuns()" );
	}


	/**
	 * fill the bootable lun table and put the boot setting into the client machine object
	 */
	private final void addBootableLuns()
	{
		RdmDebug.entry( "RsStcConfig.addBootableLuns()" );
		RsXmlLun lunBoot = null;
		// Parameter 2000004 receives the client moid as text.
		this.client.putParameter( 2000004, String.valueOf( this.client.getMoid() ) );

		// If there is a current boot setting that we have stored, then make sure that that lun exists
		String sCurrentBootStorageServer = null;
		String sCurrentBootLun = null;
		try 
		{
			RsUtils rsUtils = new RsUtils();
			sCurrentBootStorageServer = rsUtils.getStcParameter( 1005, this.systemId, this.taskId );
			sCurrentBootLun = rsUtils.getStcParameter( 1006, this.systemId, this.taskId );
		}
		catch (InvalidParameterException e) 
		{
			//  Do nothing...
		}
	
		
		// Check to see if we had a previous setting, if so we should update using it.
		for( int i = 0; i < this.rsxmlLuns.length; i++ )
		{
			// Only LUN number 0 is a boot candidate. The stored boot pair wins if present;
			// otherwise the first LUN 0 becomes the boot LUN.
			if(  this.rsxmlLuns[i].getLUN() == 0 )
			{
				// Throws if the storage name or LD name from the XML is null.
				if( this.rsxmlLuns[i].getstorageName().equals( sCurrentBootStorageServer ) && this.rsxmlLuns[i].getLDName().equals( sCurrentBootLun ) )
				{
					lunBoot = this.rsxmlLuns[i];
				}
				
				//  Populate the bootable lun table with possible selection
				this.dbCommand = new StringBuffer( "INSERT INTO RsBootableLun VALUES (" ).append( this.taskId ).append( ", " ).append( this.client.getMoid() ).append( ", '" ).append( escapeSql( this.rsxmlLuns[i].getstorageName() ) ).append( "', '" ).append( escapeSql( this.rsxmlLuns[i].getLDName() ) ).append( "')" ).toString();
				this.runDbUpdate( this.dbCommand );
			
				if( lunBoot == null )
				{
					lunBoot = this.rsxmlLuns[i];
				}
			}

		}

		//  If there is no bootable lun/mapping combination, make sure we set this in the SMOI
		if( lunBoot == null )
		{
			this.client.putParameter( 1014, this.nlsBundle.getMessage( "RS_BootSetting_DisableBoot" ) );
		}
		// Otherwise, load the bootable lun information into the SMOI
		else
		{
			this.client.putParameter( 1014, this.nlsBundle.getMessage( "RS_BootSetting_EnableBoot" ) );
		
			String sBootStorage = lunBoot.getstorageName();
			if( sBootStorage == null )
			{
				// Null values are stored as the text "*NULL*", the same as in insertParameter.
				sBootStorage = "*NULL*";
			}
			String sBootLDName = lunBoot.getLDName();
			if( sBootLDName == null )
			{
				sBootLDName = "*NULL*";
			}

			this.client.putParameter( 1005, sBootStorage );
			this.client.putParameter( 1006, sBootLDName );
		}


		RdmDebug.exit( "RsStcConfig.addBootableLuns()" );
	}


	/**
	 * double the single quotes of a value placed inside a quoted SQL literal
	 */
	private static String escapeSql( String sValue )
	{
		// Doubles single quotes, so "a'b" becomes "a''b". Null is returned unchanged.
		return sValue == null ? null : sValue.replace( "'", "''" );
	}


	/**
	 * add a parameter to the database, and to the client machine object
	 */
	private final void insertParameter( int iParmId, String sValue, int iSeq )
	{
		RdmDebug.entry( "RsStcConfig.insertParameter()" );

		// if sValue is null, convert to "*NULL*"
		if( sValue == null )
		{
			sValue = "*NULL*";
		}

		// The value is stored in the database row and also put into the client object.
		this.dbCommand = TaskUtil.insertToTaskParam( this.taskId, iParmId, sValue, iSeq );
		this.runDbUpdate( this.dbCommand );
		this.client.putParameter( iParmId, sValue );

		RdmDebug.exit( "RsStcConfig.insertParameter()" );
	}


	/**
	 * get the parm ID when given the parm name.  The parm name (please note) is case sensitive.
	 *
	 * @param sParmName
	 * @return
	 */
	public int getParmIdByParmName( String sParmName )
	{
		// Looks up the parameter id for template 17; a long id is cut down to an int.
		long lParmId = RsLunAccess.getObject().parmNbrIfExistsTemplate( 17L, sParmName );
		return (int)lParmId;
	}


	/** 
	 *  Initializes the object.
	 */
	private final void init()
	{
		this.nlsBundle = (RDMResourceBundle)ResourceBundle.getBundle( "com.ibm.rdm.template.rs.nls.RsNLS" );
	}


	public RsStcConfig( long lToid, long lMoid, ClientMachine client, RsXmlLun[]rsxmlLuns, int iTaskType )
	{
		super();
		this.init();
		
		RdmDebug.entry( "RsStcConfig.Constructor()" );
	
		this.taskId = lToid;
		this.systemId = lMoid;
		this.client = client;
		this.rsxmlLuns = rsxmlLuns;
		this.taskType = iTaskType;
		
		RdmDebug.exit( "RsStcConfig.Constructor()" );
	}
}

package com.ibm.rdm.template.rs;

import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.sspt.SSPTException;
import com.ibm.rdm.sspt.common.setting.SSPTSetting;
import com.ibm.rdm.sspt.logic.SSPTServer;
import com.ibm.rdm.template.base.TemplateManager;
import com.ibm.rdm.template.stc.ComboBoxControl;
import com.tivoli.twg.libs.Command;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Static helpers for per-LUN parameter names and for SSPT calls that fetch storage servers,
 * settings and host-profile LUNs.
 */
public class RsStatic implements RsTemplateConstants
{
	public static final String LUN_DELETE_MAPPING_BASE_PARAMNAME    = "DeleteMapping"; 
	public static final String LUN_DELETE_LUN_BASE_PARAMNAME        = "DeleteLUN"; 
	public static final String LUN_PREFIX_BASE_PARAMNAME            = "NamePrefix"; 
	public static final String LUN_NAME_BASE_PARAMNAME              = "Name"; 
	public static final String LUN_NUMBER_BASE_PARAMNAME            = "Number"; 
	public static final String LUN_SIZE_BASE_PARAMNAME              = "Size"; 
	public static final String LUN_SIZE_UNIT_BASE_PARAMNAME         = "SizeUnit"; 
	public static final String LUN_RAIDLEVEL_BASE_PARAMNAME         = "RaidLevel"; 
	public static final String LUN_BOOTABLE_BASE_PARAMNAME          = "Boot"; 
	public static final String LUN_STORAGE_SERVER_BASE_PARAMNAME   = "StorageServer"; 

	/**
	 * returns a string containing the parameter name for a particular LUN
	 * @param iLunNumber
	 * @return
	 */
	public static String getDeleteMappingParmName( int iLunNumber )
	{
		String sParmName = new String();
		sParmName = (new StringBuffer( "LUN" ) ).append( iLunNumber ).append(".").append( LUN_DELETE_MAPPING_BASE_PARAMNAME ).toString();
		return sParmName;
	}


	/**
	 * returns a string containing the parameter name for a particular LUN
	 * @param iLunNumber
	 * @return
	 */
	public static String getDeleteLUNParmName( int iLunNumber )
	{
		String sParmName = new String();
		sParmName = (new StringBuffer( "LUN" ) ).append( iLunNumber ).append( "." ).append( LUN_DELETE_LUN_BASE_PARAMNAME ).toString();
		return sParmName;
	}


	/**
	 * returns a string containing the parameter name for a particular LUN
	 * @param iLunNumber
	 * @return
	 */
	public static String getLunPrefixParmName( int iLunNumber )
	{
		String sParmName = new String();
		sParmName = (new StringBuffer( "LUN" ) ).append( iLunNumber ).append( "." ).append( LUN_PREFIX_BASE_PARAMNAME ).toString();
		return sParmName;
	}


	/**
	 * returns a string containing the parameter name for a particular LUN
	 * @param iLunNumber
	 * @return
	 */
	public static String getLunNameParmName( int iLunNumber )
	{
		String sParmName = new String();
		sParmName = (new StringBuffer( "LUN" ) ).append( iLunNumber ).append( "." ).append( LUN_NAME_BASE_PARAMNAME ).toString();
		return sParmName;
	}


	/**
	 * returns a string containing the parameter name for a particular LUN
	 * @param iLunNumber
	 * @return
	 */
	public static String getLunNumberParmName( int iLunNumber )
	{
		String sParmName = new String();
		sParmName = (new StringBuffer( "LUN" ) ).append( iLunNumber ).append( "." ).append( LUN_NUMBER_BASE_PARAMNAME ).toString();
		return sParmName;
	}


	/**
	 * returns a string containing the parameter name for a particular LUN
	 * @param iLunNumber
	 * @return
	 */
	public static String getLunSizeParmName( int iLunNumber )
	{
		String sParmName = new String();
		sParmName = (new StringBuffer( "LUN" ) ).append( iLunNumber ).append( "." ).append( LUN_SIZE_BASE_PARAMNAME ).toString();
		return sParmName;
	}


	/**
	 * returns a string containing the parameter name for a particular LUN
	 * @param iLunNumber
	 * @return
	 */
	public static String getLunSizeUnitParmName( int iLunNumber )
	{
		String sParmName = new String();
		sParmName = (new StringBuffer( "LUN" ) ).append( iLunNumber ).append( "." ).append( LUN_SIZE_UNIT_BASE_PARAMNAME ).toString();
		return sParmName;
	}


	/**
	 * returns a string containing the parameter name for a particular LUN
	 * @param iLunNumber
	 * @return
	 */
	public static String getLunRaidLevelParmName( int iLunNumber )
	{
		String sParmName = new String();
		sParmName = (new StringBuffer( "LUN" ) ).append( iLunNumber ).append( "." ).append( LUN_RAIDLEVEL_BASE_PARAMNAME ).toString();
		return sParmName;
	}


	/**
	 * returns a string containing the parameter name for a particular LUN
	 * @param iLunNumber
	 * @return
	 */
	public static String getLunStorageServerParmName( int iLunNumber )
	{
		String sParmName = new String();
		sParmName = (new StringBuffer( "LUN" ) ).append( iLunNumber ).append( "." ).append( LUN_STORAGE_SERVER_BASE_PARAMNAME ).toString();
		return sParmName;
	}

	/**
     * Get a RsXmlStorage Array for supported StorageServers and their RAID levels via a SSPT Call
     * @param tm TemplateManager
     * @return array of RsXmlStorage objects
     */
	public static RsXmlStorage[] getRsXmlStorage( TemplateManager tm )
	{
		RsXmlStorage[] supportedStorageServers = null;

		RdmDebug.debug( "SSPT IPC call from RDM - called retrieveSsptXmlSupportedStorageServers" );
		byte[] ssptReturn = retrieveSsptXmlSupportedStorageServers( tm );
		RdmDebug.debug( "SSPT IPC call to retrieveSsptXmlSupportedStorageServers completed" );
		if( ssptReturn != null )
		{

			try
			{
				RdmDebug.debug( "XML string after call is: " );
				// toString on a byte array logs only its type and identity hash, not the XML
				// content.
				RdmDebug.debug( ssptReturn.toString() );

				supportedStorageServers = RsXml.getSupportedStorageServers( ssptReturn );
			}
			catch( SAXParseException spe )
			{
				// Error generated by the parser
				RdmDebug.error("Xml SAXParseException, Data is not well formed: " + spe.getMessage() );
			}
			catch ( SAXException se )
			{
				// Error generated during parsing)
				RdmDebug.error("Xml SAXException, Could not check data: " + se.getMessage() );
			}
			catch ( IOException ioe )
			{
				// I/O error
				RdmDebug.error("Xml IOException " + ioe.getMessage() );
			}
			catch (WrongXmlException wxe)
			{
				RdmDebug.error("Wrong XML:" + wxe.getMessage() );
			}
		}
		else
		{
			RdmDebug.error( "XML Data returned from SSPT was null" );
		}

		return supportedStorageServers;
	}

	/**
	 * Function to return the XML byte[] representation of StorageServers and their RAID levels supported by SSPT
	 * for display in Bootable LUN Table
	 * @param tm
	 * @return
	 */
	public static byte[] retrieveSsptXmlSupportedStorageServers( TemplateManager tm )
	{
		Command c = new Command( 16741L );
		c.SetDestinationAddress( "RDMSystemEngine" );

		tm.syncSend( c );

		if( c.ReturnCode() == 8268L )
		{
			return  ((byte[])tm.getCommandOutputParameter( c, 0 ));
		}
		else if( c.ReturnCode() == 8269L )
		{
			RdmDebug.error( "retrieveSsptXmlSupportedStorageServers - SSPT Usage Exception returned." );
			return null;
		}
		else
		{
			RdmDebug.error( "retrieveSsptXmlSupportedStorageServers - error return:" + c.ReturnCode() );
			return null;
		}
	}

	/**
	 * Function to return the SSPTSetting object.
	 * @param TemplateManager tm
	 * @return SSPTSetting
	 */
	public static SSPTSetting retrieveSsptSetting( TemplateManager tm )
	{
		Command c = new Command( 16755L );
		c.SetDestinationAddress( "RDMSystemEngine" );

		tm.syncSend( c );

		if ( c.ReturnCode() == 8268L )
		{
			return ( (SSPTSetting) tm.getCommandOutputParameter( c, 0 ) );
		}

		RdmDebug.error( "retrieveSsptSetting - error return:" + c.ReturnCode() );
		return null;
	}

	/**
	 * Load supported Storage Server's and RAID levels into combo box's.
	 * @param storageControl
	 * @param raidControl
	 */
	protected static void loadStorageServerRAIDComboBox( ComboBoxControl storageControl, ComboBoxControl raidControl, RsXmlStorage[] storageServers )
	{
		if (storageServers == null)
		{
			return;
		}
		// remove previous contents
		storageControl.removeAllItems();

		// loop to load the storage servers and their RAID levels into the combo boxes
		for ( int i = 0; i < storageServers.length; i++ )
		{
			String sKey = "";
			String sValue = storageServers[i].getName();
			
			if ( sValue != null )
			{
				storageControl.addItem( null , sValue );
				String[] raidLevels = storageServers[i].getRaidLevels();
				// Assumes getRaidLevels never returns null for a named server.
				for( int j = 0; j < raidLevels.length; j++ )
				{
					if( raidLevels[j] != null )
					{
						raidControl.addItem( sValue, raidLevels[j] );
					}
				}
			}
		} 
	}


	/**
     * Get the LUNs from the xml profile via a SSPT Call
     * @return
     */
	protected static RsXmlLun[] getLUNsFromXMLProfile( String hostName ) throws SSPTException
	{
		RdmDebug.debug( "SSPT call from RDM - calling SSPTServer.getInstance - no parameters" );
		ByteArrayOutputStream profileStream = new ByteArrayOutputStream();
		SSPTServer sspts = SSPTServer.getInstance();
		RdmDebug.debug( "SSPT call from RDM - calling getHostProfile with hostname " + hostName + " and profileStream" );

		RdmDebug.debug( "XML before call is: " );
		// Logs the stream before it is filled, so this prints an empty string.
		RdmDebug.debug( profileStream.toString() );
		sspts.getHostProfile( hostName, profileStream );
		RdmDebug.debug( "sspt call to getHostProfile succeeded" );

		RdmDebug.debug( "XML after call is: " );
		RdmDebug.debug( profileStream.toString() );

		byte[] ssptReturn = profileStream.toByteArray();
		
		RsXmlLun[] rsXmlLuns = null;

		try
		{
			rsXmlLuns = RsXml.getLUNs( ssptReturn );
		}
		catch( SAXParseException spe )
		{
			// Error generated by the parser
			RdmDebug.error("Xml SAXParseException, Data is not well formed: " + spe.getMessage() );
		}
		catch ( SAXException se )
		{
			// Error generated during parsing)
			RdmDebug.error("Xml SAXException, Could not check data: " + se.getMessage() );
		}
		catch ( IOException ioe )
		{
			// I/O error
			RdmDebug.error("Xml IOException " + ioe.getMessage() );
		}
		catch (WrongXmlException wxe)
		{
			RdmDebug.error("Wrong XML:" + wxe.getMessage() );
		}
		return rsXmlLuns;

	}
}

/*
 * Qualifies client machines for an RS task and prepares their task data. qualify reads the task
 * type from parameter 1011 of the first client. For types 2 and 3 it clears high-numbered stored
 * parameters and rebuilds the client list from stored values. For type 1 it clears the task's
 * bootable-LUN rows. It then hands the job to baseQualify. startQualify checks one client for
 * fibre, a fabric name and mappings or LUNs, recording failures through failClient and passing
 * found LUNs to RsStcConfig.
 */
package com.ibm.rdm.template.rs;

import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.base.RunDbAction;
import com.ibm.rdm.sspt.SSPTException;
import com.ibm.rdm.template.base.JobConfiguration;
import com.ibm.rdm.template.base.RDMResourceBundle;
import com.ibm.rdm.template.base.RdmTaskUtil;
import com.ibm.rdm.template.base.TaskCommonConstants;
import com.ibm.rdm.template.qualification.AbstractQualification;
import com.ibm.rdm.template.qualification.QualConstants;
import com.ibm.rdm.template.qualification.TemplateQualifier;
import com.ibm.rdm.template.stc.ClientMachine;
import com.ibm.rdm.template.stc.ErrorMessage;
import com.ibm.rdm.template.stc.StcConstants;
import com.ibm.rdm.template.stc.StcFatalException;

import java.util.ArrayList;
import java.util.Properties;
import java.util.ResourceBundle;

public class RsQualification extends AbstractQualification implements RsTemplateConstants, TaskCommonConstants, QualConstants, StcConstants
{

	public void qualify( JobConfiguration jc ) throws StcFatalException
	{
		RdmDebug.entry("RsQualification.qualify()");
		this.jc = jc;
		this.lToid = jc.getToid();
		ArrayList arrayClientMachines = jc.getClientMachines();
		long[] arrayDriveInfo = new long[arrayClientMachines.size()];

		try
		{
			RdmDebug.debug("num client machines is " + arrayClientMachines.size());
			populateClientParameters( arrayClientMachines, jc.getTaskParameters() );

			// If the task type is a delete type, delete parmIDs >= 3,000,000
			if( arrayClientMachines.size() > 0 )
			{
				// Only the first client's task type is read, and it decides the path for the whole
				// job. A non-numeric value makes parseInt throw NumberFormatException, which the
				// StcFatalException catch below does not handle.
				int iTaskType = Integer.parseInt( ((ClientMachine)arrayClientMachines.get(0)).getParameter( 1011 ) );
				
				if( iTaskType == 2 || iTaskType == 3 )
				{
					// The task's rows with ParmId of 3000000 or more are removed before stored
					// parameter values are read back for the rebuilt clients.
					deleteStructTableParameters( lToid );
					
					TemplateQualifier tq = new TemplateQualifier();
					tq.setToid( lToid );
	
					ArrayList arrayNewClients = new ArrayList();
					for( int i = 0; i < arrayClientMachines.size(); i++ )
					{
						ClientMachine tempClient = (ClientMachine)arrayClientMachines.get( i );
						// Each new client keeps only its moid and configured-before flag. Any
						// parameters, errors and pass state of the old object are not copied.
						ClientMachine newClient = new ClientMachine( tempClient.getMoid() );
						newClient.setConfiguredBefore( tempClient.getConfiguredBefore() );
						arrayNewClients.add( newClient );
					}
					populateClientParameters( arrayNewClients, tq.getParmValuesByTask( lToid ) );
					// The job's client list is replaced, so baseQualify and later steps see only
					// the rebuilt clients.
					this.jc.setClientMachines( arrayNewClients );
				}
				if( iTaskType == 1 )
				{
					deleteRsBootableLunTable( lToid );
				}
			}
			RdmDebug.debug("RsQualfication");
			// The job passed on may hold the replaced client list from the delete branch.
			super.baseQualify( this.jc );
		}
		catch ( StcFatalException sfe )
		{
			// The failure is logged and rethrown unchanged, so the exit trace below is skipped on
			// this path.
			RdmDebug.error( sfe.getReason() );
			RdmDebug.error(sfe);
			throw sfe;
		}
		RdmDebug.exit("RsQualification.qualify()");
	}

	public void startQualify( ClientMachine client, Properties qualProperties ) throws StcFatalException
	{
		RdmDebug.entry("RsQualification.startQualify()");
		RsXmlLun[] rsxmlLuns;
		RsUtils rsUtils = new RsUtils();
		long lMoid = client.getMoid();
		int iTaskType = Integer.parseInt( client.getParameter( 1011 ) );

		// The client starts as passed. The checks below form one else-if chain, so at most one
		// failure reason is recorded per call.
		client.setPassed( true );
	
		if( !RsUtils.serverHasFibre( client.getMoid() ) )
		{
			failClient( client, "RsQual_NoHbaPresent" );
		}
		else if( !RsUtils.serverHasFabricName( client.getMoid() ) )
		{
			failClient( client, "RsQual_NoFabricName" );
		}
		// If Task Type is Mappings...
		else if( iTaskType == 5 )
		{
			//  If there are no mappings available, fail qualification...
			rsUtils.createValueMappers();
			// createValueMappers is called first because getRsImages is read right after it. A
			// null result means no mappings and fails the client.
			if( rsUtils.getRsImages() == null )
			{
				failClient( client, "RsQual_NoMappingsAvailable" );
			}
		}
		else if( iTaskType == 2 || iTaskType == 3 || iTaskType == 1 )
		{
			try
			{
				// The profile host name is "MOID" followed by the numeric moid; moid 42 gives
				// "MOID42".
				rsxmlLuns = RsStatic.getLUNsFromXMLProfile( "MOID" + lMoid );
			}
			catch( SSPTException ex )
			{
				failClient( client, "ERROR_UNABLE_TO_RETRIEVE_HOST_PROFILE", ex.getMessage() );
                // Returning here skips both the LUN handling and the exit trace once the client
                // has been failed.
                return;
			}

			//  If there are no LUN's available, fail qualification...
			if( rsxmlLuns.length == 0 )
			{
				failClient( client, "RsQual_NoLunsMapped" );
			}
			else
			{
				// Types 2 and 3 make RsStcConfig write per-LUN delete parameters, and type 1 makes
				// it fill the bootable-LUN rows and boot setting.
				RsStcConfig rsStcConfig = new RsStcConfig( lToid, lMoid, client, rsxmlLuns, iTaskType );
				rsStcConfig.generateConfig();
			}
		}

		RdmDebug.exit("RsQualification.startQualify()");
	}


	public void setQuerryString(ArrayList alQuerryStrings)
	{
		RdmDebug.entry("RsQualification.setQuerryString()");
		super.setQuerryString(alQuerryStrings);
		RdmDebug.exit("RsQualification.setQuerryString()");
	}


	private final void failClient( ClientMachine client, String sMessageKey )
	{
		RdmDebug.debug( "*** MOID Failed" + client.getMoid() );
		addToQualErrors( nlsBundle.getMessage( sMessageKey ) );
		client.addErrorObject( new ErrorMessage( RdmTaskUtil.getTaskNameByToid( lToid, true ), sQualErrors ) );
		setClientFailedFlag( jc, client );
	}


	private final void failClient( ClientMachine client, String sMessageKey, String sMessageText )
	{
		RdmDebug.debug( "*** MOID Failed" + client.getMoid() );
		addToQualErrors( nlsBundle.getMessage( sMessageKey ) );
		// The raw exception text is appended after the localized message, so both appear in the
		// client's error object.
		addToQualErrors( sMessageText );
		client.addErrorObject( new ErrorMessage( RdmTaskUtil.getTaskNameByToid( lToid, true ), sQualErrors ) );
		setClientFailedFlag( jc, client );
	}


	private final void deleteStructTableParameters( long lToid )
	{
		RdmDebug.entry("RsQualification.deleteStructTableParameters()");

		// The toid is a long concatenated as a number, so the statement carries no quoted text.
		String sDbCommand = new String( "DELETE FROM TaskParameter WHERE Toid = " + lToid + " AND ParmId >= 3000000" );
		RunDbAction rda = new RunDbAction();
		rda.updateDb( sDbCommand, true );
		rda.closeConnection();
		rda = null;

		RdmDebug.exit("RsQualification.deleteStructTableParameters()");
	}


	private final void deleteRsBootableLunTable( long lToid )
	{
		RdmDebug.entry("RsQualification.deleteRsBootableLunTable()");

		String sDbCommand = new String( "DELETE FROM RsBootableLUN WHERE Toid = " + lToid );
		RunDbAction rda = new RunDbAction();
		rda.updateDb( sDbCommand, true );
		rda.closeConnection();
		rda = null;

		RdmDebug.exit("RsQualification.deleteRsBootableLunTable()");
	}


	/**
	 *  Does initialization
	 */
	private final void init()
	{
		jc = null;
		// The message bundle is loaded once per instance, and every failClient lookup depends on
		// it.
		nlsBundle = (RDMResourceBundle)ResourceBundle.getBundle( "com.ibm.rdm.template.rs.nls.RsNLS" );
	}


	//
	// Instance Variables
	//
	private JobConfiguration jc;


	//
	// Object References
	//
	RDMResourceBundle nlsBundle;


	/**
	 * Default constructor.
	 */
	public RsQualification()
	{
		super();
		init();
	}
}

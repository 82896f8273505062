/*
 * Decides, for each client machine of a CMOS task, whether the client's system BIOS level matches
 * one of the BIOS levels of the CMOS images attached to the task, and records failures as error
 * messages on the client. qualify stores the job configuration and task id, prepares client
 * parameters and calls baseQualify. setCriteria loads the task's BIOS levels from the database
 * into arrlTaskBiosLevel. startQualify, the per-client override, reads that list together with the
 * client's FirmType.n and FirmLevel.n properties. On a match the client gets its firmware level
 * and the matching image name as parameters and is marked passed; otherwise it is flagged failed
 * and lToid, set in qualify, filters both database queries.
 */
package com.ibm.rdm.template.cmos;

import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.base.DbColumnReturnSingleString;
import com.ibm.rdm.base.RunDbAction;
import com.ibm.rdm.template.base.JobConfiguration;
import com.ibm.rdm.template.base.RDMResourceBundle;
import com.ibm.rdm.template.base.RdmTaskUtil;
import com.ibm.rdm.template.base.TaskCommonConstants;
import com.ibm.rdm.template.qualification.AbstractQualification;
import com.ibm.rdm.template.qualification.QualConstants;
import com.ibm.rdm.template.stc.ClientMachine;
import com.ibm.rdm.template.stc.ErrorMessage;
import com.ibm.rdm.template.stc.InvalidSqlResultException;
import com.ibm.rdm.template.stc.SqlExecutorException;
import com.ibm.rdm.template.stc.StcConstants;
import com.ibm.rdm.template.stc.StcFatalException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * Qualification for CMOS Templates
 *
 */
public class CmosQualification extends AbstractQualification
        implements TaskCommonConstants, QualConstants, StcConstants, CmosTemplateConstants
{
    /**
     * Job configuration of the current run, kept so per-client failures can be flagged against it.
     */
    private JobConfiguration jc;
    /**
     * Rows from getBiosLevel, each a DbColumnReturnSingleString holding one task BIOS level; null
     * until that query has assigned it.
     */
    ArrayList arrlTaskBiosLevel;
    /**
     * Task id from the job configuration; both queries select taskImage rows by it, so qualify
     * must set it before they run.
     */
    long lToid;
    RDMResourceBundle cmosResourceBundle;

    /**
     * The required JPL signature method for every template qualify.
     * 
     * @param jc the JobConfiguration passed from the JPL to the qualification.
     */
    public void qualify(JobConfiguration jc) throws StcFatalException
    {
        this.jc = jc;
        
        lToid = this.jc.getToid();
        
        try
        {
            /* Put clients into the client pool and init client's task params */
            populateClientParameters(this.jc.getClientMachines(), this.jc.getTaskParameters());

            RdmDebug.debug("CMOS Qualfication");
            
            /* Perform Qualification on Clients */
            baseQualify(this.jc);
        } 
        catch (StcFatalException e)
        {
            // Log the failure and rethrow it.
            RdmDebug.error(e.getReason());
            // The failure is logged and rethrown unchanged, so the caller still receives it.
            RdmDebug.error(e);
            throw (e);
        }
    }

    /* (non-Javadoc)
     * @see com.ibm.rdm.template.qualification.AbstractQualification#startQualify(com.ibm.rdm.template.stc.ClientMachine, java.util.Properties)
     */
    public void startQualify(ClientMachine cm, Properties p) throws StcFatalException
    {
        try
        {
            String sClientFirmLevel = null;
            // parseInt throws NumberFormatException if BiosCount is absent or not a number, and
            // that exception is not caught here.
            String biosCount = p.getProperty("BiosCount");
            if (Integer.parseInt(biosCount)!=0)
            {
                for (int i=0; i<Integer.parseInt(biosCount); i++)
                {
                    String k = new StringBuffer("FirmType.").append(String.valueOf(i)).toString();
                    // Keeps the FirmLevel of the last entry whose FirmType contains "Default
                    // System BIOS". For example, with BiosCount 2 and only FirmType.1 matching,
                    // FirmLevel.1 is used.
                    if (p.getProperty(k).indexOf("Default System BIOS")!=-1)
                        sClientFirmLevel = p.getProperty(new StringBuffer("FirmLevel.").append(String.valueOf(i)).toString());
                }
            }
            else
            {
                // Execution continues after this branch, so the firm level stays null and the
                // client also reaches one of the failure branches below, which return.
                addToQualErrors(cmosResourceBundle.getMessage("RDCMOS005E"));
                cm.addErrorObject(new ErrorMessage(RdmTaskUtil.getTaskNameByToid(lToid, true),
                                                               sQualErrors));
                setClientFailedFlag(jc, cm);
            }
            
            // if there is no CMOS img loaded with this task bailout
            if ((arrlTaskBiosLevel == null) || (arrlTaskBiosLevel.size() == 0))
            {
                // With no task image levels the client fails with RDCMOS004E before its own firm
                // level is examined.
                addToQualErrors(cmosResourceBundle.getMessage("RDCMOS004E"));
                cm.addErrorObject(new ErrorMessage(RdmTaskUtil.getTaskNameByToid(lToid, true),
                                                               sQualErrors));
                setClientFailedFlag(jc, cm);
                return;
            }
            // if sClientFirmLevel is null/len=0, fail the qualification
            else if ((sClientFirmLevel == null) || (sClientFirmLevel.length() == 0))
            {
                addToQualErrors(cmosResourceBundle.getMessage("RDCMOS005E"));
                cm.addErrorObject(new ErrorMessage(RdmTaskUtil.getTaskNameByToid(lToid, true),
                                                               sQualErrors));
                setClientFailedFlag(jc, cm);
                return;
            }
            else
            {
                boolean bFirmBiosMatch = false;
                String sTaskBiosLevel = null;

                Iterator iteratorTaskBiosLevels = arrlTaskBiosLevel.iterator();
                while (iteratorTaskBiosLevels.hasNext())
                {
                    DbColumnReturnSingleString biosObject = null;
                    biosObject = (DbColumnReturnSingleString)iteratorTaskBiosLevels.next();
                    sTaskBiosLevel = biosObject.getValue();
                    
                    // Use limited comparison tests on the leading characters
                    // to acquire some level of equivalency.
                    
                    sClientFirmLevel = sClientFirmLevel.trim();

                    // Long levels match on their first two characters, ignoring case: client
                    // "TTE123" matches the task level "tt04". The task level needs at least two
                    // characters here, or substring throws.
                    if (sClientFirmLevel.length() >= 6) // something like 0.46ZET31AUS
                    {
                        if (sTaskBiosLevel.substring(0, 2).compareToIgnoreCase(sClientFirmLevel.substring(0, 2)) == 0)
                        {
                            bFirmBiosMatch = true;
                            break;    
                        }
                    }
                    else if (sClientFirmLevel.indexOf('.') == 1)
                    {
                        // Short levels whose second character is a dot are compared only when they
                        // are at most four characters long, so "1.234" is skipped against every
                        // task level.
                        if (sClientFirmLevel.length() > 4)
                        { 
                            /* invalid BIOS string. It SHOULD look like a
                             * release level [n.]BIOSLVL
                             */
                            continue;
                        }
                        
                        // A task level starting with "300" matches a client level starting with
                        // 'k' or 'K'. On a match the loop stops, so sTaskBiosLevel stays the
                        // matched level.
                        if (sTaskBiosLevel.indexOf("300") == 0)
                        {
                            if (sClientFirmLevel.toLowerCase().indexOf("k") == 0)
                            {
                                bFirmBiosMatch = true;
                                break;
                            }
                        }
                        else if (sTaskBiosLevel.substring(0, 1).compareToIgnoreCase(sClientFirmLevel.substring(0, 1)) == 0)
                        {
                            bFirmBiosMatch = true;
                            break;
                        }
                    }
                    else
                    {
                        // Remaining levels match on the first character alone when at most four
                        // characters long, for example "A1B" against "a99". A five-character level
                        // with no dot in second place never matches.
                        if ((sClientFirmLevel.length() <= 4) &&
                          ((new Character(sTaskBiosLevel.charAt(0)).toString()).compareToIgnoreCase(new Character(sClientFirmLevel.charAt(0)).toString()) == 0))
                        {
                            bFirmBiosMatch = true;
                            break;
                        }
                    }
                }
                
                // The loop breaks on the first match, so sTaskBiosLevel here is the first matching
                // level in list order.
                if (bFirmBiosMatch)
                {
                    // Parameter 1001 receives the image name for the matched level; it is the same
                    // parameter id the queries use to select task images.
                    cm.putParameter(2001002, sClientFirmLevel);
                    // Get the external BIOS level
                    String sExternalBios = getCmosExternalName(sTaskBiosLevel);
                    cm.putParameter(1001, sExternalBios);
                }
                else
                {
                    addToQualErrors(cmosResourceBundle.getMessage("RDCMOS006E"));
                    cm.addErrorObject(new ErrorMessage(RdmTaskUtil.getTaskNameByToid(lToid, true),
                                                                   sQualErrors));
                    setClientFailedFlag(jc, cm);
                    return;
                }
            }
            
            // set client to passed
            cm.setPassed(true);
        }
        catch (SqlExecutorException sqlep)
        {
            RdmDebug.error(sqlep.getMessage());
            RdmDebug.error(sqlep);
            // SQL failures are rethrown as StcFatalException with a localized message, instead of
            // marking only this client as failed.
            String exceptionString = cmosResourceBundle.getMessage("RDM_BaseQualStcFatalExc_SqlError");
            throw new StcFatalException(exceptionString, sqlep);
        }
        catch (InvalidSqlResultException isre)
        {
            RdmDebug.error(isre.getReason());
            RdmDebug.error(isre);
            throw new StcFatalException(isre.getReason(), isre);
        }

    }

    /* (non-Javadoc)
     * @see com.ibm.rdm.template.qualification.AbstractQualification#setQuerryString(java.util.ArrayList)
     */
    public void setQuerryString(ArrayList arrlQueryStrings)
    {
        // The base entries are added first, then "Bios".
        super.setQuerryString(arrlQueryStrings);
        arrlQueryStrings.add("Bios");
    }

    /* (non-Javadoc)
     * @see com.ibm.rdm.template.qualification.AbstractQualification#setCriteria()
     */
    public void setCriteria()
    {
        try
        {
            // Failures are only logged. If the query throws before the list is assigned,
            // arrlTaskBiosLevel stays null and startQualify fails each client with RDCMOS004E.
            getBiosLevel();
        }
        catch (Exception e)
        {
            RdmDebug.error(e.getMessage());
            RdmDebug.error(e);
        }
    }

    /**
     * Query the BIOS levels of the CMOS images attached to this task
     */
    public void getBiosLevel() throws SqlExecutorException, InvalidSqlResultException
    {
        // Selects the biosLevel of every CMOS image linked to this task through taskImage rows
        // with parmId 1001.
        String sbQuery = new StringBuffer("SELECT biosLevel FROM cmosImage, taskImage WHERE toid = ")
                              .append(lToid).append(" and taskImage.parmId = 1001")
                              .append(" and cmosImage.rdmImageId = taskImage.ImageId").toString();

        RunDbAction runDbAction = new RunDbAction();

        arrlTaskBiosLevel  = runDbAction.queryDb(sbQuery,
                                                 "com.ibm.rdm.base.DbColumnReturnSingleString");

        // Any error code other than 16385 is raised as SqlExecutorException.
        int iRetCode = runDbAction.getErrorCode();
        if (iRetCode != 16385)
            throw new SqlExecutorException(iRetCode);

        runDbAction.closeConnection();
        runDbAction = null;

    }
    
    /**
     * Gets the internal image name for the given BIOS level.
     * @param sBiosLevel the BIOS level of the task image
     * @return the image name
     * @throws SqlExecutorException if the query fails
     * @throws InvalidSqlResultException if the query returns no rows
     */
    String getCmosExternalName(String sBiosLevel)
        throws SqlExecutorException, InvalidSqlResultException
    {
        // Picks the internalName of the task's parmId 1001 image whose biosLevel equals the given
        // level, which is placed between quotes in the SQL text exactly as given.
        String sbQuery = new StringBuffer("SELECT rdmImage.internalName FROM rdmImage, cmosImage")
                              .append(" WHERE rdmImage.id = cmosImage.rdmImageId and")
                              .append(" rdmImage.id in (Select imageId from taskImage where")
                              .append(" parmId = 1001 and toid = ")
                              .append(lToid).append(") and cmosImage.biosLevel = ")
                              .append('\'').append(sBiosLevel).append('\'').toString();

        RunDbAction runDbAction = new RunDbAction();

        ArrayList imagePath  = runDbAction.queryDb(sbQuery,
                                                   "com.ibm.rdm.base.DbColumnReturnSingleString");

        int iRetCode = runDbAction.getErrorCode();
        if (iRetCode != 16385)
            throw new SqlExecutorException(iRetCode);

        // An empty result is an error: a matched level with no image row throws
        // InvalidSqlResultException, which startQualify turns into StcFatalException.
        if ((imagePath==null) || (imagePath.size()==0))
        {
            String exceptionString = cmosResourceBundle.getMessage("RDM_BaseQualStcFatalExc_EmptyList");
            throw new InvalidSqlResultException(exceptionString);
        }   

        runDbAction.closeConnection();
        runDbAction = null;

        // Only the first row is used when several images share the level.
        return ((DbColumnReturnSingleString)imagePath.get(0)).getValue();
    }

    /*************************************************************************
    *
    *  Private Methods
    *
    *************************************************************************/

    private final void initFields()
    {
        jc = null;
        // getBundle throws MissingResourceException if the bundle cannot be found, and the cast
        // requires the loaded bundle to be an RDMResourceBundle.
        String CL = "com.ibm.rdm.template.cmos.nls.CmosNLS";
        cmosResourceBundle = (RDMResourceBundle)ResourceBundle.getBundle(CL);
    }
    
    /**
     * Qualification Constructor
     */
    public CmosQualification()
    {
        // Loading the bundle here gives every message lookup in the methods above a bundle to use.
        initFields();
    }
}

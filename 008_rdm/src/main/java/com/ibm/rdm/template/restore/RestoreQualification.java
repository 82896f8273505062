/*
 * Qualifies client machines for a restore job without any restore-specific checks: qualify records
 * the job configuration and its toid, fills client parameters from the job's machines and task
 * parameters, then runs baseQualify, logging and rethrowing any StcFatalException. startQualify
 * marks each machine it is given as passed.
 */
package com.ibm.rdm.template.restore;

import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.template.base.JobConfiguration;
import com.ibm.rdm.template.base.TaskCommonConstants;
import com.ibm.rdm.template.qualification.AbstractQualification;
import com.ibm.rdm.template.qualification.QualConstants;
import com.ibm.rdm.template.stc.ClientMachine;
import com.ibm.rdm.template.stc.StcConstants;
import com.ibm.rdm.template.stc.StcFatalException;

import java.util.ArrayList;
import java.util.Properties;

public class RestoreQualification extends AbstractQualification implements
		TaskCommonConstants, QualConstants, StcConstants,
		RestoreTemplateConstants {

	private JobConfiguration jc;

	/**
	 * RestoreQualification() constructor.
	 */
	public RestoreQualification() {
		super();
		initFields();
	}

	/**
	 * initFields - Initialize the instance fields.
	 */
	private final void initFields() {
		jc = null;
	}

	public void qualify(JobConfiguration jobConfig) throws StcFatalException {
		jc = jobConfig;
		lToid = jc.getToid();
		try {
			populateClientParameters(jc.getClientMachines(), jc
					.getTaskParameters());
			baseQualify(jc);
		} catch (StcFatalException localStcFatalException) {
			RdmDebug.error(localStcFatalException.getReason());
			RdmDebug.error(localStcFatalException);
			throw localStcFatalException;
		}
	}

	public void startQualify(ClientMachine cm, Properties tp)
			throws StcFatalException {
		// Every machine passes; no task parameter is examined.
		cm.setPassed(true);
	}

	public void setQuerryString(ArrayList querryList) {
		super.setQuerryString(querryList);
	}

}

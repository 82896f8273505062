package com.ibm.teamz.fileagent;

/**
 * Holds only key names and one default value; no value is read here, so renaming a key changes
 * what setting callers look up.
 */
public class IScmeeProperties
{
	/*
	 * A list of file encoding options.
	 */
	public static final String SCMEE_CODEPAGE_MAPPING = "SCMEE_CODEPAGE_MAPPING"; //$NON-NLS-1$

	/* The system property which identifies whether to disable the encoding error report or not. */
	public static final String SCMEE_ENCODING_REPORT_DISABLED = "scmee.coding.error.report.disabled"; //$NON-NLS-1$

	/*
	 * Set the maximum number of threads for content transfer
	 */
	public static final String SCMEE_MAX_SCM_CONTENT_THREADS = "team.scm.maxContentThreads"; //$NON-NLS-1$

    /*
     * Set the maximum number of threads for content transfer
     */
    public static final String SCMEE_MAX_SCM_CONTENT_THREADS_EE = "team.enterprise.scm.maxContentThreads"; //$NON-NLS-1$

	/* The system property which identifies whether to disable multi-threaded work or not. */
	public static final String SCMEE_MULTI_THREAD = "scmee.multi.thread.disabled"; //$NON-NLS-1$

	/* The system property which identifies whether to load specified load module. */
	public static final String SCMEE_NO_LOAD_MODULE = "rtcz.no.load.module"; //$NON-NLS-1$

	/* The system property which identifies whether to abort a load if MVS return code is 37. */
	public static final String SCMEE_NO_ABORT_LOAD_37 = "rtcz.do.not.abort.load.37"; //$NON-NLS-1$

	/* The system property which identifies whether to remove the Last New Line character of the sequential dataset or not. */
	public static final String SCMEE_REMOVE_LAST_NL_DISABLED = "scmee.remove.last.nl.disabled"; //$NON-NLS-1$

	/* The system property which identifies whether to be removed SO/SI characters or not. */
	public static final String SCMEE_SOSI_CONVERSION_DISABLED = "scmee.sosi.conversion.disabled"; //$NON-NLS-1$

	/* The system property which identifies whether to skip the SSI check or not. */
	public static final String SCMEE_SKIP_SSI_CHECK = "scmee.skipSSICheck"; //$NON-NLS-1$

	/*
	 * The system properties which identifies whether to trace elapsed times for scmee or not.
	 */
	public static final String SCMEE_TRACE_ELAPSED_TIMES_ENV = "SCMEE_TRACE_ELAPSED_TIMES"; //$NON-NLS-1$
	public static final String SCMEE_TRACE_ELAPSED_TIMES_SYS = "scmee.trace.elapsed.times"; //$NON-NLS-1$

	/*
	 * The system properties which identify whether scmee should trust the inputs, e.g. already loaded dataset members.
	 */
	public static final String SCMEE_TRUST_INPUTS = "scmee.trust.already.loaded.files"; //$NON-NLS-1$

	/*
	 * The properties which identify whether scmee should trust the inputs during build.
	 */
	public static final String SCMEE_TRUST_INPUTS_BUILD = "team.enterprise.build.dependency.trustInputs"; //$NON-NLS-1$
	
	/*
	 * The default setting for trusting load inputs.
	 */
	public static final String SCMEE_TRUST_INPUTS_DEFAULT = "false";  //$NON-NLS-1$
}

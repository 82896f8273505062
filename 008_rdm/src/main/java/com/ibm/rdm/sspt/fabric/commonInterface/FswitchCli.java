/*
 * Drives an external fswitch command-line program by feeding it XML requests built by FswitchXML
 * and turning its exit code into FabricException subclasses. A static initializer probes two
 * executables, fswitch-cli and fswitch-nobrcd-cli, and records which vendors are supported. It
 * then picks one bash command line as the shared runner, along with a log facility. Each cli*
 * operation requires that runner, applies the fabric configuration last stored by cliFabricConfig,
 * runs the CLI with the XML as input, logs the output, then returns or throws. All state is
 * static, so every instance shares the chosen runner and the saved configuration.
 */
package com.ibm.rdm.sspt.fabric.commonInterface;

import com.ibm.rdm.sspt.fabric.FabricCommunicationException;
import com.ibm.rdm.sspt.fabric.FabricException;
import com.ibm.rdm.sspt.fabric.FabricGenericException;
import com.ibm.rdm.sspt.fabric.FabricInternalErrorException;
import com.ibm.rdm.sspt.fabric.FabricInvalidParameterException;
import com.ibm.rdm.sspt.fabric.FabricLogger;
import com.ibm.rdm.sspt.fabric.FabricOutOfResourceException;
import com.ibm.rdm.sspt.fabric.FabricSwitchErrorException;
import com.ibm.rdm.sspt.fabric.FabricZoningErrorException;
import com.ibm.rdm.sspt.fabric.Switch;
import com.tivoli.twg.libs.TWGEnvironment;

import java.io.File;

public class FswitchCli {

/**
 * Receives the CLI's stderr text under the chosen log facility after each operation's run.
 */
private static FabricCliLogHandler logger;
	static {
		logger = new FabricCliLogHandler();
	}

	/**
	 * Set once by the static initializer to the facility of the runner in use, or to "noclifound"
	 * when neither CLI passed its test.
	 */
	private static String logFacility = null;

	private final static String CLI = "fswitch-cli";
	private final static String NOBRCD_CLI = "fswitch-nobrcd-cli";
        private static final String LIBPATH = "LD_LIBRARY_PATH=";
	private static final String FSWITCH_CLI_LOG_FACILITY = "fswitch-cli";
	private static final String FSWITCH_NOBRCD_CLI_LOG_FACILITY = "fswitch-nobrcd-cli";

	private static boolean brocade_loaded = false;
	private static boolean qlogic_loaded = false;
	private static boolean fswitch_cli_runs = false;
	private static boolean fswitch_nobrcd_cli_runs = false;
	private static String[] fswitch_Cli_Test;
	private static String[] fswitch_Nobrcd_Cli_Test;
	private static String[] cliRunner = null;
	/**
	 * XML produced by cliFabricConfig; it is null until a non-null configuration is processed, and
	 * it is passed into every FswitchXML built by the cli* methods.
	 */
	private static String savedFabricConfig = null;

	static {
   		String cli_cmd, libpath;
		int rc;
		String rootDir = TWGEnvironment.getRootDirectory();
		libpath = rootDir + File.separator +"jni";

                String binDir = com.tivoli.twg.libs.TWGEnvironment.getBinDirectory()+File.separator;

		// Prefixes each command with an environment assignment. For example, root /opt/d and bin
		// /opt/d/bin give "LD_LIBRARY_PATH=/opt/d/jni /opt/d/bin/", so the program name appended
		// next runs with the jni directory on its library path.
		libpath = LIBPATH + libpath + ' ' + binDir;

		// check for fswitch-cli
		cli_cmd = libpath + CLI + " -t";
		// Run through bash -c so the shell applies the LD_LIBRARY_PATH prefix; the -t run is the
		// probe, and exit code 0 counts as the CLI working.
		fswitch_Cli_Test = new String[]{"/bin/bash", "-c", cli_cmd};
		// check for fswitch-nobrcd-cli
		cli_cmd = libpath + NOBRCD_CLI + " -t";
		fswitch_Nobrcd_Cli_Test = new String[]{"/bin/bash", "-c", cli_cmd};

		// command to run fswitch-cli
		cli_cmd = libpath + CLI;
		String[] fswitch_cli_prog = {"/bin/bash", "-c", cli_cmd};

		// command to run fswitch-nobrcd-cli
		cli_cmd = libpath + NOBRCD_CLI;
		String[] fswitch_nobrcd_cli_prog = {"/bin/bash", "-c", cli_cmd};

		CommandRunner cr = new CommandRunner();
		CommandReturn ret;

		// A single space is supplied as input, and 60 is the time limit passed to CommandRunner.
		ret = cr.RunCmd(fswitch_Cli_Test, " ", 60);
		rc = ret.rc;
		if (rc == 0)  {
			fswitch_cli_runs = true;
			// The full CLI passing marks both Brocade and QLogic as supported; the nobrcd variant
			// below only adds QLogic.
			brocade_loaded = true;
			qlogic_loaded = true;
		}

		// check for fswitch_nobrcd by itself
		ret = cr.RunCmd(fswitch_Nobrcd_Cli_Test, " ", 60);
		rc = ret.rc;
		if (rc == 0)  {
			fswitch_nobrcd_cli_runs = true;
			qlogic_loaded = true;
		}

		// pick correct CLI Logging Facility
		if (fswitch_cli_runs) {
			// The full CLI is preferred when both pass; with neither, cliRunner stays null and
			// every cli* operation except cliFabricConfig throws FabricInternalErrorException.
			cliRunner = fswitch_cli_prog;
			logFacility = FSWITCH_CLI_LOG_FACILITY;
		} else {
			if (fswitch_nobrcd_cli_runs) {
				cliRunner = fswitch_nobrcd_cli_prog;
				logFacility = FSWITCH_NOBRCD_CLI_LOG_FACILITY;
			} else {
				cliRunner = null;
				logFacility = "noclifound";
			}
		}

		FabricLogger.log(logFacility, "E", "Static initializer: fswitch-cli, nobrcd-cli, qlogic, brocade = " +
		    fswitch_cli_runs + "," + fswitch_nobrcd_cli_runs +
		    "," + qlogic_loaded + "," + brocade_loaded);
	}   //static

	/**
	 * Answers from the flags fixed at class load: "Brocade", "QLogic", "runs" (either CLI), or
	 * either CLI name; any other string gives false, and a null type throws NullPointerException.
	 */
	public boolean checkSupport(String type) {

		if (type.equals("Brocade")) {
			return brocade_loaded;
		}
		if (type.equals("QLogic")) {
			return qlogic_loaded;
		}

        // true if either CLI runs
		if (type.equals("runs")) {
			return  (fswitch_nobrcd_cli_runs ||
					 fswitch_cli_runs);
		}
		if (type.equals(FSWITCH_CLI_LOG_FACILITY)) return fswitch_cli_runs;

		if (type.equals(FSWITCH_NOBRCD_CLI_LOG_FACILITY)) {
			return fswitch_nobrcd_cli_runs;
        }

        // fall out to false
		return false;
	}

	/**
	 * Runs the fswitch-cli test command; true if it returns 0.
	 */
	final private boolean check_fswitch()
	{
		// Repeats the class-load probe at call time, so its result can differ from
		// fswitch_cli_runs; it does not update any flag.
		CommandRunner cr = new CommandRunner();
		int rc;
		CommandReturn ret;

		ret = cr.RunCmd(fswitch_Cli_Test , " ", 60);

		rc = ret.rc;
		if (rc == 0) {
			return true;
		}

		return false;
	};

	/**
	 * Runs the fswitch-nobrcd-cli test command; true if it returns 0.
	 */
	final private boolean check_fswitch_nobrcd()
	{
		CommandRunner cr = new CommandRunner();
		int rc;
		CommandReturn ret;

		ret = cr.RunCmd(fswitch_Nobrcd_Cli_Test, " ", 60);

		rc = ret.rc;
		if (rc == 0) {
			return true;
		}

		return false;
	};

	/**
	 * Maps a CLI exit code to an exception: 100 to 106 each select a specific FabricException
	 * subclass, -1000 and -1002 become internal errors, -1001 an invalid parameter, and any other
	 * unlisted code an internal error. For 0 and 127 it returns normally, so callers fall through
	 * to their trailing return statements.
	 */
	final private void throw_sspt_exception(int rc, String message) throws FabricException
    {

		switch (rc) {
		case  100:
			throw new FabricGenericException(message);
		case  101:
			throw new FabricInvalidParameterException(message);
		case  102:
			throw new FabricCommunicationException(message);
		case  103:
			throw new FabricZoningErrorException(message);
		case  104:
			throw new FabricSwitchErrorException(message);
		case  105:
			throw new FabricInternalErrorException(message);
		case  106:
			throw new FabricOutOfResourceException(message);

                        case -1000:
                                throw new FabricInternalErrorException(message);
                        case -1001:
                                throw new FabricInvalidParameterException(message);
                        case -1002:
                                throw new FabricInternalErrorException(message);
                        // Returning here means an operation whose CLI exits with 127 completes
                        // without an exception: cliGetFabricProfile returns null and the int
                        // operations return 0.
                        case 127:
                                 break; // ignore return code 127.
 			case 0:
			    break;
			default:
				throw new FabricInternalErrorException(message);
		}
	};


	/*
	 * Returns an XML string with which to build an XML object
	 * representing the complete storage fabric profile.
	 */
	public String cliGetFabricProfile(Switch[] switchesIpAddress)
	throws FabricException {

		if (cliRunner == null) {
			throw new FabricInternalErrorException("fswitch-cli or fswitch-nobrcd-cli executables not available or had unknown errors");
                }

		// A fresh FswitchXML per call, seeded with the shared saved configuration before the
		// request XML is built.
		FswitchXML xml = new FswitchXML();
        xml.xmlSetFabricConfig(savedFabricConfig);

		String xmlCommand = xml.xmlGetFabricProfile(switchesIpAddress);

		FabricLogger.log(logFacility, "I", "xml command is:");
		FabricLogger.log(logFacility, "I", xmlCommand);

		// run the CLI with the xmlCommand as its input

		CommandRunner r = new CommandRunner();
		CommandReturn ret;
		// The XML request is the CLI's input; 300 is the time limit given to CommandRunner, five
		// times the probe's 60.
		ret = r.RunCmd(cliRunner , xmlCommand, 300);

		FabricLogger.log(logFacility, "I", "fswitch CLI returned the following on stderr and rc=" + ret.rc);
		logger.log(logFacility, ret.stderr);
		FabricLogger.log(logFacility, "I", "fswitch CLI returned the following on stdout and rc=" + ret.rc);
		// Only this operation logs stdout, because its stdout is the result.
		FabricLogger.log(logFacility, "I", ret.stdout);

	        // rc 0 returns the CLI's stdout as the profile XML; any other code goes to
	        // throw_sspt_exception, and the null below is returned only for 127.
	        if (ret.rc == 0) {
                return ret.stdout;
		}

		throw_sspt_exception(ret.rc,"cliGetFabricProfile received an exception from CLI");
		return null;
	}

	/*
	 * Connect one or more hosts HBAs with one or more storage ports.
	 * This is a VIRTUAL connect that specifies the allowed connections between hosts
	 * and storage
	 */
	public int cliConnectHostStorage(Switch[] switchesIpAddress, String hostHbaWwn,
											String[] storageWwn, String[] storageLun)
	throws FabricException {

		if (cliRunner == null) {
			throw new FabricInternalErrorException("fswitch-cli or fswitch-nobrcd-cli executables not available or had unknown errors");
		}

		FswitchXML xml = new FswitchXML();
        xml.xmlSetFabricConfig(savedFabricConfig);
        
		// Builds the request from one host HBA WWN plus the storage WWN and LUN arrays, exactly as
		// given.
		String xmlCommand = xml.xmlConnectHostStorage(switchesIpAddress, hostHbaWwn,
													  storageWwn, storageLun);

		FabricLogger.log(logFacility, "I", "xml command is:");
		FabricLogger.log(logFacility, "I", xmlCommand);

		// run the CLI with the xmlCommand as its input

		CommandRunner r = new CommandRunner();
		CommandReturn ret;
		ret = r.RunCmd(cliRunner , xmlCommand, 300);

		FabricLogger.log(logFacility, "I", "fswitch CLI returned the following on stderr and rc=" + ret.rc);
		logger.log(logFacility, ret.stderr);

		// Success is signalled only by exit code 0; the returned int carries no other information.
		if (ret.rc == 0) {
			return 0;
        }

		throw_sspt_exception(ret.rc,"cliConnectHostStorage received an exception from CLI");
		// Reached only when throw_sspt_exception returns without throwing, that is, for exit code
		// 127.
		return 0;
	}

	/*
	 * Disconnect one or more hosts HBAs from one or more storage ports.
	 */
	public int cliDisconnectHostStorage(Switch[] switchesIpAddress, String[] storageWwn, String[] storageLun)
        throws FabricException {

		if (cliRunner == null) {
			throw new FabricInternalErrorException("fswitch-cli or fswitch-nobrcd-cli executables not available or had unknown errors");
		}

		FswitchXML xml = new FswitchXML();
        xml.xmlSetFabricConfig(savedFabricConfig);

		// Unlike connect, no host HBA WWN is passed; the request names only switches, storage WWNs
		// and LUNs.
		String xmlCommand = xml.xmlDisconnectHostStorage(switchesIpAddress, storageWwn, storageLun);

		FabricLogger.log(logFacility, "I", "xml command is:");
		FabricLogger.log(logFacility, "I", xmlCommand);

		// run the CLI with the xmlCommand as its input

		CommandRunner r = new CommandRunner();
		CommandReturn ret;
		ret = r.RunCmd(cliRunner , xmlCommand, 300);

		FabricLogger.log(logFacility, "I", "fswitch CLI returned the following on stderr and rc=" + ret.rc);
		logger.log(logFacility, ret.stderr);

		if (ret.rc == 0) {
			return 0;
		}

		throw_sspt_exception(ret.rc,"cliDisconnectHostStorage received an exception from CLI");
		return 0;
	}

	/*
	 * Isolate/deisolate an edge path.
	 */
	public int cliIsolatePathHostStorage(Switch[] switchesIpAddress, String hostHbaWwn, String storageWwn)
        throws FabricException {

		if (cliRunner == null) {
			throw new FabricInternalErrorException("fswitch-cli or fswitch-nobrcd-cli executables not available or had unknown errors");
		}

		FswitchXML xml = new FswitchXML();
            xml.xmlSetFabricConfig(savedFabricConfig);

		// Takes a single host HBA WWN and a single storage WWN, so each call addresses one path.
		String xmlCommand = xml.xmlIsolatePathHostStorage(switchesIpAddress, hostHbaWwn, storageWwn);

		FabricLogger.log(logFacility, "I", "xml command is:");
		FabricLogger.log(logFacility, "I", xmlCommand);

		// run the CLI with the xmlCommand as its input

		CommandRunner r = new CommandRunner();
		CommandReturn ret;
		ret = r.RunCmd(cliRunner , xmlCommand, 300);

		FabricLogger.log(logFacility, "I", "fswitch CLI returned the following on stderr and rc=" + ret.rc);
	    logger.log(logFacility, ret.stderr);

		if (ret.rc == 0) {
			return 0;
		}

		// Same exit-code handling as the other operations: 127 falls through to return 0, and any
		// other nonzero code throws.
		throw_sspt_exception(ret.rc,"cliIsolatePathHostStorage received an exception from CLI");
		return 0;
	}

    /*
     * Performs the swap port according the swap_from and swap_to parameter specification
     */
    public int cliSwapPorts(Switch[] switchesIpAddress, String[] swapFrom, String[] swapTo)
    throws FabricException {

        if (cliRunner == null) {
            throw new FabricInternalErrorException("fswitch-cli or fswitch-nobrcd-cli executables not available or had unknown errors");
        }

        FswitchXML xml = new FswitchXML();
        xml.xmlSetFabricConfig(savedFabricConfig);        
        
        // swapFrom and swapTo are handed to FswitchXML unchanged; any pairing between their
        // elements is decided there.
        String xmlCommand = xml.xmlSwapPorts(switchesIpAddress, swapFrom, swapTo);

        FabricLogger.log(logFacility, "I", "xml command is:");
        FabricLogger.log(logFacility, "I", xmlCommand);

        CommandRunner r = new CommandRunner();
        CommandReturn ret;
        ret = r.RunCmd(cliRunner , xmlCommand, 300);

        FabricLogger.log(logFacility, "I", "fswitch CLI returned the following on stderr and rc=" + ret.rc);   
        logger.log(logFacility, ret.stderr);

        if (ret.rc == 0) {
            return 0;
        }

        throw_sspt_exception(ret.rc,"cliSwapPorts received an exception from CLI");
        return 0;
    }    

    /*
     * Processes the Fabric Configuration xml data and saves the result
     * for the following CLI commands.
     *
     * Returns 0
     */

    public int cliFabricConfig(String fabricConfig) throws FabricException {

		// A null fabricConfig leaves the previously saved configuration in place and returns 0
		// without parsing anything.
		FswitchXML xml = new FswitchXML();
		if(fabricConfig == null)
    		return 0;

		String newFabricConfig = xml.xmlFabricConfig(fabricConfig);

        // A null result from xmlFabricConfig is treated as unparsable input, and savedFabricConfig
        // keeps its previous value.
        if(newFabricConfig == null) {
            throw new FabricInvalidParameterException ("Error in processing fabricConfig xml. May be SSPTSetting.xml syntax?");
        }

	    // Static, so the new configuration applies to every FswitchCli instance's later cli*
	    // calls, not just this one.
	    savedFabricConfig = newFabricConfig;

	    return 0;
    }

	/**
	 * Manual check: builds one QLogic switch, requests its profile and prints it; any Exception or
	 * Error is printed rather than propagated.
	 */
	public static void main(String[] args) {

		try 
			{
				String out1;

				Switch s[] = new Switch[1];
				s[0] = new Switch();
				s[0].setIpAddress("203.0.113.29");
				s[0].setModel("QLogic");
				s[0].setUserId("admin");
				s[0].setPassWord("password");

				FswitchCli f = new FswitchCli();
				out1 = f.cliGetFabricProfile(s);
				System.out.println("main: cliGetFabricProfile returned the following on stdout:");
				System.out.println(out1);
				System.out.println("\n");
			} catch(Exception e) {
		System.out.println("cmd.Runner exception: " + e.getMessage());
	} catch(Error e) {
	System.out.println("cmd.Runner error: " + e.getMessage());
	}
    }
}

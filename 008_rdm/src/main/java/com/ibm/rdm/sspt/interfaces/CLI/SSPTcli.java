/*
 * Exposes the SSPT storage commands as a CLI bundle, with one public entry method per command plus
 * a help command. Each command method logs entry, builds a new command object of the same name
 * around the caller's Writer, and hands it the raw attributes. The command object's execute step
 * then parses flags, validates them, and calls the server. The help method uses reflection over
 * this class to list the commands, and instantiates each matching command class to read its
 * description and usage text.
 */
package com.ibm.rdm.sspt.interfaces.CLI;

import com.ibm.rdm.sspt.SSPTConstants;
import com.ibm.rdm.sspt.log.SSPTLogFactory;
import com.tivoli.twg.engine.cli.ICliBundle;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Locale;

import org.apache.commons.logging.Log;

public class SSPTcli implements ICliBundle, SSPTConstants {
	
	/**
	 * Logger shared by all entry methods here; each command object gets its own logger inside
	 * execute.
	 */
	private static Log log = SSPTLogFactory.getLog(SSPTcli.class.getName());
	
	
	/**
	 * Each command method follows one pattern: the Locale is only logged, the attributes go
	 * unchanged to execute, and its code is returned as is. That code is 0 on success, 1 on a
	 * usage error, or 5 when server setup or the server call throws. IOExceptions from writing to
	 * out propagate to the caller.
	 */
	public int AddStorageSystem(Locale locale, String[] attributes, Writer out)
	        throws Exception {
		
		log.trace("unmapLun cli method -- enter, locale=" + locale);
		
		// A new command object per call, so host, port or flag fields parsed in an earlier
		// invocation are never reused.
		SSPTcliMethod method = new AddStorageSystem(out);
		int rc = method.execute(attributes);
		log.trace("unmapLun cli method -- exit");
		return rc;
	}

	
	public int UnMapLUN(Locale locale, String[] attributes, Writer out)
		throws Exception {
			
		log.trace("unmapLun cli method -- enter, locale=" + locale);
			
		SSPTcliMethod method = new UnMapLUN(out);
		int rc = method.execute(attributes);
		log.trace("unmapLun cli method -- exit");
		return rc;
	}
	
	
	public int UnMapHost(Locale locale, String[] attributes, Writer out)
		throws Exception {
			
		log.trace("unMapHost cli method -- enter, locale=" + locale);
				
		SSPTcliMethod method = new UnMapHost(out);
		int rc = method.execute(attributes);
		log.trace("unMapHost cli method -- exit");
		return rc;	
	}	
	
	
	public int GetStorageSystems(Locale locale, String[] attributes, Writer out)
	        throws Exception {
		
		log.trace("getStorageSystems cli method -- enter, locale=" + locale);		
		
		SSPTcliMethod method = new GetStorageSystems(out);
		int rc = method.execute(attributes);
		log.trace("getStorageSystems cli method -- exit");
		return rc;
	}

	
	/**
	 * Ignores attributes and returns 0 unless writing fails. The output is a header, then the
	 * generated command list, then the fixed parameter table.
	 */
	public int help(Locale locale, String[] attributes, Writer out) 
		throws Exception {
		
		log.trace("help cli method -- enter, locale=" + locale);		
		
		out.write("SSPT CLI Bundle Usage\n");
		out.write("SSPT CLI Command List:\n");
		printMethods(out);
		out.write("SSPT CLI Command Parameters:\n");
		printParameters(out);
		log.trace("help cli method -- exit");
		return 0;
	}

	public int IsolateServer(Locale locale, String[] attributes, Writer out)
	        throws Exception {
		
		log.trace("isolateServer cli method -- enter, locale=" + locale);		
		
		SSPTcliMethod method = new IsolateServer(out);
		int rc = method.execute(attributes);
		log.trace("isolateServer cli method -- exit");
		return rc;
	}
	
	
	public int RestoreHostProfile(Locale locale, String[] attributes, Writer out)
	throws Exception {
		
		log.trace("restoreHostProfile cli method -- enter, locale=" + locale);		
		
		SSPTcliMethod method = new RestoreHostProfile(out);
		int rc = method.execute(attributes);
		log.trace("restoreHostProfile cli method -- exit");
		return rc;
	}
	
	public int ReassignHostProfile(Locale locale, String[] attributes, Writer out)
	throws Exception {
		
		log.trace("reassignHostProfile cli method -- enter, locale=" + locale);		
		
		SSPTcliMethod method = new ReassignHostProfile(out);
		int rc = method.execute(attributes);
		log.trace("reassignHostProfile cli method -- exit");
		return rc;
	}
	
	
	
	public int DeployLun(Locale locale, String[] attributes, Writer out)
	        throws Exception {
		
		log.trace("deployLun cli method -- enter, locale=" + locale);		
		
		SSPTcliMethod method = new DeployLun(out);
		int rc = method.execute(attributes);
		log.trace("deployLun cli method -- exit");
		return rc;
	}
	
	
	public int RemoveStorageSystem(Locale locale, String[] attributes, Writer out)
	throws Exception {
		
		log.trace("removeStorageSystem cli method -- enter, locale=" + locale);		
		
		SSPTcliMethod method = new RemoveStorageSystem(out);
		int rc = method.execute(attributes);			
		log.trace("removeStorageSystem cli method -- exit");
		return rc;
	}
	
	public int ConfigureHostType(Locale locale, String[] attributes, Writer out)
	throws Exception {
		
		log.trace("configureHostType cli method -- enter, locale=" + locale);		
		
		SSPTcliMethod method = new ConfigureHostType(out);
		int rc = method.execute(attributes);
		log.trace("configureHostType cli method -- exit");
		return rc;
	}
	
	
	public int GetHostProfile(Locale locale, String[] attributes, Writer out)
	throws Exception {
		
		log.trace("getHostProfile cli method -- enter, locale=" + locale);		
		
		SSPTcliMethod method = new GetHostProfile(out);
		int rc = method.execute(attributes);
		log.trace("getHostProfile cli method -- exit");
		return rc;
	}

	
	public int UnIsolateServer(Locale locale, String[] attributes, Writer out)
		throws Exception {
			
		log.trace("unIsolateServer cli method -- enter, locale=" + locale);
				
		SSPTcliMethod method = new UnIsolateServer(out);
		int rc = method.execute(attributes);
		log.trace("unIsolateServer cli method -- exit");
		return rc;	
	}
	
	
	public int SwapWWPNs(Locale locale, String[] attributes, Writer out)
	        throws Exception {
		
		log.trace("swapWWPNs cli method -- enter, locale=" + locale);		
		
		SSPTcliMethod method = new SwapWWPNs(out);
		int rc = method.execute(attributes);
		log.trace("swapWWPNs cli method -- exit");
		return rc;
	}
	

	
	public int SwapHosts(Locale locale, String[] attributes, Writer out)
		throws Exception {
		
		log.trace("swapHosts cli method -- enter, locale=" + locale);		
		
		SSPTcliMethod method = new SwapHosts(out);
		int rc = method.execute(attributes);
		log.trace("swapHosts cli method -- exit");
		return rc;		
	}
		
	
	/**
	 * Print an formatted listing of the complete functional listing of methods 
	 * that are supported by this bundle.  It excludes the method inherited 
	 * values from java.lang.Object class.
	 * 
	 * @param out
	 *            Writer destination
	 * @throws IOException 
	 */
	private final void printMethods(Writer out) throws IOException {
		// getClass gives the runtime class, so the package name and method list come from whatever
		// class the object actually is.
		Class thisClass = this.getClass();
		String packageName = thisClass.getPackage().getName();
		// getDeclaredMethods returns only the methods declared in this class, so methods inherited
		// from Object never appear. It does include the private helpers, which the filter below
		// removes, and reflection fixes no listing order.
		Method[] methodList = thisClass.getDeclaredMethods();
		// loop through methods
		for (int i = 0; i < methodList.length; ++i) {
			Method method = methodList[i];
			{
				// Keeps public methods with a primitive return type. Every command method and help
				// return int and pass, while the private printMethods and printParameters are
				// dropped.
				if (Modifier.isPublic(method.getModifiers())
						&& method.getReturnType().isPrimitive()) {
					String methodName = method.getName();
					// For example, "UnMapLUN" becomes "com.ibm.rdm.sspt.interfaces.CLI.UnMapLUN".
					// A command therefore shows its text only if a class with exactly the entry
					// method's name exists in this package.
					String fullMethodName = packageName + '.' + methodName;
					//the class that represents the classes in this bundle
					SSPTcliMethod sSPTcliMethod = null; 
					String usage = null;
					String description = null;
					try {
						//description and usage members are initialized in the class's default C'TOR
						sSPTcliMethod = (SSPTcliMethod)Class.forName(fullMethodName).newInstance();
						usage = sSPTcliMethod.getUsage();
						description = sSPTcliMethod.getDescription();
					} catch (Exception e) {
						// help has no class of its own, so the lookup throws and this branch
						// supplies its label and text. Any other failing command is printed by
						// name only, with usage and description left null.
						if (methodName.equals("help")) {
							methodName = "Help";
							description = "print this message";
						}
						log.error("Exception getting information for " + methodName, e);
					}
					// A null description or usage simply leaves that part out of the entry.
					out.write("\t" + methodName);

					if (description != null)
						out.write(" - " + description);
					out.write("\n");
					if (usage != null)
						out.write("\t\tusage: " + usage + '\n');
					out.write("\n");
				}
			}
		}
	}
	
	
	/**
	 * Print an formatted listing of the common parameters for the commands supported by this bundle 
	 * 
	 * @param out
	 *            Writer destination
	 * @throws IOException 
	 */
	private final void printParameters(Writer out) throws IOException {
		
		// Flag spellings here may mix case, as with -hostGroup, because parsing lower-cases every
		// flag before matching it against the constants.
		out.write("\t" + SSPTcliMethod.FLAG_DEV + " <deviceName>          prefix of the logical device name\n");
		out.write("\t" + SSPTcliMethod.FLAG_SIZE + " <deviceSize>         size in Mb of the requested LUN\n");
		out.write("\t" + SSPTcliMethod.FLAG_SETTING + " <deviceSettings>  device characteristics string (RAID0, RAID1, or RAID5)\n");
		out.write("\t" + SSPTcliMethod.FLAG_BOOT + " <true|false>         is this device a bootable device\n");
		out.write("\t" + SSPTcliMethod.FLAG_STORAGE + " <storageName>" + "\t    storage controllers list\n");
		out.write("\t-hostGroup <hostGroupName> name of the host group to create the host in\n");
		out.write("\t" + SSPTcliMethod.FLAG_HOST + " <hostName>           name of the host in form: Vendor/Model/SN\n");
		out.write("\t" + SSPTcliMethod.FLAG_SHARED + " <true|false>       indicate whether the LUN is shared\n");
		out.write("\t-deleteLUN <true|false>    indicate whether to delete logical devices involved\n");
		out.write("\t-newPort <WWPN>            World Wide Port Name of a new port\n");
		out.write("\t-oldPort <WWPN>            World Wide Port Name of an old port\n");
	}
	
}

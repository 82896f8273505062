/*
 * Routes trace and error messages either to the TWGRas tracing service or to a local log file,
 * choosing once per process on the first call. Every public method calls initialize() while
 * bIsInitialized is false. initialize() loads TWGRasConfigProperties when DsConfig.config is null;
 * otherwise it opens the configured log file, or a fallback path. Afterwards, each method takes
 * the TWGRas route, gated by trace flags, or writes one timestamped line to pw and flushes it.
 * LogTimestamp supplies the bracketed time text through its toString().
 */
package com.ibm.rdm;

import com.ibm.rdm.dserver.DsConfig;
import com.tivoli.twg.log.TWGRas;
import com.tivoli.twg.log.TWGRasConfigProperties;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public abstract class RdmDebug {

	private static TWGRasConfigProperties ras = null;
	/**
	 * Becomes true at the end of initialize() on either route, so the route is chosen once and
	 * kept.
	 */
	private static boolean bIsInitialized = false;
	/**
	 * True only when ras.load() returned without throwing; it selects TWGRas for every later call.
	 */
	private static boolean bIsDirectorRas = false;
	private static String     sLogFile = null;
	/**
	 * Set only on the file route; the TWGRas route never writes to it.
	 */
	private static PrintWriter pw = null;
	private static File fLogFile = null;
	
	/**
	 * File-route lines are built as LEFT + timestamp + RIGHT + marker + message + END, for example
	 * "[<time>]  RDM  -> message\r\n".
	 */
	private static String LEFT = "[";
	private static String RIGHT = "]  ";
	private static String DEBUG        = "RDM  -- ";
	private static String INOUT        = "RDM  <> ";
	private static String ERROR        = "RDM  !! ";
	private static String IN           = "RDM  -> ";
	private static String OUT          = "RDM  <- ";
	private static String END = "\r\n";
	
	/**
	 * If any step of loading the RAS classes or properties throws one of the caught errors,
	 * bIsDirectorRas stays false and the file route is set up instead.
	 */
	private static final void initialize() {
		
		try {
			if (DsConfig.config == null) {
				// this is the director then...
				Class.forName( "com.tivoli.twg.log.TWGRasConfigProperties");
				ras = new TWGRasConfigProperties();
				ras.load();
				bIsDirectorRas = true;
			} 
		} 
		catch (ExceptionInInitializerError eiie) {
		}
		catch (ClassNotFoundException cnfe) {
		}
		catch (LinkageError le) {
		}
		finally {
			// This runs only when DsConfig.config was non-null or the RAS setup threw, so the
			// config is read here when present. If RAS loading failed after DsConfig.config was
			// found null, the fallback log file below is used.
			if (bIsDirectorRas == false) {
				// DsConfig.config may be null here when the RAS setup threw, so it is checked
				// again.
				fLogFile = (DsConfig.config != null) ? DsConfig.config.getLogfile() : null;
				if (fLogFile == null) {
					// With no configured log file, this fallback is used.
					fLogFile = new File("C:/DsLogfile.log");
				}
				sLogFile = fLogFile.getPath();
				bIsInitialized = true;
				try {
					// Opens in append mode with autoflush. If the open fails, output goes to
					// standard error instead.
					pw = new PrintWriter (new FileOutputStream(fLogFile.getPath(), true), true);
				} catch (FileNotFoundException e) {
					System.err.println("Error in RdmDebug output.");
					pw = new PrintWriter(System.err, true);
				}
			} else {
				bIsInitialized = true;
			}
		}
	}
	
	/**
	 * Writes an entry marker ("->"); on the TWGRas route it writes only while isTraceRDM is set.
	 */
	public static final void entry(String sMsg) {
		if (bIsInitialized == false)
			initialize();
		if (bIsDirectorRas) {
			if (TWGRas.isTraceRDM)
				TWGRas.entry(4294967296L, sMsg);
		} else {
			String s = LEFT + new LogTimestamp() + RIGHT + IN;
			pw.write(s + sMsg + END);
			pw.flush();
		}
	}
	
	/**
	 * The high-detail variant needs both isTraceHigh and isTraceRDM on the TWGRas route, but the
	 * file route writes the same line as entry(), so the distinction is lost there.
	 */
	public static final void entryH(String sMsg) {
		if (bIsInitialized == false)
			initialize();
		if (bIsDirectorRas) {
			if (TWGRas.isTraceHigh) {
				if (TWGRas.isTraceRDM)
					TWGRas.entryH(4294967296L, sMsg);
			}
		} else {
			String s = LEFT + new LogTimestamp() + RIGHT + IN;
			pw.write(s + sMsg + END);
			pw.flush();
		}
	}
	
	public static final void exit(String sMsg) {
		if (bIsInitialized == false)
			initialize();
		if (bIsDirectorRas) {
			if (TWGRas.isTraceRDM)
				TWGRas.exit(4294967296L, sMsg);
		} else {
			String s = LEFT + new LogTimestamp() + RIGHT + OUT;
			pw.write(s + sMsg + END);
			pw.flush();
		}
	}
	
	public static final void exitH(String sMsg) {
		if (bIsInitialized == false)
			initialize();
		if (bIsDirectorRas) {
			if (TWGRas.isTraceHigh) {
				if (TWGRas.isTraceRDM)
					TWGRas.exitH(4294967296L, sMsg);
			}
		} else {
			String s = LEFT + new LogTimestamp() + RIGHT + OUT;
			pw.write(s + sMsg + END);
			pw.flush();
		}
	}
	
	/**
	 * Marks a combined entry and exit with "<>".
	 */
	public static final void entryExit(String sMsg) {
		if (bIsInitialized == false)
			initialize();
		if (bIsDirectorRas) {
			if (TWGRas.isTraceRDM)
				TWGRas.entryExit(4294967296L, sMsg);
		} else {
			String s = LEFT + new LogTimestamp() + RIGHT + INOUT;
			pw.write(s + sMsg + END);
			pw.flush();
		}
	}
	
	public static final void entryExitH(String sMsg) {
		if (bIsInitialized == false)
			initialize();
		if (bIsDirectorRas) {
			if (TWGRas.isTraceHigh) {
				if (TWGRas.isTraceRDM)
					TWGRas.entryExitH(4294967296L, sMsg);
			}
		} else {
			String s = LEFT + new LogTimestamp() + RIGHT + INOUT;
			pw.write(s + sMsg + END);
			pw.flush();
		}
	}
	
	public static final void debug(String sMsg) {
		if (bIsInitialized == false)
			initialize();
		if (bIsDirectorRas) {
			if (TWGRas.isTraceRDM)
				TWGRas.debug(4294967296L, sMsg);
		} else {
			String s = LEFT + new LogTimestamp() + RIGHT + DEBUG;
			pw.write(s + sMsg + END);
			pw.flush();
		}
	}
	
	/**
	 * The file route writes the message, then th.getMessage() under the same prefix (the text
	 * "null" when there is no message), then the stack trace.
	 */
	public static final void debug(String sMsg, Throwable th) {
		if (bIsInitialized == false)
			initialize();
		if (bIsDirectorRas) {
			if (TWGRas.isTraceRDM)
				TWGRas.debug(4294967296L, sMsg, th);
		} else {
			String s = LEFT + new LogTimestamp() + RIGHT + DEBUG;
			pw.write(s + sMsg + END);
			pw.write(s + th.getMessage() + END);
			th.printStackTrace(pw);
			pw.flush();
		}
	}
	
	public static final void debugH(String sMsg) {
		if (bIsInitialized == false)
			initialize();
		if (bIsDirectorRas) {
			if (TWGRas.isTraceHigh) {
				if (TWGRas.isTraceRDM)
					TWGRas.debugH(4294967296L, sMsg);
			}
		} else {
			String s = LEFT + new LogTimestamp() + RIGHT + DEBUG;
			pw.write(s + sMsg + END);
			pw.flush();
		}
	}
	
	public static final void debugH(String sMsg, Throwable th) {
		if (bIsInitialized == false)
			initialize();
		if (bIsDirectorRas) {
			if (TWGRas.isTraceHigh) {
				if (TWGRas.isTraceRDM)
					TWGRas.debugH(4294967296L, sMsg, th);
			}
		} else {
			String s = LEFT + new LogTimestamp() + RIGHT + DEBUG;
			pw.write(s + sMsg + END);
			pw.write(s + th.getMessage() + END);
			th.printStackTrace(pw);
			pw.flush();
		}
	}
	
	/**
	 * Unlike the trace methods, errors reach TWGRas without checking any trace flag.
	 */
	public static final void error(String sMsg) {
		if (bIsInitialized == false)
			initialize();
		if (bIsDirectorRas) {
			TWGRas.error(4294967296L, sMsg);
		} else {
			String s = LEFT + new LogTimestamp() + RIGHT + ERROR;
			pw.write(s + sMsg + END);
			pw.flush();
		}
	}
	
	public static final void error(String sMsg, Throwable th) {
		if (bIsInitialized == false)
			initialize();
		if (bIsDirectorRas) {
			TWGRas.error(4294967296L, sMsg, th);
		} else {
			String s = LEFT + new LogTimestamp() + RIGHT + ERROR;
			pw.write(s + sMsg + END);
			pw.write(s + th.getMessage() + END);
			th.printStackTrace(pw);
			pw.flush();
		}
	}
	
	/**
	 * Writes no caller text; the throwable's message line stands first.
	 */
	public static final void error(Throwable th) {
		if (bIsInitialized == false)
			initialize();
		if (bIsDirectorRas) {
			TWGRas.error(4294967296L, th);
		} else {
			String s = LEFT + new LogTimestamp() + RIGHT + ERROR;
			pw.write(s + th.getMessage() + END);
			th.printStackTrace(pw);
			pw.flush();
		}
	}
	
	/**
	 * The timestamp and "<-" marker are built before the route is chosen, so on the TWGRas route
	 * they become part of the text passed to TWGRas.entry().
	 */
	public static final void printTimeStamp(String sMsg) {
		if (bIsInitialized == false)
			initialize();
		String s = LEFT + new LogTimestamp() + RIGHT + OUT;
		String t = s + sMsg + END;
		if (bIsDirectorRas) {
			if (TWGRas.isTraceRDM)
				TWGRas.entry(4294967296L, t);
		} else {
			pw.write(t);
			pw.flush();
		}
	}
	
	/**
	 * On the file route the bytes are shown signed, so {1, -2} prints as "[1, -2]"; the TWGRas
	 * route reads abData.length and so needs a non-null array.
	 */
	public static final void dump(String sMsg, byte abData[]) {
		if (bIsInitialized == false)
			initialize();
		if (bIsDirectorRas) {
			if (TWGRas.isTraceRDM)
				TWGRas.dump(4294967296L, sMsg, abData, abData.length);
		} else {
			String s = LEFT + new LogTimestamp() + RIGHT + DEBUG;
			pw.write(s + sMsg + END);
			// The bytes are written as a bracketed list of decimal values.
			pw.write(s + Arrays.toString(abData) + END);
			pw.flush();
		}
	}
	
	public static final void dumpH( String sMsg, byte abData[]) {
		if (bIsInitialized == false)
			initialize();
		if (bIsDirectorRas) {
			if (TWGRas.isTraceHigh) {
				if (TWGRas.isTraceRDM)
					TWGRas.dumpH(4294967296L, sMsg, abData, abData.length);
			}
		} else {
			String s = LEFT + new LogTimestamp() + RIGHT + DEBUG;
			pw.write(s + sMsg + END);
			pw.write(s + Arrays.toString(abData) + END);
			pw.flush();
		}
	}
	
    /**
     * The private constructor and the abstract declaration leave the static methods as the only
     * way to use the class.
     */
    private RdmDebug()  { 
    }

    /**
     * Captures the time at construction; each log line creates a new instance, so the time is when
     * that line was built.
     */
    static class LogTimestamp {
    	/**
    	 * Uses the hh 12-hour field with no AM/PM marker, so morning and evening times look alike.
    	 * The shared SimpleDateFormat is not thread-safe, so its use is synchronized.
    	 */
    	private static SimpleDateFormat   formatter = new SimpleDateFormat( "yyyy-MM-dd hh:mm:ss:SSS z", Locale.getDefault() );
    	private Date                      currentTime = new Date();
    	
    	public String toString() {
    		synchronized (formatter) {
    			return formatter.format( currentTime );
    		}
    	}
    	
        public LogTimestamp() {   
        }
    }
	
}

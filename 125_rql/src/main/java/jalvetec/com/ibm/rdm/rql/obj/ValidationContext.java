/*
 * Collects validation error messages in the order they are found. Each check appends a message
 * built from a localized prefix, the checked item's name and a reason, and never throws.
 * RdfObj.validate receives such a context. getErrors returns the live list, and toString joins the
 * messages with newlines.
 */
package jalvetec.com.ibm.rdm.rql.obj;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ValidationContext {
	private static Log logger = LogFactory.getLog(ValidationContext.class);
	private List<String> errors = new ArrayList<String>();

	public ValidationContext() {
	}

	/**
	 * The message is the "ValidationContext.0" text, then the name, then "': " and the reason. For
	 * name "depth" it ends in "depth': " followed by the reason.
	 */
	public void error(String name, String error) {
		String msg = jalvetec.com.ibm.rdm.rql.obj.Messages.getString("ValidationContext.0") + name + "': " + error; //$NON-NLS-1$ //$NON-NLS-2$
		errors.add(msg);
	}

	public List<String> getErrors() {
		return errors;
	}

	/**
	 * Null and whitespace-only values get different messages; for example, "  " trims to "" and
	 * takes the second branch.
	 */
	public void validateNotBlank(String name, String value) {
		if(value == null) {
			error(name, jalvetec.com.ibm.rdm.rql.obj.Messages.getString("ValidationContext.2")); //$NON-NLS-1$
		} else if(value.trim().equals("")) { //$NON-NLS-1$
			error(name, jalvetec.com.ibm.rdm.rql.obj.Messages.getString("ValidationContext.4")); //$NON-NLS-1$
		}
	}

	public void validateIn(String name, String value, String[] in) {
		if(value == null) {
			error(name, jalvetec.com.ibm.rdm.rql.obj.Messages.getString("ValidationContext.5")); //$NON-NLS-1$
			return;
		}
		for(String v : in) {
			if(value.equals(v))
				return;
		}
		// For value "up" and allowed values {"asc","desc"}, the message is the
		// "ValidationContext.6" text plus "asc,desc]". An empty array rejects every non-null
		// value.
		error(name, jalvetec.com.ibm.rdm.rql.obj.Messages.getString("ValidationContext.6") + toString(in, ",") + "]"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Catches any Throwable, Errors included, and records its message, which can be null.
	 */
	public void validateNoException(String name, Runnable r) {
		try {
			r.run();
		} catch(Throwable th) {
			error(name, th.getMessage());
		}
	}

	private String toString(String[] as, String sep) {
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < as.length; i++) {
			if(i > 0)
				sb.append(sep);
			sb.append(as[i]);
		}
		return sb.toString();
	}

	/**
	 * An empty error list gives the empty string.
	 */
	public String toString() {
		return toString(getErrors().toArray(new String[0]), "\n");
	}

	public void log(String msg) {
		logger.info(msg);
	}
}

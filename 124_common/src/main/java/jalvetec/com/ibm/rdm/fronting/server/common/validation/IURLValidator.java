package jalvetec.com.ibm.rdm.fronting.server.common.validation;

import java.net.URL;
import java.util.List;

/**
 *  This will control validation of URL
 * 
 *
 */
public interface IURLValidator {
	/**
	 * Returns the problems found with the URL.
	 */
	public abstract List<ValidationError> validateURL(URL url);

}

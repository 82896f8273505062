/*
 * Builds Operation objects from an operations XML document during SAX parsing. Elements are
 * matched by qualified name and must nest as operation, action, serviceRule. Starting an operation
 * or an action creates a fresh list, and each closing serviceRule adds to the current action's
 * rules. Each closing action adds to the current operation's actions, and each closing operation
 * resolves its name with OperationInfo.findByLiteral. An action or serviceRule outside its parent
 * finds a null list and throws.
 */
package jalvetec.com.ibm.rdm.fronting.server.common.process;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import jalvetec.com.ibm.rdm.fronting.server.common.process.Operation.Action;
import jalvetec.com.ibm.rdm.fronting.server.common.process.Operation.OperationInfo;
import jalvetec.com.ibm.rdm.fronting.server.common.process.Operation.ServiceRule;

public class SAXOperationResourceHandler extends DefaultHandler {
	boolean inOperations;
	boolean inOperation;
	boolean inAction;
	boolean inServiceRule;
	boolean inName;
	boolean inAlias;
	boolean inMethod;
	boolean inUrl;
	
	private String currentOperationName = null;
	private String currentOperationUrl = null;
	private String currentActionName = null;
	private String currentAlias = null;
	private String currentMethod = null;
	
	private List<Operation> operations = new ArrayList<Operation>();
	private List<Action> currentActions = null;
	private List<ServiceRule> currentServiceRules = null;

	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
		if ("operations".equals(name)) { //$NON-NLS-1$
			inOperations = true;
		} else if ("operation".equals(name)) { //$NON-NLS-1$
			currentActions = new ArrayList<Action>();
			inOperation = true;
			// Attributes are read by qualified name; a missing one yields null, which is stored as
			// it is.
			currentOperationName = attributes.getValue("name");
			currentOperationUrl = attributes.getValue("url");
		} else if ("action".equals(name)) { //$NON-NLS-1$
			currentServiceRules = new ArrayList<ServiceRule>();
			inAction = true;
			currentActionName = attributes.getValue("name");
		} else if ("serviceRule".equals(name)) { //$NON-NLS-1$
			inServiceRule = true;
			currentAlias = attributes.getValue("alias");
			currentMethod = attributes.getValue("method");
		}
	}

	@Override
	public void endElement(String uri, String localName, String name) {
		if ("operations".equals(name)) { //$NON-NLS-1$
			inOperations = false;
		} else if ("operation".equals(name)) { //$NON-NLS-1$
			// An unknown name gives a null OperationInfo, which the Operation constructor accepts.
			Operation.OperationInfo operationInfo = OperationInfo.findByLiteral(currentOperationName);
			Operation operation = new Operation(operationInfo, currentOperationUrl, currentActions.toArray(new Action[0]));
			operations.add(operation);
			inOperation = false;
		} else if ("action".equals(name)) { //$NON-NLS-1$
			Action action = new Action(currentActionName, currentServiceRules.toArray(new ServiceRule[0]));
			currentActions.add(action);
			inAction = false;
		} else if ("serviceRule".equals(name)) { //$NON-NLS-1$
			// Uses the two-argument constructor, so every parsed rule has a null scope.
			ServiceRule serviceRule = new ServiceRule(currentAlias, currentMethod);

			currentServiceRules.add(serviceRule);
			inServiceRule= false;
		}
	}

	/**
	 * Returns a new array on each call, with the operations in document order.
	 */
	public Operation[] getParsedOpeations() {
		return operations.toArray(new Operation[0]);
	}
}

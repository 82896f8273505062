/*
 * Builds one MessageFormat pattern from the attribute array in the constructor and shares it for
 * printing, editing and parsing. getValues reads the attributes, turning null into empty text. The
 * edit string also converts non-text values through their EMF data type. getParseCommand turns
 * edited text back into a transactional command that sets each attribute in order.
 * isAffectingEvent lets a view refresh when any listed attribute changes.
 */
package com.ibm.rdm.ba.ui.diagram.parsers;

import com.ibm.rdm.ba.infra.ui.commands.AbstractTransactionalCommand;
import com.ibm.rdm.ba.infra.ui.commands.ICommand;
import com.ibm.rdm.ba.infra.ui.parser.IParser;
import com.ibm.rdm.ba.infra.ui.transaction.util.TransactionUtil;

import java.text.MessageFormat;
import java.text.ParseException;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * Shows and edits attributes of an element through a message format: "{0}" for one attribute,
 * "{0} {1} ..." for several. The edited text is parsed back into the attributes.
 */
public class MessageFormatParser implements IParser {

	private final EAttribute[] features;

	private final MessageFormat format;

	/**
	 * Three attributes give the pattern "{0} {1} {2}", one gives "{0}", and an empty array gives
	 * an empty pattern.
	 */
	public MessageFormatParser(EAttribute[] features) {
		this.features = features;
		StringBuffer pattern = new StringBuffer();
		for (int i = 0; i < features.length; i++) {
			if (i > 0) {
				pattern.append(' ');
			}
			pattern.append('{').append(i).append('}');
		}
		this.format = new MessageFormat(pattern.toString());
	}

	protected Object[] getValues(EObject element) {
		Object[] values = new Object[features.length];
		for (int i = 0; i < features.length; i++) {
			Object value = element == null ? null : element.eGet(features[i]);
			// A missing element or unset attribute becomes "" so the formatted text shows nothing
			// there instead of "null".
			values[i] = value == null ? "" : value; //$NON-NLS-1$
		}
		return values;
	}

	public String getPrintString(EObject element) {
		return format.format(getValues(element));
	}

	public String getEditString(EObject element) {
		Object[] values = getValues(element);
		for (int i = 0; i < values.length; i++) {
			if (!(values[i] instanceof String)) {
				// Converting through the data type yields the same text that createFromString
				// reads back in the parse command, whereas getPrintString leaves numbers to
				// MessageFormat, which may add grouping such as "1,234".
				values[i] = EcoreUtil.convertToString(features[i].getEAttributeType(), values[i]);
			}
		}
		return format.format(values);
	}

	public ICommand getParseCommand(final EObject element, String newString) {
		if (element == null) {
			return null;
		}
		final Object[] values;
		// With one attribute the whole text is the value, so spaces in it are kept; with several,
		// the text is split on the pattern's spaces, and text that does not match yields no
		// command.
		if (features.length == 1) {
			values = new Object[] { newString };
		} else {
			try {
				values = format.parse(newString);
			} catch (ParseException e) {
				return null;
			}
		}
		return new AbstractTransactionalCommand(TransactionUtil.getEditingDomain(element), "Set Values") { //$NON-NLS-1$
			@Override
			protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
				// Stops at the shorter of the two arrays, so a parse giving fewer values than
				// attributes leaves the rest unchanged.
				for (int i = 0; i < features.length && i < values.length; i++) {
					EAttribute feature = features[i];
					Object value = values[i];
					// Text is converted by the attribute's data type unless the attribute holds
					// String.
					if (value instanceof String && feature.getEAttributeType().getInstanceClass() != String.class) {
						value = EcoreUtil.createFromString(feature.getEAttributeType(), (String) value);
					}
					element.eSet(feature, value);
				}
				return Status.OK_STATUS;
			}
		};
	}

	public boolean isAffectingEvent(Object event) {
		if (event instanceof Notification) {
			Object feature = ((Notification) event).getFeature();
			// Features are compared by identity with the notification's feature.
			for (EAttribute attribute : features) {
				if (attribute == feature) {
					return true;
				}
			}
		}
		return false;
	}
}

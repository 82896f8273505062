/*
 * Turns exceptions into a line-based text form and back, and decides which EMF features get
 * marshalled. encodeExceptions writes a random marker line, then for each exception a '>'-joined
 * class chain, the message ended by the marker, a frame count with one frame per line, and a
 * trailer that either links the next SQL exception with "next:" or the cause with "cause:".
 * decodeExceptions reads that layout recursively, rebuilds each level by reflection from the most
 * specific loadable class, and appends the local call stack to every remote trace. decodeFault
 * also copies extra data from a SOAP fault. encodeStackTrace and decodeStackTrace use a separate
 * comma-only format.
 */
package com.ibm.team.repository.common.internal.marshal.util;

import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.marshal.Marshaller;
import com.ibm.team.repository.common.internal.marshal.MarshallerType;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.serialize.IStackAdjuster;
import com.ibm.team.repository.common.serialize.LoggedException;
import com.ibm.team.repository.common.serialize.StackUtil;
import com.ibm.team.repository.common.serialize.internal.nls.Messages;
import com.ibm.team.repository.common.util.HashUtil;
import com.ibm.team.repository.common.util.NLS;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;

import org.eclipse.emf.common.util.EMap;
import org.eclipse.emf.ecore.EAnnotation;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.EcorePackage;
import org.xmlsoap.schemas.soap.envelope.Fault;

public class MarshallerUtil {
    
    /**
     * Prefixes of the lines that follow the stack frames; CAUSE and NEXT announce that a nested
     * exception is encoded right after them.
     */
    public static final String CAUSE = "cause:";
    private static final String NEXT = "next:";
    private static final String ERROR_CODE = "errorCode:";
    private static final String SQLSTATE = "SQLState:";
    /**
     * Annotation source and detail key read by shouldConsiderAsContainment.
     */
    public static final String MARSHALLER_ANNOTATION			=	"http:///com/ibm/team/core/marshal";
    public static final String MARSHALLER_CONTAINMENT_ANNOTATION_KEY 	= 	"containment";
    /**
     * Separates the message text from the comma-separated frames in the encodeStackTrace format.
     */
    private static final String STACK_TRACE_TOKEN = "Stack Trace follows:";

    /**
     * The marshaller type value is tested as a bit set, so this is true whenever the
     * COMPLEX_LITERAL bit is on, even if other bits are also set.
     */
    public static boolean isComplexMarshaller(Marshaller marshaller) {
        if ((marshaller.getMarshallerType().getValue() & MarshallerType.COMPLEX_LITERAL.getValue()) != 0) {
            return true;
        }
        return false;
    }
    
    /**
     * Rules apply in order: a real EMF containment wins; a reference typed by an Ecore class other
     * than EObject never counts; an annotation of "true" forces containment. The annotation can
     * only add containment, because without it any reference that is not a handle is still treated
     * as contained.
     */
    public static boolean shouldConsiderAsContainment(EReference reference){
        if(reference.isContainment())
            return true;
        if(reference.getEReferenceType().getEPackage() == EcorePackage.eINSTANCE && reference.getEReferenceType() != EcorePackage.eINSTANCE.getEObject())
            return false;
        String marshallerAnnotation = getAnnotation(reference, MARSHALLER_ANNOTATION, MARSHALLER_CONTAINMENT_ANNOTATION_KEY);
        boolean containment = (marshallerAnnotation != null) && marshallerAnnotation.equals(String.valueOf(true));
        if(!containment){
            return !ItemUtil.isHandle(reference);
        }
        return containment;
    }
    
    /**
     * Gives null when the feature carries no annotation with the given source.
     */
    public static String getAnnotation(EStructuralFeature structuralFeature, String sourceAnnotationName, String detailsKey) {
        EAnnotation annotation = structuralFeature.getEAnnotation(sourceAnnotationName);
        if (annotation != null)
        	return annotation.getDetails().get(detailsKey);
        return null;
    }

	/**
	 * Transient and provisional-but-disabled features are skipped even when they hold a value;
	 * otherwise only features that eIsSet reports as set are written.
	 */
	public static boolean shouldBeMarshalled(EObject object, EStructuralFeature feature) {
		if(feature.isTransient())
			return false;
		if(ItemUtil.isProvisionalAndDisabled(feature))
			return false;
		return object.eIsSet(feature);
	}

	/**
	 * A LoggedException wrapper is dropped and its cause encoded instead, with isLogged set so the
	 * top-level message may be swapped for a log reference. The output starts with a fresh UUID
	 * marker, which makes it unlikely that message text contains the terminator the decoder looks
	 * for.
	 */
	public static String encodeExceptions(Throwable exception) {
		String marker = UUID.generate().getUuidValue();
		StringWriter result = new StringWriter(1000);
		PrintWriter output = new PrintWriter(result, true);
		output.println(marker);
		boolean isLogged = false;
		if (exception instanceof LoggedException) {
			exception = exception.getCause();
			isLogged = true;
		}
		encodeExceptions(marker, output, exception, isLogged);
		output.close();
		return result.toString();
	}
	
	private static void encodeExceptions(String marker, PrintWriter output, Throwable exception, boolean isLogged) {
		Class exClass = exception.getClass();
		String className;
		while (true) {
			// Climbs superclasses until a java.lang class is printed, e.g.
			// "com.x.FooException>java.io.IOException>java.lang.Exception"; every Throwable chain
			// reaches java.lang.Throwable, so the loop ends.
			className = exClass.getName();
			output.print(className);
			if (className.startsWith("java.lang."))
				break;
			output.print('>');
			exClass = exClass.getSuperclass();
		}
		output.println();
        // A non-null message is prefixed with '>' so the decoder can tell an empty message (">"
        // then marker) from a null one (marker alone); the marker then closes the message, even if
        // it spans several lines.
        String message = constructExceptionMessage(exception, isLogged);
        if (message != null) {
            output.print('>');
            output.print(message);
        }
		output.println(marker);
		StackTraceElement[] traceElements;
		// When exceptions are not to be serialized in detail, a frame count of zero is written and
		// no frames follow.
		if(shouldAvoidSerializingExceptions())
		{
			traceElements = new StackTraceElement[0];
		}
		else
		{
			traceElements = exception.getStackTrace();
		}
		output.println(traceElements.length);
		for (StackTraceElement element : traceElements) {
			// Each frame is written as class,method,file,line, which the decoder splits on commas.
			output.print(element.getClassName());
			output.print(',');
			output.print(element.getMethodName());
			output.print(',');
			output.print(element.getFileName());
			output.print(',');
			output.print(element.getLineNumber());
			output.println();
		}
		// SQL exceptions follow getNextException instead of getCause, and the SQLState line is
		// always written, empty when the state is null, so the decoder can recognize the SQL case.
		if (exception instanceof java.sql.SQLException) {
			java.sql.SQLException se = (java.sql.SQLException)exception;
			output.print(SQLSTATE);
			if (se.getSQLState() != null)
				output.print(se.getSQLState());
			output.println();
			output.print(ERROR_CODE);
			output.println(se.getErrorCode());
			se = se.getNextException();
			if (se == null)
				return;
			output.println(NEXT);
			encodeExceptions(marker, output, se, false);
			return;
		}
		// Only the outermost exception is treated as logged; nested causes keep their own
		// messages.
		Throwable cause = exception.getCause();
		if (cause == null)
			return;
		output.println(CAUSE);
		encodeExceptions(marker, output, cause, false);
	}

    /**
     * Only a logged top-level exception in the avoid-serialization mode gets a replaced message: a
     * localized note carrying a stack-trace hash as correlation id, with or without the original
     * message.
     */
    private static String constructExceptionMessage(Throwable ex, boolean isLogged)
    {
        if(shouldAvoidSerializingExceptions() && isLogged)
        {
            String correlationId = HashUtil.getStacktraceHash(ex);
            if(ex.getMessage() == null)
                return NLS.bind(Messages.getClientString("MarshallerUtil.DetailsInLogFile1"), correlationId);
            else
                return NLS.bind(Messages.getClientString("MarshallerUtil.DetailsInLogFile2"), ex.getMessage(), correlationId);
        }
        else
        {
            return ex.getMessage();
        }
    }
	
	/**
	 * Null comes back only when the fault string holds no exception after the marker line.
	 */
	public static Throwable decodeFault(Fault fault, ClassLoader classLoader) {
		Throwable throwable = decodeExceptions(fault.getFaultstring(), classLoader);
		if (throwable == null)
			return null;
		EMap<String, EObject> extraData = fault.getExtraData();
		populateExtraData(throwable, extraData);
		return throwable;
	}

	/**
	 * The two checks are independent, so a throwable of both types receives both
	 * "processReportData" and "exceptionData" values.
	 */
	private static void populateExtraData(Throwable throwable, EMap<String, EObject> extraData)
	{
		if (extraData == null || extraData.isEmpty())
			return;
		
		if(throwable instanceof PermissionDeniedException)
		{
			EObject value = extraData.get("processReportData");
			if(value!=null)
			{
				((PermissionDeniedException)throwable).setProcessReportData(value);
			}
		}
		
    	if (throwable instanceof TeamRepositoryException)
    	{
	        EObject value =  extraData.get("exceptionData");
	        if(value!=null)
	        {
	            ((TeamRepositoryException)throwable).setData(value);   
	        }
    	}
	}
	
	public static Throwable decodeExceptions(String encodedException, ClassLoader classLoader) {
		return decodeExceptions(encodedException, classLoader, null);
	}
	
	/**
	 * The local stack is captured once here and appended to every decoded level. A missing marker
	 * line or an IOException from malformed input ends in the RuntimeException thrown by
	 * unparsable.
	 */
	public static Throwable decodeExceptions(String encodedException, ClassLoader classLoader, IStackAdjuster adj) {
		StringReader sr = new StringReader(encodedException);
		LineNumberReader input = new LineNumberReader(sr);
		Throwable throwable = null;
		StackTraceElement[] localStackTrace = new Exception().fillInStackTrace().getStackTrace();
		try {
			String marker = input.readLine();
			if (marker == null)
				unparsable("Unable to read marker", input, encodedException);
			throwable = decodeExceptions(marker, input, classLoader, localStackTrace, adj, encodedException);
		} catch (IOException e) {
			unparsable(null, input, encodedException);
		}
		return throwable;
	}

	/**
	 * Reads one exception and its trailer. SQLState and error code lines are consumed and reading
	 * goes on, a NEXT or CAUSE line recurses and stops the loop, and any other line just stops it.
	 */
	private static Throwable decodeExceptions(String marker, LineNumberReader input, ClassLoader classLoader, StackTraceElement[] localStackTrace, IStackAdjuster adj, String encodedException) throws IOException {
		String typeHierarchy = input.readLine();
		if (typeHierarchy == null)
			return null;
		String message = extractExceptionMessage(marker, input);
		StackTraceElement[] elems = extractStackTrace(input, localStackTrace, adj);
		String SQLState = null;
		int errorCode = 0;
		Throwable cause = null;
		SQLException next = null;
		String line;
		while ((line = input.readLine()) != null) {
			if (line.startsWith(SQLSTATE)) {
				SQLState = line.substring(SQLSTATE.length());
				continue;
			}
			if (line.startsWith(ERROR_CODE)) {
				String tmp = line.substring(ERROR_CODE.length());
				errorCode = Integer.parseInt(tmp);
				continue;
			}
			if (line.startsWith(NEXT)) {
				try {
					// A StackOverflowError while decoding a deep next chain is dropped and leaves
					// next null, whereas for a cause the error itself becomes the cause.
					Throwable tmp = decodeExceptions(marker, input, classLoader, localStackTrace, adj, encodedException);
					next = (SQLException)tmp;
				} catch (StackOverflowError e) {
				}
				// break regardless -- we don't want to read NEXT in multiple times
				break;
			}
			if (line.startsWith(CAUSE)) {
				try {
					cause = decodeExceptions(marker, input, classLoader, localStackTrace, adj, encodedException);
				} catch (StackOverflowError error) {
					cause = error;
				}
				// break regardless -- we don't want to read CAUSE in multiple times
				break;
			}
			break;
		}
		// Non-SQL path: tries each type in the chain in turn. E.g. if com.x.FooException cannot be
		// loaded, java.io.IOException is built with the RemoteExceptionWas text naming
		// FooException and the message; if nothing can be built, a plain Throwable gets that text.
		if (SQLState == null && next == null) {
			String[] typeNames = typeHierarchy.split(">");
			Throwable exception = null;
			String backupMessage = NLS.bind(Messages.getClientString("MarshallerUtil.RemoteExceptionWas"), typeNames[0], message);
			for (int i = 0; i < typeNames.length; i ++) {
				String type = typeNames[i];
				try {
					String exceptionMessage = (i == 0) ? message : backupMessage;
					exception = constructException(type, exceptionMessage, classLoader, elems, cause);
					if (exception != null)
						return exception;
				} catch (ClassNotFoundException e) {
					// ignore, we'll try the next best guess
				}
			}
			exception = new Throwable(backupMessage, cause);
			exception.setStackTrace(elems);
			return exception;
		}
		// SQL exceptions are rebuilt as the nested SQLException class, keeping state, error code
		// and next link but not the original class.
		SQLException se = new SQLException(message, SQLState, errorCode, next);
		se.setStackTrace(elems);
		return se;
	}

	/**
	 * The array holds the remote frames first and the local frames after, e.g. 3 remote and 10
	 * local give 13 elements with indexes 0 to 2 remote; the adjuster is told how many leading
	 * frames are remote.
	 */
	private static StackTraceElement[] extractStackTrace(LineNumberReader input, StackTraceElement[] localStackTrace, IStackAdjuster adj) throws IOException {
		String line = input.readLine();
		if (line == null)
			throw new IOException("Invalid input");
		int numElements = Integer.parseInt(line);
		StackTraceElement[] elems = new StackTraceElement[numElements + localStackTrace.length];
		for (int ndx = 0; ndx < numElements; ndx ++) {
			line = input.readLine();
			if (line == null)
				throw new IOException("Invalid input");
			String[] parts = line.split(",");
			String className = parts[0];
			String methodName = parts[1];
			String fileName = parts[2];
			String lineNumber = parts[3];
			StackTraceElement elem = new StackTraceElement(className, methodName, fileName, Integer.parseInt(lineNumber));
			elems[ndx] = elem;
		}
		for (int ndx = 0; ndx < localStackTrace.length; ndx ++)
			elems[numElements + ndx] = localStackTrace[ndx];
		if (adj != null) {
			elems = adj.adjustFrames(elems, numElements);
		}
		return elems;
	}

	/**
	 * Example: with marker M, lines ">a" and "bM" yield ">a\nb", and dropping the leading '>'
	 * gives "a\nb"; a line that is exactly M with nothing before it yields null.
	 */
	private static String extractExceptionMessage(String marker, LineNumberReader input) throws IOException {
		StringBuilder msg = new StringBuilder();
		while (true) {
			String line = input.readLine();
			if (line == null)
				throw new IOException("Invalid input");
			if (msg.length() > 0)
				msg.append('\n');
			int indexOf = line.indexOf(marker);
			if (indexOf == 0)
				break;
			if (indexOf > 0) {
				msg.append(line, 0, indexOf);
				break;
			}
			msg.append(line);
		}
		if (msg.length() == 0)
			return null;
		msg.deleteCharAt(0);
		return msg.toString();
	}

	/**
	 * Always throws, adding the reader's current line number and the whole encoded text to the
	 * message.
	 */
	private static void unparsable(String msg, LineNumberReader input, String encodedException) {
		if (msg == null) {
			// we ought to have a NLS string for this
			msg = "Unparsable encoded exception";
		}
		msg += "\nAt line " + input.getLineNumber();
		msg += "\nEncoded exception: " + encodedException;
		throw (new RuntimeException(msg));
	}
	

	/**
	 * The class is loaded without being initialized. Constructors are tried as (String,
	 * Throwable), (String), and only for a null message (Throwable) and (); with a message but no
	 * String constructor it returns null so the caller moves on to a supertype that can keep the
	 * message.
	 */
	private static Throwable constructException(String exceptionType, String exceptionMesg, ClassLoader classLoader, StackTraceElement[] elems, Throwable cause) 
		throws ClassNotFoundException {
		
		Class exceptionClass = Class.forName(exceptionType, false, classLoader);
		if (!Throwable.class.isAssignableFrom(exceptionClass))
			return null;
		Throwable result = null;
		
		result = constructException(exceptionClass, new Class[]{String.class, Throwable.class}, new Object[]{exceptionMesg,cause});
		if(result == null){
			result = constructException(exceptionClass, new Class[]{String.class}, new Object[]{exceptionMesg});
			if(result == null){
				if(exceptionMesg != null)
					return null;
				result = constructException(exceptionClass, new Class[]{Throwable.class}, new Object[]{cause});
				if(result == null){
					result = constructException(exceptionClass, new Class[]{}, new Object[]{});
					if(result == null)
						return null;
				}
			}
		}
		
		// Sets the cause when the constructor did not; a RuntimeException from initCause, such as
		// one for a cause set already, is ignored.
		if (cause != result.getCause())
		{
			try {
				result.initCause(cause);
			} catch (RuntimeException e) {
			}
		}

		// An empty trace is not applied, so the object keeps the stack filled in when it was
		// constructed.
		if (elems != null && elems.length > 0)
			result.setStackTrace(elems);

		return result;
	}

	/**
	 * Only public constructors are found, and any reflective failure, including an exception
	 * thrown by the constructor itself, returns null.
	 */
	private static Throwable constructException(Class exceptionClass, Class[] parameterTypes, Object[] parameterValues) {
		Constructor exceptionConstructor = null;;
		Throwable result = null;
		try {
			exceptionConstructor = exceptionClass.getConstructor(parameterTypes);
			result = (Throwable)exceptionConstructor.newInstance(parameterValues);
			return result;
		} catch (SecurityException ex) {
		} catch (NoSuchMethodException ex) {
		} catch (IllegalArgumentException ex) {
		} catch (InstantiationException ex) {
		} catch (IllegalAccessException ex) {
		} catch (InvocationTargetException ex) {
		} catch (RuntimeException ex) {
		}
		return null;
	}
	
	/**
	 * Produces the token followed by "class,method,file,line," for every frame, with null names
	 * written as "unknown"; no message is included.
	 */
	public static String encodeStackTrace(Throwable exception) {
		StringBuffer buffer = new StringBuffer();
		for (StackTraceElement element : exception.getStackTrace()) {
			String encoded = nonNull(element.getClassName()) + ',' + nonNull(element.getMethodName()) 
			               + ',' + nonNull(element.getFileName()) + ',' + element.getLineNumber() + ',';
			buffer.append(encoded);
		}
		return STACK_TRACE_TOKEN + buffer.toString();
	}

	/**
	 * Returns null when the token is absent. Text before the token becomes the message, or
	 * "Undefined Exception" when the token is at the start; frames are read four tokens at a time
	 * and the local call stack is appended.
	 */
	public static Throwable decodeStackTrace(String encodedStackTrace) {
        Throwable stackTraceException = null;
		int stackTraceTextIndex = encodedStackTrace.indexOf(STACK_TRACE_TOKEN);
		String stackTraceText = null;		
		
		if (stackTraceTextIndex != -1){
			stackTraceText = encodedStackTrace.substring(stackTraceTextIndex+STACK_TRACE_TOKEN.length(),encodedStackTrace.length());
			int endMessageIndex = stackTraceTextIndex; 
			String exceptionMesg = "Undefined Exception";
			if (endMessageIndex != 0)
			{
				exceptionMesg = encodedStackTrace.substring(0,endMessageIndex);				
			}	

			ArrayList<StackTraceElement> traceElements = new ArrayList<StackTraceElement>();
			StringTokenizer tokenizer = new StringTokenizer(stackTraceText, ",");
			while (tokenizer.hasMoreTokens()) {
				String className = tokenizer.nextToken();
				String methodName = tokenizer.nextToken();
				String fileName = tokenizer.nextToken();
				String lineNumber = tokenizer.nextToken();
				traceElements.add(new StackTraceElement(className, methodName, fileName, Integer.parseInt(lineNumber)));
			}
							
            stackTraceException = new Throwable(exceptionMesg);

		    Exception e = new Exception();
		    e.fillInStackTrace();
		    StackTraceElement[] elements = e.getStackTrace();
		    List<StackTraceElement> completedTrace = new ArrayList<StackTraceElement>();
		    completedTrace.addAll(traceElements);
		    completedTrace.addAll(Arrays.asList(elements));

			stackTraceException.setStackTrace(completedTrace.toArray(new StackTraceElement[completedTrace.size()]));
			return stackTraceException;
		}
		return stackTraceException;
	}

	private static String nonNull(String s) {
		return (s == null) ? "unknown" : s;
	}

	/**
	 * Keeps state, vendor code and next link in its own fields and overrides the getters to return
	 * them; getCause returns the next exception, so the chain reads like a cause chain.
	 */
	static class SQLException extends java.sql.SQLException {
	
		private static final long serialVersionUID = -6127147898252829787L;
		private final String SQLState;
		private final int vendorCode;
		private final SQLException next;

		public SQLException(String reason, String SQLState, int vendorCode, SQLException next) {
			super(reason);
			// The encoder writes an empty SQLState line when the original state was null, so "" is
			// turned back into null here.
			this.SQLState = "".equals(SQLState) ? null : SQLState;
			this.vendorCode = vendorCode;
			this.next = next;
		}

		public int getErrorCode() {
			return vendorCode;
		}

		public SQLException getNextException() {
			return next;
		}

		public String getSQLState() {
			return SQLState;
		}

		public Throwable getCause() {
			return next;
		}

		public String toString() {
// Same text that toString() gives for a plain java.sql.SQLException
			String msg = getLocalizedMessage();
			String name = "java.sql.SQLException";
			if (msg == null) {
				return name;
			}
			return new StringBuffer(name.length() + 2 + msg.length())
				.append(name)
				.append(": ")
				.append(msg)
				.toString();
		}
	}

	/**
	 * Also checked by constructExceptionMessage, so stack omission and message replacement follow
	 * the same switch.
	 */
	private static boolean shouldAvoidSerializingExceptions() {
		return StackUtil.shouldAvoidSerializingExceptions();
	}
}

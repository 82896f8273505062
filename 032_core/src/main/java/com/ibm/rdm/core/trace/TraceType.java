package com.ibm.rdm.core.trace;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;

public class TraceType {
	/**
	 * ENTERING wraps its arguments in parentheses, for example "(1, x)", rather than the default
	 * spaces.
	 */
	public static final TraceType ENTERING = new TraceType("/debug/methods/entering", "ENTERING") { //$NON-NLS-1$ //$NON-NLS-2$
		@Override
		protected void appendArgsPrefix(StringBuilder builder) {
			builder.append('(');
		}
		@Override
		protected void appendArgsSuffix(StringBuilder builder) {
			builder.append(')');
		}
	};
	public static final TraceType LEAVING = new TraceType("/debug/methods/leaving", "LEAVING"); //$NON-NLS-1$ //$NON-NLS-2$
	public static final TraceType CATCHING = new TraceType("/debug/exceptions/catching", "CATCHING"); //$NON-NLS-1$ //$NON-NLS-2$
	public static final TraceType THROWING = new TraceType("/debug/exceptions/throwing", "THROWING"); //$NON-NLS-1$ //$NON-NLS-2$
	/**
	 * INFO uses the plain "/debug" option, so it can be enabled separately from the method and
	 * exception options.
	 */
	public static final TraceType INFO = new TraceType("/debug", "INFO"); //$NON-NLS-1$ //$NON-NLS-2$
	
	private final String optionName;
	private final String displayName;
	
	/**
	 * Create a new type. The option name is appended to the symbolic name
	 * of the plugin being traced to form the debug option.
	 * 
	 * @param optionName must start with '/'
	 */
	protected TraceType(String optionName, String displayName) {
		this.optionName = optionName;
		this.displayName = displayName;
	}
	
	public String getDisplayName() {
		return displayName;
	}
	
	/**
	 * Add the user data portion of the trace message to the given builder.
	 * Override appendArg to change how individual data elements are captured.
	 * 
	 * @param builder
	 * @param args
	 */
	public void captureArgs(StringBuilder builder, Object ... args) {
		// A null array writes nothing, not even a prefix. An empty array writes only the prefix
		// and the suffix.
		if (args != null) {
			appendArgsPrefix(builder);
			for (int i = 0; i < args.length; i++) {
				appendArg(builder, args[i]);
				// A separator goes only between arguments, never after the last one.
				if (i < args.length - 1) {
					appendArgSeparator(builder);
				}
			}
			appendArgsSuffix(builder);
		}
	}

	protected void appendArgsPrefix(StringBuilder builder) {
		builder.append(' ');
	}
	
	protected void appendArgSeparator(StringBuilder builder) {
		builder.append(", "); //$NON-NLS-1$
	}
	
	protected void appendArgsSuffix(StringBuilder builder) {
		builder.append(' ');
	}
	
	protected void appendArg(StringBuilder builder, Object arg) {
		builder.append(arg);
	}
	
	public boolean isEnabled(Plugin plugin) {
		if (!plugin.isDebugging())
			return false;
		// Tracing requires both the plugin to be in debug mode and the option "<symbolic
		// name><optionName>" to be exactly "true". For a bundle "a.b", INFO reads the option
		// "a.b/debug".
		return "true".equals(Platform.getDebugOption(plugin.getBundle().getSymbolicName() + optionName)); //$NON-NLS-1$
	}
}

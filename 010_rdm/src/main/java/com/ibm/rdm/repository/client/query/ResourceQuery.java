package com.ibm.rdm.repository.client.query;

import com.ibm.rdm.repository.client.Folder;

/**
 * An XQuery over the repository's resources, and the conditions on their common properties.
 */
public class ResourceQuery extends XQuery {

	public ResourceQuery() {
		super();
		// Registers the navigation namespace that the nav:parent condition uses.
		addNamespace(NavigationQuery.nav_namspace);
	}

	/**
	 * The resource's format (dc:format); set the wanted types with is or isNot.
	 */
	public static QueryParameter<String> newMimeTypesParameter() {
		return new XStringParameter(XQuery.dc_namespace_var + ":format") { //$NON-NLS-1$
			protected String getUriParamName() {
				return "format"; //$NON-NLS-1$
			}
		};
	}

	/**
	 * The resource's format (dc:format) as a condition a URI query can carry, for queries whose
	 * conditions are all of that kind (e.g. navigation queries sent as URI queries).
	 */
	public static QueryParameter<String> newOptimizedMimeTypesParameter() {
		return newMimeTypesParameter();
	}

	/**
	 * The resource's name, matched against patterns in which '*' stands for any text.
	 * 
	 * @param contains true when a pattern may match any part of the name, false when it must
	 *        match the whole name
	 * @param ignoreCase true to match without regard to case
	 */
	public static QueryParameter<String> newNameParameter(boolean contains, boolean ignoreCase) {
		return new NameParameter(contains, ignoreCase);
	}

	/**
	 * The folder that holds the resource (nav:parent); set the folders with is or isNot.
	 */
	public static QueryParameter<Folder> newResourcePathParameter() {
		return new QueryParameter<Folder>("nav:parent") { //$NON-NLS-1$
			protected String valueToString(Folder folder) {
				// The folder is matched by its URL in text form.
				return String.valueOf(folder.getURL());
			}

			protected String getUriParamName() {
				return NavigationQuery.navigation + "parent"; //$NON-NLS-1$
			}
		};
	}

	/**
	 * Name patterns are matched in the XQuery with fn:matches, so a query holding one is never
	 * sent as a URI query.
	 */
	static class NameParameter extends QueryParameter<String> {

		private final boolean contains;
		private final boolean ignoreCase;

		NameParameter(boolean contains, boolean ignoreCase) {
			super("*:name"); //$NON-NLS-1$
			this.contains = contains;
			this.ignoreCase = ignoreCase;
		}

		public boolean canExecuteUriQuery() {
			return false;
		}

		/**
		 * The regular expression for a pattern: its text taken literally, '*' as any text, anchored
		 * at both ends unless the pattern may match a part of the name.
		 */
		String toRegularExpression(String pattern) {
			// Only '*' is a wildcard. Every other regex metacharacter, '?' included, is escaped to
			// stand for itself. For example, "Req*.doc" with contains false gives ^Req.*\.doc$.
			StringBuilder regex = new StringBuilder();
			if (!contains) {
				regex.append('^');
			}
			for (char c : pattern.toCharArray()) {
				if (c == '*') {
					regex.append(".*"); //$NON-NLS-1$
				} else if ("\\^$.|?+()[]{}-".indexOf(c) >= 0) { //$NON-NLS-1$
					regex.append('\\').append(c);
				} else {
					regex.append(c);
				}
			}
			if (!contains) {
				regex.append('$');
			}
			return regex.toString();
		}

		protected String evaluateXQuery() {
			StringBuilder sb = new StringBuilder();
			if (values != null) {
				for (String value : values) {
					// Null patterns are skipped rather than matched.
					if (value == null) {
						continue;
					}
					if (sb.length() > 0) {
						sb.append(" or "); //$NON-NLS-1$
					}
					// Several patterns are joined with "or", so a name matching any one of them
					// passes.
					sb.append("fn:matches(").append(getXQueryPath()).append(", ") //$NON-NLS-1$ //$NON-NLS-2$
							.append(toXQueryValue(toRegularExpression(value)));
					if (ignoreCase) {
						sb.append(", \"i\""); //$NON-NLS-1$
					}
					sb.append(')');
				}
			}
			// With no usable pattern the condition is fn:true(), so every name passes. Excluded,
			// it becomes not(fn:true()) and nothing passes.
			String condition = sb.length() == 0 ? "fn:true()" : "(" + sb + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			return exclude ? "not(" + condition + ")" : condition; //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
}

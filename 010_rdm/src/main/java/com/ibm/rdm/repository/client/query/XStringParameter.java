package com.ibm.rdm.repository.client.query;

import com.ibm.rdm.repository.client.Project;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A string condition written as an XPath step below the index variable, e.g. "nav:parent" or
 * "@rdf:about".
 */
public class XStringParameter extends QueryParameter<String> {

	/**
	 * True by default, so values go in as quoted strings.
	 */
	private boolean isValueInParen = true;

	private String variable = XQuery.x_default_variable;

	public XStringParameter(String id) {
		super(id);
	}

	/**
	 * The XQuery variable whose resource the condition is on, e.g. "$bookmark"; $index unless set.
	 */
	public void setVariable(String variable) {
		this.variable = variable;
	}

	public String getVariable() {
		return variable;
	}

	protected String getXQueryPath() {
		// For example, "$bookmark/dc:creator" after setVariable("$bookmark").
		return variable + '/' + id;
	}

	/**
	 * With false the values are written as they are (e.g. XQuery variables) instead of as quoted
	 * strings.
	 */
	public void setIsValueInParen(boolean isValueInParen) {
		this.isValueInParen = isValueInParen;
	}

	protected String toXQueryValue(String value) {
		return isValueInParen ? super.toXQueryValue(value) : value;
	}

	public static XStringParameter newArchivedParameter(boolean archived) {
		return new ArchivedParameter(archived);
	}

	/**
	 * Resources owned by the team of the project.
	 */
	public static XStringParameter newResourceOwningTeamParameter(Project project) {
		XStringParameter parameter = new XStringParameter("prop:owning-team/@rdf:resource") { //$NON-NLS-1$
			protected String getUriParamName() {
				return "owning-team"; //$NON-NLS-1$
			}
		};
		// Only the path part of the project URL is compared, without scheme, host or query.
		parameter.is(project.getURL().getPath());
		return parameter;
	}

	/**
	 * Resources created by the user with this id.
	 */
	public static XStringParameter newResourceCreatedByParameter(String userId) {
		XStringParameter parameter = new XStringParameter("dc:creator") { //$NON-NLS-1$
			protected String getUriParamName() {
				return "creator"; //$NON-NLS-1$
			}
		};
		parameter.is(userId);
		return parameter;
	}

	/**
	 * Resources that are part of the collection at this URL.
	 */
	public static XStringParameter newResourceCollectionParameter(String collectionUrl) {
		XStringParameter parameter = new XStringParameter("prop:collection/@rdf:resource") { //$NON-NLS-1$
			protected String getUriParamName() {
				return "collection"; //$NON-NLS-1$
			}
		};
		parameter.is(collectionUrl);
		return parameter;
	}

	/**
	 * The archived flag of a resource; it is not sent with URI queries, which return no archived
	 * resources.
	 */
	public static class ArchivedParameter extends XStringParameter {
		public ArchivedParameter(boolean archived) {
			super("prop:archived"); //$NON-NLS-1$
			is(Boolean.toString(archived));
		}

		protected String getXQueryPath() {
			// The "//" step finds prop:archived at any depth below the variable, not only as a
			// direct child. The value is "true" or "false".
			return getVariable() + "//prop:archived"; //$NON-NLS-1$
		}
	}

	/**
	 * One resource, by URL.
	 */
	public static class ResourceUrlStringParameter extends XStringParameter {
		private String url;

		public ResourceUrlStringParameter(String url) {
			super("@rdf:about"); //$NON-NLS-1$
			// The URL is kept so that getUrl hands it back as given.
			this.url = url;
			is(url);
		}

		public String getUrl() {
			return url;
		}

		protected String getUriParamName() {
			return "resource"; //$NON-NLS-1$
		}
	}

	/**
	 * Several resources, by URL, sent as one URI parameter.
	 */
	public static class MultiResourceUrlStringParameter extends XStringParameter {
		private List<String> urls = new ArrayList<String>();

		public MultiResourceUrlStringParameter(String url) {
			super("@rdf:about"); //$NON-NLS-1$
			addUrl(url);
		}

		public void addUrl(String url) {
			urls.add(url);
			// Each add resets the values to the full list, so the values always match urls in
			// order.
			is(urls.toArray(new String[urls.size()]));
		}

		public List<String> getUrls() {
			// A read-only view. Use addUrl to add a URL, so the values stay in step.
			return Collections.unmodifiableList(urls);
		}

		protected String getUriParamName() {
			return "resource"; //$NON-NLS-1$
		}
	}
}

/*
 * Carries one page of query results along with paging links, offsets, a total count and flags for
 * timeout, partial and capped results. getPrettyQueryString pulls the "query" parameter out of
 * queryUrl, URL-decodes it and reformats it by parsing it with Jena's QueryFactory. toString
 * combines that query, the last-indexed timestamp and the fields into one debug string.
 * ToStringResults renders the results as a fixed-width text table with one column per binding
 * name, led by the result index.
 */
package com.ibm.rdm.fronting.server.common.query;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.base.Splitter;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;
import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.query.QueryFactory;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QueryResults implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private String queryUrl;

	private String firstPageUrl;
	private String previousPageUrl;
	private String nextPageUrl;
	private String lastPageUrl;
	
	private String id;
	
	private String title;
	/**
	 * Defaults to -1 until setTotalResults is called, and toString prints it as stored.
	 */
	private int totalResults = -1;
	private boolean isTimeoutReached = false;
	private boolean isPartialResult = false;
	private String reason;
	private String lastIndexedResourceTimeStamp;
	private boolean offsetPaging;
	private Long offset;
	private Long nextOffset;
	private Long prevOffset;
	private boolean isMaxLinksResults = false;
	
	private List<Result> results;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getQueryUrl() {
		return queryUrl;
	}

	public List<Result> getResults() {
		return results;
	}

	public void setQueryUrl(String queryUrl) {
		this.queryUrl = queryUrl;
	}

	public void setResults(List<Result> results) {
		this.results = results;
	}

	public void setFirstPageUrl(String nextPageUrl) {
		this.firstPageUrl = nextPageUrl;
	}

	public String getFirstPageUrl() {
		return firstPageUrl;
	}
	
	public String getPreviousPageUrl() {
		return previousPageUrl;
	}
	
	public void setPreviousPageUrl(String previousPageUrl) {
		this.previousPageUrl = previousPageUrl;
	}

	public void setNextPageUrl(String nextPageUrl) {
		this.nextPageUrl = nextPageUrl;
	}

	public String getNextPageUrl() {
		return nextPageUrl;
	}
	
	public void setLastPageUrl(String lastPageUrl) {
		this.lastPageUrl = lastPageUrl;
	}

	public String getLastPageUrl() {
		return lastPageUrl;
	}
	
	public String getTitle() {
	    return title;
    }

	public void setTitle(String title) {
	    this.title = title;
    }

	public int getTotalResults() {
		return totalResults;
	}

	public void setTotalResults(int totalResults) {
		this.totalResults = totalResults;
	}

	public boolean getTimeoutReached() {
		return isTimeoutReached;
	}

	public void setTimeoutReached(boolean isTimeoutReached) {
		this.isTimeoutReached = isTimeoutReached;
	}

	public boolean getPartialResult() {
		return isPartialResult;
	}

	public void setPartialResult(boolean isPartialResult) {
		this.isPartialResult = isPartialResult;
	}
	
	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}
	
	public String getLastIndexedResourceTimeStamp() {
		return lastIndexedResourceTimeStamp;
	}
	
	public void setLastIndexedResourceTimeStamp(String lastIndexedResourceTimeStamp) {
		this.lastIndexedResourceTimeStamp = lastIndexedResourceTimeStamp;
	}

	public void setOffsetPaging(boolean offsetPaging) {
		this.offsetPaging = offsetPaging;
	}
	
	public boolean isOffsetPaging() {
		return offsetPaging;
	}

	public void setOffset(Long offset) {
		this.offset = offset;
	}
	
	public Long getOffset() {
		return offset;
	}

	public void setNextOffset(Long offset) {
		this.nextOffset = offset;
	}
	
	public Long getNextOffset() {
		return nextOffset;
	}
	public void setPrevOffset(Long offset) {
		this.prevOffset = offset;
	}
	
	public Long getPrevOffset() {
		return prevOffset;
	}
	
	public String getPrettyQueryString() {
		String q=null;
		try {
			// Group 7 captures the text after '?' and up to '#'.
			Pattern parser = Pattern.compile("^(([^:/?#]+):)?(//([^/?#]*))?([^?#]*)(\\?([^#]*))?(#(.*))?");
			// The "&amp;" entity is unescaped first so that the splitter below sees plain '&'
			// separators.
			q = queryUrl.replaceAll("&amp;","&");
			Matcher matcher = parser.matcher(q);
			if (!matcher.find()) return null;
			String queryString = matcher.group(7);
			Map<String,String> map = Splitter.on("&").withKeyValueSeparator("=").split(queryString);
			q=map.get("query");
			if (q == null) return null;
			q = URLDecoder.decode(q, "UTF-8");
			// Parsing the query and printing it back gives Jena's own indented layout; text that
			// is not valid SPARQL throws here.
			Query query = QueryFactory.create(q);
			return query.toString();
		} catch (Exception e) {
			return null;
		}
	}

	public boolean isMaxLinksResults() {
	    return isMaxLinksResults;
    }

	public void setMaxLinksResults(boolean isMaxLinksResults) {
	    this.isMaxLinksResults=isMaxLinksResults;
    }

	@Override
	public String toString() {
		StringBuilder rendered = new StringBuilder();
		rendered.append("totalResults=");
		rendered.append(totalResults);
		rendered.append("\n");
		rendered.append(ToStringResults(results));
		String prettyQuery=null;
		// When the pretty form is available, it is followed by the fully decoded URL. Otherwise
		// only the "Query:" header and a newline appear.
		if (queryUrl != null) {
			rendered.append("Query:\n");
			prettyQuery=getPrettyQueryString();
			if (prettyQuery != null) {
				rendered.append(prettyQuery);
				try {
					rendered.append(URLDecoder.decode(queryUrl, "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					// UTF-8 is always supported
				}
			}
			rendered.append("\n");
		}
		if (lastIndexedResourceTimeStamp != null) {
			rendered.append("lastIndexed=");
			rendered.append(lastIndexedResourceTimeStamp);
			rendered.append("\n");
		}
		
		// Yields "QueryResults{<table and query text>, title=..., firstp=..., ...}", with the
		// table block as an unnamed first value.
		return Objects.toStringHelper(this)
		        .addValue(rendered.toString())
		        .add("title", title)
		        .add("firstp", firstPageUrl)
		        .add("lastp", lastPageUrl)
		        .add("nextp", nextPageUrl)
		        .add("prevp", previousPageUrl)
		        .add("partial", isPartialResult)
		        .add("reason", reason)
				.add("offsetPaging", offsetPaging)
				.add("offset", offset)
				.add("nextOffset", nextOffset)
				.add("prevOffset", prevOffset)
				.add("isMaxLinksResults", isMaxLinksResults)
								.toString();
	}

	/**
	 * results must not be null, because isEmpty is called on it directly. An empty list yields an
	 * empty buffer with no header.
	 */
	public static StringBuffer ToStringResults(final List<Result> results) {
		String bindingHeader = null;
		Iterable<String> bindingsValues = null;
		if (!results.isEmpty()) {
			// The columns are the union of binding names across all results, so a result that
			// lacks a name shows "<null>" in that column.
			Set<String> columnNames = Sets.newHashSet();
			for (Result r : results)
				Iterables.addAll(columnNames, Iterables.transform(r.getBindings(), new Function<Binding, String>() {
					@Override
					public String apply(Binding input) {
						return input.getName();
					}
				}));
			
			// Names are sorted alphabetically, then "<result>" is put in front for the index
			// column. Each value row is therefore one shorter than this list, which is why widths
			// read row.get(i-1).
			final List<String> sortedColumnNAmes = Ordering.natural().sortedCopy(columnNames);
			sortedColumnNAmes.add(0, "<result>");
			
			// Rows are ordered by getIndex, whatever order the caller passed in.
			final List<Result> sortedCopy = Ordering.natural().onResultOf(new Function<Result, Comparable<Integer>>() {
				@Override
				public Comparable<Integer> apply(Result result) {
					return result.getIndex();
				}

			}).sortedCopy(results);
		
			// Lists.transform returns a lazy view, so this function and the cleanup below run
			// again each time a row is read, once in the width pass and once in the final join.
			List<List<String>> bindingsValuesList = Lists.transform(sortedCopy, new Function<Result, List<String>>() {
				@Override
				public List<String> apply(Result result) {
					List<String> values = Lists.newArrayList();
					for (String column : sortedColumnNAmes) {
						if ("<result>".equals(column))
							continue;
						Binding binding = result.getBindingByName(column);
						if (binding == null)
							values.add("<null>");
						else if (binding.getBindingType() == Binding.BINDING_TYPE.BNODE)
							values.add(binding.getBnode());
						else if (binding.getBindingType() == Binding.BINDING_TYPE.LITERAL)
							values.add(binding.getLiteral().getContent());
						else if (binding.getBindingType() == Binding.BINDING_TYPE.URI)
							values.add(binding.getUri());
					}
					return values;
				}
			});

			bindingsValuesList = Lists.transform(bindingsValuesList, new Function<List<String>, List<String>>() {
				@Override
				public List<String> apply(List<String> fromList) {
					return Lists.transform(fromList, new Function<String, String>() {
						@Override
						public String apply(String string) {
							if (string == null)
								return  null;
							
							// Runs of tabs and newlines collapse to one space so that each row
							// stays on one line. A 1500-character literal is cut to 1024
							// characters plus "...", giving 1027.
							string = string.replaceAll("(\\t|\\r?\\n)+", " ");
							if (string.length() > 1024) 
								return string.substring(0, 1024) + "...";
							return string;
						}
					});
				}
			});

			int ncols = Iterables.size(sortedColumnNAmes);
			List<Integer> maxWidth = Lists.newArrayList();
			// Column 0 is as wide as the longest index or "<result>", whichever is longer. For
			// example, indexes up to 12345 give max(5, 8) = 8.
			for (int i = 0; i < ncols; i++) {
				if (i==0) {
					int max=0;
					for (Result r : results) {
						max = Math.max(max, Integer.toString(r.getIndex()).length());
					}
					max=Math.max(max, "<result>".length());
					maxWidth.add(max);
				} else {
					int max=0;
					for (List<String> row : bindingsValuesList) {
						String col = row.get(i-1);
						max = Math.max(max, col.length());
					}
					// A column is never narrower than its header name.
					max = Math.max(max, Iterables.get(sortedColumnNAmes, i).length());
					maxWidth.add(max);
				}
			}
			
			// This builds a format such as "%8s | %5s | %12s". Each %Ns pads on the left, so cells
			// are right-aligned.
			StringBuffer template = new StringBuffer();
			for (int i=0;i<maxWidth.size();i++) {
				int integer = maxWidth.get(i);
				template.append("%");
				template.append(integer);
				template.append("s");
				if (i<maxWidth.size()-1) {
					template.append(" | ");
				}
			}
			final String t = template.toString();
			bindingHeader = String.format(t, Iterables.toArray(sortedColumnNAmes, Object.class));
			// The same widths with " | " replaced by "-+-" are filled with dash strings to form
			// the underline, for example "--------+-----".
			String tt = template.toString().replaceAll(" \\| ", "-+-");
			bindingHeader = new StringBuilder(bindingHeader).append("\n").append(String.format(tt, Iterables.toArray(Lists.transform(maxWidth, new Function<Integer, String>() {
				@Override
				public String apply(Integer i) {
					StringBuilder b = new StringBuilder(i);
					for(int j=0;j<i;j++) b.append("-");
					return b.toString();
				}

			}), Object.class))).toString();
			
			 // rows are in sorted order, so the index column must follow the same order
			 bindingsValues = Lists.transform(bindingsValuesList, new Function<List<String>, String>() {
					// The counter pairs the n-th row with the n-th sorted result for its index
					// cell. This holds because the view is read once, front to back, by the Joiner
					// below.
					int i=0;
					@Override
					public String apply(List<String> list) {
						int index = sortedCopy.get(i++).getIndex();
						return String.format(t,Iterables.toArray(Iterables.concat(Collections.singleton(Integer.toString(index)), list),  Object.class));
					}
				});
		
		}
		
		// The output is the header line, the dash line, then one line per result, each ending in a
		// newline.
		StringBuffer rendered = new StringBuffer();
		if (bindingHeader != null) {
			rendered.append(bindingHeader);
			rendered.append("\n");
			if (bindingsValues != null) {
				rendered.append(Joiner.on("\n").join(bindingsValues));
				rendered.append("\n");
			}
		}
		return rendered;
	}

	
}

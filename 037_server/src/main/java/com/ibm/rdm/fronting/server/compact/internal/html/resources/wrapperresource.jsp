<%@ page session="false" contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
	import="com.ibm.rdm.fronting.server.compact.internal.info.ICompactResourceInfo"%><%!
	// the compact rendering (hover) of a resource: its title, identifier, description and who
	// changed it last when
	// (no string concatenation here: the page compiler reads the class file it compiles)
	private static String escape(String text) {
		if (text == null) {
			return "";
		}
		StringBuilder escaped = new StringBuilder();
		for (char c : text.toCharArray()) {
			switch (c) {
			case '<': escaped.append("&lt;"); break;
			case '>': escaped.append("&gt;"); break;
			case '&': escaped.append("&amp;"); break;
			case '"': escaped.append("&quot;"); break;
			default: escaped.append(c);
			}
		}
		return escaped.toString();
	}
%><%
	ICompactResourceInfo info = (ICompactResourceInfo) request.getAttribute("resource");
%><html>
<head>
<title><%= escape(info.getTitle()) %></title>
</head>
<body>
<div class="compact-rendering">
<h1><%= escape(info.getTitle()) %></h1>
<p class="identifier"><%= escape(info.getId()) %></p>
<p class="description"><%= escape(info.getDescription()) %></p>
<% if (info.getModified() != null) { %>
<p class="modified"><%= escape(info.getContributor()) %> <%= escape(String.valueOf(info.getModified())) %></p>
<% } %>
</div>
</body>
</html>

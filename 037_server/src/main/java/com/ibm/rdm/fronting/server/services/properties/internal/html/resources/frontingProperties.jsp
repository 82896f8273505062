<%@ page session="false" contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
	import="com.ibm.rdm.fronting.server.services.properties.internal.PropertiesConfigInfo,com.ibm.rdm.fronting.server.services.properties.internal.PropertiesFeedInfo"%><%!
	// the page of the properties service: the server's properties, those set in fronting.properties
	// first; "Update" changes the values in this run, "Save" writes them to fronting.properties too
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
	PropertiesFeedInfo feedInfo = (PropertiesFeedInfo) request.getAttribute("propertiesFeedInfo");
	String query = Boolean.TRUE.equals(request.getAttribute("isOverride")) ? "?override" : "";
%><html>
<head>
<title>Server properties</title>
</head>
<body>
<h1>Server properties</h1>
<form method="post" action="<%= escape((String) request.getAttribute("configUrl")) %><%= query %>">
<table border="1" cellpadding="3">
<tr><th>Property</th><th>Value</th></tr>
<% for (PropertiesConfigInfo info : feedInfo.getPropertiesConfigInfos()) { %>
<tr>
<td><% if (info.isCurrentlySet()) { %><b><%= escape(info.getPropertyName()) %></b><% } else { %><%= escape(info.getPropertyName()) %><% } %></td>
<% if (info.isReadOnly()) { %>
<td><%= escape(info.getPropertyValue()) %></td>
<% } else { %>
<td><input type="text" size="80" name="<%= escape(info.getPropertyName()) %>" value="<%= escape(info.getPropertyValue()) %>"/></td>
<% } %>
</tr>
<% } %>
</table>
<p><input type="submit" name="updateProp" value="Update"/> <input type="submit" name="updateProp" value="Save"/></p>
</form>
<h2>New property</h2>
<form method="post" action="<%= escape((String) request.getAttribute("configUrl")) %><%= query %>">
<p>Name <input type="text" size="60" name="NewProp"/> Value <input type="text" size="60" name="NewValue"/>
<input type="submit" name="updateProp" value="Save"/></p>
</form>
</body>
</html>

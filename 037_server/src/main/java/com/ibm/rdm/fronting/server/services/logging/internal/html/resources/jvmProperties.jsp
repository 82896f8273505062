<%@ page session="false" contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
	import="java.util.Map,java.util.TreeMap"%><%!
	// the JVM's system properties, by name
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
%><html>
<head>
<title>JVM properties</title>
</head>
<body>
<h1>JVM properties</h1>
<table border="1" cellpadding="3">
<tr><th>Property</th><th>Value</th></tr>
<% for (Map.Entry<Object, Object> property : new TreeMap<Object, Object>(System.getProperties()).entrySet()) { %>
<tr><td><%= escape(String.valueOf(property.getKey())) %></td><td><%= escape(String.valueOf(property.getValue())) %></td></tr>
<% } %>
</table>
</body>
</html>

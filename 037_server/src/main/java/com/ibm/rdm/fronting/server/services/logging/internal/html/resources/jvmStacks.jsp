<%@ page session="false" contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
	import="java.util.Map"%><%!
	// the JVM's threads, each with its state and stack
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
<title>JVM threads</title>
</head>
<body>
<h1>JVM threads</h1>
<% for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) { %>
<h2><%= escape(thread.getKey().getName()) %> (<%= thread.getKey().getState() %>)</h2>
<pre>
<% for (StackTraceElement element : thread.getValue()) { %>	at <%= escape(String.valueOf(element)) %>
<% } %></pre>
<% } %>
</body>
</html>

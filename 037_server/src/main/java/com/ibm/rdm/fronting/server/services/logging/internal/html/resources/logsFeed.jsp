<%@ page session="false" contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
	import="java.util.List,com.ibm.rdm.fronting.server.services.logging.internal.LogFeedInfo,com.ibm.rdm.fronting.server.services.logging.internal.LogFileInfo"%><%!
	// the page of the logs service: the log files by folder, each a link to its content, and the
	// links to the loggers' configuration and to the JVM's properties and threads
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
	LogFeedInfo logFeedInfo = (LogFeedInfo) request.getAttribute("logFeedInfo");
%><html>
<head>
<title>Logs</title>
</head>
<body>
<h1>Logs</h1>
<p><a href="<%= escape((String) request.getAttribute("configUrl")) %>">Loggers</a>
| <a href="<%= escape((String) request.getAttribute("jvmPropertiesUrl")) %>?view=properties">JVM properties</a>
| <a href="<%= escape((String) request.getAttribute("jvmPropertiesUrl")) %>?view=stacktraces">JVM threads</a></p>
<% for (String folder : logFeedInfo.getLogFilesByDir().keySet()) { %>
<h2><%= escape(folder) %></h2>
<table border="1" cellpadding="3">
<tr><th>File</th><th>Size</th><th>Last modified</th></tr>
<% for (LogFileInfo logFile : logFeedInfo.getLogFilesByDir().get(folder)) { %>
<tr><td><a href="<%= escape(String.valueOf(logFile.getAssociatedUrl())) %>"><%= escape(logFile.getFile().getName()) %></a></td>
<td><%= logFile.getFile().length() %></td><td><%= escape(logFile.getLastModified()) %></td></tr>
<% } %>
</table>
<% } %>
</body>
</html>

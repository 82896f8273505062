<%@ page session="false" contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
	import="com.ibm.rdm.fronting.server.services.logging.internal.LogConfigViewInfo,com.ibm.rdm.fronting.server.services.logging.internal.LoggerViewInfo"%><%!
	// the loggers' configuration page of the logs service: a name filter, and per logger its
	// level, its parent and the links that set another level (the view info writes them)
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
	LogConfigViewInfo info = (LogConfigViewInfo) request.getAttribute("logConfigViewInfo");
	String filter = info.getParams().getLogNameFilter();
%><html>
<head>
<title>Loggers</title>
</head>
<body>
<h1>Loggers</h1>
<p><a href="<%= escape(info.getLogFeedUrl()) %>">Logs</a></p>
<form method="get" action="">
<p>Logger name <select name="logNameFilterType">
<option value="<%= escape(LogConfigViewInfo.containsFilter) %>"><%= escape(LogConfigViewInfo.containsFilter) %></option>
<option value="<%= escape(LogConfigViewInfo.beginsWithFilter) %>"><%= escape(LogConfigViewInfo.beginsWithFilter) %></option>
</select> <input type="text" name="logNameFilter" value="<%= escape(filter) %>"/> <input type="submit" value="Filter"/></p>
</form>
<table border="1" cellpadding="3">
<tr><th>Logger</th><th>Level</th><th>Parent</th><th>Set the level</th></tr>
<% for (LoggerViewInfo logger : info.getLoggerViewInfo()) { %>
<tr><td><%= escape(logger.getLoggerName()) %></td><td><%= escape(logger.getCurrentLogLevel()) %></td>
<td><%= escape(logger.getLoggerParent()) %></td><td><%= logger.getLogLevelContent() %></td></tr>
<% } %>
</table>
</body>
</html>

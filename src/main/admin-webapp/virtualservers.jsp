<%@ include file="WEB-INF/dispatch.jspf" %><%@ include file="WEB-INF/header.jspf" %>
<%@ page import="com.bridelin.common.api.VirtualServer" %>
<h2>Virtual servers</h2>
<ul><% VirtualServer[] vs = VirtualServer.findVirtualServers(); for (int i = 0; i < vs.length; i++) { %><li><%= h(vs[i].getName()) %></li><% } %></ul>
<% String[][] forms = {
     {"AddVirtualServer", "name", "host", "port", "protocol"},
     {"AddNetworkAddress", "name", "host", "port", "protocol"},
     {"DeleteNetworkAddress", "name", "host", "port", "protocol"},
     {"SetPrimaryNetworkAddress", "name", "host", "port", "protocol"},
     {"AddLanguage", "name"}, {"DeleteLanguage", "name"},
     {"AddTimezone", "name", "OFFSET", "DST", "STARTMONTH", "STARTDAY", "STARTDOW", "STARTTIME", "ENDMONTH", "ENDDAY", "ENDDOW", "ENDTIME", "BUILTIN", "JAVAVERSION"},
     {"DeleteTimezone", "name"},
     {"AddServerGroup", "name"}, {"DeleteServerGroup", "name"} };
   for (int f = 0; f < forms.length; f++) { %>
<form method="post" action="virtualservers.jsp"><b><%= forms[f][0] %></b>
<input type="hidden" name="action" value="<%= forms[f][0] %>"/><input type="hidden" name="target" value="virtualservers.jsp"/>
<% for (int i = 1; i < forms[f].length; i++) { %> <%= forms[f][i] %> <input name="<%= forms[f][i] %>" size="12" value="<%= "name".equals(forms[f][i]) ? p(request, "name") : "" %>"/><% } %>
<input type="submit" value="OK"/></form>
<% } %>
<p>protocol: 0 = http, 1 = https, 2 = smb</p>
</body></html>

<%@ include file="WEB-INF/dispatch.jspf" %><%@ include file="WEB-INF/header.jspf" %>
<h2>Global groups</h2>
<p>Group (principal ID): <%= p(request, "principalid") %></p>
<% String[][] forms = {
     {"AddGlobalGroup", "name", "vserver", "description", "numusers", "username0", "uservserver0"},
     {"ModifyGlobalGroup", "principalid", "name", "newdescription"},
     {"AddUsersToGlobalGroup", "principalid", "name", "numusers", "username0", "uservserver0"},
     {"DeleteSingleUserFromGlobalGroup", "principalid", "name", "username", "uservserver"},
     {"DeleteGlobalGroup", "principalid"} };
   for (int f = 0; f < forms.length; f++) { %>
<form method="post" action="creategroup.jsp"><b><%= forms[f][0] %></b>
<input type="hidden" name="action" value="<%= forms[f][0] %>"/><input type="hidden" name="target" value="creategroup.jsp"/>
<% for (int i = 1; i < forms[f].length; i++) { String n = forms[f][i]; %> <%= n %> <input name="<%= n %>" size="12" value="<%= "principalid".equals(n) ? p(request, "principalid") : ("numusers".equals(n) ? "1" : "") %>"/><% } %>
<input type="submit" value="OK"/></form>
<% } %>
</body></html>

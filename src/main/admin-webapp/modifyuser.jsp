<%@ include file="WEB-INF/dispatch.jspf" %><%@ include file="WEB-INF/header.jspf" %>
<h2>Users</h2>
<p>User (principal ID): <%= p(request, "name") %></p>
<% String[][] forms = {
     {"AddUser", "name", "userlocation", "password", "password2", "fullname", "email", "homedir", "homevserver", "newUserTemplate", "language", "timezone", "dateformat"},
     {"ModifyUser", "name", "password", "password2", "fullname", "email", "language", "timezone", "dateformat"},
     {"ModifyUserName", "name", "newusername", "newhomedir", "newhomevserver", "createnewhome", "movecontent", "deleteoldhome"},
     {"ModifyUserHomeDir", "name", "newhomedir", "newhomevserver", "createnewhome", "movecontent", "deleteoldhome"},
     {"DeleteUser", "name"} };
   for (int f = 0; f < forms.length; f++) { %>
<form method="post" action="modifyuser.jsp"><b><%= forms[f][0] %></b>
<input type="hidden" name="action" value="<%= forms[f][0] %>"/><input type="hidden" name="target" value="modifyuser.jsp"/>
<% for (int i = 1; i < forms[f].length; i++) { String n = forms[f][i];
     if (n.startsWith("password")) { %> <%= n %> <input type="password" name="<%= n %>" size="10"/><%
     } else if (n.equals("createnewhome") || n.equals("movecontent") || n.equals("deleteoldhome")) { %> <%= n %> <input type="checkbox" name="<%= n %>" value="T"/><%
     } else { %> <%= n %> <input name="<%= n %>" size="12" value="<%= "name".equals(n) ? p(request, "name") : "" %>"/><% } } %>
<input type="submit" value="OK"/></form>
<% } %>
<p>newUserTemplate: **createHomeDir** creates the home directory, **dontCreateHomeDir** only looks it up, any other value names a new user template.</p>
</body></html>

<%@ include file="WEB-INF/dispatch.jspf" %><%@ include file="WEB-INF/header.jspf" %>
<%@ page import="com.bridelin.storageServer.admin.ParameterData,com.bridelin.storageServer.admin.api.AdminUtil,com.bridelin.storageServer.admin.api.Parameter,com.bridelin.storageServer.admin.api.ServerGroup,com.bridelin.security.api.Context,java.util.Vector" %>
<% String sg = request.getParameter("name"); if (sg == null || sg.length() == 0) sg = "default";
   boolean isDefault = sg.equals("default");
   Context ctx = AdminUtil.getContextForAdmin(request.getRemoteAddr());
   try {
     ServerGroup[] groups = ServerGroup.getAllServerGroups(ctx);
     ServerGroup group = ServerGroup.find(sg, ctx); %>
<h2>Server group parameters</h2>
<p>Server groups: <% for (int i = 0; i < groups.length; i++) { %><a href="defaultservergroup.jsp?name=<%= h(groups[i].getName()) %>"><%= h(groups[i].getName()) %></a> <% } %></p>
<% if (group == null) { %><p>No server group <%= h(sg) %>.</p><% } else { %>
<form method="post" action="defaultservergroup.jsp">
<input type="hidden" name="action" value="<%= isDefault ? "ModifyParameters" : "ModifySGParameters" %>"/>
<input type="hidden" name="name" value="<%= h(sg) %>"/><input type="hidden" name="target" value="defaultservergroup.jsp"/>
<table><tr><th>Parameter of <%= h(sg) %></th><th>Value</th><% if (!isDefault) { %><th>Inherit from default</th><% } %></tr>
<% Vector names = ParameterData.getServerGroupParameters();
   for (int i = 0; i < names.size(); i++) { String n = (String) names.get(i);
     Parameter prm = group.getServerGroupParameter(ParameterData.getParameterIndex(n)); %>
<tr><td><%= h(n) %></td><td><input name="<%= h(n) %>" value="<%= h(prm.getValue()) %>" size="40"/></td>
<% if (!isDefault) { %><td><input type="checkbox" name="isDefault_<%= h(n) %>" value="true" <%= prm.isInherited() ? "checked" : "" %>/></td><% } %></tr>
<% } %>
</table><input type="submit" value="Save"/></form>
<% } } finally { ctx.rollbackContext(); } %>
<h2>Any parameter</h2>
<form method="post" action="defaultservergroup.jsp">
<input type="hidden" name="action" value="ModifyAnyParameter"/><input type="hidden" name="target" value="defaultservergroup.jsp"/>
server group <input name="servergroup" value="<%= h(sg) %>" size="10"/> parameter name <input name="parametername" size="40"/>
value <input name="parametervalue" size="30"/> <input type="submit" value="Set"/></form>
<h2>Reload</h2>
<form method="post" action="defaultservergroup.jsp"><input type="hidden" name="reload" value="1"/><input type="submit" value="Reload parameters on all servers"/></form>
<% if (request.getParameter("reload") != null) { AdminUtil.reloadParameters(); %><p>Reload sent.</p><% } %>
</body></html>

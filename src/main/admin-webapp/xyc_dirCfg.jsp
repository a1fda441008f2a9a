<%@ page contentType="text/html; charset=UTF-8" import="com.bridelin.storageServer.admin.LdapAdminHandler,com.bridelin.storageServer.admin.api.AdminUtil,com.bridelin.storageServer.api.userTemplates.NewUserTemplate,com.bridelin.security.api.Context,com.bridelin.common.api.BridelinException,com.bridelin.util.MessageBundleImpl" %><%!
    static String h(Object s) { return s == null ? "" : s.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }
%><% com.bridelin.common.ParameterMaster.init();
   if (!com.bridelin.common.ParameterMaster.isReady()) { response.sendError(503); return; } // the licence check gates the page
   request.setCharacterEncoding("UTF-8");
   String action = request.getParameter("action"), msg = null;
   // The new user template actions of the LDAP admin helper; printDirectoryTemplatePage only shows.
   try {
     if ("addNewUserTemplate".equals(action) || "editNewUserTemplate".equals(action)) msg = LdapAdminHandler.doProcessNewUserTemplate(request);
     else if ("deleteNewUserTemplate".equals(action)) LdapAdminHandler.doDeleteNewUserTemplate(request);
     else if ("addDirectoryTemplate".equals(action)) msg = LdapAdminHandler.doAddDirectoryTemplate(request);
     else if ("deleteDirectoryTemplate".equals(action)) LdapAdminHandler.doDeleteDirectoryTemplate(request);
     else if ("modifyDirectoryTemplate".equals(action)) msg = LdapAdminHandler.doProcessDirectoryTemplateInfo(request);
   } catch (BridelinException e) { msg = e.getMessage(); }
   String tpl = request.getParameter("newUserTemplate"); if (tpl == null) tpl = request.getParameter("name"); %>
<html><head><title>Bridelin Admin</title></head><body>
<p><a href="index.html">Admin home</a> <a href="xyc_dirsvcparams.jsp">User model</a></p>
<% if (msg != null) { %><p><b><%= h(msg) %></b></p><% } %>
<h2>New user templates</h2>
<% Context ctx = AdminUtil.getContextForAdmin(request.getRemoteAddr());
   try {
     NewUserTemplate[] all = NewUserTemplate.getNewUserTemplates(ctx); %>
<ul><% for (int i = 0; i < all.length; i++) { %><li><a href="xyc_dirCfg.jsp?action=printDirectoryTemplatePage&amp;newUserTemplate=<%= h(java.net.URLEncoder.encode(all[i].getName(), "UTF-8")) %>"><%= h(all[i].getName()) %></a></li><% } %></ul>
<% NewUserTemplate sel = (tpl == null || tpl.length() == 0) ? null : NewUserTemplate.find(tpl, ctx);
   if (sel != null) { %>
<h3>Directories of <%= h(sel.getName()) %></h3>
<%= LdapAdminHandler.printTemplateDirectoryTree(request, sel.getHomeDirectoryTemplate(), request.getParameter("dirCfgName"), sel.getName(), MessageBundleImpl.getDefaultAdminMessageBundle()) %>
<% } } finally { ctx.rollbackContext(); } %>
<% String[][] forms = {
     {"addNewUserTemplate", "name", "desc", "trash", "defaultCheckbox"},
     {"editNewUserTemplate", "newUserTemplate", "name", "desc", "trash", "defaultCheckbox"},
     {"deleteNewUserTemplate", "newUserTemplate"},
     {"addDirectoryTemplate", "newUserTemplate", "parentDirectoryTemplateName", "dirCfgPath", "newSubDirName"},
     {"modifyDirectoryTemplate", "newUserTemplate", "dirCfgName", "dirCfgPath", "newName", "dirNewCfgPath", "isroot"},
     {"deleteDirectoryTemplate", "newUserTemplate", "dirCfgName", "dirCfgPath"} };
   for (int f = 0; f < forms.length; f++) { %>
<form method="post" action="xyc_dirCfg.jsp"><b><%= forms[f][0] %></b><input type="hidden" name="action" value="<%= forms[f][0] %>"/>
<% for (int i = 1; i < forms[f].length; i++) { String n = forms[f][i]; %> <%= n %> <input name="<%= n %>" size="12" value="<%= "newUserTemplate".equals(n) ? h(tpl) : "" %>"/><% } %>
<input type="submit" value="OK"/></form>
<% } %>
</body></html>

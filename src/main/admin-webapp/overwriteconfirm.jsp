<%@ page contentType="text/html; charset=UTF-8" %><%!
    static String h(String s) { return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }
%><% request.setCharacterEncoding("UTF-8"); %>
<html><head><title>Bridelin Admin</title></head><body>
<h2>The new home directory <%= h(request.getParameter("entry")) %> on <%= h(request.getParameter("vserver")) %> already holds entries of the same name.</h2>
<form method="post" action="modifyuser.jsp">
<% String[] names = {"name", "action", "createnewhome", "movecontent", "deleteoldhome", "newhomevserver"};
   for (int i = 0; i < names.length; i++) {
     String v = request.getParameter(names[i]);
     if ("newhomevserver".equals(names[i])) v = request.getParameter("vserver"); %>
<input type="hidden" name="<%= names[i] %>" value="<%= h(v) %>"/><% } %>
<input type="hidden" name="newhomedir" value="<%= h(request.getParameter("entry")) %>"/>
<input type="hidden" name="target" value="modifyuser.jsp"/>
<input type="hidden" name="force" value="T"/>
Overwrite existing entries <input type="checkbox" name="overwrite" value="on"/>
<input type="submit" value="OK"/>
</form>
<form method="get" action="modifyuser.jsp"><input type="hidden" name="name" value="<%= h(request.getParameter("name")) %>"/><input type="submit" value="Cancel"/></form>
</body></html>

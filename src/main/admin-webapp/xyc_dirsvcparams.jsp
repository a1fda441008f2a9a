<%@ include file="WEB-INF/dispatch.jspf" %><%@ include file="WEB-INF/header.jspf" %>
<%@ page import="com.bridelin.storageServer.api.Parameters,com.bridelin.storageServer.admin.LdapAdminHandler,com.bridelin.security.api.Principal" %>
<% String op = request.getParameter("ldapop"); Principal[] found = null;
   if (op != null) {
     try {
       String r = null;
       if (op.equals("domain")) r = LdapAdminHandler.doProcessDomain(request);
       else if (op.equals("deleteDomain")) LdapAdminHandler.doDeleteDomain(request);
       else if (op.equals("addServer")) LdapAdminHandler.addLdapServer(request);
       else if (op.equals("deleteServer")) LdapAdminHandler.deleteLdapServer(request);
       else if (op.equals("defaultServer")) LdapAdminHandler.setDefaultServer(request);
       else if (op.equals("sequence")) LdapAdminHandler.changeServerSequence(request);
       else if (op.equals("failover")) LdapAdminHandler.updateFailoverParams(request);
       else if (op.equals("search")) found = LdapAdminHandler.doSearchPrincipals(request);
       if (r != null) { %><p><b><%= h(r) %></b></p><% } else { %><p><b>Done: <%= h(op) %></b></p><% }
     } catch (com.bridelin.storageServer.admin.api.AdminInputException e) { %><p><b><%= h(e.getMessage(request)) %></b></p><%
     } catch (BridelinException e) { %><p><b><%= h(e.getMessage()) %></b></p><% }
   } %>
<h2>User model</h2>
<p>Current: user lifecycle class <%= h(Parameters.getGlobalParameter(Parameters.USER_LIFECYCLE_CLASS).getValue()) %>,
session lifecycle class <%= h(Parameters.getGlobalParameter(Parameters.HTTP_SESSION_LIFECYCLE_CLASS).getValue()) %>, LDAP type <%= h(Parameters.getGlobalParameter(Parameters.LDAP_TYPE).getValue()) %>.</p>
<form method="post" action="xyc_dirsvcparams.jsp"><b>Start the LDAP wizard</b>
<input type="hidden" name="action" value="UserModelWizardStartPage"/>
target <select name="target">
<option value="usermodel_wizard_activedirectory.jsp">Active Directory</option>
<option value="usermodel_wizard_otherldap.jsp">other LDAP server</option>
<option value="usermodel_wizard_showbuiltinusermodel.jsp">built-in user model</option></select>
<input type="submit" value="OK"/></form>
<form method="post" action="xyc_dirsvcparams.jsp"><b>Custom user model</b>
<input type="hidden" name="action" value="UserModelCustom"/><input type="hidden" name="target" value="xyc_dirsvcparams.jsp"/>
PrincipalManagerClass <input name="PrincipalManagerClass" size="40"/> SessionManagerClass <input name="SessionManagerClass" size="40"/>
UseLdap <input type="checkbox" name="UseLdap" value="true"/> <input type="submit" value="OK"/></form>
<h2>LDAP servers, fail-over, domains</h2>
<% String[][] forms = {
     {"addServer", "ldapServerNameIp", "ldapServerPort", "ldapServerSSL"},
     {"deleteServer", "serverName", "serverPort", "isSSL"},
     {"defaultServer", "serverName", "serverPort", "isSSL", "serverGroup"},
     {"sequence", "serverName", "serverPort", "isSSL", "direction"},
     {"failover", "failoverMaxAttempts", "failoverSleepInterval"},
     {"domain", "action", "domainName", "domainDescription", "domainDN", "domainType"},
     {"deleteDomain", "domainName"},
     {"search", "searchContext", "searchBy", "searchString", "newUserTemplate", "dirCfgID"} };
   for (int f = 0; f < forms.length; f++) { %>
<form method="post" action="xyc_dirsvcparams.jsp"><b><%= forms[f][0] %></b><input type="hidden" name="ldapop" value="<%= forms[f][0] %>"/>
<% for (int i = 1; i < forms[f].length; i++) { String n = forms[f][i]; %> <%= n %> <input name="<%= n %>" size="12" value="<%= "action".equals(n) ? "addNewDomain" : "" %>"/><% } %>
<input type="submit" value="OK"/></form>
<% } %>
<% if (found != null) { %><ul><% for (int i = 0; i < found.length; i++) { %><li><%= h(found[i].getPrincipalID()) %></li><% } %></ul><% } %>
</body></html>

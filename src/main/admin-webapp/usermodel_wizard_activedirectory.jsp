<%@ include file="WEB-INF/dispatch.jspf" %><%@ include file="WEB-INF/header.jspf" %><%!
    /** The wizard's own field, else the lower-case name the LDAP admin helper passes. */
    static String ldapValue(javax.servlet.http.HttpServletRequest r, String n, String alt) { return h(r.getParameter(n) != null ? r.getParameter(n) : r.getParameter(alt)); }
%><% String ldapPage = "usermodel_wizard_activedirectory.jsp", ldapAction = "UserModelActiveDirectory", ldapDomainLabel = "Forest root domain DN"; %>
<h2>User model: Active Directory</h2>
<%@ include file="WEB-INF/ldapform.jspf" %>

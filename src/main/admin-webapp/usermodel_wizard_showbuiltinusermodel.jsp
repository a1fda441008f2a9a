<%@ include file="WEB-INF/dispatch.jspf" %><%@ include file="WEB-INF/header.jspf" %>
<%@ page import="com.bridelin.storageServer.api.Parameters" %>
<h2>User model: built-in</h2>
<p>The built-in user model is in use: user lifecycle class <%= h(Parameters.getGlobalParameter(Parameters.USER_LIFECYCLE_CLASS).getValue()) %>,
session lifecycle class <%= h(Parameters.getGlobalParameter(Parameters.HTTP_SESSION_LIFECYCLE_CLASS).getValue()) %>.</p>
<p><a href="xyc_dirsvcparams.jsp">Back</a></p>
</body></html>

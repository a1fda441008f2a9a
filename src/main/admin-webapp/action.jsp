<%@ include file="WEB-INF/dispatch.jspf" %><%@ include file="WEB-INF/header.jspf" %>
<h2>Run an admin action</h2>
<p>Posts the action and the fields it reads (one name=value per line) to the admin request handler.</p>
<form method="post" action="action.jsp" onsubmit="var f=this,l=f.fields.value.split('\n');for(var i=0;i<l.length;i++){var j=l[i].indexOf('=');if(j>0){var e=document.createElement('input');e.type='hidden';e.name=l[i].substring(0,j);e.value=l[i].substring(j+1).replace(/\r$/,'');f.appendChild(e);}}">
action <input name="action" size="30"/> <input type="hidden" name="target" value="action.jsp"/><br/>
<textarea name="fields" rows="10" cols="60"></textarea><br/>
<input type="submit" value="Run"/>
</form>
</body></html>

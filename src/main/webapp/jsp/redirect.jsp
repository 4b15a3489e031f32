<%-- Sends the central sign-on data to the login page (LOGIN_PAGE) of the application. --%>
<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<body onload="document.forms[0].submit()">
<form method="post" action="<%= request.getAttribute("leaf_uibcentral_action") %>">
<input type="hidden" name="leaf_uibcentral_login" value="<%= request.getAttribute("leaf_uibcentral_login") %>"/>
<noscript><input type="submit" value="Continue"/></noscript>
</form>
</body>
</html>

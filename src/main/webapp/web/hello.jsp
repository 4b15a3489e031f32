<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="leaf" uri="/WEB-INF/leaf.tld" %>
<html><body>
<h1><leaf:localise>greeting</leaf:localise></h1>
<p>result=${LEAF_OPERATION_RESULT.name} requests=${webStarted_requests} started=${applicationScope.webStarted != null} encoding=${pageContext.request.characterEncoding}</p>
<leaf:xsleval xsltSheetName="web/hello.xsl"><?xml version="1.0"?><GREETING locale="${sessionScope.theLocale}"><leaf:localise>greeting</leaf:localise></GREETING></leaf:xsleval>
<leaf:xsleval postProcess="org.daltetix.impl.tag.EscapedXML"><SOURCE file="hello.jsp"/></leaf:xsleval>
</body></html>

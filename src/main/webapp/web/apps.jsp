<%@ page contentType="text/html; charset=UTF-8" import="org.daltetix.Application" %>
<html><body>
<h1>Applications</h1><ul>
<% for (Object a : (java.util.List) request.getAttribute("aplicacionesManager")) { Application app=(Application) a; %>
<li><%= app.getDescriptor().getName() %>: <%= app.getState().getName() %></li>
<% } %></ul>
<h1>Managers</h1><ul>
<% for (Object a : (java.util.List) request.getAttribute("listaDeAplicaciones")) { Application app=(Application) a; %>
<li><%= app.getDescriptor().getName() %>: <%= app.getState().getName() %></li>
<% } %></ul>
</body></html>

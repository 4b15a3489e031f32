<%@ page contentType="text/plain; charset=UTF-8" import="org.daltetix.security.ServiceRequest" %><%
    // Reached through the protected operation notes.sech: counts the visits in the realm's session values.
    ServiceRequest sr = (ServiceRequest) request.getAttribute("theServiceRequest");
    Integer visits = (Integer) sr.getApplicationValue("visits");
    visits = (visits == null) ? 1 : visits + 1;
    sr.putApplicationValue("visits", visits);
%>User <%= sr.getUser().getName() %>, visits in this session: <%= visits %>

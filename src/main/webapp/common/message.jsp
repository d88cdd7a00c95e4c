<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%
	String message = String.valueOf(request.getAttribute("KEY_MESSAGE"));
	message = message.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
%>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>提示信息</title></head>
<body>
<p><%= message %></p>
<% if("true".equals(request.getParameter("refreshOpener"))) { %>
<script>if(window.opener) window.opener.location.reload();</script>
<% } %>
</body>
</html>

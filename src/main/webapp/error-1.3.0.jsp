<%@ page session="false" trimDirectiveWhitespaces="true" import="java.util.List,com.garteren.wms.WMSError" %>
<%@ include file="/WEB-INF/xml.jspf" %>
<% response.setContentType((String) request.getAttribute("mime-type")); %>
<?xml version="1.0" encoding="UTF-8"?>
<ServiceExceptionReport version="1.3.0" xmlns="http://www.opengis.net/ogc"
	xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance"
	xsi:schemaLocation="http://www.opengis.net/ogc http://schemas.opengis.net/wms/1.3.0/exceptions_1_3_0.xsd">
<% for (WMSError error : (List<WMSError>) request.getAttribute("errors")) if (error != null) { %>
<ServiceException<%= error.getErrorCode() == null ? "" : " code=\"" + error.getErrorCode().getCode("1.3.0") + "\"" %>><%= xml(error.getMessage()) %></ServiceException>
<% } %>
</ServiceExceptionReport>

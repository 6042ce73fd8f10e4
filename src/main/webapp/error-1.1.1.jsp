<%@ page session="false" trimDirectiveWhitespaces="true" import="java.util.List,com.garteren.wms.WMSError" %>
<%@ include file="/WEB-INF/xml.jspf" %>
<% response.setContentType((String) request.getAttribute("mime-type")); %>
<?xml version="1.0" encoding="UTF-8"?>
<!DOCTYPE ServiceExceptionReport SYSTEM "http://schemas.opengis.net/wms/1.1.1/exception_1_1_1.dtd">
<ServiceExceptionReport version="1.1.1">
<% for (WMSError error : (List<WMSError>) request.getAttribute("errors")) if (error != null) { %>
<ServiceException<%= error.getErrorCode() == null ? "" : " code=\"" + error.getErrorCode().getCode("1.1.1") + "\"" %>><%= xml(error.getMessage()) %></ServiceException>
<% } %>
</ServiceExceptionReport>

<%@ page session="false" trimDirectiveWhitespaces="true" import="com.garteren.wms.KnownCrs,com.garteren.wms.layer.LayerAccess,com.garteren.wms.layer.MapLayer" %>
<%@ include file="/WEB-INF/xml.jspf" %>
<% String url = xml(request.getRequestURL() + "?"); %>
<?xml version="1.0" encoding="UTF-8"?>
<WMS_Capabilities version="1.3.0" xmlns="http://www.opengis.net/wms" xmlns:xlink="http://www.w3.org/1999/xlink"
	xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance"
	xsi:schemaLocation="http://www.opengis.net/wms http://schemas.opengis.net/wms/1.3.0/capabilities_1_3_0.xsd">
<Service>
	<Name>WMS</Name>
	<Title>Web Map Service</Title>
	<OnlineResource xlink:type="simple" xlink:href="<%= url %>"/>
</Service>
<Capability>
	<Request>
		<GetCapabilities>
			<Format>text/xml</Format>
			<DCPType><HTTP><Get><OnlineResource xlink:type="simple" xlink:href="<%= url %>"/></Get></HTTP></DCPType>
		</GetCapabilities>
		<GetMap>
			<Format>image/png</Format>
			<Format>image/jpeg</Format>
			<Format>image/gif</Format>
			<DCPType><HTTP><Get><OnlineResource xlink:type="simple" xlink:href="<%= url %>"/></Get></HTTP></DCPType>
		</GetMap>
	</Request>
	<Exception>
		<Format>XML</Format>
	</Exception>
	<Layer>
		<Title>Web Map Service</Title>
		<CRS><%= KnownCrs.WGS_84.getEpsgCode() %></CRS>
		<CRS><%= KnownCrs.PTV_MERCATOR.getEpsgCode() %></CRS>
		<CRS><%= KnownCrs.GOOGLE_MERCATOR.getEpsgCode() %></CRS>
		<CRS><%= KnownCrs.POPULAR_MERCATOR.getEpsgCode() %></CRS>
		<EX_GeographicBoundingBox>
			<westBoundLongitude>-180</westBoundLongitude>
			<eastBoundLongitude>180</eastBoundLongitude>
			<southBoundLatitude>-85</southBoundLatitude>
			<northBoundLatitude>85</northBoundLatitude>
		</EX_GeographicBoundingBox>
<% for (MapLayer layer : LayerAccess.getInstance().getLayers()) { %>
		<Layer>
			<Name><%= xml(layer.getName()) %></Name>
			<Title><%= xml(layer.getDescription()) %></Title>
		</Layer>
<% } %>
	</Layer>
</Capability>
</WMS_Capabilities>

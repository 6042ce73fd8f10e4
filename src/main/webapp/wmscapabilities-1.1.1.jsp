<%@ page session="false" trimDirectiveWhitespaces="true" import="com.garteren.wms.KnownCrs,com.garteren.wms.layer.LayerAccess,com.garteren.wms.layer.MapLayer" %>
<%@ include file="/WEB-INF/xml.jspf" %>
<% String url = xml(request.getRequestURL() + "?"); %>
<?xml version="1.0" encoding="UTF-8"?>
<!DOCTYPE WMT_MS_Capabilities SYSTEM "http://schemas.opengis.net/wms/1.1.1/WMS_MS_Capabilities.dtd">
<WMT_MS_Capabilities version="1.1.1" xmlns:xlink="http://www.w3.org/1999/xlink">
<Service>
	<Name>OGC:WMS</Name>
	<Title>Web Map Service</Title>
	<OnlineResource xlink:type="simple" xlink:href="<%= url %>"/>
</Service>
<Capability>
	<Request>
		<GetCapabilities>
			<Format>application/vnd.ogc.wms_xml</Format>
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
		<Format>application/vnd.ogc.se_xml</Format>
	</Exception>
	<Layer>
		<Title>Web Map Service</Title>
		<SRS><%= KnownCrs.WGS_84.getEpsgCode() %></SRS>
		<SRS><%= KnownCrs.PTV_MERCATOR.getEpsgCode() %></SRS>
		<SRS><%= KnownCrs.GOOGLE_MERCATOR.getEpsgCode() %></SRS>
		<SRS><%= KnownCrs.POPULAR_MERCATOR.getEpsgCode() %></SRS>
		<LatLonBoundingBox minx="-180" miny="-85" maxx="180" maxy="85"/>
<% for (MapLayer layer : LayerAccess.getInstance().getLayers()) { %>
		<Layer>
			<Name><%= xml(layer.getName()) %></Name>
			<Title><%= xml(layer.getDescription()) %></Title>
		</Layer>
<% } %>
	</Layer>
</Capability>
</WMT_MS_Capabilities>

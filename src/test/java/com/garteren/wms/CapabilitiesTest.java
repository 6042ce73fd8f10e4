/*
 * Checks GetCapabilities against one web app that is started before all tests and stopped after
 * them. It covers the documents of both WMS versions with their content types, how the version is
 * negotiated from VERSION and WMTVER, and the reports for a wrong or missing service.
 */
package com.garteren.wms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class CapabilitiesTest {

	private static WebApp app;

	@BeforeClass
	public static void start() throws Exception {
		app = new WebApp(WebApp.config());
	}

	@AfterClass
	public static void stop() throws Exception {
		app.stop();
	}

	@Test
	public void capabilitiesListEveryConfiguredLayer() throws Exception {
		WebApp.Response r = app.get("?SERVICE=WMS&REQUEST=GetCapabilities&VERSION=1.1.1");
		assertEquals("application/vnd.ogc.wms_xml", r.contentType);
		assertTrue(r.text(), r.text().contains("<WMT_MS_Capabilities version=\"1.1.1\""));
		// Each configured layer must show up as a Name element; the layer itself is the failure
		// message, so a failure names the missing one.
		for (String layer : new String[] { "xmap", "xmap-commons", "xmap-clipped", "mp", "remote-wms", "tiles", "combined" })
			assertTrue(layer, r.text().contains("<Name>" + layer + "</Name>"));
		assertTrue(r.text().contains("<Title>xMap rendering over the tiles</Title>"));

		r = app.get("?SERVICE=WMS&REQUEST=GetCapabilities&VERSION=1.3.0");
		assertEquals("text/xml", r.contentType);
		assertTrue(r.text(), r.text().startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<WMS_Capabilities version=\"1.3.0\""));
		// The 1.3.0 document must list the remote layer as well and offer EPSG:3857.
		assertTrue(r.text().contains("<Name>remote-wms</Name>") && r.text().contains("<CRS>EPSG:3857</CRS>"));
	}

	@Test
	public void versionIsNegotiatedAndServiceChecked() throws Exception {
		// VERSION counts over WMTVER; an unknown version gets the highest one
		assertTrue(app.get("?SERVICE=WMS&REQUEST=GetCapabilities&WMTVER=1.1.1").text().contains("version=\"1.1.1\""));
		// VERSION wins over WMTVER when both are given.
		assertTrue(app.get("?SERVICE=WMS&REQUEST=GetCapabilities&WMTVER=1.1.1&VERSION=1.3.0").text().contains("<WMS_Capabilities"));
		assertTrue(app.get("?SERVICE=WMS&REQUEST=GetCapabilities&VERSION=1.2.0").text().contains("<WMS_Capabilities"));
		// A version below 1.1.1, and no version at all, both get the 1.1.1 document.
		assertTrue(app.get("?SERVICE=WMS&REQUEST=GetCapabilities&VERSION=1.0.0").text().contains("<WMT_MS_Capabilities"));
		assertTrue(app.get("?SERVICE=WMS&REQUEST=GetCapabilities").text().contains("<WMT_MS_Capabilities"));
		// the 1.1.1 document on request in the other format
		assertEquals("text/xml", app.get("?SERVICE=WMS&REQUEST=GetCapabilities&VERSION=1.1.1&FORMAT=text/xml").contentType);

		String wfs = app.get("?SERVICE=WFS&REQUEST=GetCapabilities&VERSION=1.3.0").text();
		// An unknown service is reported with OperationNotSupported and its name; a missing
		// service gets a report entry without a code.
		assertTrue(wfs, wfs.contains("<ServiceException code=\"OperationNotSupported\">unknown service WFS</ServiceException>"));
		assertTrue(app.get("?REQUEST=GetCapabilities").text().contains("<ServiceException>no service requested</ServiceException>"));
	}
}

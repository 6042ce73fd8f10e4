/*
 * Each test builds and stops its own web app, so reloads, stops and system properties don't leak
 * into the other tests. Only the last test runs without a configuration file.
 */
package com.garteren.wms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Start, configuration reload and stop of the servlet.
 */
public class ConfigTest {

	private static String log(WebApp app) throws Exception {
		// Reads the whole file as UTF-8 on each call, so a check after stop also sees the lines
		// written at shutdown.
		return new String(Files.readAllBytes(new File(app.home, "logs/wms.log").toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void startLogsToTheContextsLogFileAndStopReleasesTheTransformations() throws Exception {
		WebApp app = new WebApp(WebApp.config());
		assertTrue(log(app).contains("WMS servlet is up and running."));
		KnownCrs.Transformer t = KnownCrs.getTransformer(KnownCrs.WGS_84, KnownCrs.PTV_MERCATOR);
		// Two gets return the same cached transformer while the app runs.
		assertSame(t, KnownCrs.getTransformer(KnownCrs.WGS_84, KnownCrs.PTV_MERCATOR));
		app.stop();
		assertTrue(log(app).contains("WMS servlet shutting down."));
		// After stop a new transformer is built, so stopping the app must clear the shared
		// transformer cache.
		assertNotSame(t, KnownCrs.getTransformer(KnownCrs.WGS_84, KnownCrs.PTV_MERCATOR));
	}

	@Test
	public void aChangedConfigurationIsPickedUpByTheNextRequest() throws Exception {
		WebApp app = new WebApp(WebApp.config());
		try {
			assertTrue(app.get("?SERVICE=WMS&REQUEST=GetCapabilities").text().contains("<Name>combined</Name>"));
			assertEquals(200, app.get("/GetTile/tiles/33/21/6.png").status);

			// The configuration changes on disk without a restart; it now holds only the tiles
			// layer, with tile paths read as z/y/x.
			app.writeConfig(WebApp.config("layers", "tiles", "tileCoordinateOrder", "zyx"));
			String capabilities = app.get("?SERVICE=WMS&REQUEST=GetCapabilities").text();
			assertTrue(capabilities.contains("<Name>tiles</Name>"));
			assertFalse(capabilities.contains("<Name>combined</Name>"));
			// z, y, x now
			assertEquals(200, app.get("/GetTile/tiles/6/21/33.png").status);
			// The old path, read in the new order, now fails with status 500.
			assertEquals(500, app.get("/GetTile/tiles/33/21/6.png").status);

			// a broken configuration fails the request
			app.writeConfig(WebApp.config("layers", "tiles,nothing"));
			// The layer list names the unknown layer "nothing", which makes even GetCapabilities
			// fail with 500.
			assertEquals(500, app.get("?SERVICE=WMS&REQUEST=GetCapabilities").status);
		} finally {
			app.stop();
		}
	}

	@Test
	public void withoutConfigFileTheLocalXmapServes() throws Exception {
		// The backend port comes from this system property; finally clears it so later tests don't
		// inherit it.
		System.setProperty("port.http", "" + WebApp.backendPort());
		WebApp app = new WebApp(null);
		try {
			assertTrue(app.get("?SERVICE=WMS&REQUEST=GetCapabilities").text().contains("<Name>xmap-local</Name>"));
			WebApp.Response r = app.getMap("1.1.1", "xmap-local", "EPSG:4326", "5,45,15,55", "&FORMAT=image/png");
			assertEquals("image/png", r.contentType);
			assertEquals(256, r.image().getWidth());
		} finally {
			app.stop();
			System.clearProperty("port.http");
		}
	}
}

/*
 * Checks how CRS codes are looked up, the code format check, and the transformers between WGS 84
 * and the three Mercator definitions, comparing them with TileLayer's own conversion and scale
 * factor.
 */
package com.garteren.wms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.garteren.wms.image.PointD;
import com.garteren.wms.layer.TileLayer;

import org.junit.Test;

public class KnownCrsTest {

	@Test
	public void lookupKnowsTheServedCodes() {
		assertSame(KnownCrs.WGS_84, KnownCrs.lookup("EPSG:4326"));
		// Lookup ignores case, so the lower-case prefix still finds the same constant.
		assertSame(KnownCrs.POPULAR_MERCATOR, KnownCrs.lookup("epsg:3857"));
		assertSame(KnownCrs.GOOGLE_MERCATOR, KnownCrs.lookup("EPSG:900913"));
		assertSame(KnownCrs.PTV_MERCATOR, KnownCrs.lookup(KnownCrs.PTV_MERCATOR.getEpsgCode()));
		assertSame(KnownCrs.WGS_84, KnownCrs.lookup(KnownCrs.DEFAULT));
		// A well-formed but unlisted code is not found, although isKnownFormat accepts it below.
		assertNull(KnownCrs.lookup("EPSG:12345"));
		assertNull(KnownCrs.lookup(null));

		assertTrue(KnownCrs.isKnownFormat("EPSG:12345"));
		// A bare number lacks the EPSG: prefix the pattern requires.
		assertFalse(KnownCrs.isKnownFormat("4326"));
		assertFalse(KnownCrs.isKnownFormat(null));
	}

	@Test
	public void transformersMapLongitudeAndLatitudeToTheMercators() {
		PointD ptv = KnownCrs.getTransformer(KnownCrs.WGS_84, KnownCrs.PTV_MERCATOR).transform(new PointD(10, 50));
		PointD expected = TileLayer.WGS84ToPTVMercator(new PointD(10, 50));
		assertEquals(expected.x, ptv.x, 0.001);
		assertEquals(expected.y, ptv.y, 0.001);

		PointD google = KnownCrs.getTransformer(KnownCrs.PTV_MERCATOR, KnownCrs.GOOGLE_MERCATOR).transform(ptv);
		// The PTV and Google spheres differ only in radius, so coordinates scale by 6371000 /
		// 6378137, about 0.9989. That is the value GOOGLE_TO_PTV must hold within 1 mm.
		assertEquals(ptv.x, google.x * TileLayer.GOOGLE_TO_PTV, 0.001);
		assertEquals(ptv.y, google.y * TileLayer.GOOGLE_TO_PTV, 0.001);

		PointD back = KnownCrs.getTransformer(KnownCrs.POPULAR_MERCATOR, KnownCrs.WGS_84).transform(google);
		// The Google and popular Mercator definitions share the 6378137 m sphere, so going back
		// through EPSG:3857 returns (10, 50) to within 1e-9 degrees.
		assertEquals(10, back.x, 1e-9);
		assertEquals(50, back.y, 1e-9);

		// The same CRS at both ends gets the identity transform, so canCopy is true.
		assertTrue(KnownCrs.getTransformer(KnownCrs.WGS_84, KnownCrs.WGS_84).canCopy());
		assertFalse(KnownCrs.getTransformer(KnownCrs.WGS_84, KnownCrs.PTV_MERCATOR).canCopy());
	}

	@Test(expected = IllegalArgumentException.class)
	public void anUnknownCrsHasNoTransformer() {
		// lookup returns null for this code, and getTransformer rejects a null CRS.
		KnownCrs.getTransformer(KnownCrs.WGS_84, KnownCrs.lookup("EPSG:12345"));
	}
}

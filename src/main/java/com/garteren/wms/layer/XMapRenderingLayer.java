/*
 * Renders map images through XMapRenderingLayerCore, optionally clipped to a configured rectangle.
 * Without a clip rect, buildImage renders directly. With one, it hands itself, the rect and a
 * fixed KnownCrs to ClippedMapLayer.clippedBuildImage, and this class's clippedBuildImage renders
 * unclipped via the superclass.
 */
package com.garteren.wms.layer;

import com.garteren.wms.KnownCrs;
import com.garteren.wms.RequestData;
import com.garteren.wms.image.ImageFormat;
import com.garteren.wms.image.RectD;
import com.garteren.wms.image.Size;
import com.garteren.wms.image.WMSImage;

import java.util.Map;

public class XMapRenderingLayer
        extends XMapRenderingLayerCore
        implements ClippedBuildImage
{
    /** extent of the clipping area, null for no clipping */
    private RectD clipRect = null;

    /**
     * Expects four comma-separated numbers, "a,b,c,d", passed to RectD in that order; any other
     * count disables clipping, and a non-numeric part throws NumberFormatException with clipping
     * already disabled.
     */
    public void setClipRect(String clipRect) {
        // Reset first so that a value with the wrong number of parts leaves no stale clip rect.
        this.clipRect = null;

        String[] parts = clipRect.split(",");

        if (parts.length == 4) {
            this.clipRect = new RectD(Double.parseDouble(parts[0]),
                    Double.parseDouble(parts[1]),
                    Double.parseDouble(parts[2]),
                    Double.parseDouble(parts[3]), true);
        }
    }

    /**
     * renders clipped to clipRect if one is set
     */
    @Override
    public WMSImage buildImage(RequestData req,
                                 Map<String,String> params,
                                 Size size,
                                 RectD rect,
                                 ImageFormat format,
                                 boolean transparent,
                                 int bgColor,
                                 String srs) throws LayerException
    {
        if(clipRect == null) {
            return super.buildImage(req, params, size, rect, format, transparent, bgColor, srs);
        }

        // The clip rect is paired with a fixed KnownCrs constant, so its coordinates must be given
        // in that crs whatever srs the request uses.
        return ClippedMapLayer.clippedBuildImage(this, clipRect, KnownCrs.PTV_MERCATOR,
                req, params, size, rect, format, transparent, bgColor, srs);
    }

    @Override
    public WMSImage clippedBuildImage(RequestData req,
                                 Map<String, String> params,
                                 Size size,
                                 RectD rect,
                                 ImageFormat format,
                                 boolean transparent,
                                 int bgColor,
                                 String srs) throws LayerException
    {
        // Calls the superclass directly, skipping the clipRect check, so clipped rendering never
        // re-enters the clipping path.
        return super.buildImage(req, params, size, rect, format, transparent, bgColor, srs);
    }
}

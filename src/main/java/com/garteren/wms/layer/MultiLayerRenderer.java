package com.garteren.wms.layer;

import com.garteren.wms.ConfigurationException;
import com.garteren.wms.Parallel;
import com.garteren.wms.RequestData;
import com.garteren.wms.image.ImageFormat;
import com.garteren.wms.image.RectD;
import com.garteren.wms.image.Size;
import com.garteren.wms.image.WMSImage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Renderer implementation that renders multiple layers in a row, 
 * and returns the result as one image.
 */
public class MultiLayerRenderer implements MapLayer
{
    /**
     * maximum number of layers to be composed
     */
    public final static int MAX_NO_OF_LAYERS = 8;
    
    /**
     * Index 0 is the base layer. Later layers are drawn over it in array order.
     */
    private MapLayer[] layers;

    /**
     * allow transparency configuration for first layer
     */
    private boolean allowTransparency = true;
    
    /**
     * configuration of image format that overwrites imageformat request parameter
     */
    private ImageFormat overwriteImageFormat = null;
    
    /**
     * configuration for overwriting format when rendering base layers
     */
    private boolean overwriteBaseLayer = false;

    public MultiLayerRenderer(String layernamelist) throws ConfigurationException
    {
        if(layernamelist == null)
        {
            throw new ConfigurationException("no layers specified");
        }
        // An empty string splits into one empty name, not zero names. Only a string made of commas
        // alone, e.g. ",", gives length 0.
        String[] names = layernamelist.split("\\,");
        if(names.length == 0)
        {
            throw new ConfigurationException("no layers specified");        	
        }
        // At most 8 layers may be composed.
        if(names.length > MAX_NO_OF_LAYERS)
        {
            throw new ConfigurationException("Too many layers specified (max. number of layers: "+MAX_NO_OF_LAYERS+")");                
        }
        
        MapLayer[] layerArray = new MapLayer[names.length];
        for (int c = 0; c < names.length; c++)
        {
            // Names are trimmed, so "a, b" resolves "a" and "b". The error message shows the
            // untrimmed name.
            MapLayer ml = LayerAccess.getInstance().getLayerByName(
                    names[c].trim());
            if (ml == null)
            {
                throw new RuntimeException("unknown layer " + names[c]);
            }
            layerArray[c] = ml;
        }
        
        // The field is set only after every name has been resolved.
        layers = layerArray;        
    }

    /**
     * Constructor that receives layer instances directly.
     * AllowTransparency is set to true, OverwriteImageFormat is null,
     * OverwriteBaseLayer is false.
     * This constructor is NOT intented for general use.
     * Use 'layer' configuration and MultiLayerRenderer(String) 
     * instead.
     * 
     * @param layers layers to render
     */
    public MultiLayerRenderer(MapLayer[] layers)
    {
        // The array is stored as given, not copied.
        this.layers = layers;        
    }

    /**
     * Constructor that allows to set all configuration parameters of the
     * renderer.
     * This Constructor is not intented for general use.
     * Use 'layer' configuration and MultiLayerRenderer(String) 
     * instead.
     * 
     * @param layers layers to render
     * @param allowTransparency is allowTransparency allowed/enabled?
     * @param overwriteImageFormat if not null, overwrite image format with this value
     * @param overwriteBaseLayer is the base layer of multi layers affected by image format overwrites?
     */
    public MultiLayerRenderer(MapLayer[] layers, boolean allowTransparency, ImageFormat overwriteImageFormat, boolean overwriteBaseLayer)
    {
        this.layers = layers;    
        this.allowTransparency = allowTransparency;    
        this.overwriteImageFormat = overwriteImageFormat;  
        this.overwriteBaseLayer = overwriteBaseLayer;
    }
    
    @Override
    public WMSImage buildImage(final RequestData req, final Map<String, String> params,
            final Size size, final RectD rect, final ImageFormat format, 
            final boolean transparent,
            final int bgColor,
            final String srs) throws LayerException
    {
        WMSImage image = null;
        
        // create rendering tasks for each thread        
        final ArrayList<LayerException> exceptions = new ArrayList<LayerException>();
        // Each layer writes only its own slot, so the draw order below follows layer position, not
        // which render finishes first.
        final WMSImage[] layerImages = new WMSImage[layers.length];
        
        Parallel.For(0, layers.length,new Parallel.ForBody() 
        {
            @Override
            public void run(int currentIndex)
            {
                try
                {
                    ImageFormat effectiveFormat = format;
                    if(overwriteImageFormat != null)
                    {
                        // The format override applies to every layer above the base. It applies to
                        // the base layer only when overwriteBaseLayer is set.
                        if(currentIndex > 0 || overwriteBaseLayer)
                        {
                            effectiveFormat = overwriteImageFormat;
                        }
                    }
                    
                    // render image for current layer and store resulting image
                    WMSImage layerImage = layers[currentIndex].buildImage(req, 
                            params,
                            size, 
                            rect, 
                            effectiveFormat, 
                            currentIndex == 0 ? allowTransparency && transparent : true, 
                            bgColor, 
                            srs);
                    synchronized(layerImages)
                    {
                        layerImages[currentIndex] = layerImage;                        
                    }
                }
                catch(Exception e)
                {
                    Exception ex = e;
                    
                    // Other exceptions are wrapped so the failing layer's name can be attached.
                    if (!LayerException.class.isAssignableFrom(ex.getClass()))
                    {
                        ex = new LayerException(ex);                        
                    }
                    ((LayerException)ex).setLayerName(layers[currentIndex].getName());
                    synchronized(layerImages)
                    {
                        layerImages[currentIndex] = null;
                        // The exception list is changed only while holding the layerImages lock,
                        // the same lock used for the image slots.
                        exceptions.add((LayerException)ex);
                    }                            
                }                                         
            }
        });
     
        // throw exceptions                
        if(exceptions.size() == 1)
        {
            throw exceptions.get(0);
        }
        else if(exceptions.size() > 1)
        {
            throw new LayerException("multiple rendering errors have occurred", exceptions.toArray(new Throwable[exceptions.size()]));
        }

        // render images in cascading order
        for(int i=0;i<layers.length;i++)
        {
            WMSImage layerImage = layerImages[i];
            
            if(image != null)
            {
                // draw buffer image on top of previous layer image     
                image.draw(layerImage, 0, 0, false);       
            }
            else
            {
                // take the first image
                image = layerImage;
            }            
        }

        // This covers an empty layer array or every layer returning null. The result is a blank
        // image, transparent when requested, otherwise filled with bgColor.
        if(image == null)
        {
            image = new WMSImage(size, transparent ? null : bgColor);
        }
        
        return image;
    }

    @Override
    public String getDescription()
    {
        return this.getClass().getSimpleName();
    }

    @Override
    public String getName()
    {
        return this.getClass().getSimpleName();
    }

    /**
     * No properties are accepted here. Configuration comes through the constructors and the
     * setters below.
     */
    @Override
    public void setProperty(String property, String value)
    {
    }

    @Override
    public void validateConfiguration() throws ConfigurationException
    {
    }

    /**
     * Tiles are supported only with exactly one layer. A null array or several layers end in the
     * LayerException below.
     */
    @Override
    public WMSImage buildTile(RequestData req, List<String> params,
            ImageFormat format, int x, int y, int z) throws LayerException, 
            UnsupportedOperationException
    {
        if(layers != null)
        {
            if(layers.length == 1)
            {
                try
                {
                    // try to build tile from single layer if supported
                    return layers[0].buildTile(req, params, format, x, y, z);
                }
                catch(UnsupportedOperationException nie)
                {
                    // draw tile based on bbox, when single layers doesn't support tiles
                    return buildImage(req, // request data
                            null, // params
                            new Size(256, 256), // 256x256 tile image
                            TileLayer.getTileBounds(x, y, z), // tile bounds
                            format,
                            false, // transparent
                            -1, // default color
                            "EPSG:900913"); // tile coord system
                }
                
            }
        }
        throw new LayerException("invalid number of layers");
    }

    /**
     * allow rendering of a transparent base layer?
     * @return true or false
     */
    public String getAllowTransparency()
    {
        return ""+allowTransparency;
    }

    public void setAllowTransparency(String allowTransparency)
    {
        // Only "true", trimmed and in any case, enables transparency. Null and any other value
        // disable it.
        this.allowTransparency = allowTransparency != null && "true".equalsIgnoreCase(allowTransparency.trim());
    }

    /**
     * which image format should be rendered. if null or empty, the requested format is not overwritten
     * @return image format or empty string
     */
    public String getOverwriteImageFormat()
    {
        return overwriteImageFormat != null ? ""+overwriteImageFormat : "";
    }

    public void setOverwriteImageFormat(String fmt)
    {
        this.overwriteImageFormat = ImageFormat.tryParse(fmt, true);        
    }

    /**
     * overwrite image format of first layer or not?
     * @return true or false
     */
    public String getOverwriteBaseLayer()
    {
        return ""+overwriteBaseLayer;
    }

    public void setOverwriteBaseLayer(String _overwrite)
    {
        // Null is treated as "false". Only a trimmed "true", in any case, enables the base-layer
        // override.
        String overwrite = _overwrite == null ? "false" : _overwrite;                
        this.overwriteBaseLayer = overwrite.trim().equalsIgnoreCase("true");
    }
}

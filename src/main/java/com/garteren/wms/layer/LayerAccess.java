/*
 * Process-wide registry of map layers, keyed by name. configure reads a Properties set: the layers
 * entry lists names, and each name.type gives a class to instantiate. Every other name.* key is
 * applied through setProperty before the layer is registered. Once all listed layers are in the
 * map, every registered layer is validated. configureLocalDefaults instead registers one preset
 * layer, and reinit empties the map.
 */
package com.garteren.wms.layer;

import com.garteren.wms.ConfigurationException;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.log4j.Logger;

public class LayerAccess
{
	
	private static final Logger logger = Logger.getLogger(LayerAccess.class);

	private LayerAccess() {}
	
	/**
	 * Created eagerly when the class loads; getInstance always returns this one object.
	 */
	private static LayerAccess instance = new LayerAccess();
	
	public static LayerAccess getInstance()
	{
		return instance;
	}
	
	/**
	 * Putting a layer under an existing name replaces the earlier entry.
	 */
	private HashMap<String,MapLayer> layersByName = new HashMap<String,MapLayer>();
	
	
	public void reinit()
	{
		layersByName.clear();
	}
	

	public Collection<MapLayer> getLayers()
	{
		// Returns the map's live values view, so it reflects later registrations and reinit.
		return layersByName.values();
	}
	
	
	public MapLayer getLayerByName(String name)
	{
		return layersByName.get(name);
	}


	public void configureLocalDefaults()
	{
		logger.debug("configuring server using local xmap access as default");

		XMapRenderingLayerCore defaultLayer = new XMapRenderingLayerCore();
		defaultLayer.setName("xmap-local");
		defaultLayer.setDescription("default map rendering using the local xmap");
		// The port comes from the port.http system property; if that property is unset, string
		// concatenation inserts the text null.
		defaultLayer.setUrl("http://localhost:"+System.getProperty("port.http")+"/xmap/ws/XMap");
		// The SOAP template carries ${...} placeholders for the bounds, image size, format, srs
		// and image id.
		defaultLayer.setTemplate(
				"<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
				"<soap:Envelope " +
					"xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
					"xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
					"xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">" +
					"<soap:Body>" +
						"<renderMapBoundingBox xmlns=\"http://types.xmap.xserver.garteren.com\">" +
							"<BoundingBox_1>" +
								"<leftTop xmlns=\"http://common.xserver.garteren.com\">" +
									"<point x=\"${left}\" y=\"${top}\" />" +
								"</leftTop>" +
								"<rightBottom xmlns=\"http://common.xserver.garteren.com\">" +
									"<point x=\"${right}\" y=\"${bottom}\" />" +
								"</rightBottom>" +
							"</BoundingBox_1>" +
							"<MapParams_2 showScale=\"true\" useMiles=\"false\"/>" +
							"<ImageInfo_3 format=\"${format}\" height=\"${height}\" width=\"${width}\"/>" +
							"<ArrayOfLayer_4 xsi:nil=\"true\" />" +
							"<boolean_5>true</boolean_5>" +
							"<CallerContext_6 log1=\"WMS\" log2=\"${imageId}\">" +
								"<wrappedProperties xmlns=\"http://baseservices.service.jabba.garteren.com\">" +
									"<CallerContextProperty key=\"CoordFormat\" value=\"${srs}\"/>" +
								"</wrappedProperties>" +
							"</CallerContext_6>" +
						"</renderMapBoundingBox>"+
					"</soap:Body>"+
				"</soap:Envelope>");

		layersByName.put(defaultLayer.getName(), defaultLayer);
	}


	public void configure(File configFolder, Properties config)
		throws ConfigurationException
	{
		// Without a layers entry nothing is registered and configuration fails.
		String layernames = config.getProperty("layers", null);
		if (layernames == null)
			throw new ConfigurationException("at least one layer must be specified");

		//set up all layers
		String[] names = layernames.split("\\,");
		for (int i=0; i<names.length; i++)
		{
			// Names are trimmed, so "a, b" configures layers a and b.
			String name = names[i].trim();
			String type = config.getProperty(name+".type");
			if (type == null)
				throw new ConfigurationException("implementation type for layer \""+name+"\" not specified");

			try
			{
				logger.debug("layer "+name+": loading implementation class "+type);
				Class<?> layerImplClass = null;
				//first try to load the class with the name given in the configuration
				try
				{
					// When the configured class is missing, its simple name is retried in this
					// package. "x.y.XMapRenderingLayerCore" becomes
					// "com.garteren.wms.layer.XMapRenderingLayerCore".
					layerImplClass = Class.forName(type);
				}
				catch (ClassNotFoundException cnfe)
				{
					//class not found. let's try to relocate the class inside the current
					//package based on its simple name
					String relocatedType =
						this.getClass().getPackage().getName() +
						type.substring(type.lastIndexOf("."));
					// If the type has no dot, lastIndexOf gives -1 and substring throws. If
					// relocation yields the same name, the class stays null and newInstance fails.
					// Both cases end in the outer ConfigurationException.
					if (! type.equals(relocatedType))
					{
						layerImplClass = Class.forName(relocatedType);
						logger.warn("WARN: configuration is out of date, layer package has changed. "+
							"Problem has been fixed, but configuration should be updated also.\n      "+
							"(found "+type+" in "+name+".type, should be "+relocatedType+")");
					}
				}
				// The class needs an accessible no-argument constructor.
				MapLayer layer = (MapLayer)layerImplClass.newInstance();
				// The config folder is set before any property, so setters can already use it.
				if (AbstractMapLayer.class.isAssignableFrom(layer.getClass()))
					((AbstractMapLayer)layer).setConfFolder(configFolder);
				
				// The name is applied first; a name.name key later in the loop would override it.
				layer.setProperty("name", name);

				//read all properties with the layer name prefix and start with the shortest
				//to support indexed set of children, e.g. child3 before child30
				int subStrStart = name.length()+1;
				SortedSet<String> sortedKeys = new TreeSet<String>();
				Iterator<?> iter = config.keySet().iterator();
				while (iter.hasNext())
					sortedKeys.add((String)iter.next());

				for (String key : sortedKeys)
				{
					// Matching on the name plus a dot keeps layer a from picking up keys of layer
					// ab. The type key is skipped because it was already used above.
					if (key.startsWith(name+".") && (!(name+".type").equals(key)))
					{
						String propName = key.substring(subStrStart);
						// The key "roads.layer12" is stripped to "layer12", which AbstractMapLayer
						// resolves to an indexed setter with index 12.
						layer.setProperty(propName, config.getProperty(key));
					}
				}
				// Registered before validation, so a combined layer can refer to layers listed
				// after it.
				layersByName.put(name, layer);
			}
			catch (Exception e)
			{
				throw new ConfigurationException(e);
			}
		}

		// Validates every layer in the map, including ones registered by earlier calls; a
		// ConfigurationException from any of them propagates unwrapped.
		Iterator<MapLayer> iter = layersByName.values().iterator();
		while (iter.hasNext())
			iter.next().validateConfiguration();
	}

}

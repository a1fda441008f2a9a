package com.bridelin.webdav.properties;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.fileSystem.properties.Namespace;
import com.bridelin.fileSystem.properties.PropertyDefinitionImpl;
import com.bridelin.fileSystem.properties.PropertyID;
import com.bridelin.webdav.WebdavResource;

/**
 * Used to define and implement the Bridelin:webuiresourceurl property (in the
 * BRIDELIN namespace).
 */
public class WebuiResourceUrlProperty extends WebdavPropertyImpl
{

    /**
     * Creates a WebuiResourceUrlProperty.
     * @param p_resource resource to create the property on
     */
    public WebuiResourceUrlProperty(WebdavResource p_resource)
    {
        // WEBUI_RESOURCE_URL is static, so it is set before any instance exists.
        super(WEBUI_RESOURCE_URL, p_resource);
    }

    /* (non-Javadoc)
     * @see com.bridelin.fileSystem.properties.Property#getValue()
     */
    public String getValue()
    {
        // The value comes straight from the resource. There is no setter override, so writes fail
        // with PropertyWriteException from the base class.
        return m_resource.getWebuiResourceUrl();
    }

    /**
     * Property Definition class.
     */
    private static class WebuiResourceUrlDefinition extends
            PropertyDefinitionImpl
    {

        /**
         * Creates a WebuiResourceUrlDefinition.
         */
        public WebuiResourceUrlDefinition()
        {
            // Lives in the Bridelin namespace with no SQL overrides, so the base definition's search
            // behaviour applies.
            super(new PropertyID(Namespace.findBridelinNamespace(),
                                 "webuiresourceurl"),
                  0, true, false,
                  false);
        }
    }

    /**
     * Static PropDef object
     */
    public static final PropertyDefinitionImpl WEBUI_RESOURCE_URL = new WebuiResourceUrlDefinition();

    /**
     * Registered with ClassVersionCache at class load; the field is kept only for that side
     * effect.
     */
    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/webdav/properties/WebuiResourceUrlProperty.java,v 1.4 2004/06/05 01:40:09 cvsuser Exp $");
}

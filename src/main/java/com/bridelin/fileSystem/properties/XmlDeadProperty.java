/*
 * Stores a dead property whose value is XML text, reusing StringDeadProperty's one-element string
 * array. internalCreateProp accepts only a String. It writes the text to the database and then
 * builds the object from the same array, language and namespace set.
 */
package com.bridelin.fileSystem.properties;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.storageServer.api.InvalidRequestException;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.properties.api.DuplicatePropertyException;
import com.bridelin.storageServer.properties.api.PropertyInvalidException;
import com.bridelin.storageServer.properties.api.PropertyValueFormatException;

import java.util.HashSet;

public class XmlDeadProperty extends StringDeadProperty
{

    protected XmlDeadProperty(DeadPropertyDefinition p_def, String[] p_stringValue, String p_valueLang, HashSet p_valueNamespaces, DirectoryEntry p_dirent, int p_versionNumber)
    {
        super(p_def, p_stringValue, p_valueLang,p_valueNamespaces, p_dirent, p_versionNumber);
    }

    /**
     * Null or non-String values raise PropertyValueFormatException before any database write.
     */
    protected static DeadProperty internalCreateProp(DirectoryEntry p_dirEnt, int p_versionNumber, DeadPropertyDefinition p_propDef, Object p_propValue, HashSet p_valueNamespaces, String p_valueLang)
        throws PropertyInvalidException, StorageServerException, InvalidRequestException, DuplicatePropertyException, PropertyValueFormatException
    {
        if (p_propValue instanceof String) {
            String l_value = (String)p_propValue;
            String[] l_setMe = {l_value};
            // The three slots before the string array are passed as null, so only the string form
            // of the value is stored. The same array l_setMe is then handed to the new object.
            DeadProperty.internalWriteToDB(p_dirEnt, p_versionNumber, p_propDef, null, null, null, l_setMe, p_valueNamespaces, p_valueLang);
            return new XmlDeadProperty(p_propDef, l_setMe, p_valueLang, p_valueNamespaces, p_dirEnt, p_versionNumber);
        } else {
            throw new PropertyValueFormatException("XmlDeadProperty:55", p_dirEnt.getContext());
        }
    }

   // registers the class version with the version cache
   private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/fileSystem/properties/XmlDeadProperty.java,v 42.2 2004/09/08 21:23:37 jdoe Exp $");
}

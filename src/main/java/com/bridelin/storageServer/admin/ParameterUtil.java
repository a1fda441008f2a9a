package com.bridelin.storageServer.admin;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.util.XSSLog;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Binds public ParameterImpl fields of a holder class to shared parameter instances. The index
 * comes from the int field of the same name in Parameters.
 */
public class ParameterUtil {
        
        /**
         * Scans fields of p_class for ParameterImpl fields declared public and non-final and
         * sets each one to the parameter instance whose index is declared by the field of the
         * same name in Parameters.
         * 
         * @param p_instance Storage class to scan for ParameterImpl public non-final fields
         * @param p_class    Class to be introspected for ParameterImpl fields
         * @param p_serverGroup ServerGroup name
         * 
         * @exception NoClassDefFoundError If Parameters or ParameterImpl cannot be loaded
         */
        public static void initParameterFields(Object p_instance, Class p_class, String p_serverGroup) {
                try {
                        // getDeclaredFields skips inherited fields, so only fields declared on
                        // p_class itself are bound.
                        Field[] l_fields = p_class.getDeclaredFields();
                        for (int i = 0; i < l_fields.length; i++) {
                                Field l_field = l_fields[i];
                                // Both Class references are cached on first use without locking. A
                                // race only loads the same class twice.
                                if( (parameterImplClass == null ? parameterImplClass = loadClass("com.bridelin.storageServer.admin.ParameterImpl")
                                                : parameterImplClass).isAssignableFrom(l_field.getType()) ) {
                                        boolean l_staticIsCorrect = false;
                                        // A null p_instance selects static fields and a non-null
                                        // one selects instance fields. A field of the other kind
                                        // is logged as wrongly declared.
                                        if( p_instance == null ) { // static field
                                                l_staticIsCorrect = Modifier.isStatic(l_field.getModifiers());
                                        } else {
                                                l_staticIsCorrect = !Modifier.isStatic(l_field.getModifiers());
                                        }
                                        // Assure that the static modifier is what we want
                                        if( l_staticIsCorrect &&
                                                        Modifier.isPublic(l_field.getModifiers()) &&
                                                        !Modifier.isFinal(l_field.getModifiers()) ) {
                                                /*
                                                         * Find the Parameters field which declares the index
                                                         */
                                                Field l_index = null;
                                                try {
                                                    // A holder field with no same-named field in
                                                    // Parameters is logged and left unchanged.
                                                    l_index = (parametersClass == null ? parametersClass = loadClass("com.bridelin.storageServer.api.Parameters")
                                                                    : parametersClass).getDeclaredField(l_field.getName());
                                                } catch (NoSuchFieldException l_nsfe) {
                                                        // common code error when someone declares a field in this class but not in Parameters
                                                        XSSLog.log(XSSLog.ERROR,
                                                                        "ParameterUtil:1135", l_field.getName() + ": "
                                                                        + l_nsfe.toString());
                                                }
                                                if (l_index != null) {
                                                        try {
                                                                // getInt ignores p_instance when the Parameters
                                                                // field is static.
                                                                int l_i = l_index.getInt(p_instance);
                                                                ParameterImpl l_value = ParameterData
                                                                                .getParameterInstance(l_i, true, p_serverGroup);
                                                                l_field.set(p_instance, l_value);
                                                        } catch (IllegalAccessException l_iae) {
                                                                XSSLog.log(XSSLog.ERROR,
                                                                                "ParameterUtil:1172", l_field.getName() + ": "
                                                                                + l_iae.toString());
                                                        }
                                                }
                                        } else {
                                                XSSLog.log(XSSLog.ERROR, "ParameterUtil:1149",
                                                                l_field.getName() + ": Wrong modifiers in declaration");
                                        }
                                }
                        }
                } catch (RuntimeException e) {
                        // Logged and rethrown, so the fields after the failing one stay unbound. A
                        // missing class surfaces as NoClassDefFoundError, which this catch does
                        // not see.
                        XSSLog.log(XSSLog.ERROR, "ParameterUtil:1159", e.toString());
                        throw e;
                }
        }
	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/admin/ParameterUtil.java,v 42.0 2003/12/05 01:58:26 bkorver Exp $");
	
	
	/**
         * Loads a class by name.
         */
        static Class loadClass(String className) {
            try {
                return Class.forName(className);
            } catch (ClassNotFoundException e) {
                // Turned into an Error so callers need not declare a checked exception.
                throw new NoClassDefFoundError(e.getMessage());
            }
        }
        
        // Classes looked up on first use
        static Class parameterImplClass;
        static Class parametersClass;
}

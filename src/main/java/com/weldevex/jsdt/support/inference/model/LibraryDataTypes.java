/*
 * Defines shared content-model data types for library method parameters, all reporting an empty
 * string as their default implied value; two also supply enumerated values, one read from the
 * library model cache.
 */
package com.weldevex.jsdt.support.inference.model;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.wst.xml.core.internal.contentmodel.CMDataType;
import org.eclipse.wst.xml.core.internal.contentmodel.basic.CMDataTypeImpl;

/**
 * Contains the enumerated datatypes used for library method parameters.
 */
public interface LibraryDataTypes {
    /**
     * Values are rebuilt from the cache on every call; names starting with an underscore are
     * skipped, and the set drops duplicates but not cache order.
     */
    public static CMDataType WIDGET= new EmptyDefaultValueDataDype("WIDGET") {
        public String[] getEnumeratedValues() {
            Set<String> valuesSet= new HashSet<String>();
            String[] widgetSubtypes= LibraryModelCache.getInstance().getAllWidgetSubtypes();
            for (String typeName : widgetSubtypes) {
                if (!typeName.startsWith("_")) {
                    valuesSet.add(typeName);
                }
            }
            return valuesSet.toArray(new String[valuesSet.size()]);
        }
    };
    
    /**
     * Offers one enumerated value that holds both options in a single string.
     */
    public static CMDataType CONFIG= new EmptyDefaultValueDataDype("CONFIG") {
        public String[] getEnumeratedValues() {
            return new String[]{"parseOnLoad: true, isDebug: true"};
        }
    };
    
    public static CMDataType NULL= new EmptyDefaultValueDataDype("NULL");
    
    class EmptyDefaultValueDataDype extends CMDataTypeImpl {

        public EmptyDefaultValueDataDype(String dataTypeName) {
            // The cast picks the constructor overload taking a String, since a bare null could
            // match more than one.
            super(dataTypeName, (String) null);
        }

        public String getImpliedValue() {
            return "";
        }

        public int getImpliedValueKind() {
            return IMPLIED_VALUE_DEFAULT;
        }
    }
}

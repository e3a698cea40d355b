/*
 * Wraps a string map for Simple XML, written as property entries, each holding a value.
 */
package com.gallelix.keyvaluemanagerlibrary;

import java.util.TreeMap;

import org.simpleframework.xml.ElementMap;
import org.simpleframework.xml.Root;

@Root 
public class KeyValueWrapper { 
    @ElementMap(entry="property", value = "value" )
    public TreeMap<String, String> KeyValueTreeMap = null;

}

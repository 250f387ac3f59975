/*
 * Recursively turns values produced by the Rhino JavaScript engine into plain Java types. JS dates
 * become java.util.Date, JS arrays become a List or Map, other JS objects become a Map, Java
 * arrays become a List, character sequences become String, and anything else passes through.
 * Containers are converted element by element with this same method, so nested structures come out
 * fully converted.
 */
package com.galnono.common.connectors;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.IdScriptableObject;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ast.ScriptNode;

public class ConvertJsValueForJava {
	private static final String TYPE_DATE = "Date";
	@SuppressWarnings("unchecked")
	public static final Object convertValueForJava (Object paramValue) {
        Object result = null;
        // Null input yields null.
        if (paramValue != null) {
            if (paramValue instanceof ScriptNode) {
                // AST nodes are passed through unchanged
                result = paramValue;
            } else if (paramValue instanceof Scriptable) {
                Scriptable scriptable = (Scriptable)paramValue;                
                if (paramValue instanceof IdScriptableObject) {
	                // Rhino date objects report the class name "Date" and are converted through
	                // the engine into a java.util.Date.
	                if (TYPE_DATE.equals(((IdScriptableObject)paramValue).getClassName())) {
	                	result = Context.jsToJava(paramValue, Date.class);
	                } else if (paramValue instanceof NativeArray) {
		                Object[] ids = scriptable.getIds();
		                // An array whose ids are all integers becomes a List in the order getIds
		                // returns them; ids 0, 1, 2 give three elements. Ids are not used as
		                // positions, so sparse ids 0 and 5 give a two-element list.
		                if (isArray(ids)) {
		                	List<Object> array = new ArrayList<Object>(ids.length);
		                	for (int i = 0; i < ids.length; ++i) {
		                		Object id = ids[i];
		                		if (id instanceof Integer) {
			                		Object subval = scriptable.get(((Integer)id).intValue(), scriptable);
			                		array.add(convertValueForJava(subval));
		                		}
		                	}
		                	result = array;
		                } else {
			                // An array that also has a non-integer id, such as a named property,
			                // becomes a Map keyed by each converted id, Integer or String, so no
			                // entry is dropped.
			                Map<Object, Object> map = new HashMap<Object, Object>(ids.length);
			                for(Object id : ids) {
			                	Object subval = (id instanceof Integer)
			                		? scriptable.get(((Integer)id).intValue(), scriptable)
			                		: scriptable.get(id.toString(), scriptable);
			                	map.put(convertValueForJava(id), convertValueForJava(subval));
			                }
		                    result = map;
		                }
		            } else {
		                // Other engine objects become a Map of their String-named properties only,
		                // and integer-keyed properties are skipped.
		                Object[] ids = scriptable.getIds();
		                Map<String, Object> map = new HashMap<String, Object>(ids.length);
		                for(int i = 0; i < ids.length; i++) {
		                	Object id = ids[i];
		                	if (id instanceof String) {
			                	Object subval = scriptable.get((String)id, scriptable);              
			                    map.put((String)id, convertValueForJava(subval));
		                	}
		                }
		                result = map;
		            }
                } else {
	                // Scriptables that are not IdScriptableObject get the same String-keyed map
	                // treatment.
	                Object[] ids = scriptable.getIds();
	                Map<String, Object> map = new HashMap<String, Object>(ids.length);
	                for(int i = 0; i < ids.length; i++) {
	                	Object id = ids[i];
	                	if (id instanceof String) {
		                	Object subval = scriptable.get((String)id, scriptable);              
	                        map.put((String)id, convertValueForJava(subval));
	                	}
	                }
	                result = map;

                }
            } else if (paramValue.getClass().isArray()) {
                // Java arrays, primitive ones included, are read through reflection and become a
                // List with each element converted.
                int length = Array.getLength(paramValue);
                List<Object> list = new ArrayList<Object>(length);
                for (int i = 0; i < length; i++) {
                	Object paramVal = Array.get(paramValue, i);
                	list.add(convertValueForJava(paramVal));
                }
                result = list;
            } else if (paramValue instanceof CharSequence) {
                    // Engine strings can arrive as CharSequence types other than String; this
                    // turns them into String.
                    result = paramValue.toString();
            } else {
                // Numbers, booleans and any other objects are returned as the same instance.
                result = paramValue;
            }
        }
        return result;
    }

	/**
	 * True when every id is an Integer. It is also true for an empty id array, so an empty JS
	 * array converts to an empty List.
	 */
	private static boolean isArray(Object[] ids) {
		boolean isArray = true;
		for (Object id : ids) {
			if (!(id instanceof Integer)) {
				isArray = false;
				break;
			}
		}
		return isArray;
	}
}

/*
 * Presents a Java map to Rhino scripts by routing property reads, checks, writes, deletes and
 * enumeration straight to the map, so the map itself holds all state and the wrapper keeps no
 * copy. Reads pass through toJs, which builds a new wrapper, array or Java wrapper on every
 * access. Writes turn the script value into a Java object with Context.jsToJava and then
 * ConvertJsValueForJava before storing it. A null map behaves as an empty object that ignores
 * writes and deletes.
 */
package com.galnono.common.connectors;

import java.util.List;
import java.util.Map;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * A Java Map seen by the connector scripts as a plain JS object: values.login, values["id"],
 * for (k in values), JSON.stringify(values). Nested maps and lists are seen as objects and arrays;
 * what a script sets is stored back into the map as a Java value.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class MapScriptable extends ScriptableObject {
	private static final long serialVersionUID = 1L;

	// May be null; every accessor checks it before use.
	private final Map map;

	public MapScriptable(Map map) {
		this.map = map;
	}

	@Override
	public String getClassName() {
		return "Object";
	}

	@Override
	public Object get(String name, Scriptable start) {
		// Returning NOT_FOUND instead of undefined lets Rhino go on to the prototype chain for
		// missing keys.
		if (map == null || !map.containsKey(name))
			return NOT_FOUND;
		return toJs(map.get(name));
	}

	@Override
	public boolean has(String name, Scriptable start) {
		return map != null && map.containsKey(name);
	}

	@Override
	public void put(String name, Scriptable start, Object value) {
		if (map != null)
			map.put(name, ConvertJsValueForJava.convertValueForJava(Context.jsToJava(value, Object.class)));
	}

	@Override
	public void delete(String name) {
		if (map != null)
			map.remove(name);
	}

	@Override
	public Object[] getIds() {
		if (map == null)
			return new Object[0];
		Object[] ids = new Object[map.size()];
		int i = 0;
		for (Object k : map.keySet())
			ids[i++] = String.valueOf(k);
		return ids;
	}

	@Override
	public Object getDefaultValue(Class<?> hint) {
		// A number hint gives NaN, so arithmetic on the object yields NaN; every other hint gets
		// the standard object string.
		if (hint == Number.class)
			return Double.NaN;
		return "[object Object]";
	}

	private Object toJs(Object value) {
		if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean)
			return value;
		if (value instanceof Map) {
			// A new wrapper is built on each read, so two reads of the same nested map are not
			// identical to each other (===), though both write to the same map.
			MapScriptable sub = new MapScriptable((Map) value);
			sub.setParentScope(getParentScope());
			return sub;
		}
		if (value instanceof List) {
			List list = (List) value;
			// The list is copied into the array at read time, so changes a script makes to the
			// array's elements are not written back to the list.
			Object[] elems = new Object[list.size()];
			for (int i = 0; i < elems.length; i++)
				elems[i] = toJs(list.get(i));
			NativeArray arr = new NativeArray(elems);
			// Falls back to this object as scope when no parent scope was set.
			Scriptable scope = getParentScope() != null ? getParentScope() : this;
			arr.setParentScope(scope);
			// Without the Array prototype, methods such as join or forEach would be missing on the
			// array.
			arr.setPrototype(ScriptableObject.getArrayPrototype(scope));
			return arr;
		}
		return Context.javaToJS(value, getParentScope() != null ? getParentScope() : this);
	}
}

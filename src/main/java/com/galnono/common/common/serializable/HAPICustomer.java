/*
 * Customer with an id and a name; toString returns only the name.
 */
package com.galnono.common.common.serializable;

public class HAPICustomer {
	public Integer id;
	public String name;

	public String toString() {
		return name;
	}
}

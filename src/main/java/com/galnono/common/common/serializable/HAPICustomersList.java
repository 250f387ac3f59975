/*
 * Reply with a success flag and a list of HAPICustomer entries.
 */
package com.galnono.common.common.serializable;

import java.util.List;

public class HAPICustomersList {
	public boolean success;
	public List<HAPICustomer> payload;
}

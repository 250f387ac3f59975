/*
 * A named type for a list of UserObject entries, with no added behaviour.
 */
package com.galnono.common.heima;

import java.util.ArrayList;

public class UserObjectList extends ArrayList<UserObject> {
}

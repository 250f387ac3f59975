// Stand-in for the Sony SmartExtension list item (com.sonyericsson.extras.liveware.extension.util.control,
// not served by any registry): one row of a list shown on the accessory.
package com.sonyericsson.extras.liveware.extension.util.control;

import android.os.Bundle;

public class ControlListItem {

    public int layoutReference;
    public int dataXmlLayout;
    public int listItemId;
    public int listItemPosition;
    public Bundle[] layoutData;
}

// Stand-in for the Sony SmartExtension control base class (com.sonyericsson.extras.liveware.extension.util.control,
// not served by any registry): the host application calls the on* methods, the protected helpers send
// the screen content to the host application as broadcast intents of the Control API.
package com.sonyericsson.extras.liveware.extension.util.control;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class ControlExtension {

    protected final Context mContext;
    protected final String mHostAppPackageName;

    public ControlExtension(Context context, String hostAppPackageName) {
        mContext = context;
        mHostAppPackageName = hostAppPackageName;
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public void onObjectClick(ControlObjectClickEvent event) {
    }

    public void onKey(int action, int keyCode, long timeStamp) {
    }

    public void onMenuItemSelected(int menuItem) {
    }

    public void onTouch(ControlTouchEvent event) {
    }

    public void onSwipe(int direction) {
    }

    public void onRequestListItem(int layoutReference, int listItemPosition) {
    }

    public void onListItemClick(ControlListItem listItem, int clickType, int itemLayoutReference) {
    }

    /**
     * Sends an intent to the host application, naming this extension as its sender.
     */
    protected void sendToHostApp(Intent intent) {
        intent.putExtra("aea_package_name", mContext.getPackageName());
        intent.setPackage(mHostAppPackageName);
        // This stub broadcasts without a receiver permission. The library passes the host
        // application permission to sendBroadcast, so only a host that holds it receives the
        // intent.
        mContext.sendBroadcast(intent);
    }

    protected void setScreenState(int state) {
        Intent intent = new Intent("com.sonyericsson.extras.aef.control.SET_SCREEN_STATE");
        intent.putExtra("screen_state", state);
        sendToHostApp(intent);
    }

    protected void showLayout(int layoutId, Bundle[] layoutData) {
        Intent intent = new Intent("com.sonyericsson.extras.aef.control.PROCESS_LAYOUT");
        intent.putExtra("data_xml_layout", layoutId);
        if (layoutData != null && layoutData.length > 0) {
            intent.putExtra("layout_data", layoutData);
        }
        sendToHostApp(intent);
    }

    protected void sendImage(int layoutReference, int resourceId) {
        Intent intent = new Intent("com.sonyericsson.extras.aef.control.SEND_IMAGE");
        intent.putExtra("layout_reference", layoutReference);
        intent.putExtra("data_uri", "android.resource://" + mContext.getPackageName() + "/" + resourceId);
        sendToHostApp(intent);
    }

    protected void sendListItem(ControlListItem item) {
        Intent intent = new Intent("com.sonyericsson.extras.aef.control.LIST_ITEM");
        intent.putExtra("layout_reference", item.layoutReference);
        intent.putExtra("data_xml_layout", item.dataXmlLayout);
        intent.putExtra("list_item_id", item.listItemId);
        intent.putExtra("list_item_position", item.listItemPosition);
        if (item.layoutData != null && item.layoutData.length > 0) {
            intent.putExtra("layout_data", item.layoutData);
        }
        sendToHostApp(intent);
    }

    protected void sendListPosition(int layoutReference, int position) {
        Intent intent = new Intent("com.sonyericsson.extras.aef.control.LIST_MOVE");
        intent.putExtra("layout_reference", layoutReference);
        intent.putExtra("list_item_position", position);
        sendToHostApp(intent);
    }

    protected void showMenu(Bundle[] menuItems) {
        Intent intent = new Intent("com.sonyericsson.extras.aef.control.MENU_SHOW");
        intent.putExtra("menu_item_list", menuItems);
        sendToHostApp(intent);
    }

    protected void startVibrator(int onDuration, int offDuration, int repeats) {
        Intent intent = new Intent("com.sonyericsson.extras.aef.control.VIBRATE");
        intent.putExtra("on_duration", onDuration);
        intent.putExtra("off_duration", offDuration);
        intent.putExtra("repeats", repeats);
        sendToHostApp(intent);
    }
}

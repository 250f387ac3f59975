/*
 * Models a speaking device. It keeps a flag for whether free text is allowed and a list of
 * predefined phrases. Text typed in the UI is forwarded to the connector when that connector
 * implements IKarotzSpeechHandler, and each send is logged to the analytics tracker.
 */
package com.galnono.common.devices;

import com.galnono.common.persist.AnalyticsTracker;
import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.IHConnector;
import com.galnono.common.connectors.interfaces.IKarotzSpeechHandler;

import java.util.ArrayList;
import java.util.List;

public class DevKarotz extends IHDevice {
    @SuppressWarnings("unused")
	private static final String TAG = "IH_DevKarotz";

    /**
     * Starts true, so free text counts as allowed until setCanSayFreeText(false) is called.
     */
    private boolean canSayFreeText = true;
    private ArrayList<String> predefText = new ArrayList<String>();

    public DevKarotz(IHConnector container, String id) {
        super(container, id);
        this.setType(1);
        this.setStatusUnknown(false);
    }

    public void setCanSayFreeText(boolean canSayFreeText) {
        this.canSayFreeText = canSayFreeText;
    }

    public boolean canSayFreeText() {
        return canSayFreeText;
    }

    public void addPredefinedText(String text) {
        predefText.add(text);
    }

    /**
     * Returns the backing list itself, so additions made by a caller also change this device's
     * phrases.
     */
    public List<String> getPredefinedText() {
        return predefText;
    }

    /**
     * The connector check comes first, so with any other connector type nothing is sent and
     * nothing is tracked.
     */
    public void sayFromUI(String text) {
        if (this.checkConnector(IKarotzSpeechHandler.class)) {
            ((IKarotzSpeechHandler)mConn).karotzSay(this, text);
            AnalyticsTracker.getInstance().trackKarotzSay(this);
        }
    }

    @Override
    public int getDefaultDeviceIcon() {
        return IHMain.listIcon(mIHm.mCurIcons.DEV_KAROTZ.list, 0);
    }
}

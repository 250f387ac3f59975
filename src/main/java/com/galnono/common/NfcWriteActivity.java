package com.galnono.common;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.galnono.common.activities.KioskActivity;
import com.galnono.common.persist.AnalyticsTracker;

import java.nio.charset.Charset;

/**
 * Writes an action on an NFC tag. Started with the extras "actiontype" (1 scene or virtual
 * device, 2 camera, 3 group) and "actionuid" (the unique id of that scene/device/group). It waits
 * for a tag and writes one NDEF MIME record of type NFC_MIME whose payload is
 * "actiontype:actionuid"; DetailedHAActivity reads that payload back and hands it to
 * IHMain.launchNfcAction.
 */
public class NfcWriteActivity extends KioskActivity {

    public static final String NFC_MIME = "application/com.ih.nfc";
    private static final String TAG = "IH_NfcWriteActivity";

    private NfcAdapter nfcAdapter;
    private String payload;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mKioskAllowBack = true;
        setTitle(AppResources.StringRes.nfc_configuretag);

        int type = getIntent().getIntExtra("actiontype", 0);
        String uid = getIntent().getStringExtra("actionuid");
        payload = type + ":" + uid;

        TextView tv = new TextView(this);
        tv.setGravity(Gravity.CENTER);
        tv.setText(AppResources.StringRes.nfc_touchtag);
        setContentView(tv);

        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (nfcAdapter == null || uid == null) {
            Toast.makeText(this, AppResources.StringRes.nfc_tagerror, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (nfcAdapter != null) {
            PendingIntent pi = PendingIntent.getActivity(this, 0,
                    new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_MUTABLE);
            IntentFilter[] filters = new IntentFilter[]{new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED)};
            nfcAdapter.enableForegroundDispatch(this, pi, filters, null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (nfcAdapter != null) {
            nfcAdapter.disableForegroundDispatch(this);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (tag == null) return;
        boolean ok = writeTag(tag);
        AnalyticsTracker.getInstance().trackNfcWrite(ok);
        int msg = ok ? AppResources.StringRes.nfc_tagwritten : AppResources.StringRes.nfc_tagerror;
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        if (ok) finish();
    }

    private boolean writeTag(Tag tag) {
        NdefRecord record = NdefRecord.createMime(NFC_MIME, payload.getBytes(Charset.forName("UTF-8")));
        NdefMessage message = new NdefMessage(new NdefRecord[]{record});
        try {
            Ndef ndef = Ndef.get(tag);
            if (ndef != null) {
                ndef.connect();
                try {
                    if (!ndef.isWritable() || ndef.getMaxSize() < message.toByteArray().length) return false;
                    ndef.writeNdefMessage(message);
                } finally {
                    ndef.close();
                }
                return true;
            }
            NdefFormatable format = NdefFormatable.get(tag);
            if (format != null) {
                format.connect();
                try {
                    format.format(message);
                } finally {
                    format.close();
                }
                return true;
            }
        } catch (Exception e) {
            IHUtils.logWarningWithThrowable(TAG, "Could not write NFC tag", e);
        }
        return false;
    }
}

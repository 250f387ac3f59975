/*
 * Builds DetailedHAActivity on the Demo system before each test, then drives device rows, their
 * dialogs and dashboard widgets through their views and checks that the device objects and the
 * redrawn views agree. row pages through the ViewPager's room pages to find a device's IHWidget.
 * tapRow and longPressRow pass that row to its ListView's item listeners, and clickMenuItem picks
 * a menu entry by its label. Each action is followed by idle, which runs the queued main looper
 * work so commands and view updates have landed before the asserts. The dashboard activity is
 * built lazily by dashboardPage and kept in dash for the rest of the test.
 */
package com.galnono.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;
import android.widget.ViewSwitcher;

import com.galnono.common.activities.DashboardActivity;
import com.galnono.common.common.IHApplication;
import com.galnono.common.common.IHMain;
import com.galnono.common.dashboards.DashPage;
import com.galnono.common.devices.DevDimmer;
import com.galnono.common.devices.DevLock;
import com.galnono.common.devices.DevPilotWire;
import com.galnono.common.devices.DevPlayer;
import com.galnono.common.devices.DevRGBLight;
import com.galnono.common.devices.DevShutter;
import com.galnono.common.devices.DevSwitch;
import com.galnono.common.devices.DevTemperature;
import com.galnono.common.devices.DevThermostat;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.groups.GroupedDevicesView;
import com.galnono.common.menu.DialogItem;
import com.galnono.common.widgets.DeviceDetailsDialog;
import com.galnono.common.widgets.IHDashWidget;
import com.galnono.common.widgets.IHWidget;
import com.galnono.common.widgets.PlaylistActivity;
import com.galnono.common.widgets.WidgetCompositeGlobalSwitchDash;
import com.galnono.common.widgets.WidgetSwitchDash;
import com.galnono.common.widgets.WidgetThermostatDash;
import com.larswerkman.holocolorpicker.ColorPicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 3: controlling the Demo system's devices from the rows of the grouped list (DetailedHAActivity)
 * and from dashboard widgets, with the detail dialogs they open.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h4000dp") // tall enough for the list to lay out every row
public class ControlTest {

    /**
     * The list activity, built fresh for each test; its string resources also give the menu labels
     * that clickMenuItem compares.
     */
    private Activity list;
    /**
     * Looks devices up by unique id to read the state the views should reflect.
     */
    private IHMain ihm;

    @Before
    public void startList() {
        // setup() takes the activity through create, start and resume, so the pager and its rows
        // exist before any lookup.
        list = Robolectric.buildActivity(DetailedHAActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        Start.acceptDialogs();
        ihm = ((IHApplication) RuntimeEnvironment.getApplication()).getIHMain();
    }

    @Test
    public void rowsWidgetsAndDialogsControlTheDevices() {
        // Switch row: the toggle turns the device on and the row shows it
        DevSwitch sw = (DevSwitch) ihm.findDeviceFromUniqueID("DE_MO_D_17");
        // The toggle's click sends the command; idle lets the command and the row redraw run
        // before the row is read back.
        IHWidget swRow = row("DE_MO_D_17");
        swRow.findViewById(R.id.toggleButton).performClick();
        idle();
        assertEquals(Boolean.TRUE, sw.getStatus());
        assertTrue(((ToggleButton) swRow.findViewById(R.id.toggleButton)).isChecked());
        // Once the switch is on, the row's icon switcher shows its second child.
        assertEquals(1, ((ViewSwitcher) swRow.findViewById(R.id.iconswitcher)).getDisplayedChild());

        // Dimmer row: a tap opens the dimmer dialog, whose slider sets the level
        DevDimmer dim = (DevDimmer) ihm.findDeviceFromUniqueID("DE_MO_D_18");
        tapRow("DE_MO_D_18");
        Dialog dimDialog = ShadowDialog.getLatestDialog();
        SeekBar bar = find(dimDialog.getWindow().getDecorView(), SeekBar.class);
        // Calling the listener's onStopTrackingTouch by hand mimics the end of a drag, at which
        // point the listener reads the bar's 40.
        bar.setProgress(40);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        idle();
        assertEquals(Integer.valueOf(40), dim.getDimValue());
        // A level above 0 also leaves the dimmer on, and the row prints the level with a percent
        // sign.
        assertEquals(Boolean.TRUE, dim.getStatus());
        assertEquals("40%", ((TextView) row("DE_MO_D_18").findViewById(R.id.dim_value_on)).getText().toString());
        dimDialog.dismiss();

        // Player row: its dialog's mute goes through the Demo connector's player handler
        DevPlayer player = (DevPlayer) ihm.findDeviceFromUniqueID("DE_MO_D_46");
        // The player's dialog opens from its own button rather than from a tap on the row.
        row("DE_MO_D_46").findViewById(R.id.playerButton).performClick();
        idle();
        Dialog playerDialog = ShadowDialog.getLatestDialog();
        playerDialog.findViewById(R.id.media_mute).performClick();
        idle();
        assertTrue(player.getMuted());
        // getCreatedFromResId shows which drawable the mute button now carries: the muted icon.
        assertEquals(R.drawable.media_volume_mute,
                shadowOf(((android.widget.ImageView) playerDialog.findViewById(R.id.media_mute)).getDrawable()).getCreatedFromResId());
        playerDialog.dismiss();

        // Long press -> Details: the device details dialog
        longPressRow("DE_MO_D_17");
        clickMenuItem(R.string.menu_details);
        String details = texts(ShadowDialog.getLatestDialog());
        assertTrue(details, details.contains("DE_MO_D_17") && details.contains(sw.getName()));
        ShadowDialog.getLatestDialog().dismiss();

        // Dashboard: a switch widget placed for a device toggles it, and the list row follows
        DevSwitch sw2 = (DevSwitch) ihm.findDeviceFromUniqueID("DE_MO_D_19");
        // Every placement uses slot widget_1 on the dashboard's current page.
        IHDashWidget widget = placeOnDashboard(WidgetSwitchDash.class, "DE_MO_D_19");
        View toggle = widget.findViewById(R.id.toggleSwitch);
        toggle.performClick();
        idle();
        assertEquals(Boolean.TRUE, sw2.getStatus());
        // The widget's toggle is a ViewSwitcher, and once on, its current view is no longer the
        // off view.
        assertNotSame(widget.findViewById(R.id.sw_off), ((ViewSwitcher) toggle).getCurrentView());
        // row() looks the row up again, so this checks that the list follows a command sent from
        // the dashboard.
        assertTrue(((ToggleButton) row("DE_MO_D_19").findViewById(R.id.toggleButton)).isChecked());
    }

    @Test
    public void eachActuatorRowSendsItsOwnCommand() {
        // Shutter: up, then the dialog's slider to a middle position
        DevShutter shutter = (DevShutter) ihm.findDeviceFromUniqueID("DE_MO_D_34");
        row("DE_MO_D_34").findViewById(R.id.buttonUp).performClick();
        idle();
        // Up opens the shutter fully, to position 100.
        assertEquals(Integer.valueOf(100), shutter.getPosition());
        tapRow("DE_MO_D_34");
        Dialog shutterDialog = ShadowDialog.getLatestDialog();
        SeekBar bar = (SeekBar) shutterDialog.findViewById(R.id.dimmer_bar);
        bar.setProgress(60);
        // As with the dimmer, the end-of-drag callback is what sends the 60.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        idle();
        assertEquals(Integer.valueOf(60), shutter.getPosition());
        IHWidget shutterRow = row("DE_MO_D_34");
        // A middle position selects child 1 of the icon flipper and prints 60%.
        assertEquals(1, ((ViewFlipper) shutterRow.findViewById(R.id.iconswitchershutter)).getDisplayedChild());
        assertEquals("60%", ((TextView) shutterRow.findViewById(R.id.shutter_position_dimmed)).getText().toString());
        // Down in the dialog closes the shutter to 0 and also moves the dialog's own slider back
        // to 0.
        shutterDialog.findViewById(R.id.button_down).performClick();
        idle();
        assertEquals(Integer.valueOf(0), shutter.getPosition());
        assertEquals(0, bar.getProgress());
        shutterDialog.dismiss();

        // Lock: the toggle locks it
        DevLock lock = (DevLock) ihm.findDeviceFromUniqueID("DE_MO_D_39");
        IHWidget lockRow = row("DE_MO_D_39");
        lockRow.findViewById(R.id.toggleButton).performClick();
        idle();
        assertEquals(Boolean.TRUE, lock.getStatus());
        assertTrue(((ToggleButton) lockRow.findViewById(R.id.toggleButton)).isChecked());

        // Pilot wire (multi-switch): the chosen mode becomes its status and the button's text
        DevPilotWire pilot = (DevPilotWire) ihm.findDeviceFromUniqueID("DE_MO_D_30");
        // The mode dialog's entry 1 is eco, which must become both the device's status id and the
        // button's label.
        row("DE_MO_D_30").findViewById(R.id.msw_button).performClick();
        idle();
        ListView modes = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // performItemClick needs a view, built here from the adapter at position 1; the position
        // is also passed as the id.
        modes.performItemClick(modes.getAdapter().getView(1, null, modes), 1, 1);
        idle();
        assertEquals(DevPilotWire.PILOT_ECO, pilot.getStatus().getId());
        assertEquals(list.getString(R.string.pilotwire_eco),
                ((TextView) row("DE_MO_D_30").findViewById(R.id.msw_button)).getText().toString());

        // RGB light: the colour picked in its dialog
        DevRGBLight rgb = (DevRGBLight) ihm.findDeviceFromUniqueID("DE_MO_D_44");
        tapRow("DE_MO_D_44");
        Dialog rgbDialog = ShadowDialog.getLatestDialog();
        ColorPicker picker = (ColorPicker) rgbDialog.findViewById(R.id.picker);
        // The selection listener is called by hand with the picker's colour, as a finished pick
        // would call it.
        picker.setColor(0xFF00FF00);
        picker.getOnColorSelectedListener().onColorSelected(picker.getColor());
        idle();
        assertEquals(Integer.valueOf(0xFF00FF00), rgb.getColor());
        // The row shows the chosen colour as its text colour.
        assertEquals(0xFF00FF00, ((TextView) row("DE_MO_D_44").findViewById(R.id.color_value_on)).getCurrentTextColor());
        rgbDialog.dismiss();

        // Playlist: its button opens the playlist screen of its songs; choosing one closes it
        // (a playlist keeps no status of its own: the choice only goes to a multi-switch handler)
        row("DE_MO_D_47").findViewById(R.id.msw_button).performClick();
        // This button starts an activity rather than a dialog; the started intent is taken from
        // the shadow and used to build the playlist screen.
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(PlaylistActivity.class.getName(), next.getComponent().getClassName());
        Activity songs = Robolectric.buildActivity(PlaylistActivity.class, next).setup().get();
        ListView songList = (ListView) songs.findViewById(R.id.list);
        // The playlist holds two songs, and picking the second must finish the screen.
        assertEquals(2, songList.getAdapter().getCount());
        songList.performItemClick(songList.getAdapter().getView(1, null, songList), 1, 1);
        idle();
        assertTrue(songs.isFinishing());
    }

    /** Every kind of row the Demo system shows (sensors, remotes, cameras too) takes a tap and a long press. */
    @Test
    public void everyRowAnswersATapAndShowsItsDetails() {
        // Iterates over a copy, so the loop is not disturbed if the device collection changes
        // while rows are driven.
        for (IHDevice device : new java.util.ArrayList<>(ihm.getDevices())) {
            tapRow(device.getUniqueId());
            Dialog tapped = ShadowDialog.getLatestDialog();
            // Some rows open no dialog on a tap, so a dialog is dismissed only when one is
            // present.
            if (tapped != null) tapped.dismiss();
            // Takes off any activity the tap started, so it does not linger in the
            // started-activity queue.
            shadowOf(list).getNextStartedActivity();
            longPressRow(device.getUniqueId());
            clickMenuItem(R.string.menu_details);
            Dialog details = ShadowDialog.getLatestDialog();
            // The device id is the assertion message, which names the row that failed.
            assertTrue(device.getUniqueId(), details instanceof DeviceDetailsDialog && texts(details).contains(device.getUniqueId()));
            details.dismiss();
        }
    }

    @Test
    public void thermostatSetPointsAndModeFromRowDialogAndWidget() {
        DevThermostat th = (DevThermostat) ihm.findDeviceFromUniqueID("DE_MO_D_36");
        // Row: the mode button's choice
        row("DE_MO_D_36").findViewById(R.id.mode_button).performClick();
        idle();
        ListView modes = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The mode list is searched for the localized Cool label rather than by position; if the
        // label is absent, cool stays -1 and the click below fails.
        int cool = -1;
        for (int i = 0; i < modes.getCount(); i++) {
            if (list.getString(R.string.thermo_cool).equals(String.valueOf(modes.getItemAtPosition(i)))) cool = i;
        }
        modes.performItemClick(modes.getAdapter().getView(cool, null, modes), cool, cool);
        idle();
        // Cool maps to the mode id CoolOn.
        assertEquals("CoolOn", th.getMode().getId());

        // Dialog: the second set point up one step, then picked in the set point dialog
        tapRow("DE_MO_D_36");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The second set point is index 1 in getSetPoint, and one step up brings it to 20.0.
        dialog.findViewById(R.id.butSP2Up).performClick();
        idle();
        assertEquals(Double.valueOf(20.0), th.getSetPoint(1));
        assertTrue(((TextView) dialog.findViewById(R.id.tvSetPoint2)).getText().toString().startsWith("20.0"));
        // Tapping the first set point's text opens the picker; with the 0.5 step the widget shows
        // below, two minus presses and OK take index 0 down to 20.0.
        dialog.findViewById(R.id.tvSetPoint1).performClick();
        idle();
        AlertDialog spDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        spDialog.findViewById(R.id.but_minus).performClick();
        spDialog.findViewById(R.id.but_minus).performClick();
        spDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Double.valueOf(20.0), th.getSetPoint(0));
        dialog.dismiss();

        // Dashboard widget: its plus button raises the set point it shows
        IHDashWidget widget = placeOnDashboard(WidgetThermostatDash.class, "DE_MO_D_36");
        String shown = ((TextView) widget.findViewById(R.id.setpoint_text)).getText().toString();
        assertTrue(shown, shown.startsWith("20.0"));
        // The plus button adds one step, 20.0 + 0.5 = 20.5, and redraws its text.
        widget.findViewById(R.id.setplus_button).performClick();
        idle();
        assertEquals(Double.valueOf(20.5), th.getSetPoint(0));
        shown = ((TextView) widget.findViewById(R.id.setpoint_text)).getText().toString();
        assertTrue(shown, shown.startsWith("20.5"));

        // With a step of 0.1, the set point picked in the dialog is the value shown
        th.setStep(0.1);
        tapRow("DE_MO_D_36");
        ShadowDialog.getLatestDialog().findViewById(R.id.tvSetPoint1).performClick();
        idle();
        spDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        spDialog.findViewById(R.id.but_minus).performClick();
        spDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Double.valueOf(20.4), th.getSetPoint(0));
    }

    @Test
    public void protectedWidgetActsOnlyAfterConfirmationOrTheRightPin() {
        DevSwitch sw = (DevSwitch) ihm.findDeviceFromUniqueID("DE_MO_D_12");
        IHDashWidget widget = placeOnDashboard(WidgetSwitchDash.class, "DE_MO_D_12");
        // Long press -> Configuration -> Protect action -> plain confirmation
        widget.performLongClick();
        idle();
        clickMenuItem(R.string.menu_configuration_right);
        clickMenuItem(R.string.menu_protectaction);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // Read again from the page after each configuration change, so the widget driven is the
        // one the page holds now.
        widget = dash.getCurrentPage().getCreatedWidgets().get("widget_1").get();
        widget.findViewById(R.id.toggleSwitch).performClick();
        idle();
        // The click only opens a confirmation dialog, and its negative button cancels, so the
        // switch stays off.
        assertNotEquals("waits for the confirmation", Boolean.TRUE, sw.getStatus());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertNotEquals(Boolean.TRUE, sw.getStatus());
        // A second click confirmed with the positive button does send the command.
        widget.findViewById(R.id.toggleSwitch).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Boolean.TRUE, sw.getStatus());

        // Protect action again -> define a code (typed twice)
        widget.performLongClick();
        idle();
        clickMenuItem(R.string.menu_configuration_right);
        // The first Protect action click removes the existing protection; the second, on the
        // widget read again, sets up a new one.
        clickMenuItem(R.string.menu_protectaction); // unchecks
        widget = dash.getCurrentPage().getCreatedWidgets().get("widget_1").get();
        widget.performLongClick();
        idle();
        clickMenuItem(R.string.menu_configuration_right);
        clickMenuItem(R.string.menu_protectaction);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The code is typed into both fields of the dialog, which must match.
        typeAndOk("1234", "1234");
        widget = dash.getCurrentPage().getCreatedWidgets().get("widget_1").get();

        widget.findViewById(R.id.toggleSwitch).performClick();
        idle();
        // With a code set, a click asks for the PIN: 9999 leaves the switch on, and 1234 turns it
        // off.
        typeAndOk("9999");
        assertEquals("a wrong PIN changes nothing", Boolean.TRUE, sw.getStatus());
        widget.findViewById(R.id.toggleSwitch).performClick();
        idle();
        typeAndOk("1234");
        assertEquals(Boolean.FALSE, sw.getStatus());
    }

    @Test
    public void rowConfigurationSwitchesToButtonsAndRenames() {
        DevSwitch sw = (DevSwitch) ihm.findDeviceFromUniqueID("DE_MO_D_10");
        // Configuration -> toggle off: the row shows On/Off buttons instead of the toggle
        longPressRow("DE_MO_D_10");
        clickMenuItem(R.string.menu_configuration_right);
        // Unchecking the toggle option swaps the toggle for On/Off buttons and saves false in the
        // default preferences under the id plus _TOGGLE.
        clickMenuItem(R.string.menu_switchtoggle);
        IHWidget r = row("DE_MO_D_10");
        assertEquals(View.GONE, r.findViewById(R.id.toggleButton).getVisibility());
        assertEquals(View.VISIBLE, r.findViewById(R.id.buttonOn).getVisibility());
        r.findViewById(R.id.buttonOn).performClick();
        idle();
        assertEquals(Boolean.TRUE, sw.getStatus());
        assertFalse(android.preference.PreferenceManager.getDefaultSharedPreferences(list).getBoolean("DE_MO_D_10_TOGGLE", true));

        // Configuration -> custom name: the row and the device take it
        longPressRow("DE_MO_D_10");
        clickMenuItem(R.string.menu_configuration_right);
        // The text of the custom name dialog becomes both the device name and the row's label.
        clickMenuItem(R.string.menu_setcustomname);
        AlertDialog nameDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) nameDialog.findViewById(R.id.custom_name)).setText("Porch lamp");
        nameDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Porch lamp", sw.getName());
        assertEquals("Porch lamp", ((TextView) row("DE_MO_D_10").findViewById(R.id.device_name)).getText().toString());
    }

    @Test
    public void unitDialogKeepsItsEditsUntilEveryFormulaPasses() {
        DevTemperature temperature = (DevTemperature) ihm.findDeviceFromUniqueID("DE_MO_D_8");
        // Configuration -> units: a wrong formula is refused and the dialog stays with it
        longPressRow("DE_MO_D_8");
        clickMenuItem(R.string.menu_configuration_right);
        clickMenuItem(R.string.menu_confunits);
        AlertDialog units = (AlertDialog) ShadowDialog.getLatestDialog();
        // The first EditText of the units dialog holds the conversion formula, in which val is the
        // raw value.
        EditText formula = SystemSteps.views(units.getWindow().getDecorView(), EditText.class).get(0);
        formula.setText("(val * 9");
        // An unbalanced formula keeps the dialog open with the text as typed; only a valid one
        // closes it and is stored as the formula of unit 0.
        units.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(units.isShowing());
        assertEquals("(val * 9", formula.getText().toString());
        // For example, a raw 20 gives 20 * 9 / 5 + 32 = 68.
        formula.setText("val * 9 / 5 + 32");
        units.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(units.isShowing());
        assertEquals("val * 9 / 5 + 32", temperature.getUnits().get(0).getFormula());
    }

    @Test
    public void severalDevicesAtOnceFromRoomButtonsAndCompositeWidget() throws Exception {
        DevSwitch lamp = (DevSwitch) ihm.findDeviceFromUniqueID("DE_MO_D_17");
        DevDimmer bedside = (DevDimmer) ihm.findDeviceFromUniqueID("DE_MO_D_18");
        // The room page's ALL ON / ALL OFF buttons
        View roomPage = (View) row("DE_MO_D_17").getParent().getParent();
        while (!(roomPage instanceof GroupedDevicesView)) roomPage = (View) roomPage.getParent();
        // The room page is the nearest GroupedDevicesView above the lamp's row. ALL ON switches
        // the lamp on and sets the dimmer to 100, and ALL OFF turns both off.
        roomPage.findViewById(R.id.btn_switch_all_on).performClick();
        idle();
        assertEquals(Boolean.TRUE, lamp.getStatus());
        assertEquals(Integer.valueOf(100), bedside.getDimValue());
        roomPage.findViewById(R.id.btn_switch_all_off).performClick();
        idle();
        assertEquals(Boolean.FALSE, lamp.getStatus());
        assertEquals(Boolean.FALSE, bedside.getStatus());

        // A global switch widget: its devices are picked when it is added, then switched together
        dashboardPage().addWidget("widget_2", WidgetCompositeGlobalSwitchDash.class);
        idle();
        AlertDialog pick = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView devices = find(pick.getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < devices.getCount(); i++) {
            String name = String.valueOf(devices.getItemAtPosition(i));
            devices.setItemChecked(i, name.equals(lamp.getName()) || name.equals(bedside.getName()));
        }
        pick.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        IHDashWidget global = dash.getCurrentPage().getCreatedWidgets().get("widget_2").get();
        global.findViewById(R.id.sw_on).performClick();
        // The switch-all commands do not all land within one idle, so the test polls up to 50
        // times with a 50 ms sleep and an idle each time, about 2.5 s at most.
        for (int i = 0; i < 50 && !(Boolean.TRUE.equals(lamp.getStatus()) && Boolean.TRUE.equals(bedside.getStatus())); i++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals(Boolean.TRUE, lamp.getStatus());
        assertEquals(Boolean.TRUE, bedside.getStatus());
        // DE_MO_D_19 was not picked, so it must not have been switched on.
        assertNotEquals(Boolean.TRUE, ((DevSwitch) ihm.findDeviceFromUniqueID("DE_MO_D_19")).getStatus());

        // Moved to another place in edit mode, it still holds its two devices, once each
        DashboardTest.menu(dash, R.string.dash_editmode);
        DashboardTest.drag(dash, global, "widget_1");
        global.findViewById(R.id.sw_off).performClick();
        idle();
        assertEquals(dash.getString(R.string.toast_switchall, 2, "OFF"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rowsFollowTheBoxAfterACommandAsTheDeviceRulesSay() {
        // Unknown status shows as an italic name until the first command or report
        DevLock lock = (DevLock) ihm.findDeviceFromUniqueID("DE_MO_D_39");
        TextView lockName = (TextView) row("DE_MO_D_39").findViewById(R.id.device_name);
        // A lock whose status is unknown draws its name in italic; after a command the status is
        // known and the italic goes.
        assertTrue(lock.isStatusUnknown());
        assertTrue(italic(lockName));
        row("DE_MO_D_39").findViewById(R.id.toggleButton).performClick();
        idle();
        assertFalse(lock.isStatusUnknown());
        assertFalse(italic(lockName));

        // With anti flip-flop on, the first box report after a command is ignored, the next is shown
        DevSwitch sw = (DevSwitch) ihm.findDeviceFromUniqueID("DE_MO_D_17");
        // With antiFlipFlop set to true, the first report after a command is dropped: the first
        // setStatus(false) leaves the switch on, and the second is applied.
        sw.setParam("antiFlipFlop", "true");
        IHWidget r = row("DE_MO_D_17");
        r.findViewById(R.id.toggleButton).performClick();
        idle();
        sw.setStatus(false);
        idle();
        assertEquals(Boolean.TRUE, sw.getStatus());
        assertTrue(((ToggleButton) r.findViewById(R.id.toggleButton)).isChecked());
        sw.setStatus(false);
        idle();
        assertEquals(Boolean.FALSE, sw.getStatus());
        assertFalse(((ToggleButton) r.findViewById(R.id.toggleButton)).isChecked());
    }

    /**
     * True only when a typeface is set and its style carries the italic bit; a null typeface
     * counts as not italic.
     */
    private static boolean italic(TextView t) {
        return t.getTypeface() != null && (t.getTypeface().getStyle() & android.graphics.Typeface.ITALIC) != 0;
    }

    /**
     * Fills the EditTexts of the latest dialog in view-tree order with the given entries, then
     * presses OK and idles; more entries than fields throws an index error.
     */
    private static void typeAndOk(String... entries) {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        java.util.List<EditText> edits = new java.util.ArrayList<>();
        collect(d.getWindow().getDecorView(), EditText.class, edits);
        for (int i = 0; i < entries.length; i++) edits.get(i).setText(entries[i]);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Depth-first, each parent before its children, so the list follows layout order.
     */
    private static <T extends View> void collect(View v, Class<T> c, java.util.List<T> out) {
        if (c.isInstance(v)) out.add(c.cast(v));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), c, out);
        }
    }

    // -------------------------------------------------------------------------------------------

    private DashboardActivity dash;

    /**
     * Builds the dashboard activity on first use and reuses it afterwards, so all widgets of one
     * test land on the same current page.
     */
    private DashPage dashboardPage() {
        if (dash == null) {
            dash = Robolectric.buildActivity(DashboardActivity.class, new Intent()).setup().get();
            idle();
        }
        return dash.getCurrentPage();
    }

    private IHDashWidget placeOnDashboard(Class<?> widgetClass, String deviceId) {
        // What the widget chooser (AddDashWidgetDialog) does once a device and a widget are picked
        DashPage page = dashboardPage();
        // The widget is read back from the page's created widgets only after idle, so the addition
        // has run first.
        page.addDeviceWidget("widget_1", widgetClass, deviceId);
        idle();
        return page.getCreatedWidgets().get("widget_1").get();
    }

    /**
     * Runs every task now queued on the main looper without moving its clock; delayed work needs
     * idleFor instead.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tapRow(String deviceId) {
        IHWidget r = row(deviceId);
        // The row's parent is taken to be its ListView, and the tap goes through performItemClick
        // at the row's position and id.
        ListView lv = (ListView) r.getParent();
        int pos = lv.getPositionForView(r);
        lv.performItemClick(r, pos, lv.getItemIdAtPosition(pos));
        idle();
    }

    private void longPressRow(String deviceId) {
        IHWidget r = row(deviceId);
        ListView lv = (ListView) r.getParent();
        int pos = lv.getPositionForView(r);
        // The long-click listener is called directly with the row, its position and its id.
        lv.getOnItemLongClickListener().onItemLongClick(lv, r, pos, lv.getItemIdAtPosition(pos));
        idle();
    }

    /** Clicks the entry of the menu dialog shown last that bears the given label. */
    private void clickMenuItem(int labelRes) {
        // The menu's entries are DialogItem objects; each label is compared with the localized
        // string, and the first match is clicked.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView lv = menu.getListView();
        String label = list.getString(labelRes);
        for (int i = 0; i < lv.getCount(); i++) {
            if (label.equals(((DialogItem) lv.getItemAtPosition(i)).getName(list))) {
                lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
                idle();
                return;
            }
        }
        // Reached only when no entry matches, and the failure names the missing label.
        fail("no menu entry " + label);
    }

    /** The row of a device in the grouped list, looking through the room pages. */
    private IHWidget row(String deviceId) {
        // Each room page is made current in turn, without animation, and idled so its rows are
        // laid out before the search; the pager stays on the page where the row was found.
        ViewPager pager = (ViewPager) list.findViewById(R.id.pager);
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            pager.setCurrentItem(i, false);
            idle();
            IHWidget w = findRow(pager, deviceId);
            if (w != null) return w;
        }
        throw new AssertionError("no row for " + deviceId);
    }

    private static IHWidget findRow(View v, String deviceId) {
        // Depth-first search for the IHWidget whose device has this id; null when none matches.
        if (v instanceof IHWidget && ((IHWidget) v).getDevice().getUniqueId().equals(deviceId)) return (IHWidget) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                IHWidget w = findRow(((ViewGroup) v).getChildAt(i), deviceId);
                if (w != null) return w;
            }
        }
        return null;
    }

    /**
     * Returns the first view of type c in depth-first order, or null when there is none.
     */
    private static <T extends View> T find(View v, Class<T> c) {
        if (c.isInstance(v)) return c.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T w = find(((ViewGroup) v).getChildAt(i), c);
                if (w != null) return w;
            }
        }
        return null;
    }

    private static String texts(Dialog d) {
        java.io.StringWriter w = new java.io.StringWriter();
        // Start.printTexts writes the dialog's texts into the writer, and the callers match the
        // result with contains.
        Start.printTexts(d.getWindow().getDecorView(), new java.io.PrintWriter(w));
        return w.toString();
    }
}

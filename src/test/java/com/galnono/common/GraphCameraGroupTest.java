/*
 * Robolectric tests that drive the device list activity to open history graphs, camera screens and
 * group icon menus, then check what those screens show and what is saved in shared preferences.
 * Each test starts the list through startList, which builds the activity, accepts its first-run
 * dialogs and waits until the pager holds one page per displayed group; page, row and clickRow
 * then reach a group page and its device rows. Background loading is followed with await and
 * idleFor, which step the main looper in 50 ms slices and sleep between them so worker threads can
 * progress. Camera tests start a CameraServer, register an IP camera system with addIpCamera and
 * stop the server in a finally block. Dialog helpers read ShadowDialog's latest dialog, so each
 * step must look at the dialog it just opened.
 */
package com.galnono.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;
import com.galnono.common.activities.DashboardActivity;
import com.galnono.common.camera.CameraActivity;
import com.galnono.common.camera.CameraRtspActivity;
import com.galnono.common.camera.CameraSnapActivity;
import com.galnono.common.camera.CameraUtils;
import com.galnono.common.camera.MjpegInputStream;
import com.galnono.common.camera.MjpegView;
import com.galnono.common.camera.SnapImageView;
import com.galnono.common.common.IHApplication;
import com.galnono.common.common.IHMain;
import com.galnono.common.conf.GroupIconChooserDialog;
import com.galnono.common.conf.PrefsCommon;
import com.galnono.common.devices.DevCamera;
import com.galnono.common.devices.DevSwitch;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.graph.GraphActivity;
import com.galnono.common.graph.GraphParamsDialog;
import com.galnono.common.graph.GraphUtils;
import com.galnono.common.groups.GroupImageView;
import com.galnono.common.groups.GroupedDevicesView;
import com.galnono.common.widgets.IHDashWidget;
import com.galnono.common.groups.IHGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.Callable;

import standin.CameraServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 6: history graphs of sensors (GraphActivity and its params dialog, fed by the Demo system's
 * IGraphableHandler), cameras (an IP camera system pointed at the stand-in camera on 127.0.0.1:
 * MJPEG stream and snapshots), and the groups pager of the list with its group icon menu.
 */
@RunWith(RobolectricTestRunner.class)
public class GraphCameraGroupTest {
    /**
     * One hour is 3,600,000 ms and one day is 86,400,000 ms; they bound the time windows of
     * plotted points and serve as tolerances when comparing plot x values with
     * System.currentTimeMillis.
     */
    private static final long HOUR = 3600000L, DAY = 24 * HOUR;

    // ---- one test a job part

    @Test
    public void sensorRowOpensItsHistoryGraphAndTheParamsChangeTheTimeFrame() throws Exception {
        // Clicking a sensor row must not launch anything for real: the shadow activity records the
        // started intent, which is then checked and used to build the graph screen.
        DetailedHAActivity list = startList();
        clickRow(page(list, "Living room"), "Living room temperature");
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(GraphActivity.class.getName(), intent.getComponent().getClassName());

        // Builds the graph from the captured intent so it receives the extras the row click put
        // there.
        GraphActivity graph = Robolectric.buildActivity(GraphActivity.class, intent).setup().get();
        // Read after setup, before the plot arrives; the 60000 ms slack in the checks below covers
        // the time between the history fetch and this read.
        long now = System.currentTimeMillis();
        // A null previous plot means the first plot added to the layout is accepted.
        XYPlot day = awaitPlot(graph, null);
        XYSeries current = series(day, "Day: ");
        assertNotNull(series(day, "Previous day"));
        assertTrue(current.size() > 100);
        // The first point must fall within a day and a minute before now; with now = N, x(0) must
        // be at least N - 86,460,000.
        assertTrue(current.getX(0).longValue() >= now - DAY - 60000);
        assertTrue(current.getX(current.size() - 1).longValue() <= now + 60000);

        // Opens the params dialog through the graph menu; spinner position 1 is the week frame, as
        // the "Week: " title checked below shows.
        GraphParamsDialog params = openParams(graph);
        ((Spinner) params.findViewById(R.id.timeframe_spinner)).setSelection(1);
        // Applying the dialog redraws; awaitPlot with the old plot waits until a different plot
        // object replaces it in the layout.
        press(params, DialogInterface.BUTTON_POSITIVE);
        XYPlot week = awaitPlot(graph, day);
        XYSeries weekSeries = series(week, "Week: ");
        // A week window must reach more than six days back, so its first point lies before now -
        // 518,400,000 ms.
        assertTrue(weekSeries.getX(0).longValue() < now - 6 * DAY);
        assertNotNull(series(week, "Previous week"));
    }

    @Test
    public void cameraRowOpensTheStreamAndItsFramesArrive() throws Exception {
        // This server accepts only the login given here.
        CameraServer camera = new CameraServer("admin", "s3cret").start();
        try {
            // Only a stream URL is set and the snapshot URL is empty, and this camera opens the
            // MJPEG CameraActivity, as checked below.
            addIpCamera("IC_7", "Porch", camera.url(CameraServer.STREAM_PATH), "", "admin", "s3cret");
            DetailedHAActivity list = startList();
            // Camera rows sit on the page whose title is the menu_ipcam string.
            View row = row(page(list, app().getString(R.string.menu_ipcam)), "Porch");
            // The row's camera button, not a row click, opens the camera screen.
            row.findViewById(R.id.camview_button).performClick();
            Intent intent = shadowOf(list).getNextStartedActivity();
            assertEquals(CameraActivity.class.getName(), intent.getComponent().getClassName());

            ActivityController<CameraActivity> screen = Robolectric.buildActivity(CameraActivity.class, intent).setup();
            MjpegView view = screen.get().findViewById(R.id.videoview);
            // MjpegView keeps its open stream in the private field "source"; await polls it by
            // reflection until the view has connected.
            MjpegInputStream stream = await(() -> (MjpegInputStream) field(view, "source"));
            // Reads two frames straight from the view's stream; each must decode to the server's
            // frame size.
            for (int i = 0; i < 2; i++) {
                Bitmap frame = stream.readFrame();
                assertEquals(CameraServer.WIDTH, frame.getWidth());
                assertEquals(CameraServer.HEIGHT, frame.getHeight());
            }
            // The server counts the frames it wrote, so at least the two frames read here went
            // over the socket.
            assertTrue(camera.framesSent() >= 2);
            assertFalse(ShadowDialog.getLatestDialog().isShowing()); // the buffering dialog is gone, no error
            // Pauses the screen before the finally block stops the server.
            screen.pause();
        } finally {
            camera.stop();
        }
    }

    @Test
    public void dashboardCameraWidgetShowsTheFramesOfACameraWithALogin() throws Exception {
        // The password holds a space; refusals must still be zero at the end, so the login reaches
        // the server as accepted.
        CameraServer camera = new CameraServer("admin", "s3 cret").start();
        try {
            // Only a snapshot URL is given, so the widget fetches still images.
            addIpCamera("IC_6", "Gate", "", camera.url(CameraServer.SNAPSHOT_PATH), "admin", "s3 cret");
            // Starting the list loads the systems, so device("Gate") can find the camera's device.
            startList();
            String devId = device("Gate").getUniqueId();
            // Seeds one dashboard page with a 3x1 layout whose first slot holds a WidgetCameraDash
            // bound to the camera's unique id with a 1000 ms refresh.
            DashboardTest.seed("[" + DashboardTest.page("p1", 0, "Page_3x1", null, "\"widget_1\":{\"id\":\"wc\","
                    + "\"wType\":\"WidgetCameraDash\",\"params\":{\"devid\":\"" + devId + "\",\"refresh\":\"1000\"}}") + "]");
            DashboardActivity dash = DashboardTest.open();
            IHDashWidget widget = DashboardTest.widget(dash, "widget_1");
            ImageView image = widget.findViewById(R.id.img_camera);
            // Waits for two snapshots and a bitmap of the server's width in the widget; the
            // ternary turns the condition into true or null, since await keeps polling on null.
            await(() -> camera.snapshotsSent() >= 2 && image.getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == CameraServer.WIDTH ? true : null);
            assertEquals("Gate", ((TextView) widget.findViewById(R.id.device_name)).getText().toString());
            // No refused request means every snapshot request carried the accepted credentials.
            assertEquals(0, camera.refusals());
        } finally {
            camera.stop();
        }
    }

    @Test
    public void snapshotCameraShowsTheCameraImageAndRefreshesIt() throws Exception {
        // A server with no login accepts any request.
        CameraServer camera = new CameraServer(null, null).start();
        try {
            // Committed before the screen starts, so it already reads a 100 ms refresh and three
            // snapshots arrive well within await's limit.
            PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("CAMSNAP_REFRESH", "100").commit();
            // Snapshot URL only, so the camera button opens CameraSnapActivity.
            addIpCamera("IC_8", "Garage", "", camera.url(CameraServer.SNAPSHOT_PATH), "", "");
            DetailedHAActivity list = startList();
            row(page(list, app().getString(R.string.menu_ipcam)), "Garage").findViewById(R.id.camview_button).performClick();
            Intent intent = shadowOf(list).getNextStartedActivity();
            assertEquals(CameraSnapActivity.class.getName(), intent.getComponent().getClassName());

            ActivityController<CameraSnapActivity> screen = Robolectric.buildActivity(CameraSnapActivity.class, intent).setup();
            SnapImageView view = screen.get().findViewById(R.id.videoview);
            // Waits until the view holds a bitmap rather than a placeholder, then checks it is the
            // camera's image by its width.
            Bitmap shown = await(() -> view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null);
            assertEquals(CameraServer.WIDTH, shown.getWidth());
            // CAMSNAP_REFRESH: the next snapshots follow
            await(() -> camera.snapshotsSent() >= 3 ? true : null);

            // Paused, the screen stops asking
            screen.pause();
            // The first 500 ms let a request already in flight finish before the count is taken.
            idleFor(500);
            // With a 100 ms refresh, a loop still running would add about five snapshots during
            // the next 500 ms; the count must not move.
            int sent = camera.snapshotsSent();
            idleFor(500);
            assertEquals(sent, camera.snapshotsSent());
            // Back on the screen, it asks again
            screen.resume();
            // After resume, at least one new snapshot must be requested beyond the paused count.
            await(() -> camera.snapshotsSent() > sent ? true : null);
        } finally {
            camera.stop();
        }
    }

    @Test
    public void videoCameraHandsItsStreamToTheVideoView() throws Exception {
        // No server is started; the test only checks the path handed to the VideoView and the
        // error path.
        String stream = "rtsp://127.0.0.1:8554/live";
        // An rtsp stream URL opens CameraRtspActivity instead of the MJPEG screen.
        addIpCamera("IC_5", "Hall", stream, "", "", "");
        DetailedHAActivity list = startList();
        row(page(list, app().getString(R.string.menu_ipcam)), "Hall").findViewById(R.id.camview_button).performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(CameraRtspActivity.class.getName(), intent.getComponent().getClassName());

        CameraRtspActivity screen = Robolectric.buildActivity(CameraRtspActivity.class, intent).setup().get();
        android.widget.VideoView video = screen.findViewById(R.id.videoview);
        // ShadowVideoView records the path set on the view; await waits until the screen has set
        // it.
        await(() -> stream.equals(shadowOf(video).getVideoPath()) ? true : null);
        // State START means the screen called start() on the video view.
        assertEquals(org.robolectric.shadows.ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        // The latest dialog at this point is the buffering dialog shown while the stream opens.
        Dialog buffering = ShadowDialog.getLatestDialog();
        assertTrue(buffering.isShowing());

        // The player cannot open the stream: the buffering dialog goes, the error is told
        shadowOf(video).getOnErrorListener().onError(null, 1, -1004);
        // Calling the registered error listener with what 1 and extra -1004 must dismiss the
        // buffering dialog.
        assertFalse(buffering.isShowing());
        // The toast reports both codes as what/extra.
        assertEquals("Error opening stream. ErrCode=1/-1004", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pagerShowsEachGroupAndAChosenGroupIconSticks() throws Exception {
        // Reads every page title in pager order.
        DetailedHAActivity list = startList();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.pagerAdapter.getCount(); i++) titles.add(String.valueOf(list.pagerAdapter.getPageTitle(i)));
        // The Demo groups appear in this order.
        assertEquals(java.util.Arrays.asList("Outside", "Living room", "Rooms"), titles);
        for (String title : titles) {
            GroupedDevicesView page = page(list, title);
            // Each page's header shows its group name.
            assertEquals(title, ((android.widget.TextView) page.findViewById(R.id.groupName)).getText().toString());
            Adapter rows = page.listView.getAdapter();
            int devices = 0;
            // Only IHDevice items count; any other rows in the adapter are skipped.
            for (int i = 0; i < rows.getCount(); i++) if (rows.getItem(i) instanceof IHDevice) devices++;
            // Device rows must match the group's device list with getDevices(false), one row per
            // device.
            assertEquals(page.getGroup().getDevices(false).size(), devices);
        }

        // Before any choice the icon comes from the room_default resource.
        GroupImageView icon = page(list, "Living room").findViewById(R.id.groupIcon);
        assertEquals(R.drawable.room_default, resourceOf(icon));
        // Long-press menu, then configuration, then change icon opens the icon chooser dialog.
        groupMenu(icon, R.string.menu_configuration_right);
        clickItem(latestAlert(), app().getString(R.string.menu_changeicon));
        GroupIconChooserDialog chooser = (GroupIconChooserDialog) ShadowDialog.getLatestDialog();
        GridView grid = chooser.findViewById(R.id.gridview);
        // Clicks grid cell 4 with a freshly inflated item view; the icon must switch to
        // roomIcons[4].
        grid.performItemClick(grid.getAdapter().getView(4, null, grid), 4, 4);
        assertEquals((int) GroupIconChooserDialog.roomIcons[4], resourceOf(icon));

        // An image from the gallery for "Rooms"
        java.io.File picture = new java.io.File(app().getCacheDir(), "picked.jpg");
        // Writes one of the server's frames as a JPEG file in the cache, to be returned as the
        // picked gallery image.
        java.nio.file.Files.write(picture.toPath(), CameraServer.frame(1));
        GroupImageView rooms = page(list, "Rooms").findViewById(R.id.groupIcon);
        groupMenu(rooms, R.string.menu_configuration_right);
        clickItem(latestAlert(), app().getString(R.string.menu_changeicon));
        // The chooser's negative button starts a pick request for a gallery image.
        press((GroupIconChooserDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        // The shadow records the request for a result so the test can answer it.
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // Delivers a file URI as the picker's result, as if the user had chosen that picture.
        shadowOf(list).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(picture)));
        // The group icon must now be the decoded picture, recognised by the frame width.
        assertTrue(rooms.getDrawable() instanceof BitmapDrawable);
        assertEquals(CameraServer.WIDTH, ((BitmapDrawable) rooms.getDrawable()).getBitmap().getWidth());

        // A later start shows the chosen icons
        DetailedHAActivity again = startList();
        // A new list activity must restore both choices: roomIcons[4] for Living room and the
        // picked picture for Rooms.
        assertEquals((int) GroupIconChooserDialog.roomIcons[4], resourceOf(page(again, "Living room").findViewById(R.id.groupIcon)));
        // A group never changed keeps the default icon.
        assertEquals(R.drawable.room_default, resourceOf(page(again, "Outside").findViewById(R.id.groupIcon)));
        ImageView roomsAgain = page(again, "Rooms").findViewById(R.id.groupIcon);
        assertEquals(CameraServer.WIDTH, ((BitmapDrawable) roomsAgain.getDrawable()).getBitmap().getWidth());
    }

    // ---- graphs: rules and error paths

    @Test
    public void paramsDialogCustomPeriodDatesAndPreviousSeriesChoice() throws Exception {
        // Frame index 0 opens the graph of the sensor's main graphable dimension.
        DetailedHAActivity list = startList();
        GraphUtils.showMainGraph(list, device("Living room temperature"), 0);
        GraphActivity graph = Robolectric.buildActivity(GraphActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        XYPlot plot = awaitPlot(graph, null);

        // Without the previous period: one series, and the choice is kept
        GraphParamsDialog params = openParams(graph);
        ((CheckBox) params.findViewById(R.id.checkbox_perviousserie)).setChecked(false);
        // Unchecked previous series, then applied.
        press(params, DialogInterface.BUTTON_POSITIVE);
        plot = awaitPlot(graph, plot);
        // Without the previous period only the current series is plotted.
        assertEquals(1, plot.getSeriesSet().size());
        // The default of true makes a missing key fail, so the choice must have been written as
        // false.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("SHOW_GRAPH_PREVIOUSSERIE", true));

        // Custom period: the dates show, the start never passes the end
        params = openParams(graph);
        // Reopening reads the checkbox back from that preference.
        assertFalse(((CheckBox) params.findViewById(R.id.checkbox_perviousserie)).isChecked());
        View dates = params.findViewById(R.id.customdates);
        // The custom dates stay hidden until spinner position 4, the custom period, is chosen.
        assertEquals(View.GONE, dates.getVisibility());
        ((Spinner) params.findViewById(R.id.timeframe_spinner)).setSelection(4);
        // Lets the spinner's selection listener run on the looper before visibility is checked.
        idle();
        assertEquals(View.VISIBLE, dates.getVisibility());
        DatePicker end = params.findViewById(R.id.refDatePicker), start = params.findViewById(R.id.startDatePicker);
        // Both dates are at local midnight; the end is five days ago and the start eight.
        GregorianCalendar endDay = daysAgo(5), startDay = daysAgo(8);
        // Moving the end to five days ago must pull the start to the same day, so the start never
        // lies after the end.
        end.updateDate(endDay.get(Calendar.YEAR), endDay.get(Calendar.MONTH), endDay.get(Calendar.DAY_OF_MONTH));
        assertEquals(endDay.get(Calendar.DAY_OF_MONTH), start.getDayOfMonth());
        GregorianCalendar today = new GregorianCalendar();
        // A start set to today, later than the end, is pulled back to the end day.
        start.updateDate(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
        assertEquals(endDay.get(Calendar.DAY_OF_MONTH), start.getDayOfMonth());
        // A valid start, eight days ago, before the end, is kept.
        start.updateDate(startDay.get(Calendar.YEAR), startDay.get(Calendar.MONTH), startDay.get(Calendar.DAY_OF_MONTH));
        press(params, DialogInterface.BUTTON_POSITIVE);

        plot = awaitPlot(graph, plot);
        assertEquals(1, plot.getSeriesSet().size());
        XYSeries custom = plot.getSeriesSet().iterator().next();
        // The custom series title carries the start date formatted with "dd LLL yyyy" in the
        // default locale.
        assertTrue(custom.getTitle(), custom.getTitle().contains(
                new java.text.SimpleDateFormat("dd LLL yyyy", java.util.Locale.getDefault()).format(startDay.getTime())));
        endDay.add(Calendar.DAY_OF_YEAR, 1); // the whole end day is shown
        // Points must lie from start midnight to the end of the end day; endDay now holds midnight
        // four days ago.
        assertTrue(custom.getX(0).longValue() >= startDay.getTimeInMillis());
        assertTrue(custom.getX(custom.size() - 1).longValue() <= endDay.getTimeInMillis());
        // The last point must lie in the final hour of the end day: above endDay - 3,600,000 and
        // at most endDay.
        assertTrue(custom.getX(custom.size() - 1).longValue() > endDay.getTimeInMillis() - HOUR);
    }

    @Test
    public void aTurnedScreenKeepsTheLoadedHistoryAndPeriod() throws Exception {
        // Spinner position 2 below selects the month frame.
        DetailedHAActivity list = startList();
        GraphUtils.showMainGraph(list, device("Living room temperature"), 0);
        ActivityController<GraphActivity> graph = Robolectric.buildActivity(GraphActivity.class, shadowOf(list).getNextStartedActivity()).setup();
        XYPlot plot = awaitPlot(graph.get(), null);
        GraphParamsDialog params = openParams(graph.get());
        ((Spinner) params.findViewById(R.id.timeframe_spinner)).setSelection(2);
        press(params, DialogInterface.BUTTON_POSITIVE);
        XYSeries month = series(awaitPlot(graph.get(), plot), "Month: ");

        // Copies the current configuration and changes only the orientation.
        android.content.res.Configuration landscape = new android.content.res.Configuration(graph.get().getResources().getConfiguration());
        landscape.orientation = android.content.res.Configuration.ORIENTATION_LANDSCAPE;
        GraphActivity before = graph.get();
        // configurationChange recreates the activity; assertNotSame proves a new instance is
        // shown.
        graph.configurationChange(landscape);
        assertNotSame(before, graph.get());
        // The new activity has its own layout, so any first plot is accepted.
        XYSeries again = series(awaitPlot(graph.get(), null), "Month: ");
        // The Demo history is random: the same points mean no new fetch
        assertEquals(month.size(), again.size());
        // Every y value equal means the recreated screen reused the loaded history rather than
        // fetching new random points.
        for (int i = 0; i < month.size(); i++) assertEquals(month.getY(i), again.getY(i));
    }

    @Test
    public void graphMenuSwitchesToAnotherSensorAndTheViewZoomsPansAndResets() throws Exception {
        DetailedHAActivity list = startList();
        GraphUtils.showMainGraph(list, device("Living room temperature"), 0);
        GraphActivity graph = Robolectric.buildActivity(GraphActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        XYPlot plot = awaitPlot(graph, null);

        // "Choose a graph" lists every graphable dimension; picking one shows that sensor's history
        assertTrue(shadowOf(graph).clickMenuItem(R.id.menu_choosegraph));
        // Runs the looper so the chooser dialog opened by the menu item is showing.
        idle();
        // Picks the Barometer dimension in the chooser's list by its visible text.
        clickItem(latestAlert(), "Barometer");
        plot = awaitPlot(graph, plot);
        // The title, the range label and the values all switch to the barometer sensor.
        assertEquals("Barometer", graph.getTitle().toString());
        assertTrue(plot.getRangeLabel(), plot.getRangeLabel().contains("mbar"));
        XYSeries pressure = series(plot, "Day: ");
        // Every pressure value must be above 900.
        for (int i = 0; i < pressure.size(); i++) assertTrue(pressure.getY(i).doubleValue() > 900);

        // Pinch: a third of the day is shown; a drag to the right stops at the start of the day; reset shows it all
        long[] full = domain(plot);
        // Touch coordinates below assume the plot has been laid out with a real width.
        assertTrue(plot.getWidth() > 0);
        // First finger down at x 100.
        touch(plot, MotionEvent.ACTION_DOWN, 100);
        // A second finger, pointer index 1 shifted into the action's pointer index bits, goes down
        // at x 200.
        touch(plot, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200);
        // The fingers move to x 0 and 300: their gap grows from 100 to 300, three times, which the
        // test expects to show a third of the day.
        touch(plot, MotionEvent.ACTION_MOVE, 0, 300);
        touch(plot, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 300);
        // Reads the domain after the pinch ends.
        long[] zoomed = domain(plot);
        // The shown span must be DAY / 3, 28,800,000 ms, within 10 minutes, and centred where the
        // full day was.
        assertEquals(DAY / 3, zoomed[1] - zoomed[0], 10 * 60000);
        assertEquals((full[0] + full[1]) / 2, (zoomed[0] + zoomed[1]) / 2, 10 * 60000);
        // A single finger down at x 0.
        touch(plot, MotionEvent.ACTION_DOWN, 0);
        // Dragging ten plot widths to the right goes far past the data, so the view must stop at
        // the first point of the day while keeping the zoomed span.
        touch(plot, MotionEvent.ACTION_MOVE, 10 * plot.getWidth());
        long[] panned = domain(plot);
        assertEquals(full[0], panned[0], 5 * 60000);
        assertEquals(DAY / 3, panned[1] - panned[0], 10 * 60000);
        assertTrue(shadowOf(graph).clickMenuItem(R.id.menu_resetview));
        // Reset must restore exactly the full domain read before the pinch.
        assertArrayEquals(full, domain(plot));
    }

    @Test
    public void onlyGraphableSensorsOpenAGraphAndAnEmptyHistorySaysSo() throws Exception {
        DetailedHAActivity list = startList();
        while (shadowOf(list).getNextStartedActivity() != null) ;
        // A switch, and a counter without a graph dimension, open nothing
        GraphUtils.showMainGraph(list, device("Garden lights"), 0);
        // Keeps the last DevCounter in the device list; the copied list keeps the loop on a
        // snapshot of the devices.
        IHDevice counter = null;
        for (IHDevice d : new ArrayList<>(main().getDevices())) if (d instanceof com.galnono.common.devices.DevCounter) counter = d;
        GraphUtils.showMainGraph(list, counter, 0);
        // Neither the switch nor the counter started an activity, so nothing is left in the
        // shadow's queue.
        assertNull(shadowOf(list).getNextStartedActivity());

        // The Demo history of a temp/hygro sensor has no series 2: "no data", not an error
        GraphUtils.startGraphActivity(list, device("Outdoor temperature").getUniqueId(), 2, 0);
        // Series index 2 is requested directly, bypassing the graphable check in showMainGraph.
        GraphActivity graph = Robolectric.buildActivity(GraphActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        // Waits for a showing alert whose neutral button is visible.
        android.support.v7.app.AlertDialog shown = await(() -> {
            android.support.v7.app.AlertDialog a = latestAlert();
            return a != null && a.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility() == View.VISIBLE ? a : null;
        });
        // The alert's text must be the no-data message, and no plot was added to the layout.
        String text = texts(shown.getWindow().getDecorView());
        assertTrue(text, text.contains(app().getString(R.string.msg_nographdata)));
        assertEquals(0, ((LinearLayout) graph.findViewById(R.id.graph_layout)).getChildCount());

        // A sensor history that the system cannot give (not a sensor): the error
        GraphUtils.startGraphActivity(list, device("Garden lights").getUniqueId(), 1, 0);
        // Index 1 on a switch asks for a history the system cannot give.
        Robolectric.buildActivity(GraphActivity.class, shadowOf(list).getNextStartedActivity()).setup();
        // Waits for a dialog other than the no-data alert, since the latest dialog is read while
        // polling.
        android.support.v7.app.AlertDialog error = await(() -> latestAlert() != shown ? latestAlert() : null);
        text = texts(error.getWindow().getDecorView());
        assertTrue(text, text.contains(app().getString(R.string.msg_errgraphdata)));
    }

    // ---- cameras: error paths

    @Test
    public void unreachableOrRefusingCameraShowsTheCameraErrorAndCloses() throws Exception {
        // This server accepts only its own login, so the wrong password below is refused.
        CameraServer camera = new CameraServer("admin", "s3cret").start();
        // Port 0 binds a free ephemeral port with a backlog of 1; closing it at once leaves a
        // local port where connections are refused.
        java.net.ServerSocket closed = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        String unreachable = "http://127.0.0.1:" + closed.getLocalPort() + CameraServer.STREAM_PATH;
        closed.close();
        try {
            // Two IP cameras: the Demo system leaves room for one only (free version)
            main().deleteSystem(PreferenceManager.getDefaultSharedPreferences(app()).getString("pref_connectors", ""));
            addIpCamera("IC_1", "Gate", unreachable, "", "", "");
            // The correct login with a wrong password, so the server refuses its requests.
            addIpCamera("IC_2", "Porch", camera.url(CameraServer.STREAM_PATH), camera.url(CameraServer.SNAPSHOT_PATH), "admin", "wrong");
            startList();
            for (String name : new String[]{"Gate", "Porch"}) {
                // Both cameras have stream URLs, so each intent targets CameraActivity.
                Intent intent = CameraUtils.createCameraIntent(app(), (DevCamera) device(name));
                assertEquals(CameraActivity.class.getName(), intent.getComponent().getClassName());
                Activity screen = Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
                // The method reference waits until a showing support alert is the latest dialog.
                android.support.v7.app.AlertDialog error = await(GraphCameraGroupTest::latestAlert);
                assertTrue(texts(error.getWindow().getDecorView()).contains(app().getString(R.string.msg_cameraissue)));
                // The neutral button of the camera error must finish the camera screen.
                press(error, DialogInterface.BUTTON_NEUTRAL);
                assertTrue(name, screen.isFinishing());
                // Clears the recorded dialogs so the next camera's await cannot pick this one.
                ShadowDialog.reset();
            }
            // Neither camera got a frame; the wrong password produced refusals.
            assertEquals(0, camera.framesSent());
            int refused = camera.refusals();
            assertTrue(refused > 0);

            // A refused snapshot leaves the screen without an image, and it keeps trying
            ActivityController<CameraSnapActivity> snap = Robolectric.buildActivity(CameraSnapActivity.class,
                    new Intent(app(), CameraSnapActivity.class).putExtra("camera_uniqueid", device("Porch").getUniqueId())
                            .putExtra("camera_title", "Porch").putExtra("camera_norefresh", false)).setup();
            // 1.5 s of looper time and real time lets the snapshot screen try several times.
            idleFor(1500);
            assertNull(((SnapImageView) snap.get().findViewById(R.id.videoview)).getDrawable());
            // More than one further refusal shows the snapshot screen keeps retrying after a
            // refusal, without an image and without closing.
            assertTrue(camera.refusals() > refused + 1);
            assertFalse(snap.get().isFinishing());
            // Pauses the screen before the server is stopped.
            snap.pause();
        } finally {
            camera.stop();
        }
    }

    // ---- groups: rules

    @Test
    public void groupMenuDetailsGlobalActionsAndCameraAsIcon() throws Exception {
        // A server with no login serves the snapshots used as the group icon.
        CameraServer camera = new CameraServer(null, null).start();
        try {
            addIpCamera("IC_9", "Driveway", "", camera.url(CameraServer.SNAPSHOT_PATH), "", "");
            DetailedHAActivity list = startList();
            GroupedDevicesView outside = page(list, "Outside");
            GroupImageView icon = outside.findViewById(R.id.groupIcon);
            IHGroup group = outside.getGroup();

            // Details
            groupMenu(icon, R.string.menu_details);
            // The details dialog must show the group name, unique id, device count and the Demo
            // system's name.
            String details = texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
            assertTrue(details, details.contains("Outside") && details.contains(group.getUniqueId())
                    && details.contains(String.valueOf(group.getDevices(false).size())) && details.contains("Demo"));
            // Dismissed so latestAlert does not pick it up in the next step.
            ShadowDialog.getLatestDialog().dismiss();

            // ALL ON switches every switch of the group; "hide global actions" hides the buttons, and back
            View allOn = outside.findViewById(R.id.btn_switch_all_on), allOff = outside.findViewById(R.id.btn_switch_all_off);
            // Global action buttons are shown by default.
            assertEquals(View.VISIBLE, allOn.getVisibility());
            allOn.performClick();
            // After ALL ON, every DevSwitch of the group reports true.
            for (IHDevice d : group.getDevicesByClass(DevSwitch.class, false)) assertTrue(d.getName(), ((DevSwitch) d).getStatus());
            groupMenu(icon, R.string.menu_configuration_right);
            // The first hide global actions entry hides both buttons.
            clickItem(latestAlert(), app().getString(R.string.menu_hideglobalactions));
            assertEquals(View.GONE, allOn.getVisibility());
            assertEquals(View.GONE, allOff.getVisibility());
            groupMenu(icon, R.string.menu_configuration_right);
            // The same entry a second time shows them again.
            clickItem(latestAlert(), app().getString(R.string.menu_hideglobalactions));
            assertEquals(View.VISIBLE, allOn.getVisibility());

            // A camera as the group icon: its snapshots show there, a click opens the camera, reset goes back
            groupMenu(icon, R.string.menu_configuration_right);
            // The camera-as-icon entry opens a second list to pick the camera.
            clickItem(latestAlert(), app().getString(R.string.menu_camasgroupicon));
            clickItem(latestAlert(), "Driveway");
            // The choice is stored under the group's unique id plus "_CAM", holding the camera's
            // unique id.
            assertEquals(device("Driveway").getUniqueId(),
                    PreferenceManager.getDefaultSharedPreferences(app()).getString(group.getUniqueId() + "_CAM", null));
            // Waits until a snapshot of the server's width is drawn in the group icon.
            Bitmap snapshot = await(() -> icon.getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth() == CameraServer.WIDTH
                    ? ((BitmapDrawable) icon.getDrawable()).getBitmap() : null);
            assertNotNull(snapshot);
            // With a camera icon, clicking the icon opens that camera's snapshot screen.
            icon.performClick();
            assertEquals(CameraSnapActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());

            groupMenu(icon, R.string.menu_configuration_right);
            clickItem(latestAlert(), app().getString(R.string.menu_camasgroupicon));
            // The neutral button resets: the preference is removed and the default icon returns.
            press(latestAlert(), DialogInterface.BUTTON_NEUTRAL);
            assertNull(PreferenceManager.getDefaultSharedPreferences(app()).getString(group.getUniqueId() + "_CAM", null));
            assertEquals(R.drawable.room_default, resourceOf(icon));
            // 500 ms lets a request in flight finish; over the next 3.5 s the snapshot count must
            // stay unchanged.
            idleFor(500);
            int sent = camera.snapshotsSent();
            idleFor(3500);
            assertEquals(sent, camera.snapshotsSent());
        } finally {
            camera.stop();
        }
    }

    // ---- helpers

    /** Saves an IP camera system as its wizard does, and lists it among the systems. */
    private static void addIpCamera(String id, String name, String stream, String snapshot, String login, String password) {
        // Writes the camera settings into a preferences file named after the system id; remote
        // URLs are empty, the system is activated, and commit writes them before the system reads
        // them.
        app().getSharedPreferences(id, 0).edit().putString("ipcam_streamurl", stream).putString("ipcam_imageurl", snapshot)
                .putString("ipcam_remotestreamurl", "").putString("ipcam_remoteimageurl", "")
                .putString("ipcam_login", login).putString("ipcam_password", password)
                .putString("pref_systemname", name).putBoolean("pref_activated", true).commit();
        // Registers the id as a connector; any result other than 0 fails the test.
        assertEquals(0, PrefsCommon.addConnectorPref(app(), id, false));
    }

    /** The launcher's list, its first-run dialogs accepted, its groups loaded. */
    private static DetailedHAActivity startList() throws Exception {
        // ACTION_MAIN starts the list the way the launcher does.
        DetailedHAActivity list = Robolectric.buildActivity(DetailedHAActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        Start.acceptDialogs();
        // Waits for a pager adapter whose count equals the displayed groups; the non-empty check
        // stops a zero count from matching before the groups load.
        await(() -> list.pagerAdapter != null && list.pagerAdapter.getCount() == main().getGroupsToDisplay().size()
                && !main().getGroupsToDisplay().isEmpty() ? true : null);
        return list;
    }

    /**
     * Selects the page titled title without animation, idles so the pager builds it, then reads it
     * from the adapter's view cache.
     */
    private static GroupedDevicesView page(DetailedHAActivity list, String title) {
        for (int i = 0; i < list.pagerAdapter.getCount(); i++) {
            if (title.equals(String.valueOf(list.pagerAdapter.getPageTitle(i)))) {
                list.pager.setCurrentItem(i, false);
                idle();
                GroupedDevicesView page = list.pagerAdapter.viewCache.get(i);
                assertNotNull(title, page);
                return page;
            }
        }
        // fail throws, so the return below is reached only for the compiler.
        fail("No group " + title);
        return null;
    }

    /**
     * Returns the adapter position of the first device row with this name, skipping rows that are
     * not devices.
     */
    private static int rowPosition(GroupedDevicesView page, String device) {
        Adapter rows = page.listView.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i) instanceof IHDevice && device.equals(((IHDevice) rows.getItem(i)).getName())) return i;
        }
        fail("No row " + device);
        return -1;
    }

    /**
     * Inflates a fresh row view with a null convertView, not the view on screen.
     */
    private static View row(GroupedDevicesView page, String device) {
        return page.listView.getAdapter().getView(rowPosition(page, device), null, page.listView);
    }

    /**
     * The position is passed as both position and id of the item click.
     */
    private static void clickRow(GroupedDevicesView page, String device) {
        int pos = rowPosition(page, device);
        page.listView.performItemClick(row(page, device), pos, pos);
    }

    /** Long-presses the group icon and picks an entry of its menu. */
    private static void groupMenu(GroupImageView icon, int entry) {
        // The long click must be handled by the icon, or the menu never opens.
        assertTrue(icon.performLongClick());
        clickItem(latestAlert(), app().getString(entry));
    }

    /**
     * Inflates each list item and clicks the first whose text contains text; a substring match, so
     * a longer entry can match first.
     */
    private static void clickItem(android.support.v7.app.AlertDialog dialog, String text) {
        ListView items = dialog.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            View v = items.getAdapter().getView(i, null, items);
            if (texts(v).contains(text)) {
                items.performItemClick(v, i, i);
                idle();
                return;
            }
        }
        // On no match, the failure message lists the whole dialog's text.
        fail("No entry " + text + " in " + texts(dialog.getWindow().getDecorView()));
    }

    /** Presses a dialog button; the dialog runs its listener from the main looper. */
    private static void press(android.app.Dialog dialog, int which) {
        // Only support AlertDialogs work here; any other dialog throws ClassCastException in the
        // cast.
        assertTrue(((android.support.v7.app.AlertDialog) dialog).getButton(which).performClick());
        idle();
    }

    /**
     * Opens the params dialog through the graph's menu item and returns it as the latest dialog.
     */
    private static GraphParamsDialog openParams(GraphActivity graph) {
        assertTrue(shadowOf(graph).clickMenuItem(R.id.menu_confgraph));
        idle();
        return (GraphParamsDialog) ShadowDialog.getLatestDialog();
    }

    /** The plot drawn after {@code previous}, once the history is loaded. */
    private static XYPlot awaitPlot(GraphActivity graph, XYPlot previous) throws Exception {
        // The plot is child 0 of graph_layout; null keeps await polling while the layout is empty
        // or still holds the previous plot.
        return await(() -> {
            LinearLayout layout = graph.findViewById(R.id.graph_layout);
            if (layout.getChildCount() == 0 || layout.getChildAt(0) == previous) return null;
            return (XYPlot) layout.getChildAt(0);
        });
    }

    /** The plot's domain boundaries, in ms. */
    private static long[] domain(XYPlot plot) {
        // Recalculates the bounds first so they reflect the current zoom and pan.
        plot.calculateMinMaxVals();
        return new long[]{plot.getCalculatedMinX().longValue(), plot.getCalculatedMaxX().longValue()};
    }

    /** A touch on the plot with one pointer per x (all at y 50). */
    private static void touch(View view, int action, float... xs) {
        // Builds one pointer per x: ids 0, 1 and so on, finger tool type, all at y 50.
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 50;
        }
        long t = android.os.SystemClock.uptimeMillis();
        // Down time and event time are both now; meta state, button state, device, edge flags,
        // source and flags are 0, and x and y precision are 1.
        MotionEvent ev = MotionEvent.obtain(t, t, action, xs.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        // The plot must consume the event; the event is recycled afterwards.
        assertTrue(view.dispatchTouchEvent(ev));
        ev.recycle();
    }

    /**
     * Returns the first series whose title starts with titleStart.
     */
    private static XYSeries series(XYPlot plot, String titleStart) {
        for (XYSeries s : plot.getSeriesSet()) if (s.getTitle().startsWith(titleStart)) return s;
        fail("No series " + titleStart);
        return null;
    }

    /**
     * Steps back the given number of calendar days and rebuilds at local midnight, dropping the
     * time of day: called at 15:30, daysAgo(5) gives 00:00 five days earlier.
     */
    private static GregorianCalendar daysAgo(int days) {
        GregorianCalendar c = new GregorianCalendar();
        c.add(Calendar.DAY_OF_YEAR, -days);
        return new GregorianCalendar(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * 0 when no drawable is set; otherwise the resource id Robolectric recorded for the drawable.
     */
    private static int resourceOf(ImageView view) {
        Drawable d = view.getDrawable();
        return d == null ? 0 : shadowOf(d).getCreatedFromResId();
    }

    /**
     * Reads a field declared on the target's own runtime class only, not inherited fields; any
     * other name throws NoSuchFieldException.
     */
    private static Object field(Object target, String name) throws Exception {
        java.lang.reflect.Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    /**
     * Returns null unless the latest dialog is a showing support AlertDialog, which lets await
     * poll for it.
     */
    private static android.support.v7.app.AlertDialog latestAlert() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof android.support.v7.app.AlertDialog && d.isShowing() ? (android.support.v7.app.AlertDialog) d : null;
    }

    /**
     * Collects the texts under v with Start.printTexts into one string for contains checks.
     */
    private static String texts(View v) {
        StringWriter w = new StringWriter();
        Start.printTexts(v, new PrintWriter(w));
        return w.toString();
    }

    private static IHApplication app() {
        return (IHApplication) RuntimeEnvironment.getApplication();
    }

    private static IHMain main() {
        return app().getIHMain();
    }

    /**
     * Iterates a copy of the device list and fails the test when no device has the name.
     */
    private static IHDevice device(String name) {
        for (IHDevice d : new ArrayList<>(main().getDevices())) if (name.equals(d.getName())) return d;
        fail("No device " + name);
        return null;
    }

    /**
     * Runs the tasks already due on the main looper without advancing its clock.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs in 50 ms steps, advancing the looper's clock and then sleeping in real time, so
     * background threads also progress; 500 ms gives 10 steps.
     */
    private static void idleFor(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    /** Runs the main looper (and lets background tasks run) until the value is there, at most ~15 s. */
    private static <T> T await(Callable<T> value) throws Exception {
        // 300 rounds of 50 ms give about 15 s; the first non-null value returns, and a timeout
        // fails the test.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            T v = value.call();
            if (v != null) return v;
            Thread.sleep(50);
        }
        fail("Timed out");
        return null;
    }
}

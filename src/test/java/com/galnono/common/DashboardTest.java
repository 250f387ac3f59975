/*
 * Drives DashboardActivity under Robolectric through its options menu, the widgets' long-press
 * menus, the chooser dialogs and simulated drag events. Each test checks both the pages on screen
 * and the JSON read back from the DASH preferences. Tests that start from known data write that
 * JSON with seed before open builds the activity, so seed must come first. saved parses the same
 * preference key with the program's own mapper. The helpers at the end share one pattern: act on a
 * view, run the main looper until idle, then take the newest shown dialog as the result of the
 * action.
 */
package com.galnono.common;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.DragEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.galnono.common.activities.DashboardActivity;
import com.galnono.common.dashboards.DashDefinition;
import com.galnono.common.dashboards.DashStaticDef;
import com.galnono.common.dashboards.DashWidgetDef;
import com.galnono.common.dashboards.PlaceHolderBlocked;
import com.galnono.common.dashboards.pages.Page_2x2;
import com.galnono.common.dashboards.pages.Page_2x3;
import com.galnono.common.dashboards.pages.Page_Type1;
import com.galnono.common.widgets.IHDashWidget;
import com.fasterxml.jackson.core.type.TypeReference;
import com.mobeta.android.dslv.DragSortListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The dashboard (job 2): pages of widgets edited through the edit-mode menu and the dialogs it opens,
 * kept in the "DASH" preferences as a JSON array of DashStaticDef. The program runs as the free version.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    /**
     * One session from start to end: menu edits, widget edits, a move, a clone, a reorder, then a
     * fresh activity that must rebuild the same state from the saved definitions alone.
     */
    @Test
    public void pagesAndWidgetsAreEditedThroughTheMenuAndComeBackFromTheSavedDefinitions() throws Exception {
        // Opened from the launcher's drawer, after the first run added the Demo system
        android.app.Activity list = Robolectric.buildActivity(DetailedHAActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        // The first run's dialogs are accepted before the drawer is used, as open() also does.
        Start.acceptDialogs();
        android.view.Menu drawer = ((android.support.design.widget.NavigationView) list.findViewById(R.id.navigation_view)).getMenu();
        assertTrue(drawer.performIdentifierAction(R.id.menu_dashboard, 0));
        // The drawer entry starts a new activity, so the Intent it started is captured and used to
        // build the dashboard, and later to rebuild it.
        Intent intent = shadowOf(list).getNextStartedActivity();
        ActivityController<DashboardActivity> ctl = Robolectric.buildActivity(DashboardActivity.class, intent).setup();
        DashboardActivity dash = ctl.get();
        assertEquals(1, dash.getPages().size()); // a first page of a free layout
        menu(dash, R.string.dash_editmode);
        assertTrue(dash.isEditMode());

        // Add a page
        Dialog d = menu(dash, R.string.dash_addpage);
        ((EditText) d.findViewById(R.id.edit_pagetitle)).setText("Lights");
        // The layout list's rows follow DashPageLayouts.layouts, so indexOf gives the row to click
        // for Page_2x3.
        shadowOf((ListView) d.findViewById(R.id.listView1)).performItemClick(DashPageLayouts.layouts.indexOf(Page_2x3.class));
        idle();
        assertEquals(2, dash.getPages().size());
        // Adding a page shows it at once, so the activity title carries the new page's name.
        assertEquals("Lights", dash.getTitle().toString());

        // A device widget in an empty place: the chooser's device tab, a Demo device, its first widget style
        click(place(dash, "widget_1"));
        // Clicking an empty place opens the widget chooser; last() idles first so the dialog is
        // already shown when it is read.
        d = last();
        ((TabHost) d.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        ExpandableListView groups = (ExpandableListView) d.findViewById(R.id.list_devices);
        // outside stays -1 until a group with at least one child is found; the outside < 0 guard
        // keeps the first such group rather than the last.
        int outside = -1;
        for (int g = 0; g < groups.getExpandableListAdapter().getGroupCount(); g++) {
            if (groups.getExpandableListAdapter().getChildrenCount(g) > 0 && outside < 0) outside = g;
        }
        groups.expandGroup(outside);
        idle();
        // Only that group is expanded, so each earlier group takes one row, then comes its own
        // group row: outside + 1 is its first child. With outside = 2, rows 0 and 1 are groups 0
        // and 1, row 2 is group 2 and row 3 is its first child.
        shadowOf(groups).performItemClick(outside + 1);
        idle();
        // The name shown in the chooser is read before the widget is picked; the widget's own
        // device_name must then appear within it.
        String device = ((TextView) d.findViewById(R.id.txt_devicename)).getText().toString();
        shadowOf((ListView) d.findViewById(R.id.listView_devicewidgets)).performItemClick(0);
        assertClosed(d);
        IHDashWidget widget = widget(dash, "widget_1");
        // This id is used to follow the same widget across the move, the clone and the reload.
        String widgetId = widget.getDashWidgetId();
        assertTrue(device, device.contains(((TextView) widget.findViewById(R.id.device_name)).getText()));

        // Its icon, background and font colour through the widget's configuration menu
        d = widgetMenu(widget, R.string.menu_changeicon);
        // Grid position 3 is picked here and read back as iconRsc 3 from the saved definition.
        shadowOf((GridView) d.findViewById(R.id.gridview)).performItemClick(3);
        idle();
        // The place is looked up again rather than reusing widget, so each menu is opened on the
        // view the place holds now.
        d = widgetMenu(widget(dash, "widget_1"), R.string.menu_changebackground);
        ((EditText) d.findViewById(R.id.colorcode)).setText("FF112233");
        button(d, DialogInterface.BUTTON_POSITIVE);
        d = widgetMenu(widget(dash, "widget_1"), R.string.menu_changefontcolor);
        ((EditText) d.findViewById(R.id.colorcode)).setText("FFEEDDCC");
        button(d, DialogInterface.BUTTON_POSITIVE);

        // Moved by drag and drop to another place
        drag(dash, widget(dash, "widget_1"), "widget_3");
        // The widget id has moved with the widget, and the old place no longer holds an
        // IHDashWidget.
        assertEquals(widgetId, widget(dash, "widget_3").getDashWidgetId());
        assertFalse(place(dash, "widget_1") instanceof IHDashWidget);

        // A generic widget added, then removed through its menu
        click(place(dash, "widget_4"));
        d = last();
        // Row 0 of the generic list is taken; the chooser must close once a widget is picked.
        shadowOf((ListView) d.findViewById(R.id.listView_generic)).performItemClick(0);
        assertClosed(d);
        assertTrue(place(dash, "widget_4") instanceof IHDashWidget);
        d = widgetMenu(widget(dash, "widget_4"), R.string.menu_delete_widget);
        button(d, DialogInterface.BUTTON_POSITIVE);
        assertFalse(place(dash, "widget_4") instanceof IHDashWidget);

        // Rename the page, give it a background image picked from the gallery
        String lightsId = dash.getPages().get(1).getId();
        // lightsId is taken before the rename, because the id must stay the same while the name
        // changes.
        d = menu(dash, R.string.dash_renamepage);
        ((EditText) d.findViewById(R.id.new_name)).setText("Garden");
        button(d, DialogInterface.BUTTON_POSITIVE);
        d = menu(dash, R.string.menu_changebackground);
        // In this dialog the negative button leads to the image picker: the next started activity
        // must be an ACTION_PICK.
        button(d, DialogInterface.BUTTON_NEGATIVE);
        Intent pick = shadowOf(dash).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File picked = new File(dash.getCacheDir(), "picked.png");
        // A real 8x8 PNG is written to the cache dir and returned as the picker's result, so the
        // dashboard has a decodable file to copy.
        try (FileOutputStream out = new FileOutputStream(picked)) {
            android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(dash).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(picked)));
        idle();
        String lightsBg = dash.getPages().get(1).getBgFile();
        // The page keeps only a file name; the file itself must exist in
        // IHUtils.getCustomIconsDir.
        assertTrue(lightsBg, new File(IHUtils.getCustomIconsDir(dash), lightsBg).exists());
        View pageRoot = dash.getCurrentPage().getView();
        // Picasso loads it on its threads; its dispatcher batches results on the (Robolectric) clock
        for (int i = 0; i < 50 && !(pageRoot.getBackground() instanceof android.graphics.drawable.BitmapDrawable); i++) {
            // The real sleep lets the loading threads run, and idleFor moves the main looper's
            // clock so batched results are delivered; 50 rounds of 20 ms give about one second
            // before the assertion below fails.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // The current background is the failure message, to show what was there instead of a
        // BitmapDrawable.
        assertTrue(String.valueOf(pageRoot.getBackground()), pageRoot.getBackground() instanceof android.graphics.drawable.BitmapDrawable);
        // Clone it (new ids, its own copy of the image), then change the clone's layout and colour
        d = menu(dash, R.string.dash_clonepage);
        // The clone dialog proposes the current page name with " (Clone)" appended.
        assertEquals("Garden (Clone)", ((EditText) d.findViewById(R.id.new_name)).getText().toString());
        button(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals(3, dash.getPages().size());
        // The clone is added last and shown: index 2 of three pages.
        assertEquals(2, dash.getCurrentPageIndex());
        String cloneId = dash.getPages().get(2).getId();
        // widget_3 is now read from the clone, because the clone is the page shown; its widget
        // must have a new id.
        String cloneWidgetId = widget(dash, "widget_3").getDashWidgetId();
        assertNotEquals(widgetId, cloneWidgetId);
        assertTrue(new File(IHUtils.getCustomIconsDir(dash), dash.getPages().get(2).getBgFile()).exists());
        assertNotEquals(lightsBg, dash.getPages().get(2).getBgFile());
        d = menu(dash, R.string.dash_changetype);
        shadowOf((ListView) d.findViewById(R.id.listView1)).performItemClick(DashPageLayouts.layouts.indexOf(Page_Type1.class));
        idle();
        assertTrue(dash.getCurrentPage() instanceof Page_Type1);
        // After the change to Page_Type1 the widget is still in widget_3 with the same id, so
        // widget definitions are kept by place name across layouts.
        assertEquals(cloneWidgetId, widget(dash, "widget_3").getDashWidgetId());
        d = menu(dash, R.string.menu_changebackground);
        ((EditText) d.findViewById(R.id.colorcode)).setText("FF224466");
        button(d, DialogInterface.BUTTON_POSITIVE);

        // Reorder: the clone goes first
        d = menu(dash, R.string.dash_reorgpages);
        ((DragSortListView) d.findViewById(android.R.id.list)).moveItem(2, 0);
        // After the positive button the clone is first, and the renamed page moves to the end, as
        // the saved ids check below.
        button(d, DialogInterface.BUTTON_POSITIVE);

        // Leave and come back: everything is read from the DASH preferences
        String shown = dash.getPages().get(dash.getCurrentPageIndex()).getId();
        // The activity goes through pause, stop and destroy before a new one is built from the
        // same intent, so everything shown next must come from saved data.
        ctl.pause().stop().destroy();
        ctl = Robolectric.buildActivity(DashboardActivity.class, intent).setup();
        dash = ctl.get();
        // saved() reads the preference directly, apart from the activity's pages in memory.
        List<DashStaticDef> saved = saved();
        assertEquals(3, saved.size());
        assertEquals(cloneId, saved.get(0).id);
        assertEquals(lightsId, saved.get(2).id);
        List<DashDefinition> pages = dash.getPages();
        assertEquals("Garden (Clone)", pages.get(0).getName());
        // cls holds the layout class's simple name.
        assertEquals("Page_Type1", pages.get(0).getStaticDef().cls);
        assertEquals(Integer.valueOf(0xFF224466), pages.get(0).getBgColor());
        assertEquals("Garden", pages.get(2).getName());
        assertEquals(lightsBg, pages.get(2).getBgFile());
        // Only widget_3 is left on that page: widget_4 was deleted and widget_1 emptied by the
        // move.
        assertEquals(1, pages.get(2).getStaticDef().getWidgetDefs().size());
        DashWidgetDef def = pages.get(2).getStaticDef().getWidgetDefs().get("widget_3");
        assertEquals(widgetId, def.id);
        assertEquals(Integer.valueOf(3), def.iconRsc);
        assertEquals(Integer.valueOf(0xFF112233), def.bgColor);
        assertEquals(Integer.valueOf(0xFFEEDDCC), def.txtColor);
        // The page shown last is shown again; its widget takes its saved font colour
        assertEquals(shown, pages.get(dash.getCurrentPageIndex()).getId());
        // The pager is switched to the renamed page so its widget's text colour can be read from a
        // view.
        dash.goToPageById(lightsId);
        idle();
        assertEquals(0xFFEEDDCC, ((TextView) widget(dash, "widget_3").findViewById(R.id.device_name)).getCurrentTextColor());
    }

    /**
     * Three seeded Page_3x1 pages with files on disk: a cancelled removal must change nothing, a
     * confirmed one must delete that page's files and renumber the rest.
     */
    @Test
    public void reorderingAndRemovingPagesKeepTheirIdsAndTheSavedJsonConsistent() throws Exception {
        android.content.Context ctx = RuntimeEnvironment.getApplication();
        android.graphics.Bitmap bmp = android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888);
        // Background files are written before the JSON is seeded, so the JSON can name them and
        // the test can check which ones are deleted.
        String pageBg = IHUtils.saveDashPageBackground(ctx, bmp, "pageB");
        String widgetBgA = IHUtils.saveDashBackground(ctx, bmp, "wA");
        String widgetBgB = IHUtils.saveDashBackground(ctx, bmp, "wB");
        // pageA has two labels, one with a background; pageB has a page background and one label
        // with its own background; pageC has no widgets.
        seed("[" + page("pageA", 0, "Page_3x1", null, label("widget_1", "wA", widgetBgA) + "," + label("widget_2", "wA2", null))
                + "," + page("pageB", 1, "Page_3x1", pageBg, label("widget_2", "wB", widgetBgB))
                + "," + page("pageC", 2, "Page_3x1", null, "") + "]");
        DashboardActivity dash = open();
        assertEquals(ids("pageA", "pageB", "pageC"), pageIds(dash));

        // Two widgets swap their places by drag and drop
        menu(dash, R.string.dash_editmode);
        // A drop on an occupied place swaps the two widgets, and the swap is in DASH at once,
        // without leaving the activity.
        drag(dash, widget(dash, "widget_1"), "widget_2");
        assertEquals("wA2", widget(dash, "widget_1").getDashWidgetId());
        assertEquals("wA", widget(dash, "widget_2").getDashWidgetId());
        assertEquals("wA", saved().get(0).getWidgetDefs().get("widget_2").id);
        assertEquals("wA2", saved().get(0).getWidgetDefs().get("widget_1").id);

        // Removed in the dialog, then cancelled: nothing is lost. Meanwhile the dashboard goes on
        // (a widget's content changes and the screen is laid out again).
        Dialog d = menu(dash, R.string.dash_reorgpages);
        ((DragSortListView) d.findViewById(android.R.id.list)).removeItem(1);
        // Time passes while the dialog is still open with a page removed, so any work the
        // dashboard runs meanwhile sees that state before the cancel.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        dash.getCurrentPage().getView().requestLayout();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The negative button cancels: the page list, pageB's background file and the pager's page
        // count must all be as before.
        button(d, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(ids("pageA", "pageB", "pageC"), pageIds(dash));
        assertTrue(new File(IHUtils.getCustomIconsDir(ctx), pageBg).exists());
        assertEquals(3, ((android.support.v4.view.ViewPager) dash.findViewById(R.id.dashpager)).getAdapter().getCount());

        // Removed and moved, then OK: the ids stay, the indexes follow the new order, the files of the
        // removed page and of its widget go
        d = menu(dash, R.string.dash_reorgpages);
        ((DragSortListView) d.findViewById(android.R.id.list)).removeItem(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ((DragSortListView) d.findViewById(android.R.id.list)).moveItem(1, 0);
        // removeItem(1) takes out pageB, leaving pageA, pageC; moveItem(1, 0) then gives pageC,
        // pageA, which the positive button confirms.
        button(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals(ids("pageC", "pageA"), pageIds(dash));
        List<DashStaticDef> saved = saved();
        assertEquals(2, saved.size());
        assertEquals("pageC", saved.get(0).id);
        // Each saved index is rewritten from the new position while the id stays.
        assertEquals(0, saved.get(0).index);
        assertEquals("pageA", saved.get(1).id);
        assertEquals(1, saved.get(1).index);
        assertEquals("wA", saved.get(1).getWidgetDefs().get("widget_2").id);
        // pageB's background and its widget's background are deleted; widgetBgA belongs to pageA,
        // which is kept, so it stays.
        assertFalse(new File(IHUtils.getCustomIconsDir(ctx), pageBg).exists());
        assertFalse(new File(IHUtils.getCustomIconsDir(ctx), widgetBgB).exists());
        assertTrue(new File(IHUtils.getCustomIconsDir(ctx), widgetBgA).exists());
        assertEquals(2, ((android.support.v4.view.ViewPager) dash.findViewById(R.id.dashpager)).getAdapter().getCount());
        assertNotNull(dash.getCurrentPage());
        // wA is found on pageA, now at index 1; wB went away with pageB.
        assertEquals(1, dash.findWidgetPageIndex("wA"));
        assertNull(dash.findWidgetDefById("wB"));
    }

    /**
     * In the free version a Page_2x3 blocks some places; here widget_2 and widget_5 are blocked
     * and widget_1 is not.
     */
    @Test
    public void blockedPlacesOfTheFreeVersionRefuseWidgets() throws Exception {
        seed("[" + page("p1", 0, "Page_2x3", null, label("widget_1", "w1", null) + "," + label("widget_2", "w2", null)) + "]");
        DashboardActivity dash = open();
        assertEquals("w1", widget(dash, "widget_1").getDashWidgetId());
        // A saved widget in a blocked place is not shown, and the place only tells about the full version
        assertTrue(place(dash, "widget_2") instanceof PlaceHolderBlocked);
        click(place(dash, "widget_2"));
        Dialog d = last();
        // A click on a blocked place opens the lite version dialog with the placeholder text
        // rather than the widget chooser.
        assertTrue(d instanceof com.galnono.common.common.LiteVersionDialog);
        assertEquals(dash.getString(R.string.liteversion_placeholder), ((TextView) d.findViewById(R.id.textView)).getText().toString());
        d.dismiss();

        // A widget dropped on a blocked place stays where it was
        menu(dash, R.string.dash_editmode);
        // The drop on the blocked widget_5 leaves the widget in widget_1 and the saved data as it
        // was.
        drag(dash, widget(dash, "widget_1"), "widget_5");
        assertEquals("w1", widget(dash, "widget_1").getDashWidgetId());
        assertTrue(place(dash, "widget_5") instanceof PlaceHolderBlocked);
        assertEquals("w1", saved().get(0).getWidgetDefs().get("widget_1").id);
        // and a page can't place one there
        DashWidgetDef def = new DashWidgetDef();
        def.id = "w5";
        def.wType = "WidgetGenLabelDash";
        def.params = new java.util.HashMap<String, String>();
        // placeWidget returns null for a blocked place, even for a complete definition.
        assertNull(dash.getCurrentPage().placeWidget("widget_5", def));

        // Layouts that aren't free are refused when adding a page or changing its layout
        d = menu(dash, R.string.dash_addpage);
        // Page_2x2 is a layout that isn't free: the click opens the lite version dialog and adds
        // no page.
        shadowOf((ListView) d.findViewById(R.id.listView1)).performItemClick(DashPageLayouts.layouts.indexOf(Page_2x2.class));
        assertTrue(last() instanceof com.galnono.common.common.LiteVersionDialog);
        assertEquals(1, dash.getPages().size());
        d = menu(dash, R.string.dash_changetype);
        shadowOf((ListView) d.findViewById(R.id.listView1)).performItemClick(DashPageLayouts.layouts.indexOf(Page_2x2.class));
        assertTrue(last() instanceof com.galnono.common.common.LiteVersionDialog);
        assertTrue(dash.getCurrentPage() instanceof Page_2x3);
        // The refused widget's definition is kept for a licensed use
        List<DashStaticDef> saved = saved();
        // Neither refused change reached the saved data: the layout is still Page_2x3, and
        // widget_2's definition is kept although its place is blocked.
        assertEquals("Page_2x3", saved.get(0).cls);
        assertEquals("w2", saved.get(0).getWidgetDefs().get("widget_2").id);
    }

    /**
     * Each bad case is seeded on its own, and a new activity reads it.
     */
    @Test
    public void badSavedDefinitionsLeaveAWorkingDashboard() throws Exception {
        // Unreadable JSON: a first page of a free layout, saved again as valid JSON
        seed("[{\"index\":0,\"id\":");
        ActivityController<DashboardActivity> ctl = Robolectric.buildActivity(DashboardActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DashboardActivity.class)).setup();
        DashboardActivity dash = ctl.get();
        assertEquals(1, dash.getPages().size());
        assertNotNull(dash.getCurrentPage());
        // The single page is written back, and saved() can parse it.
        assertEquals(1, saved().size());
        // The first activity is torn down before the second seed, so the next open reads the new
        // JSON.
        ctl.pause().stop().destroy();

        // An unknown page layout is left out; an unknown widget type leaves its place empty; a widget
        // without an id gets one, saved; a widget of a device that is gone says which one it was
        seed("[" + page("bad", 0, "Page_9x9", null, "") + ","
                + page("good", 1, "Page_3x1", null, "\"widget_1\":{\"id\":\"wx\",\"wType\":\"WidgetNope\",\"params\":{}},"
                + "\"widget_2\":{\"wType\":\"WidgetGenLabelDash\",\"params\":{}},"
                + "\"widget_3\":{\"id\":\"wd\",\"wType\":\"WidgetSwitchDash\",\"params\":{\"devid\":\"XX_D_9\"},"
                + "\"cacheHint\":\"Porch lamp (Box-Home)\"}") + "]");
        dash = open();
        // Page_9x9 is not a known layout, so only page good is loaded.
        assertEquals(ids("good"), pageIds(dash));
        assertFalse(place(dash, "widget_1") instanceof IHDashWidget);
        String newId = widget(dash, "widget_2").getDashWidgetId();
        assertNotNull(newId);
        // The generated id is saved, so the widget keeps it on the next load.
        assertEquals(newId, saved().get(0).getWidgetDefs().get("widget_2").id);
        // The error text is built from cacheHint, the name kept for the device XX_D_9 that no
        // longer exists.
        assertEquals(dash.getString(R.string.msg_dash_nodevice, "Porch lamp (Box-Home)"),
                ((TextView) widget(dash, "widget_3").findViewById(R.id.errmsg)).getText().toString());
    }

    /**
     * LOCK_CONFIG is set in the default preferences before the activity opens; then every options
     * menu entry is hidden, and neither a long press on a widget nor a click on an empty place
     * opens a dialog.
     */
    @Test
    public void aLockedConfigurationAllowsNoChangeToTheDashboard() throws Exception {
        seed("[" + page("p1", 0, "Page_3x1", null, label("widget_1", "w1", null)) + "]");
        android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("LOCK_CONFIG", true).commit();
        DashboardActivity dash = open();
        android.view.Menu m = shadowOf(dash).getOptionsMenu();
        for (int i = 0; i < m.size(); i++) {
            assertFalse(m.getItem(i).getTitle().toString(), m.getItem(i).isVisible());
        }
        // The count of shown dialogs is compared before and after, so any dialog opened by either
        // action fails the test.
        int shown = ShadowDialog.getShownDialogs().size();
        widget(dash, "widget_1").performLongClick();
        click(place(dash, "widget_2"));
        idle();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    // ---------------------------------------------------------------------------------------------

    static void idle() {
        // Runs the tasks due now on the main looper without moving its clock, unlike idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Dialog last() {
        // Idling first lets a dialog posted by the last action be shown; the newest shown dialog
        // may still be one shown earlier.
        idle();
        return ShadowDialog.getLatestDialog();
    }

    /** An entry of the dashboard's options menu, found by its title. */
    static Dialog menu(DashboardActivity dash, int title) {
        android.view.Menu m = shadowOf(dash).getOptionsMenu();
        for (int i = 0; i < m.size(); i++) {
            MenuItem item = m.getItem(i);
            // Entries are matched by their title text in the current locale.
            if (dash.getString(title).equals(item.getTitle().toString())) {
                Dialog before = ShadowDialog.getLatestDialog();
                assertTrue(shadowOf(dash).clickMenuItem(item.getItemId()));
                Dialog d = last();
                // Returns null when the click showed no new dialog, as for the edit-mode entry,
                // whose result the tests ignore.
                return d != before ? d : null;
            }
        }
        throw new AssertionError("No menu entry " + dash.getString(title));
    }

    /** Long press on a widget, "configuration", then the entry of that title. */
    static Dialog widgetMenu(IHDashWidget widget, int title) {
        // The long press opens a list whose row 0 leads to the configuration list; there, each row
        // is built through the adapter, its texts printed and searched for the title.
        widget.performLongClick();
        shadowOf(((AlertDialog) last()).getListView()).performItemClick(0);
        ListView entries = ((AlertDialog) last()).getListView();
        for (int i = 0; i < entries.getCount(); i++) {
            StringWriter w = new StringWriter();
            Start.printTexts(entries.getAdapter().getView(i, null, entries), new PrintWriter(w));
            if (w.toString().contains(widget.getContext().getString(title))) {
                shadowOf(entries).performItemClick(i);
                return last();
            }
        }
        throw new AssertionError("No widget menu entry " + widget.getContext().getString(title));
    }

    /**
     * Clicks a button of an AlertDialog, such as BUTTON_POSITIVE or BUTTON_NEGATIVE, then idles so
     * the listener's work is done before the next assertion.
     */
    static void button(Dialog d, int which) {
        ((AlertDialog) d).getButton(which).performClick();
        idle();
    }

    /** The dialog's window is gone from the screen. */
    static void assertClosed(Dialog d) {
        idle();
        assertFalse(d.isShowing());
        // Besides isShowing, the window manager must no longer hold the dialog's decor view, so a
        // dialog hidden but left attached fails.
        assertFalse(android.view.WindowManagerGlobal.getInstance().getWindowViews().contains(d.getWindow().getDecorView()));
    }

    static void click(View v) {
        v.performClick();
        idle();
    }

    /** What a place of the page shown holds: a widget, a placeholder or a blocked placeholder. */
    static View place(DashboardActivity dash, String tag) {
        // Places are containers tagged with their names, such as widget_1; child 0 is what the
        // place holds. A tag missing from the shown page gives a NullPointerException.
        return ((ViewGroup) dash.getCurrentPage().getView().findViewWithTag(tag)).getChildAt(0);
    }

    static IHDashWidget widget(DashboardActivity dash, String tag) {
        // Throws ClassCastException when the place holds a placeholder instead of a widget.
        return (IHDashWidget) place(dash, tag);
    }

    /** A drag from the widget dropped on the centre of a place, dispatched from the page's root. */
    static void drag(DashboardActivity dash, View widget, String tag) {
        View root = dash.getCurrentPage().getView();
        View target = root.findViewWithTag(tag);
        int[] r = new int[2], t = new int[2];
        root.getLocationInWindow(r);
        target.getLocationInWindow(t);
        // Coordinates are relative to the page root: the target's window position minus the
        // root's, plus half the target's size. A root at (0, 100) and a 100x80 target at (200,
        // 300) give x = 250, y = 240.
        float x = t[0] - r[0] + target.getWidth() / 2f, y = t[1] - r[1] + target.getHeight() / 2f;
        // Start, drop and end are sent in that order, each with the dragged widget as local state,
        // so the page can tell which widget moved.
        for (int action : new int[] {DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DROP, DragEvent.ACTION_DRAG_ENDED}) {
            root.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action).setLocalState(widget).setX(x).setY(y).build());
        }
        idle();
    }

    static List<DashStaticDef> saved() throws Exception {
        // A missing key reads as an empty array, so the result is an empty list.
        String json = RuntimeEnvironment.getApplication().getSharedPreferences("DASH", 0).getString("DASH_DEFS", "[]");
        // The anonymous TypeReference keeps the element type, so the items are DashStaticDef
        // objects rather than maps.
        return IHUtils.createJsonMapper().readValue(json, new TypeReference<ArrayList<DashStaticDef>>() {});
    }

    static void seed(String json) {
        // commit writes synchronously, so the value is stored when the activity is built right
        // after.
        RuntimeEnvironment.getApplication().getSharedPreferences("DASH", 0).edit().putString("DASH_DEFS", json).commit();
    }

    static String page(String id, int index, String cls, String bgFile, String widgets) {
        // A null bgFile becomes JSON null, and widgets is the inner text of the widgets object,
        // joined with commas by the caller. page("p1", 0, "Page_3x1", null, "") gives
        // {"index":0,"id":"p1","cls":"Page_3x1","name":"Page p1","bgFile":null,"widgets":{}}.
        return "{\"index\":" + index + ",\"id\":\"" + id + "\",\"cls\":\"" + cls + "\",\"name\":\"Page " + id + "\","
                + "\"bgFile\":" + (bgFile == null ? "null" : "\"" + bgFile + "\"") + ",\"widgets\":{" + widgets + "}}";
    }

    static String label(String place, String id, String bgFile) {
        // One widgets entry keyed by its place name, always of type WidgetGenLabelDash with empty
        // params.
        return "\"" + place + "\":{\"id\":\"" + id + "\",\"wType\":\"WidgetGenLabelDash\",\"params\":{},"
                + "\"bgFile\":" + (bgFile == null ? "null" : "\"" + bgFile + "\"") + "}";
    }

    /** Opened the way IHUtils.openDashboard starts it; the first run's dialogs accepted. */
    static DashboardActivity open() {
        DashboardActivity dash = Robolectric.buildActivity(DashboardActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DashboardActivity.class)).setup().get();
        Start.acceptDialogs();
        return dash;
    }

    static List<String> ids(String... ids) {
        // Arrays.asList gives a List that equals the ArrayList from pageIds when the elements
        // match in order.
        return java.util.Arrays.asList(ids);
    }

    static List<String> pageIds(DashboardActivity dash) {
        List<String> ids = new ArrayList<String>();
        // Ids in the activity's page order, which is the pager's order.
        for (DashDefinition def : dash.getPages()) ids.add(def.getId());
        return ids;
    }
}

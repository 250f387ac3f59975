/*
 * Base FrameLayout for dashboard widgets: it looks up its DashWidgetDef by id through the hosting
 * DashboardActivity and applies the theme or the def's custom background, text color, icons and
 * action text. A long press opens a menu for configuration, background, font color, action
 * protection and deletion, and changes are written into the def's params and saved with
 * saveAllPages followed by notifyDataChanged. Observer updates post an empty Message to
 * UpdateHandler, and handleMessage then calls the subclass's updateWidget. Every dialog opened
 * here raises the activity's popup count, and a dismiss listener lowers it again. Until
 * initializeParams sets the id, every def lookup returns null.
 */
package com.galnono.common.widgets;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.net.Uri;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galnono.common.activities.DashboardActivity;
import com.galnono.common.activities.IHDevActivity;
import com.galnono.common.persist.AnalyticsTracker;
import com.galnono.common.menu.DialogItem;
import com.galnono.common.menu.DialogItemAdapter;
import com.galnono.common.menu.IconCheckableItem;
import com.galnono.common.menu.IconItem;
import com.galnono.common.common.IHMain;
import com.galnono.common.common.IHApplication;
import com.galnono.common.common.CornerTransform;
import com.galnono.common.conf.DashIconChooserDialog;
import com.galnono.common.dashboards.DashPage;
import com.galnono.common.dashboards.DashWidgetDef;
import com.galnono.common.dashboards.BackgroundChooserDialog;
import com.galnono.common.dashboards.FontColorChooserDialog;
import com.galnono.common.AppParameters;
import com.galnono.common.IHUtils;
import com.galnono.common.R;
import com.galnono.common.common.PinDialog;
import com.galnono.common.common.PinCheckDialog;
import com.galnono.common.common.PinResultListener;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Base class for a widget.
 */
public abstract class IHDashWidget extends FrameLayout implements IBaseWidget, Target, Observer {

    /**
     * Log tag passed to the IHUtils log calls in this class.
     */
    private static final String TAG = "IH_DashWidget";

    /**
     * When true, setupWidget skips all def-based updates, and setDemoMode has removed the
     * long-press menu.
     */
    protected boolean isDemoMode = false;
    /**
     * Tracks window attachment, toggled only by onAttachedToWindow and onDetachedFromWindow.
     */
    protected boolean mAttached = false;

    /**
     * Params key whose value "true" makes askConfirmationIfNeeded ask before running an action.
     */
    private static final String PARAM_CONFIRMACTION = "CONFIRM";
    /**
     * Params key holding the PIN that PinCheckDialog checks before a protected action runs.
     */
    private static final String PARAM_PROTECTCODE = "CODE";

    /**
     * Loaded from params in initializeParams; together with protectionCode it decides which branch
     * askConfirmationIfNeeded takes.
     */
    protected boolean confirmActions = false;
    protected String protectionCode = null;
    /** Whether the icons are inverted. */
    protected boolean invertIcons = false;
    /**
     * Set by onWidFocusGet and cleared by onWidFocusLost.
     */
    protected boolean hasFocus = false;

    /** IH Main class */
    protected IHMain mIHm;
    /** Handler used for thread synchronisation */
    private UpdateHandler mUpdateHandler;
    /** HashMap used to store widget parameters */
    protected HashMap<String, String> mParams;
    /** Callback for dismissing popup handler */
    protected DialogInterface.OnDismissListener dialogDismissListener = new DialogInterface.OnDismissListener() {
        // Shared by most dialogs opened here, so each incrementPopups call is matched by one
        // decrement when that dialog closes.
        @Override
        public void onDismiss(DialogInterface dialog) {
            // Lowers the activity's open-popup counter that was raised when the dialog was shown.
            activity.decrementPopups();
        }
    };

    /**
     * Key for findWidgetDefById; while it is null or empty, getDashWidgetDef returns null and
     * getDashPageIndex returns -1.
     */
    protected String id;
    /**
     * Cast from the constructor's context; most methods cast it further to DashboardActivity.
     */
    protected IHDevActivity activity;
    /**
     * Key under which this widget's def sits in the page's widget-def map; deleteWidget removes
     * the entry by this key.
     */
    protected String placeTag;

    /**
     * Three slots caching the last icon given to each icon slot, holding either a Uri or an
     * Integer resource id; iconUnChanged reads and writes them.
     */
    protected Object[] lastIcons = { null, null, null} ;

    /**
     * The context must be an IHDevActivity; otherwise the ClassCastException is printed and the
     * constructor returns before mParams, the handler, mIHm and the long-click listener are set.
     */
    public IHDashWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        try {
            activity = (IHDevActivity) context;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        mParams = new HashMap<String, String>();
        // Fills the parent cell in both directions.
        this.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Created here so that update can post to it as soon as the widget is observed.
        mUpdateHandler = new UpdateHandler(this);
        mIHm = ((IHApplication)context.getApplicationContext()).getIhMain();

        // A long press records this widget as the activity's draggedWidget and opens the popup
        // menu; returning true consumes the event.
        this.setOnLongClickListener(new OnLongClickListener() {
            public boolean onLongClick(View v) {
                // Assumes the hosting activity is a DashboardActivity.
                DashboardActivity dActivity = (DashboardActivity) activity;
                dActivity.draggedWidget = IHDashWidget.this;
                showPopupMenu();
                return true;
            }
        });
    }

    /**
     * Perform final initialization of the widget configuration.
     * @param params    widget parameters
     * @param placeTag  place of the widget in its page
     * @param id        widget id
     */
    public void initializeParams(HashMap<String, String> params, String placeTag, String id) {
        // The given map replaces the empty one from the constructor and is kept by reference.
        this.mParams = params;
        this.placeTag = placeTag;
        this.id = id;
        // Tag is the id with a prefix, e.g. id "7" gives tag "IHDW_7".
        this.setTag("IHDW_" + id);
        // Only the exact string "true" turns confirmation on; any other value turns it off, and a
        // missing key leaves the field unchanged.
        if (mParams.containsKey(PARAM_CONFIRMACTION)) {
            this.confirmActions = (mParams.get(PARAM_CONFIRMACTION).equals("true"));
        }

        // Null when the params hold no code.
        this.protectionCode = mParams.get(PARAM_PROTECTCODE);

        // Starts from the defaults: theme shadow, theme card background and theme text color,
        // because doDefault is true. Custom colors come later from setupWidget or onWidFocusGet.
        updateShadow();
        updateBackground(true);
        updateFontColor(getDashWidgetDef(), this, true);
    }

    @Override
    public void update(Observable arg0, Object arg1) {
        // The observer callback touches no views itself; an empty Message is handed to
        // mUpdateHandler, and handleMessage ignores its content.
        Message msg = new Message();
        this.mUpdateHandler.sendMessage(msg);
    }

    public boolean isDemoMode() {
        return isDemoMode;
    }

    /**
     * Activate demo mode : no polling, working with default values.
     * @param isDemoMode    Are we in demo mode ?
     */
    public void setDemoMode(boolean isDemoMode) {
        // Only switching demo mode on changes the view; passing false just stores the flag and
        // restores neither the listeners nor the clickable state.
        this.isDemoMode = isDemoMode;
        if (isDemoMode) {
            this.setLongClickable(false);
            this.setClickable(false);
            this.setFocusable(false);
            // Without the listener, a long press no longer opens the menu or sets draggedWidget.
            this.setOnLongClickListener(null);
            // Demo widgets get the theme background, theme text color and theme shadow, never the
            // def's custom values.
            updateBackground(true);
            updateFontColor(null, this, true);
            updateShadow();
        }
    }

    /**
     * Shows or hides the card shadow depending on the current theme.
     */
    public void updateShadow() {
        // The shadow view is optional in a layout, and the method skips it in the layout editor
        // preview (isInEditMode).
        View shadSquare = this.findViewById(R.id.card_shadow_layout);
        if (shadSquare != null && !this.isInEditMode()) {
            shadSquare.setVisibility(mIHm.mCurTheme.isShadowVisible() ?
                    View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void setupWidget() {

        // The name label height is set to the textSize in pixels of the platform Large text
        // appearance, falling back to 20 px when that attribute is missing; in the layout editor a
        // fixed 40 is used instead.
        View nameLabel = this.findViewById(R.id.device_name);
        if (nameLabel != null && this.isInEditMode()) {
            nameLabel.getLayoutParams().width = LayoutParams.MATCH_PARENT;
            nameLabel.getLayoutParams().height = 40;
        } else if (nameLabel != null) {
            // Get default textSize from XML Styles
            int[] attrs = new int[] { android.R.attr.textSize };
            TypedArray ta =
                    this.getContext().obtainStyledAttributes(
                            android.R.style.TextAppearance_Large, attrs);
            // Index 0 refers to the only attribute requested, textSize.
            int textSize = ta.getDimensionPixelSize(0, 20);

            nameLabel.getLayoutParams().width = LayoutParams.MATCH_PARENT;
            nameLabel.getLayoutParams().height = textSize;

            // The TypedArray is recycled once the size has been read, as the platform requires.
            ta.recycle();
        }

        DashWidgetDef curDef = getDashWidgetDef();
        if (!isDemoMode) {

            // isOnCurrentPage is true unless lazy loading is on, so with lazy loading, widgets on
            // other pages keep the defaults until onWidFocusGet applies the custom look.
            if (isOnCurrentPage())
                updateIcon(false);

            // Background, font color and action text are customised only when a def exists; the
            // icon update handles a null def itself.
            if (curDef != null) {
                if (isOnCurrentPage())
                    updateBackground(false);

                if (isOnCurrentPage())
                    updateFontColor(getDashWidgetDef(), this, false);

                if (isOnCurrentPage())
                    updateActionText();
            }
        }
    }

    /**
     * @return whether a custom icon is set for that widget.
     */
    protected boolean hasCustomIcon() {
        // True for a resource id of 0 or more, or a non-empty icon file, with the resource checked
        // first; e.g. iconRsc -1 and iconFile "" give false.
        boolean hasIcon = false;
        DashWidgetDef curDef = this.getDashWidgetDef();
        if (curDef != null) {
            if (curDef.iconRsc != null && curDef.iconRsc.intValue() >= 0) {
                hasIcon = true;
            } else if (curDef.iconFile != null && !curDef.iconFile.equals("")) {
                hasIcon = true;
            }
        }
        return hasIcon;
    }

    /**
     * Hook that refreshes the icon from the current def.
     */
    protected void updateUIElements() {
        updateIcon(false);
    }

    /**
     * Affects only ICustomizableIcon widgets. The order of precedence is a non-negative resource
     * id, then a custom icon file, then the default icon, and a missing def also gives the
     * default. invertIcons is copied only when a def exists.
     */
    private void updateIcon(boolean forceDefault) {
        DashWidgetDef curDef = this.getDashWidgetDef();

        // Widget icon
        if (this instanceof ICustomizableIcon) {
            if (curDef == null) {
                ((ICustomizableIcon) this).changeIconDefault();
            } else {
                if (curDef.iconRsc != null && curDef.iconRsc.intValue() >= 0) {                                   // From Resource
                    ((ICustomizableIcon) this).changeIcons(getDashWidgetDef().iconRsc.intValue());
                } else if (curDef.iconFile != null && !curDef.iconFile.equals("")) {                                           // From local resource
                    // Loads the icon files stored for this def's id into all three icon slots.
                    setAllCustomIcons();
                } else {
                    ((ICustomizableIcon) this).changeIconDefault();
                }

                this.invertIcons = curDef.invertIcon;
            }
        }
    }

    /**
     * The custom label is kept under "action-text" in the def params; when that key is missing,
     * the widget's default text is restored.
     */
    private void updateActionText() {
        DashWidgetDef curDef = this.getDashWidgetDef();
        if (curDef != null && this instanceof ICustomizableActionText) {
            if (curDef.params.get("action-text") != null) {
                ((ICustomizableActionText) this).
                        changeActionText(curDef.params.get("action-text"));
            } else {
                ((ICustomizableActionText) this).changeActionTextDefault();
            }
        }
    }

    /**
     * Update widget background
     * @param doDefault True to force-set the default background.
     */
    private void updateBackground(boolean doDefault) {
        // With doDefault, the theme card background for the current edit-mode state is used, or
        // white if the theme resource id is not positive. Otherwise the def's bgColor is tried
        // first as a rounded shape, then a bgFile loaded asynchronously, and failing both the
        // default branch is used.
        View rl = this.findViewById(R.id.dashwidget_bg);

        // 5 dp is converted to pixels once, so that every branch, including onBitmapLoaded, pads
        // the card the same way.
        int padding = (int) IHUtils.dpToPx(this.getContext(), 5);
        if(doDefault && rl != null) {
            int bgRes = mIHm.mCurTheme.getCardBackgroundRes(
                    ((DashboardActivity)activity).isEditMode());
            if (bgRes > 0) {
                rl.setBackgroundResource(bgRes);
            } else {
                rl.setBackgroundColor(Color.WHITE);
            }

            rl.setPadding(padding, padding, padding, padding);
        } else {
            DashWidgetDef curDef = getDashWidgetDef();
            // Without a def, the custom branch leaves the current background untouched.
            if (curDef == null)
                return;

            if(rl != null && curDef.bgColor != null) {
                int radius = mIHm.mCurTheme.getCornerRadius();
                // RoundRectShape takes an x and y radius for each of the four corners, so all
                // eight entries get the theme radius.
                float[] outerR = new float[] {radius, radius, radius, radius, radius, radius, radius, radius};
                RoundRectShape rr = new RoundRectShape(outerR, null, null);
                ShapeDrawable sd = new ShapeDrawable(rr);
                sd.getPaint().setColor(curDef.bgColor);
                rl.setBackgroundDrawable(sd);
                rl.setPadding(padding, padding, padding, padding);
            } else if (rl != null && curDef.bgFile != null && !curDef.bgFile.equals("")) {
                // The Uri is derived from the def's id; bgFile only signals that a background file
                // exists.
                Uri bgUri = IHUtils.getDashBackgroundUri(this.getContext(), getDashWidgetDef().id);
                int radius = mIHm.mCurTheme.getCornerRadius();

                // The bitmap is rounded to the theme radius by CornerTransform and delivered to
                // this widget's Target callbacks below, not straight to the view.
                mIHm.getDashIconsPicassoDownloader().load(bgUri)
                        .transform(new CornerTransform(radius, 0)).into(this);
            } else if (rl != null ) {
                // This recursion ends after one level, because with doDefault true and rl non-null
                // it takes the default branch.
                updateBackground(true);
            }
        }
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        IHUtils.logDebug(TAG, "Background bitmap loaded ! " + from.name());

        View rl = this.findViewById(R.id.dashwidget_bg);
        if (rl != null) {
            rl.setBackgroundDrawable(new BitmapDrawable(this.getContext().getResources(), bitmap));
            int padding = (int) IHUtils.dpToPx(this.getContext(), 5);
            rl.setPadding(padding, padding, padding, padding);
        }
    }

    @Override
    public void onBitmapFailed(Drawable drawable) {
        // On failure only an error is logged; whatever background was set before stays.
        IHUtils.logError(TAG, "Error loading bg bitmap");
    }

    @Override
    public void onPrepareLoad(Drawable arg0) {
    }

    /**
     * Update font color on widget
     * @param curDef The Dashwidget definition
     * @param root The root ViewGroup from which to explore the widget
     * @param doDefault Whether to include a default override.
     */
    private void updateFontColor(DashWidgetDef curDef, ViewGroup root, boolean doDefault) {
        // Walks the view tree recursively and colors every TextView, including its subclasses.
        // doDefault is forced to true when the def or its txtColor is null and is passed down to
        // nested groups, so a def without txtColor gives the theme text color everywhere.
        int txtCol = mIHm.mCurTheme.getTextColor();
        if(curDef == null || curDef.txtColor == null) {
            doDefault = true;
        }

        for(int i = 0; i < root.getChildCount(); i++) {
            View v = root.getChildAt(i);
            if(v instanceof ViewGroup) {
                updateFontColor(curDef, (ViewGroup) v, doDefault);
            } else if(v instanceof TextView) {
                // Past this test, curDef is non-null and doDefault is false, which means txtColor
                // is non-null as well.
                if(doDefault || curDef == null) {
                    ((TextView)v).setTextColor(txtCol);
                } else if(curDef != null) {
                    if(curDef.txtColor != null) {
                        ((TextView)v).setTextColor(curDef.txtColor);
                    }
                }
            }
        }
    }

    /**
     * The dialog is shown only when there are root items, so with the configuration locked a long
     * press opens nothing. The adapter serves as both the list adapter and the click listener.
     */
    protected void showPopupMenu() {
        DialogItemAdapter lDialogAdapter = new DialogItemAdapter(this, activity,
                getRootMenuItems());
        if (lDialogAdapter.getCount() > 0) {
            AlertDialog.Builder b = new AlertDialog.Builder(activity);
            b.setTitle(activity.getString(R.string.menu_widget));

            b.setAdapter(lDialogAdapter, lDialogAdapter);
            Dialog dialog = IHUtils.showDialog(b,0,5);
            dialog.setOnDismissListener(dialogDismissListener);
            // Matched by dialogDismissListener, which was attached just above.
            activity.incrementPopups();
        }
    }

    /**
     * The message content is ignored; every posted message triggers a full updateWidget.
     */
    protected void handleMessage(Message m) {
        this.updateWidget();
    }

    /**
     * Handle unknown status by using an italic style.
     * @param timeSinceSync Whether the status is unknown.
     */
    protected void handleUnknownStatus(boolean timeSinceSync) {
        // The name label is italic while the status is unknown and normal otherwise, both using
        // the theme typeface.
        TextView lbName = (TextView) this.findViewById(R.id.device_name);
        if (lbName != null) {
            if (timeSinceSync) {
                lbName.setTypeface(mIHm.mCurTheme.getTypeface(), Typeface.ITALIC);
            } else {
                lbName.setTypeface(mIHm.mCurTheme.getTypeface(), Typeface.NORMAL);
            }
        }
    }

    /**
     * Show the unavailableWidget frame.
     * @param messageId Resource id of the message to show
     */
    protected void unavailableWidget(int messageId) {
        unavailableWidget(messageId, "");
    }

    /**
     * Show the unavailableWidget frame.
     * @param messageId Resource id of the message to show
     * @param hint Hint added to the log; when not empty, the message is formatted with the cached hint
     */
    protected void unavailableWidget(int messageId, String hint) {
        // The inner UI is hidden when the layout has one, otherwise all children are removed; then
        // the unavailable layout is inflated and added on top. The method does nothing in the
        // layout editor preview.
        if (!this.isInEditMode()) {
            // A null hint is logged as an empty string.
            IHUtils.logWarning(TAG, "unavailableWidget : " + (hint == null ? "" : hint) + " - " + (activity.getString(messageId)));

            View innerUI = this.findViewById(R.id.dashwidget_inner);
            if (innerUI != null) {
                innerUI.setVisibility(View.GONE);
            } else {
                this.removeAllViews();
            }

            LayoutInflater li = activity.getLayoutInflater();
            View v = li.inflate(R.layout.unavailable_dash_widget2, null);
            TextView errmsg = (TextView) v.findViewById(R.id.errmsg);

            // The error message background follows the theme card resource and is cleared when the
            // resource id is not positive.
            int bgRes = mIHm.mCurTheme.getCardBackgroundRes(
                    ((DashboardActivity)activity).isEditMode());
            if (bgRes > 0) {
                errmsg.setBackgroundResource(bgRes);
            } else {
                errmsg.setBackgroundDrawable(null);
            }
            v.findViewById(R.id.card_shadow_layout).setVisibility(mIHm.mCurTheme.isShadowVisible() ?
                    View.VISIBLE : View.GONE);
            v.setLayoutParams(new FrameLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT));

            DashWidgetDef curDef = getDashWidgetDef();
            // With a non-empty hint and an existing def, the message resource is formatted with
            // the def's cacheHint, or the platform unknownName string when cacheHint is null. The
            // hint itself reaches only the log; e.g. hint "timeout" with cacheHint "Lamp" formats
            // the message with "Lamp".
            if (hint == null || hint.equals("") || curDef == null) {
                errmsg.setText(messageId);
            } else {
                String hintBld = (curDef.cacheHint != null) ?
                        curDef.cacheHint : getContext().getString(android.R.string.unknownName);
                errmsg.setText(getContext().getString(messageId, hintBld));
            }

            this.addView(v);
        }
    }

    public List<DialogItem> getRootMenuItems() {
        // Holds at most the configuration entry, which is left out when the app configuration is
        // locked.
        List<DialogItem> lDialog = new ArrayList<DialogItem>();

        if (!AppParameters.isConfigLocked(activity)) {
            IconItem configItem = new IconItem() {
                @Override
                public String getName(Context context) {
                    return context.getString(R.string.menu_configuration_right);
                }

                @Override
                public boolean onClick(IHDevActivity activity, View view) {
                    // Advanced menu
                    List<DialogItem> lConfigDialog;
                    try {
                        // The clicked view is cast to IHDashWidget; any exception from the cast or
                        // from building the items is logged, and the click returns false without
                        // opening a dialog.
                        lConfigDialog = ((IHDashWidget)view).getConfigurationMenuItems();
                    } catch (Exception ex) {
                        IHUtils.logErrorWithThrowable(TAG, "Error getting config menu items", ex);
                        return false;
                    }
                    DialogItemAdapter configDialogAdapter =
                            new DialogItemAdapter(view, activity, lConfigDialog);
                    AlertDialog.Builder b = new AlertDialog.Builder(activity);
                    b.setTitle(R.string.menu_configuration)
                            .setAdapter(configDialogAdapter, configDialogAdapter);

                    Dialog dialog = IHUtils.showDialog(b,0,5);
                    // Raises the popup count on the outer widget's activity; the dismiss listener
                    // set below lowers it again.
                    IHDashWidget.this.activity.incrementPopups();
                    dialog.setOnDismissListener(dialogDismissListener);

                    return true;
                }

                @Override
                public int getIconResource() {
                    return R.drawable.ic_settings_black_48dp;
                }
            };
            lDialog.add(configItem);
        }
        return lDialog;
    }

    /**
     * Get the configuration menu items shown when clicking the "configuration" item.
     * @return  Configuration items.
     */
    public List<DialogItem> getConfigurationMenuItems() {
        // Entries in order: change icon (only ICustomizableIcon widgets), background, action text
        // (only ICustomizableActionText widgets), font color, action protection (only when
        // isActionWidget) and delete, so the list holds three to six items.
        List<DialogItem> lConfigDialog = new ArrayList<DialogItem>();

        if (this.isIconCustomizable()) {
            IconItem configIcon = new IconItem() {
                @Override
                public String getName(Context context) {
                    return context.getString(R.string.menu_changeicon);
                }
                @Override
                public boolean onClick(IHDevActivity activity, View view) {
                    DashIconChooserDialog configDialog =
                            new DashIconChooserDialog((DashboardActivity)activity, IHDashWidget.this);
                    configDialog.show();
                    return true;
                }

                @Override
                public int getIconResource() {
                    return R.drawable.ic_image_black_48dp;
                }
            };
            lConfigDialog.add(configIcon);
        }

        IconItem configBgColor = new IconItem() {
            @Override
            public String getName(Context context) {
                return context.getString(R.string.menu_changebackground);
            }
            @Override
            public int getIconResource() {
                return R.drawable.ic_landscape_black_48dp;
            }
            @Override
            public boolean onClick(IHDevActivity activity, View view) {
                // Uses the widget's own activity rather than the parameter; if the def is missing,
                // the click does nothing but still reports as handled.
                DashboardActivity dashActivity = (DashboardActivity) IHDashWidget.this.activity;

                DashWidgetDef curDef = dashActivity.findWidgetDefById(IHDashWidget.this.id);
                if (curDef != null) {
                    BackgroundChooserDialog configBGDialog =
                            new BackgroundChooserDialog(dashActivity, IHDashWidget.this,
                                    curDef.bgColor
                            );
                    configBGDialog.show();
                }

                return true;
            }
        };
        lConfigDialog.add(configBgColor);

        if (this instanceof ICustomizableActionText) {
            IconItem configActionText = new IconItem() {
                @Override
                public String getName(Context context) {
                    return context.getString(R.string.menu_actiontext);
                }
                @Override
                public boolean onClick(IHDevActivity activity, View view) {
                    // OK stores the text in the def params, shows it, then saves and notifies even
                    // when no def was found. Reset removes the key from the in-memory params and
                    // restores the default text without calling saveAllPages.
                    final DashboardActivity act = (DashboardActivity) activity;
                    final DashWidgetDef dwd = act.findWidgetDefById(IHDashWidget.this.id);
                    final ICustomizableActionText caw = (ICustomizableActionText)IHDashWidget.this;

                    AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
                    dialog.setTitle(R.string.menu_actiontext);
                    dialog.setIcon(R.drawable.ic_mode_edit_black_48dp);

                    final EditText input = new EditText(activity);
                    // Prefills the field with the current custom text; without one, the field
                    // starts empty.
                    String stxt = (dwd != null) ? dwd.params.get("action-text") : null;
                    if(stxt != null) {
                        input.setText(stxt);
                    }
                    dialog.setView(input);
                    dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            if (dwd != null) {
                                // An empty input stores "", which is not null, so updateActionText
                                // later shows an empty label instead of the default text.
                                dwd.params.put("action-text",
                                        input.getText().toString());
                                caw.
                                        changeActionText(input.getText().toString());
                            }
                            act.saveAllPages();
                            act.notifyDataChanged();
                        }
                    });

                    dialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    });
                    dialog.setNeutralButton(R.string.menu_reset, new Dialog.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (dwd != null) {
                                dwd.params.remove("action-text");
                            }
                            caw.changeActionTextDefault();
                            dialog.dismiss();
                        }
                    });
                    // The dialog is created before it is shown, so the dismiss listener is in
                    // place before any dismissal can happen.
                    Dialog dia = dialog.create();
                    dia.setOnDismissListener(dialogDismissListener);
                    activity.incrementPopups();
                    dia.show();
                    return true;
                }
                @Override
                public int getIconResource() {
                    return R.drawable.ic_mode_edit_black_48dp;
                }
            };
            lConfigDialog.add(configActionText);
        }

        IconItem configFontColor = new IconItem() {
            @Override
            public String getName(Context context) {
                return context.getString(R.string.menu_changefontcolor);
            }
            @Override
            public boolean onClick(IHDevActivity activity, View view) {
                // Same lookup pattern as the background item: a missing def makes the click do
                // nothing.
                DashboardActivity dashActivity = (DashboardActivity) IHDashWidget.this.activity;

                DashWidgetDef curDef = dashActivity.findWidgetDefById(IHDashWidget.this.id);
                if (curDef != null) {
                    FontColorChooserDialog configFontColorDialog =
                            new FontColorChooserDialog(dashActivity, IHDashWidget.this,
                                    curDef.txtColor
                            );
                    configFontColorDialog.show();
                }
                return true;
            }
            @Override
            public int getIconResource() {
                return R.drawable.ic_format_color_text_black_48dp;
            }
        };
        lConfigDialog.add(configFontColor);

        // Protect actions
        if (this.isActionWidget()) {
            // A toggle: isChecked reads the stored CONFIRM param of the def, not the
            // confirmActions field, and a click passes the opposite state to protectAction.
            IconCheckableItem protectAction = new IconCheckableItem() {
                @Override
                public String getName(Context context) {
                    return context.getString(R.string.menu_protectaction);
                }
                @Override
                public boolean onClick(IHDevActivity activity, View view) {
                    IHDashWidget.this.protectAction(!isChecked(IHDashWidget.this.activity,view));
                    return true;
                }
                @Override
                public boolean isChecked(Context context, View view) {
                    // The checked state is true only when the def exists and its CONFIRM value is
                    // exactly "true".
                    DashWidgetDef curDef = ((DashboardActivity) IHDashWidget.this.activity).findWidgetDefById(
                            IHDashWidget.this.id);
                    if (curDef != null) {
                        String confirmA = curDef.params.get(PARAM_CONFIRMACTION);
                        if (confirmA != null && confirmA.equals("true")) {
                            return true;
                        }
                    }
                    return false;
                }

                @Override
                public int getIconResource() {
                    return R.drawable.ic_lock_outline_black_48dp;
                }
            };
            lConfigDialog.add(protectAction);
        }

        // Delete widget
        IconItem delete = new IconItem() {
            @Override
            public String getName(Context context) {
                return context.getString(R.string.menu_delete_widget);
            }
            @Override
            public boolean onClick(IHDevActivity activity, View view) {
                // Asks for confirmation first; nothing is removed until the user answers yes.
                IHDashWidget.this.deleteWidget();
                return true;
            }

            @Override
            public int getIconResource() {
                return R.drawable.ic_delete_black_48dp;
            }
        };
        lConfigDialog.add(delete);

        return lConfigDialog;
    }

    /**
     * The result of the PinDialog is read when it is dismissed: a non-null code is stored, while a
     * null code, for example after cancelling, resets CONFIRM to "false". Saving and notifying
     * happen in both cases. The protectionCode field itself is only refreshed by initializeParams.
     */
    private void createProtectionCode(final DashWidgetDef dwd) {
        final PinDialog dlg = new PinDialog(activity);
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(final DialogInterface dialog) {
                if (dlg.enteredCode != null) {
                    dwd.params.put(PARAM_PROTECTCODE, dlg.enteredCode);
                } else {
                    dwd.params.put(PARAM_CONFIRMACTION,"false");
                }

                final DashboardActivity act = (DashboardActivity)activity;
                act.saveAllPages();
                act.notifyDataChanged();
            }
        });
        dlg.show();    // Will be verified at onDismiss
    }

    /**
     * The CONFIRM flag is written into the in-memory params first. Turning it off saves at once;
     * turning it on opens a dialog in which every button path ends up saving, either directly or
     * through createProtectionCode.
     */
    private void protectAction(boolean enableConfirmation) {
        final DashboardActivity act = (DashboardActivity) activity;

        final DashWidgetDef dwd = act.
                findWidgetDefById(this.id);

        if (dwd != null) {
            dwd.params.put(PARAM_CONFIRMACTION,(enableConfirmation ? "true" : "false"));

            if (!enableConfirmation) {
                act.saveAllPages();
                act.notifyDataChanged();
            } else {
                AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
                dialog.setIcon(R.drawable.ic_lock_outline_black_48dp);
                dialog.setTitle(R.string.dialog_lockcode_title);
                dialog.setMessage(R.string.dialog_actionlockcode_message);
                // This is the code loaded in initializeParams, not a fresh read of the def params.
                if (this.protectionCode != null) {
                    // We already have an action protection code
                    dialog.setNeutralButton(R.string.dialog_lockcode_reuse, new Dialog.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, int which) {
                            dialog.dismiss();

                            act.saveAllPages();
                            act.notifyDataChanged();
                        }
                    });
                    dialog.setPositiveButton(R.string.dialog_lockcode_define, new Dialog.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, int which) {
                            createProtectionCode(dwd);
                            dialog.dismiss();
                        }
                    });
                    dialog.setNegativeButton(R.string.dialog_lockcode_reset, new Dialog.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, int which) {
                            dwd.params.remove(PARAM_PROTECTCODE);
                            dialog.dismiss();

                            act.saveAllPages();
                            act.notifyDataChanged();
                        }
                    });
                } else {
                    // No action protection code yet
                    dialog.setPositiveButton(R.string.dialog_lock_code, new Dialog.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, int which) {
                            createProtectionCode(dwd);
                            dialog.dismiss();
                        }
                    });
                    dialog.setNegativeButton(R.string.dialog_lock_normal, new Dialog.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, int which) {
                            dialog.dismiss();
                            act.saveAllPages();
                            act.notifyDataChanged();
                        }
                    });
                }

                Dialog dia = dialog.create();
                // Lowers the popup count, just as dialogDismissListener does.
                dia.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dlgi) {
                        IHDashWidget.this.activity.decrementPopups();
                    }
                });
                activity.incrementPopups();
                dia.show();
            }
        }
    }

    /**
     * Delete the widget after asking confirmation.
     */
    public void deleteWidget() {
        // The dialog cannot be cancelled, so only yes or no closes it. Yes deletes this widget's
        // icon and background files, tracks the deletion, removes the def from the current page,
        // saves, resets the focus state and notifies.
        AlertDialog.Builder confirm = new AlertDialog.Builder(this.getContext());
        confirm.setMessage(R.string.msg_confirmdelwidget_message)
                .setCancelable(false)
                .setIcon(R.drawable.ic_delete_black_48dp)
                .setTitle(R.string.msg_confirmdelwidget_title)
                .setPositiveButton(android.R.string.yes, new Dialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        dialog.cancel();
                        DashboardActivity act = (DashboardActivity) activity;
                        // The removal goes through the current page, which assumes the widget sits
                        // on the page being displayed.
                        DashPage page = act.getCurrentPage();
                        DashWidgetDef def = act.findWidgetDefById(IHDashWidget.this.id);
                        if (def != null) {
                            // We need to remove the icon file
                            def.cleanIconFile(IHDashWidget.this.getContext());
                            def.cleanBackgroundFile(IHDashWidget.this.getContext());

                            AnalyticsTracker.getInstance().trackWidgetDel(def.wType);
                        }

                        try {
                            // The removal is keyed by placeTag; any failure is logged, and
                            // notifyDataChanged still runs below.
                            page.getDashDefinition().getStaticDef().getWidgetDefs().remove(placeTag);
                            act.saveAllPages();
                        } catch (Exception ex) {
                            IHUtils.logErrorWithThrowable(TAG, "Error while saving widget removal", ex);
                        }

                        IHDashWidget.this.onWidFocusLost();
                        act.notifyDataChanged();
                    }
                })
                .setNegativeButton(android.R.string.no, new Dialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        dialog.cancel();
                    }
                });

        Dialog dialog = confirm.create();
        dialog.setOnDismissListener(dialogDismissListener);
        activity.incrementPopups();
        dialog.show();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Only flips the flag; attaching and detaching trigger no other work.
        if (!mAttached) {
            mAttached = true;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mAttached) {
            mAttached = false;
        }
    }

    /** Get index of Dashpage containing this Widget.
     * Returns -1 if widget is not found.
     */
    public int getDashPageIndex() {
        // Delegates to the activity; returns -1 without a lookup when the id is missing or empty.
        DashboardActivity dActivity = (DashboardActivity) this.activity;

        if (id != null && !id.equals("")) {
            return dActivity.findWidgetPageIndex(id);
        } else {
            return -1;
        }
    }

    /**
     * Always true without lazy loading. With lazy loading, it is true only when the page index
     * matches the current page, e.g. a widget on page 2 while page 0 is shown gives false.
     */
    protected boolean isOnCurrentPage() {
        boolean isOnCurrentPage = true;
        if (AppParameters.isLazyLoading(getContext())) {
            DashboardActivity dActivity = (DashboardActivity) this.activity;
            isOnCurrentPage = (getDashPageIndex() == dActivity.getCurrentPageIndex());
        }
        return isOnCurrentPage;
    }

    /**
     * Looked up on every call without caching, so it reflects the latest defs after a reload; it
     * returns null when the id is unset.
     */
    public DashWidgetDef getDashWidgetDef() {
        DashWidgetDef curDef = null;
        DashboardActivity dActivity = (DashboardActivity) activity;

        if (id != null && !id.equals("")) {
            curDef = dActivity.findWidgetDefById(id);
        }

        return curDef;
    }

    /**
     * Changes only the in-memory params and returns false when the def, the key or the value is
     * null. Persisting is left to the caller, for example through saveAndReloadDashDefs.
     */
    protected boolean setDashWidgetParam(final String param, final String value) {
        DashWidgetDef curDef = this.getDashWidgetDef();
        boolean success = false;
        if (curDef != null) {
            if (param != null && value != null) {
                curDef.params.put(param, value);
                success = true;
            }
        }
        return success;
    }

    /**
     * After this, the next iconUnChanged call for any slot reports a change.
     */
    public void clearLastIcons() {
        lastIcons = new Object[] { null, null, null };
    }

    /**
     * Returns true whenever a def and a key exist, whether or not the key was present.
     */
    protected boolean removeWidgetParam(final String param) {
        DashWidgetDef curDef = this.getDashWidgetDef();
        boolean success = false;
        if (curDef != null) {
            if (param != null) {
                curDef.params.remove(param);
                success = true;
            }
        }
        return success;
    }

    /**
     * Saves first, so the notified listeners see the persisted defs.
     */
    protected void saveAndReloadDashDefs() {
        DashboardActivity act = (DashboardActivity)activity;
        act.saveAllPages();
        act.notifyDataChanged();
    }

    /**
     * Is the icon on this widget customizable
     * @return Whether the icon is customizable.
     */
    public boolean isIconCustomizable() {
        // True exactly when the subclass implements ICustomizableIcon; this controls whether the
        // change-icon menu entry is offered.
        return (this instanceof ICustomizableIcon);
    }

    /**
     * Might be overridden by widgets that perform actions on devices.
     * @return Whether the the widget can actively perform actions on devices or not.
     */
    public boolean isActionWidget() {
        // Controls whether the protect-action entry appears in the configuration menu.
        return false;
    }

    protected void trackWidgetAction() {
        trackWidgetAction(null);
    }

    /**
     * The event is recorded under the widget's simple class name.
     */
    protected void trackWidgetAction(String subactionName) {
        AnalyticsTracker.getInstance()
                .trackWidgetAction(this.getClass().getSimpleName());
    }

    /**
     * This method is called when the widget receives focus.
     */
    public void onWidFocusGet() {
        // Under lazy loading, this applies the custom icon, background and font color that
        // setupWidget skipped for off-page widgets; otherwise only the flag changes.
        this.hasFocus = true;

        if (AppParameters.isLazyLoading(this.getContext())) {
            updateIcon(false);
            updateBackground(false);
            updateFontColor(getDashWidgetDef(), this, false);
        }
    }

    /**
     * This method is called when the widget loses the current focus.
     */
    public void onWidFocusLost() {
        // Under lazy loading, this restores the theme background and text color (doDefault true)
        // and refreshes the icon; otherwise only the flag changes.
        this.hasFocus = false;

        if (AppParameters.isLazyLoading(this.getContext())) {
            updateIcon(true);
            updateBackground(true);
            updateFontColor(getDashWidgetDef(), this, true);
        }
    }

    public void askConfirmationIfNeeded(final IDashAction action) {
        // Uses an empty message for the confirmation text.
        askConfirmationIfNeeded("", action);
    }

    /**
     * Three paths: with confirmation off, the action runs at once; with confirmation on and a null
     * code, a yes/no dialog appears; with confirmation on and a non-empty code, a PIN check is
     * required. An empty code with confirmation on fails both tests and runs the action directly.
     */
    public void askConfirmationIfNeeded(final String message, final IDashAction action) {
        if (confirmActions && protectionCode == null) {
            // Basic confirmation
            Context ctx = this.getContext();

            AlertDialog.Builder confirm = new AlertDialog.Builder(ctx);
            confirm.setMessage(ctx.getString(R.string.msg_confirmdashaction_message, message))
                    .setTitle(ctx.getString(R.string.msg_confirmdashaction_title))
                    .setCancelable(true)
                    .setIcon(R.drawable.ic_help_outline_black_48dp)
                    .setPositiveButton(ctx.getString(android.R.string.yes), new Dialog.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int i) {
                            dialog.dismiss();
                            action.performAction();
                        }
                    })
                    .setNegativeButton(ctx.getString(android.R.string.no), new Dialog.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int i) {
                            dialog.dismiss();
                            action.cancelAction();
                        }
                    });
            // If the dialog cannot be created, the error is logged and the action is neither
            // performed nor cancelled.
            try {
                Dialog dialog = confirm.create();
                dialog.setOnDismissListener(dialogDismissListener);
                activity.incrementPopups();
                dialog.show();
            } catch (Exception ex) {
                IHUtils.logErrorWithThrowable(TAG, "Could not create confirmation popup", ex);
            }
        } else if (confirmActions && protectionCode != null && protectionCode.length() > 0){
            // Code protected
            final PinCheckDialog pinDialog = new PinCheckDialog(activity, protectionCode);

            // A correct PIN runs the action; a wrong one shows a toast and does not run it.
            PinResultListener listener = new PinResultListener() {
                @Override
                public void onResult(boolean result, String error) {
                    if (result) {
                        action.performAction();
                    } else {
                        Toast.makeText(activity,
                                R.string.err_wrongcode,
                                Toast.LENGTH_LONG).show();
                    }
                }
            };
            pinDialog.setResultListener(listener);
            // cancelAction runs on every dismissal of the PIN dialog, whatever result was reported
            // to the listener. This dialog does not touch the popup count.
            pinDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(final DialogInterface dialog) {
                    action.cancelAction();
                }
            });
            pinDialog.show();
        } else {
            // No confirmation needed
            action.performAction();
        }
    }

    protected String getDeviceConfirmText(String name) {
        // Formats the confirm_device_action string with the device name, e.g. "Lamp".
        return this.getContext().getString(R.string.confirm_device_action, name);
    }

    public String getDashWidgetId() {
        return id;
    }

    /**
     * Widget is changing to edit mode.
     * @param lsnr Listener.
     */
    public void enterEditMode(OnTouchListener lsnr) {
        // Replaces any previous touch listener; passing null removes it.
        this.setOnTouchListener(lsnr);
    }

    @Override
    public void setSelected(boolean selected) {
        IHUtils.logDebug(TAG,"SETSELECTED " + selected);
        View rv = this.findViewById(R.id.dashwidget_bg);
        if (rv != null) {
            rv.setSelected(selected);
        }
        super.setSelected(selected);
    }

    /**
     * Empty hook, called before a screenshot is taken.
     */
    public void notifyPreScreenshot() {

    }

    /**
     * Called only when a def exists, since getDashWidgetDef().id is dereferenced. Slot 0 always
     * takes stored icon index 0; slot 1 prefers index 2, and slot 2 prefers index 1.
     */
    protected void setAllCustomIcons() {
        if (this instanceof ICustomizableIcon) {
            ICustomizableIcon cw = ((ICustomizableIcon) this);
            Uri iconUri = IHUtils.getDashIconUri(this.getContext(),
                    getDashWidgetDef().id, 0);
            Uri iconUri2 = IHUtils.getDashIconUri(this.getContext(),
                    getDashWidgetDef().id, 2);
            Uri iconUri3 = IHUtils.getDashIconUri(this.getContext(),
                    getDashWidgetDef().id, 1);

            cw.changeIcons(iconUri, 0);

            // Missing icons fall back to the other custom icons
            if (iconUri2 != null) {
                cw.changeIcons(iconUri2, 1);
            } else if (iconUri3 != null) {
                cw.changeIcons(iconUri3, 1);
            } else {
                cw.changeIcons(iconUri, 1);
            }

            if (iconUri3 != null) {
                cw.changeIcons(iconUri3, 2);
            } else if (iconUri2 != null) {
                cw.changeIcons(iconUri2, 2);
            } else {
                cw.changeIcons(iconUri, 2);
            }
        }
    }

    protected void loadUrlToImage(String url, ImageView imgView) {
        // Picasso loads the URL asynchronously straight into the given ImageView.
        Picasso.with(this.getContext()).load(url).into(imgView);
    }

    /**
     * Returns true when the slot already holds an equal Uri; otherwise it stores the new Uri and
     * returns false. Two calls in a row with the same Uri therefore give false, then true. icNum
     * must be 0, 1 or 2.
     */
    protected boolean iconUnChanged(Uri iconUri, int icNum) {
        boolean unchanged = false;

        if (lastIcons[icNum] != null && lastIcons[icNum] instanceof Uri && ((Uri) lastIcons[icNum]).equals(iconUri)) {
            unchanged = true;
        } else {
            lastIcons[icNum] = iconUri;
        }
        return unchanged;
    }

    /**
     * Compares only slot 0, and on a change writes the resource id into all three slots; e.g. two
     * calls with the same id give false, then true, and a later Uri check on slot 1 reports a
     * change because that slot holds an Integer.
     */
    protected boolean iconUnChanged(int iconRes) {
        boolean unchanged = false;

        if (lastIcons[0] != null && lastIcons[0] instanceof Integer && ((Integer) lastIcons[0]).equals(iconRes)) {
            unchanged = true;
        } else {
            lastIcons[0] = new Integer(iconRes);
            lastIcons[1] = new Integer(iconRes);
            lastIcons[2] = new Integer(iconRes);
        }
        return unchanged;
    }

    /**
     * Called by update handler for UI update.
     */
    @Override
    public abstract void updateWidget();
}

package com.galnono.common;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.github.leonardoxh.fakesearchview.Searchable;

import java.io.File;

/**
 * One choice a device offers: a thermostat/fan/energy mode, a multi-switch position, an alarm
 * state, a custom action or a playlist entry. The id is what is sent to the box; the name is shown
 * (either a plain string or a string resource). It may carry an icon resource and, for playlist
 * entries, a subtitle, duration, thumbnail, timestamp, description and link.
 */
public class CustomAction implements Searchable {

    private String id;
    private String name;
    private int nameResource = 0;
    private int iconResource = 0;

    private String subtitle;
    private String duration;
    private String thumbnail;
    private String timestamp;
    private String desc;
    private String link;

    public CustomAction(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public CustomAction(String id, String name, int iconResource) {
        this(id, name);
        this.iconResource = iconResource;
    }

    public CustomAction(String id, int nameResource) {
        this.id = id;
        this.nameResource = nameResource;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getNameResource() {
        return nameResource;
    }

    /** The name, or the text of the name resource when the action was built with one. */
    public String getSmartName(Context c) {
        if (name == null && nameResource != 0 && c != null) {
            return c.getString(nameResource);
        }
        return name;
    }

    public int getIconResource() {
        return iconResource;
    }

    public void setIconResource(int iconResource) {
        this.iconResource = iconResource;
    }

    public boolean hasIcon() {
        return iconResource != 0;
    }

    public Drawable getIconDrawable(Context c) {
        if (!hasIcon()) return null;
        return c.getResources().getDrawable(iconResource);
    }

    /** The thumbnail as a local file, when it names one (path or file: URI); else null. */
    public File getIconFile() {
        if (thumbnail == null || thumbnail.length() == 0) return null;
        String path = thumbnail.startsWith("file:") ? Uri.parse(thumbnail).getPath() : thumbnail;
        if (path == null) return null;
        File f = new File(path);
        return f.isFile() ? f : null;
    }

    /** The thumbnail (an URL or a file) as an Uri to load, or null without one. */
    public Uri getThumbnailUri(Context c) {
        if (thumbnail == null || thumbnail.length() == 0) return null;
        File f = getIconFile();
        if (f != null) return Uri.fromFile(f);
        return Uri.parse(thumbnail);
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    /** ArrayAdapters show this. */
    @Override
    public String toString() {
        return name != null ? name : id;
    }

    /** PlaylistActivity's search: case-insensitive substring match on the shown name. */
    @Override
    public boolean match(CharSequence text) {
        return toString() != null && toString().toLowerCase().contains(text.toString().toLowerCase());
    }
}

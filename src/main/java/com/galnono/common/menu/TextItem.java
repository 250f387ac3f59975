package com.galnono.common.menu;

/**
 * Interface for text-only menu items.
 * This will just be a TextView in a dialog.
 */
public interface TextItem extends DialogItem {
}

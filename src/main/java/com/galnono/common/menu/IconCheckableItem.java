package com.galnono.common.menu;

/**
 * Interface for items with an icon and a checkbox.
 */
public interface IconCheckableItem extends CheckableItem {
    /**
     * @return Icon resource
     */
    int getIconResource();
}

package com.galnono.common.menu;

/**
 * Interface for items with icon resource.
 */
public interface IconItem extends TextItem {
    /**
     * @return Icon resource.
     */
    int getIconResource();
}

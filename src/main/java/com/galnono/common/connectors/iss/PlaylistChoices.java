package com.galnono.common.connectors.iss;

import java.util.ArrayList;

/**
 * Contains the playlist choices.
 */
public class PlaylistChoices extends ArrayList<PlaylistItem> {
}

/*
 * Holds an integer delay and a list of actions.
 */
package com.galnono.common.connectors.vera;

import java.util.List;

public class VeraSceneGroup {
	public int delay;
	public List<VeraSceneGroupAction> actions;
}

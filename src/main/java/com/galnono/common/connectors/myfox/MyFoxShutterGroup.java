/*
 * Group subtype for shutter groups, with no fields of its own.
 */
package com.galnono.common.connectors.myfox;

public class MyFoxShutterGroup extends MyFoxGroup {

}

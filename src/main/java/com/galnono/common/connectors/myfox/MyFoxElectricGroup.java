/*
 * Group subtype for electric groups; it adds no fields.
 */
package com.galnono.common.connectors.myfox;

public class MyFoxElectricGroup extends MyFoxGroup {

}

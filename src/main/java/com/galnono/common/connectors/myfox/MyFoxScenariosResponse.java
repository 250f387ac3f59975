/*
 * Response adding a payload whose items are scenes.
 */
package com.galnono.common.connectors.myfox;

public class MyFoxScenariosResponse extends MyFoxResponse {
    public MyFoxScenariosPayload payload;
}

/*
 * Response adding a payload whose items are data records.
 */
package com.galnono.common.connectors.myfox;

public class MyFoxDataCollectionResponse extends MyFoxResponse {
    public MyFoxDataCollectionPayload payload;
}

/*
 * Response with shared status and timestamp plus a camera payload.
 */
package com.galnono.common.connectors.myfox;

public class MyFoxCamerasResponse extends MyFoxResponse {
    public MyFoxCamerasPayload payload;
}

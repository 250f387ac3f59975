/*
 * Site list together with an error message and a token set.
 */
package com.galnono.common.connectors.myfox;

import java.util.ArrayList;

public class MyFoxSitesPayload {
    public String errormsg;

    public AuthTokens tokens;

    public ArrayList<MyFoxSite> items;
}

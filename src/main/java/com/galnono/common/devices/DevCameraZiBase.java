/*
 * Camera variant with two camera ids and an address given as a number, which is formatted as
 * dotted text; refreshing is turned off at creation.
 */
package com.galnono.common.devices;

import com.galnono.common.connectors.IHConnector;

public class DevCameraZiBase extends DevCamera {

    private String mCamId1 = "";
	private String mCamId2 = "";
	private String mIP = "";

	public DevCameraZiBase(IHConnector conn, String id)
    {
        super(conn, id);
        setNoRefresh(true);
	}
	
	public void setCamIds(String id1, String id2)
	{
		mCamId1 = id1;
		mCamId2 = id2;
	}

	public void setCamIP(Long ip)
	{
		mIP = intToIp(ip);
	}
	
	public String getCamIP()
	{
		return mIP;
	}
	
	public String getCamId1()
	{
		return mCamId1;
    }
    
	public String getCamId2()
	{
		return mCamId2;
	}

	private static String intToIp(long i) {  
		return ( i >> 24 & 0xFF) + "." +
                       ((i >> 16 & 0xFF) + "." +
                       ((i >> 8  & 0xFF) + "." +
                       ( i & 0xFF)));
    }
}

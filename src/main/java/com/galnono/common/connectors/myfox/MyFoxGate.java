/*
 * Gate device with an extra index string and a copying clone.
 */
package com.galnono.common.connectors.myfox;

public class MyFoxGate extends MyFoxDevice {

    public String index = "";
    /**
     * Copies four string fields; index stays empty, and a null field throws NullPointerException.
     */
    @Override
    public MyFoxGate clone() {
        MyFoxGate cl = new MyFoxGate();
        cl.deviceId = new String(this.deviceId);
        cl.label = new String(this.label);
        cl.modelId = new String(this.modelId);
        cl.modelLabel = new String(this.modelLabel);
        return cl;
    }
}

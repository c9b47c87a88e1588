/*
 * Immutable holder for the device's cid, mtoken and serviceId; CloudPlatformStub writes the cid
 * file as these three comma-separated values.
 */
package com.veltefen.messagesdk.entity;

public class CidInfo {
    private String cid;
    private String mtoken;
    private String serviceId;

    public CidInfo(String cid, String mtoken, String serviceId) {
        this.cid = cid;
        this.mtoken = mtoken;
        this.serviceId = serviceId;
    }

    public String getCid() {
        return cid;
    }

    public String getMtoken() {
        return mtoken;
    }

    public String getServiceId() {
        return serviceId;
    }
}

/*
 * Body of the registration POST. Only action and data have getters, while deviceInfo and
 * clientInfo are write-only here. CloudPlatformStub reads action.actId and data's cpid and cid,
 * and refuses the request when any of them is missing or malformed.
 */
package com.veltefen.messagesdk.entity;

public class RegistRequest {
    private Action action;
    private DeviceInfo deviceInfo;
    private ClientInfo clientInfo;
    private RegistRequestData data;

    public Action getAction() {
        return action;
    }

    public void setAction(Action action) {
        this.action = action;
    }

    public void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public void setClientInfo(ClientInfo clientInfo) {
        this.clientInfo = clientInfo;
    }

    public RegistRequestData getData() {
        return data;
    }

    public void setData(RegistRequestData data) {
        this.data = data;
    }
}

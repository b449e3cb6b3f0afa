/*
 * Describes one device record: its ids, store and vendor names, IP address, and creation and
 * modification dates, carried in a BaseDto with plain getters and setters.
 */
package com.priberix.printassistant.model;

import java.util.Date;

public class DeviceInfoData extends BaseDto {
    /**
     * id, erpStoreId, sapId and venderId are primitive longs, so an unset value reads as 0, never
     * null.
     */
    private long id;
    /**
     * This private code field hides the public code inherited from BaseDto; getCode and setCode
     * read and write only this one, so the two values are kept apart.
     */
    private String code;
    private String deviceId;
    private long erpStoreId;
    private String erpStoreName;
    private long sapId;
    private String ip;
    /**
     * 商家id
     */
    private long venderId;
    private String venderName;
    /**
     * created and modified hold java.util.Date objects, and the getters hand back the same object
     * that was set, so changing it changes this record.
     */
    private Date created;
    private Date modified;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public long getErpStoreId() {
        return erpStoreId;
    }

    public void setErpStoreId(long erpStoreId) {
        this.erpStoreId = erpStoreId;
    }

    public String getErpStoreName() {
        return erpStoreName;
    }

    public void setErpStoreName(String erpStoreName) {
        this.erpStoreName = erpStoreName;
    }

    public long getSapId() {
        return sapId;
    }

    public void setSapId(long sapId) {
        this.sapId = sapId;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public long getVenderId() {
        return venderId;
    }

    public void setVenderId(long venderId) {
        this.venderId = venderId;
    }

    public String getVenderName() {
        return venderName;
    }

    public void setVenderName(String venderName) {
        this.venderName = venderName;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public Date getModified() {
        return modified;
    }

    public void setModified(Date modified) {
        this.modified = modified;
    }
}

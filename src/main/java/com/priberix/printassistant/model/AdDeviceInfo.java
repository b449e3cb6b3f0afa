/*
 * Holds one partner entry, its id and name, with a check flag that marks whether it is selected;
 * toJson comes from BaseModel.
 */
package com.priberix.printassistant.model;

public class AdDeviceInfo extends BaseModel {
    //合作商id
    private int parnerId = 0;
    //合作商名称
    private String parnerName = "";
    //选择
    private boolean check;

    /**
     * check starts false, while the id and name start at 0 and an empty string.
     */
    public boolean isCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }

    public int getParnerId() {
        return parnerId;
    }

    public void setParnerId(int parnerId) {
        this.parnerId = parnerId;
    }

    public String getParnerName() {
        return parnerName;
    }

    public void setParnerName(String parnerName) {
        this.parnerName = parnerName;
    }
}

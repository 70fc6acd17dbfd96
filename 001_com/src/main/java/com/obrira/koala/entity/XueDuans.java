/*
 * Serializable bean pairing an int id with a name and a free-text remark.
 */
package com.obrira.koala.entity;

import java.io.Serializable;

public class XueDuans  implements Serializable{
    private int xueDuansId;
    private String xueDuansName;
    private String remark;

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public int getXueDuansId() {
        return xueDuansId;
    }

    public void setXueDuansId(int xueDuansId) {
        this.xueDuansId = xueDuansId;
    }

    public String getXueDuansName() {
        return xueDuansName;
    }

    public void setXueDuansName(String xueDuansName) {
        this.xueDuansName = xueDuansName;
    }

    /**
     * Returns only the name, so a list or combo box showing this object displays the name alone;
     * if the name was never set this returns null.
     */
    @Override
    public String toString() {
        return xueDuansName;
    }
}

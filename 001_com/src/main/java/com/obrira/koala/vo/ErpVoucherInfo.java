/*
 * Carries one voucher record for a student and parent phone, together with the campus, the
 * manager, the running money totals and a UI selection flag. Every value is set and read through
 * plain accessors with no checks or derived values, so whoever fills the object must keep the
 * totals consistent with each other. The BigDecimal and Date fields start as null and the int
 * fields as 0 until set, so readers must tell an unset amount from a zero one. The checked
 * property lets a JavaFX view bind a checkbox to the same object that holds the data.
 */
package com.obrira.koala.vo;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

import javafx.beans.property.SimpleBooleanProperty;

/**
 * ERP代金券领取情况
 */
public class ErpVoucherInfo implements Serializable {

    /**
     * Fixed at 1 so serialized forms stay readable across recompiles; change it only when an
     * incompatible field change should reject old serialized data.
     */
    private static final long serialVersionUID = 1L;
    //uuid
    private String uuid;
    //学生uuid
    private String studentUuid;
    //ku表（学生表）ID
    private int kuId;
    //家长电话
    private String parentTelphone;
    //erp经理Id
    private int managerId;
    //erp经理唯一标识
    private String managerUuid;
    //校区Id
    private int schoolId;
    //校区UUID
    private String schoolUuid;
    //校区名称
    private String schoolName;
    //充值总额
    private BigDecimal rechargeMoney;
    //消耗总额
    private BigDecimal consumedMoney;
    //退票总额
    private BigDecimal returnedMoney;
    //累计充值和消耗的总消耗
    private BigDecimal rechargeCousumMoney;
    //累计充消和退票的退票数
    private BigDecimal returnMoney;
    //假退票金额
    private BigDecimal falseReturnMoney;
    //假充消金额
    private BigDecimal falseRechargeCousumMoney;

    //旧数据 退票金额
    private BigDecimal oldReturnMoney;
    //旧数据 退票总额
    private BigDecimal oldReturnedMoney;
    //原订单状态
    private String oldVoucherStatu;

    //订单ID
    private String voucherId;
    //代金券面额
    private BigDecimal voucherMoney;
    //代金券状态
    private String voucherStatus;
    //创建时间
    private Date createDate;
    //代金券开始日期
    private Date voucherStarteDate;
    //代金券结束日期
    private Date voucherEndDate;
    //创建人
    private String createBy;
    //修改时间
    private Date updateDate;
    //更新操作人
    private String lastOperator;
    //删除标记
    private int deleteStatus;
    //备注
    private String remark;

    //行数
    private int rowNum;

    //班级uuid
    private String classUuid;

    // 关联账户
    private String familyAccount;

    /**
     * Reads the current value of the shared checked property, so it reflects both setChecked calls
     * and changes made through a binding on checkedProperty().
     */
    public boolean getChecked() {
        return checked.get();
    }

    /**
     * Returns the same property instance on every call, which lets a table cell or listener bind
     * to it; the field is never reassigned here, and replacing that instance would cut off
     * existing bindings.
     */
    public SimpleBooleanProperty checkedProperty() {
        return checked;
    }

    //是否选中
    private SimpleBooleanProperty checked = new SimpleBooleanProperty();

    /**
     * Writes into the existing property rather than replacing it, so bound views and listeners see
     * the change; the field initializer runs at construction even though it appears below the
     * getters, so the property is never null here.
     */
    public void setChecked(boolean checked) {
        this.checked.set(checked);
    }


    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public int getKuId() {
        return kuId;
    }

    public void setKuId(int kuId) {
        this.kuId = kuId;
    }

    public String getParentTelphone() {
        return parentTelphone;
    }

    public void setParentTelphone(String parentTelphone) {
        this.parentTelphone = parentTelphone;
    }

    public int getManagerId() {
        return managerId;
    }

    public void setManagerId(int managerId) {
        this.managerId = managerId;
    }

    public String getManagerUuid() {
        return managerUuid;
    }

    public void setManagerUuid(String managerUuid) {
        this.managerUuid = managerUuid;
    }

    public int getSchoolId() {
        return schoolId;
    }

    public void setSchoolId(int schoolId) {
        this.schoolId = schoolId;
    }

    public String getSchoolUuid() {
        return schoolUuid;
    }

    public void setSchoolUuid(String schoolUuid) {
        this.schoolUuid = schoolUuid;
    }

    public String getSchoolName() {
        return schoolName;
    }

    public void setSchoolName(String schoolName) {
        this.schoolName = schoolName;
    }

    /**
     * Returns null, not zero, if no recharge amount was set, so arithmetic on the result needs a
     * null check or a default.
     */
    public BigDecimal getRechargeMoney() {
        return rechargeMoney;
    }

    public void setRechargeMoney(BigDecimal rechargeMoney) {
        this.rechargeMoney = rechargeMoney;
    }

    public String getVoucherId() {
        return voucherId;
    }

    public void setVoucherId(String voucherId) {
        this.voucherId = voucherId;
    }

    public BigDecimal getVoucherMoney() {
        return voucherMoney;
    }

    public void setVoucherMoney(BigDecimal voucherMoney) {
        this.voucherMoney = voucherMoney;
    }

    public String getVoucherStatus() {
        return voucherStatus;
    }

    public void setVoucherStatus(String voucherStatus) {
        this.voucherStatus = voucherStatus;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public Date getUpdateDate() {
        return updateDate;
    }

    public void setUpdateDate(Date updateDate) {
        this.updateDate = updateDate;
    }

    public String getLastOperator() {
        return lastOperator;
    }

    public void setLastOperator(String lastOperator) {
        this.lastOperator = lastOperator;
    }

    /**
     * Holds whatever int was stored; with no setter call it is 0, and the class itself attaches no
     * meaning to any value.
     */
    public int getDeleteStatus() {
        return deleteStatus;
    }

    public void setDeleteStatus(int deleteStatus) {
        this.deleteStatus = deleteStatus;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public BigDecimal getReturnedMoney() {
        return returnedMoney;
    }

    public void setReturnedMoney(BigDecimal returnedMoney) {
        this.returnedMoney = returnedMoney;
    }

    public BigDecimal getReturnMoney() {
        return returnMoney;
    }

    public void setReturnMoney(BigDecimal returnMoney) {
        this.returnMoney = returnMoney;
    }

    public String getStudentUuid() {
        return studentUuid;
    }

    public void setStudentUuid(String studentUuid) {
        this.studentUuid = studentUuid;
    }

    public Date getVoucherStarteDate() {
        return voucherStarteDate;
    }

    public void setVoucherStarteDate(Date voucherStarteDate) {
        this.voucherStarteDate = voucherStarteDate;
    }

    public Date getVoucherEndDate() {
        return voucherEndDate;
    }

    public void setVoucherEndDate(Date voucherEndDate) {
        this.voucherEndDate = voucherEndDate;
    }

    public String getCreateBy() {
        return createBy;
    }

    public void setCreateBy(String createBy) {
        this.createBy = createBy;
    }

    /**
     * Holds the row position assigned by the caller; nothing here updates it when a list holding
     * these objects is sorted or filtered.
     */
    public int getRowNum() {
        return rowNum;
    }

    public void setRowNum(int rowNum) {
        this.rowNum = rowNum;
    }

    public BigDecimal getConsumedMoney() {
        return consumedMoney;
    }

    public void setConsumedMoney(BigDecimal consumedMoney) {
        this.consumedMoney = consumedMoney;
    }

    /**
     * The old* fields are separate from returnMoney and returnedMoney, so a caller that needs both
     * the prior and the current amounts must set each pair itself; no setter copies one into the
     * other.
     */
    public BigDecimal getOldReturnMoney() {
        return oldReturnMoney;
    }

    public void setOldReturnMoney(BigDecimal oldReturnMoney) {
        this.oldReturnMoney = oldReturnMoney;
    }

    public BigDecimal getOldReturnedMoney() {
        return oldReturnedMoney;
    }

    public void setOldReturnedMoney(BigDecimal oldReturnedMoney) {
        this.oldReturnedMoney = oldReturnedMoney;
    }

    public String getOldVoucherStatu() {
        return oldVoucherStatu;
    }

    public void setOldVoucherStatu(String oldVoucherStatu) {
        this.oldVoucherStatu = oldVoucherStatu;
    }

    public String getClassUuid() {
        return classUuid;
    }

    public void setClassUuid(String classUuid) {
        this.classUuid = classUuid;
    }

    /**
     * Kept as its own field, not computed from rechargeMoney and consumedMoney, so it can disagree
     * with them if only some setters are called.
     */
    public BigDecimal getRechargeCousumMoney() {
        return rechargeCousumMoney;
    }

    public void setRechargeCousumMoney(BigDecimal rechargeCousumMoney) {
        this.rechargeCousumMoney = rechargeCousumMoney;
    }

    public String getFamilyAccount() {
        return familyAccount;
    }

    public void setFamilyAccount(String familyAccount) {
        this.familyAccount = familyAccount;
    }

    /**
     * The two false* amounts, like the other money fields, are stored exactly as given and default
     * to null.
     */
    public BigDecimal getFalseReturnMoney() {
        return falseReturnMoney;
    }

    public void setFalseReturnMoney(BigDecimal falseReturnMoney) {
        this.falseReturnMoney = falseReturnMoney;
    }

    public BigDecimal getFalseRechargeCousumMoney() {
        return falseRechargeCousumMoney;
    }

    public void setFalseRechargeCousumMoney(BigDecimal falseRechargeCousumMoney) {
        this.falseRechargeCousumMoney = falseRechargeCousumMoney;
    }
}

/*
 * Describes one row of a table of tuition set against lessons: deduction id, start and end times,
 * hour price, income, hours, joined id and hour lists, deduction method and a checked flag held in
 * a JavaFX property for binding. Its string getters turn these into display text and show a
 * placeholder when a value is absent. Price and income text depend on whether sccId is set, while
 * date and time text depend on startTime.
 */
package com.obrira.koala.vo;

import com.obrira.core.util.CalendarUtils;
import com.obrira.koala.util.DoubleMathUtil;

import java.io.Serializable;
import java.util.Date;

import javafx.beans.property.SimpleBooleanProperty;

public class TuitionCurriculumVo implements Serializable {

    private int rowNum; // 行数

    private Integer sccId; // 扣课ID

    private Date startTime; // 上课时间

    private Date endTime; // 下课时间

    private Double hourPrice; // 课时单价
    
    private Double income; // 课时收益

    private int hourNum; // 课时

    private String srIds; // 扣课ID集合

    /**
     * Public, so code can read or write it without the accessors; the same holds for deductMethod
     * below.
     */
    public String hourNums; // 扣课课时集合

    /**
     * Read directly, this field can be null, although getDeductMethod never returns null.
     */
    public Integer deductMethod;// 排课类型1一对一2一对多

    public int getRowNum() {
        return rowNum;
    }

    public void setRowNum(int rowNum) {
        this.rowNum = rowNum;
    }

    private Date createTime; // 开班时间（创建时间）

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Double getHourPrice() {
        return hourPrice;
    }

    public void setHourPrice(Double hourPrice) {
        this.hourPrice = hourPrice;
    }

    public boolean getChecked() {
        return checked.get();
    }

    public SimpleBooleanProperty checkedProperty() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked.set(checked);
    }

    private SimpleBooleanProperty checked = new SimpleBooleanProperty();

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Integer getSccId() {
        return sccId;
    }

    public void setSccId(Integer sccId) {
        this.sccId = sccId;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public Double getIncome() {
        return income;
    }

    public void setIncome(Double income) {
        this.income = income;
    }

    public int getHourNum() {
        return hourNum;
    }

    public void setHourNum(int hourNum) {
        this.hourNum = hourNum;
    }

    public String getSrIds() {
        return srIds;
    }

    public void setSrIds(String srIds) {
        this.srIds = srIds;
    }

    public String getHourNums() {
        return hourNums;
    }

    public void setHourNums(String hourNums) {
        this.hourNums = hourNums;
    }

    /**
     * Maps an unset method to 0 so callers always get a primitive int, which means an unset value
     * and an explicit 0 look the same.
     */
    public int getDeductMethod() {
        return null == deductMethod ? 0 : deductMethod;
    }

    /**
     * Two overloads exist: an int argument picks this one, while a null or Integer argument picks
     * the Integer overload, which is the only way to clear the value back to null.
     */
    public void setDeductMethod(int deductMethod) {
        this.deductMethod = deductMethod;
    }

    /**
     * Returns "--" whenever sccId is null, whether or not a price is set; otherwise hourPrice goes
     * to DoubleMathUtil.keepTwoAfterPoint with 2 as its second argument. getIncomeStr follows the
     * same rule for income.
     */
    public String getHourPriceStr() {
        if (null != this.getSccId()) {
            return DoubleMathUtil.keepTwoAfterPoint(hourPrice, 2);

        } else
            return "--";
    }

    public String getIncomeStr() {
        if (null != this.getSccId()) {

            return DoubleMathUtil.keepTwoAfterPoint(income, 2);

        } else
            return "--";
    }

    public String getCourseDateStr() {
        if (null != this.getStartTime()) {
            return CalendarUtils.formatDate(startTime);
        } else
            return "--";
    }

    /**
     * When startTime is set, both times are formatted by CalendarUtils.formatDateTime and joined
     * with "  -  "; only startTime is tested. Without a start time the row reads 未排课, whereas
     * getCourseDateStr shows "--".
     */
    public String getCourseTimeStr() {
        if (null != this.getStartTime()) {
            return CalendarUtils.formatDateTime(startTime) + "  -  " + CalendarUtils.formatDateTime(endTime);
        } else
            return "未排课";
    }

    public void setDeductMethod(Integer deductMethod) {
        this.deductMethod = deductMethod;
    }

}

/*
 * Serializable row of a student report: one enrolment or renewal record with its class, hour
 * counts, fee amounts, codes and audit fields. The same object also carries a Pager, so it can be
 * used as a query carrier and as a display row. Several getters derive display text from the
 * codes. consumeType picks the consume-type label. deductMethod decides whether the hour, ratio,
 * receipts and wage columns show a figure or the " -- " placeholder. The ids have int and Integer
 * setter overloads over int fields, so their Integer getters never return null.
 */
package com.obrira.koala.entity;

import com.obrira.core.page.Pager;
import com.obrira.koala.util.DoubleMathUtil;

import java.io.Serializable;
import java.util.Date;

/**
 * 学员报表实体类
 */
public class StudentReport implements Serializable{
    private int reportId;//报表ID
    private int studentId;//学员ID
    private int classId;//班级ID
    private Date reportDate;//报表日期
    private Date beginDate;//报名开始时间
    private Date endDate;//报名结束时间
    /**
     * Fees declared as Double can be null when never set, unlike primitive fields such as
     * beginMoney and commissionPrice, which default to 0.0.
     */
    private Double hourPrice;//课时费
    /**
     * Purchased hours. getBugHourStr renders this value as text for refund rows and for any
     * billing other than per-lesson.
     */
    private int bugHour;//报名课时
    private int restHour;//赠送课时
    private int hourType;//课时计费类型(1.课时 ，2.时间 )
    /**
     * getConsumeTypeName labels codes 1 and 2 only, and getBugHourStr also treats code 4 as a
     * refund.
     */
    private int consumeType;//消费类型  (1.报班，2.续课消费)
    /**
     * Read by every *Str display getter to choose between a figure and the " -- " placeholder.
     * getDeductMethodName maps 1 to pre-deduct and any other value, including the default 0, to
     * per-lesson.
     */
    private int deductMethod;//扣费方式  , 1-预扣费, 2-课次扣费
    private String discountId;//优惠方式
    private Double rewardRatio;//分成比例
    private Double receiptsFee;//实收金额
    private double beginMoney;//余额初始款项
    private double endMoney;// 余额结束的金额
    private Double receivableFee;//应收金额
    private double commissionPrice; //提成
    private Double discount;//折扣
    private Double minimumWage;//最低工资
    private int bayHour;		//购买的课时（报班）、续课时（续课的课时）
    private int inputId;//录入人
    private String inputName;//录入人姓名
    private String userName;//操作人  主要是续课的时候可以更换老师，这个字段其实经常性变化
    private Date createDate;//创建时间
    private Date updateDate;//更新时间
    private int enabled;//是否有效 1.有效，2:删除, 3:停用
    private String remark;//备注
    private Integer orderId; // 课程包id
    private int isFree; // 是否是试听,0:正常,1:试听
    private String testContent;//试听内容
    private String testResult;//试听结果
    /**
     * Written by setBugHourStr, but getBugHourStr rebuilds its text from bugHour and the codes on
     * each call and does not read this field.
     */
    private String bugHourStr;//报名课时、或者续课消费课时（有的时候是负数的）
    /**
     * Cache for getConsumeTypeName, which overwrites it only for codes 1 and 2.
     */
    private String consumeTypeName;//消费类型对应的名称
    private Double couponMoney;//优惠金额
    private Double presentNum;//赠送数量
    private Double studentBalance; //学生余额
    private Double classBalance; //班级余额
    private double voucherMoney;//抵用券金额
    private Date joinDate; //参加科目的日期 
    
    public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public int getIsFree() {
		return isFree;
	}

	public void setIsFree(int isFree) {
		this.isFree = isFree;
	}

	public void setBugHourStr(String bugHourStr) {
		this.bugHourStr = bugHourStr;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public String getTeacherName() {
		return teacherName;
	}

	public void setTeacherName(String teacherName) {
		this.teacherName = teacherName;
	}

	/**
     * <实例化一个分页>
     */
    Pager pager = new Pager();
	private String className; //班级名称
	private String teacherName;//老师名称
    
    /**
     * <设置学员ID>
     */
	public void setStudentId(int studentId) {
		this.studentId = studentId;
	}

	/**
     * <设置报表ID>
     */
	public void setReportId(int reportId) {
		this.reportId = reportId;
	}

	/**
     * <设置班级的ID>
     */
	public void setClassId(int classId) {
		this.classId = classId;
	}

	/**
     * <设置录入人的ID>
     */
	public void setInputId(int inputId) {
		this.inputId = inputId;
	}

	/**
     * <设置是否有效>
     */
	public void setEnabled(int enabled) {
		this.enabled = enabled;
	}
	
	 /**
     * <分页获取封装的数据>
     * @return Pager 分页集合数据
     */
	public Pager getPager() {
		return pager;
	}

	 /**
     * <设置分页获取封装的数据>
     */
	public void setPager(Pager pager) {
		this.pager = pager;
	}

	/**
	 * Text forms of the enrolment dates, kept beside the beginDate and endDate fields. Nothing
	 * here converts between the two forms, so each is set independently.
	 */
	private String studentName;//学员姓名
	private String studentCode;//学员编号
	private String strEndDate;//报名结束时间   
	private String strBeginDate;//报名开始时间
	private String schoolName;//学校名称
	private int schoolId;//所属学校
	
	public String getStudentName() {
		return studentName;
	}

	public void setStudentName(String studentName) {
		this.studentName = studentName;
	}

	public String getStudentCode() {
		return studentCode;
	}

	public void setStudentCode(String studentCode) {
		this.studentCode = studentCode;
	}

	public String getStrEndDate() {
		return strEndDate;
	}

	public void setStrEndDate(String strEndDate) {
		this.strEndDate = strEndDate;
	}

	public String getStrBeginDate() {
		return strBeginDate;
	}

	public void setStrBeginDate(String strBeginDate) {
		this.strBeginDate = strBeginDate;
	}

	public String getSchoolName() {
		return schoolName;
	}

	public void setSchoolName(String schoolName) {
		this.schoolName = schoolName;
	}

	public int getSchoolId() {
		return schoolId;
	}

	public void setSchoolId(int schoolId) {
		this.schoolId = schoolId;
	}

	/**
	 * Derives the label from consumeType on every call and stores it into consumeTypeName: 1 gives
	 * the enrolment label and 2 the renewal label. For any other code, for example 4, the field
	 * keeps whatever it last held, which is null unless setConsumeTypeName was called.
	 */
	public String getConsumeTypeName() {
		if(consumeType==1){
			consumeTypeName = "报班";
		} else if (consumeType == 2){
			consumeTypeName = "续课时";
		}
		return consumeTypeName;
	}

	public void setConsumeTypeName(String consumeTypeName) {
		this.consumeTypeName = consumeTypeName;
	}

	public StudentReport() {
	}

	/**
	 * Unboxes its argument, so passing null throws NullPointerException. The same holds for the
	 * other Integer id setters.
	 */
	public void setReportId(Integer reportId) {
		this.reportId = reportId;
	}

	/**
	 * Boxes the int field, so the result is never null, and an unset id reads as 0.
	 */
	public Integer getReportId() {
		return reportId;
	}

	public Integer getStudentId() {
		return studentId;
	}

	public void setStudentId(Integer studentId) {
		this.studentId = studentId;
	}

	public Integer getClassId() {
		return classId;
	}

	public void setClassId(Integer classId) {
		this.classId = classId;
	}

	public void setReportDate(Date reportDate) {
		this.reportDate = reportDate;
	}

	public Date getReportDate() {
		return reportDate;
	}

	public void setBeginDate(Date beginDate) {
		this.beginDate = beginDate;
	}

	public Date getBeginDate() {
		return beginDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setHourPrice(Double hourPrice) {
		this.hourPrice = hourPrice;
	}

	public Double getHourPrice() {
		return hourPrice;
	}

	public void setBugHour(int bugHour) {
		this.bugHour = bugHour;
	}

	public int getBugHour() {
		return bugHour;
	}

	public void setRestHour(int restHour) {
		this.restHour = restHour;
	}

	public int getRestHour() {
		return restHour;
	}

	public void setHourType(int hourType) {
		this.hourType = hourType;
	}

	public int getHourType() {
		return hourType;
	}

	public void setConsumeType(int consumeType) {
		this.consumeType = consumeType;
	}

	public int getConsumeType() {
		return consumeType;
	}

	public void setDeductMethod(int deductMethod) {
		this.deductMethod = deductMethod;
	}

	public int getDeductMethod() {
		return deductMethod;
	}

	public void setDiscountId(String discountId) {
		this.discountId = discountId;
	}

	public String getDiscountId() {
		return discountId;
	}

	public void setReceivableFee(Double receivableFee) {
		this.receivableFee = receivableFee;
	}

	public Double getReceivableFee() {
		return receivableFee;
	}

	public void setReceiptsFee(Double receiptsFee) {
		this.receiptsFee = receiptsFee;
	}

	public Double getReceiptsFee() {
		return receiptsFee;
	}

	public void setRewardRatio(Double rewardRatio) {
		this.rewardRatio = rewardRatio;
	}

	public Double getRewardRatio() {
		return rewardRatio;
	}

	public void setInputId(Integer inputId) {
		this.inputId = inputId;
	}

	public Integer getInputId() {
		return inputId;
	}

	public void setInputName(String inputName) {
		this.inputName = inputName;
	}

	public String getInputName() {
		return inputName;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

	public Date getCreateDate() {
		return createDate;
	}

	public void setUpdateDate(Date updateDate) {
		this.updateDate = updateDate;
	}

	public Date getUpdateDate() {
		return updateDate;
	}

	public void setEnabled(Integer enabled) {
		this.enabled = enabled;
	}

	public Integer getEnabled() {
		return enabled;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getRemark() {
		return remark;
	}

	public String getTestContent() {
		return testContent;
	}

	public void setTestContent(String testContent) {
		this.testContent = testContent;
	}

	public String getTestResult() {
		return testResult;
	}

	public void setTestResult(String testResult) {
		this.testResult = testResult;
	}

	public double getBeginMoney() {
		return beginMoney;
	}

	public void setBeginMoney(double beginMoney) {
		this.beginMoney = beginMoney;
	}

	public double getEndMoney() {
		return endMoney;
	}

	public void setEndMoney(double endMoney) {
		this.endMoney = endMoney;
	}
	
	
	/**
     * 获取课时展示(报班或续课)
     * @return 课时
     */
	public String getBugHourStr() {
		// Worked cases: consumeType 4 with deductMethod 2 gives bugHour as text, such as "10".
		// consumeType 1 with deductMethod 2 gives " -- ". deductMethod 1 or 0 gives the number
		// whatever consumeType is.
		if(consumeType == 4 || deductMethod != 2 ){//4.退款， 2课次扣费
			return bugHour + "";
		} else {
			return " -- ";
		}
	}

	/**
     * <获取消耗的学员赠点课时>
     * @return String 某方式-消耗赠点课时
     */
	public String getRestHourStr() {
		// Gift hours show only under deductMethod 1. Code 2 and any other code, including an unset
		// 0, show the placeholder.
		if(1 == getDeductMethod()){//1预扣费， 2课次扣费
			return restHour + "";
		} else {
			return " -- ";
		}
	}
	
	/**
     * <获取该方式-消耗分成比例>
     * @return 分成比例
     */
	public String getRewardRatioStr() {
		// The reverse of the gift-hour rule: deductMethod 1 hides the ratio. Every other code
		// passes rewardRatio to DoubleMathUtil.keepTwoAfterPoint with 2 as the second argument and
		// appends a percent sign.
		if(1 == getDeductMethod()){//1预扣费， 2课次扣费
			return " -- ";
		} else {
			return DoubleMathUtil.keepTwoAfterPoint(rewardRatio, 2)+"%";
		}
	}
	
	/**
     * <获取该方式-实收金额>
     * @return 实收金额
     */
	public String getReceiptsFeeStr() {
		// The receipts column follows the same split as getRestHourStr. Since the ratio shows
		// exactly when the receipts do not, a row never shows a figure for both.
		if(1 == getDeductMethod()){//1预扣费， 2课次扣费
			return DoubleMathUtil.keepTwoAfterPoint(receiptsFee, 2)+"";
		} else {
			return " -- ";
		}
	}

	/**
     * <获取该方式-最低工资>
     * @return 最低工资
     */
	public String getMinimumWageStr() {
		// Uses the ratio rule: the minimum wage is shown for every deduct method except 1.
		if(1 == getDeductMethod()){//1预扣费， 2课次扣费
			return " -- ";
		} else {
			return DoubleMathUtil.keepTwoAfterPoint(minimumWage, 2) + "";
		}
	}

	public Integer getOrderId() {
		return orderId;
	}

	public void setOrderId(Integer orderId) {
		this.orderId = orderId;
	}

	public int getBayHour() {
		return bayHour;
	}

	public void setBayHour(int bayHour) {
		this.bayHour = bayHour;
	}

	public Double getDiscount() {
		return discount;
	}

	public void setDiscount(Double discount) {
		this.discount = discount;
	}

	public double getMinimumWage() {
		return minimumWage;
	}

	public void setMinimumWage(double minimumWage) {
		this.minimumWage = minimumWage;
	}

	/**
	 * Same two-way mapping as TeachClass.getDeductMethodName: only 1 is pre-deduct, and everything
	 * else is per-lesson.
	 */
	public String getDeductMethodName() {
		return deductMethod == 1 ? "预扣费" : "课次扣费";
	}

	public Double getCouponMoney() {
		return couponMoney;
	}

	public void setCouponMoney(Double couponMoney) {
		this.couponMoney = couponMoney;
	}

	public Double getPresentNum() {
		return presentNum;
	}

	public void setPresentNum(Double presentNum) {
		this.presentNum = presentNum;
	}

	/**
	 * The balances are Double here, while StudentCurriculumRecord keeps them as primitives, so
	 * these can be null when unset.
	 */
	public Double getStudentBalance() {
		return studentBalance;
	}

	public void setStudentBalance(Double studentBalance) {
		this.studentBalance = studentBalance;
	}

	public Double getClassBalance() {
		return classBalance;
	}

	public void setClassBalance(Double classBalance) {
		this.classBalance = classBalance;
	}

	public double getVoucherMoney() {
		return voucherMoney;
	}

	public void setVoucherMoney(double voucherMoney) {
		this.voucherMoney = voucherMoney;
	}

	public double getCommissionPrice() {
		return commissionPrice;
	}

	public void setCommissionPrice(double commissionPrice) {
		this.commissionPrice = commissionPrice;
	}
	
	public Date getJoinDate() {
		return joinDate;
	}

	public void setJoinDate(Date joinDate) {
		this.joinDate = joinDate;
	}
	
}

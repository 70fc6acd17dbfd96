/*
 * Serializable exam-result entity holding the student, event name, type code, score, remark and
 * exam date. The type code is turned into a display label with the nested StudentResultEnum, whose
 * two constants each pair a numeric type with its text.
 */
package com.obrira.koala.entity;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Date;

/**
 * 学员成绩实体
 */
public class StudentResult implements Serializable {

	private static final long serialVersionUID = 1L;

	private int resultId;

	private Student student;

	private String resultName; // 赛事名称

	private int resultType; // 赛事类型
	
	/**
	 * Has no setter. It is filled only as a side effect of getResultTypeName.
	 */
	private String resultTypeName;

	private float result; // 成绩

	private String remark; // 备注

	private Date examDate; // 考试日期

	/**
	 * 学员成绩类型枚举
	 */
	public enum StudentResultEnum {
		IN_SCHOOL_RESULT(1, "在读学校考试"), 
		IN_COCLA_RESULT(2, "考拉社区考试");
 
		public int type;
		public String content; 
		
		private StudentResultEnum(int type, String content){
			this.type = type;
			this.content = content;
		}
		
		/**
		 * Instance method that ignores which constant it is called on. Type 2 returns the
		 * community-exam text, and any other value, 0 included, falls back to the in-school text.
		 */
		public String getContent(int type){
			if (type == IN_COCLA_RESULT.type)
				return IN_COCLA_RESULT.content;
 
			return IN_SCHOOL_RESULT.content;
		}
 
		@Override
		public String toString() {
			// Joins type and content with an underscore, for example "1_" followed by the
			// in-school text.
			return type + "_" + content;
		}

	}

	public Student getStudent() {
		return student;
	}

	public void setStudent(Student student) {
		this.student = student;
	}

	public int getResultId() {
		return resultId;
	}

	public String getResultName() {
		return resultName;
	}

	public int getResultType() {
		return resultType;
	}

	public float getResult() {
		return result;
	}

	public String getRemark() {
		return remark;
	}

	public void setResultId(int resultId) {
		this.resultId = resultId;
	}

	public void setResultName(String resultName) {
		this.resultName = resultName;
	}

	public void setResultType(int resultType) {
		this.resultType = resultType;
	}

	public void setResult(float result) {
		this.result = result;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public void setExamDate(Date examDate) {
		this.examDate = examDate;
	}

	public Date getExamDate() {
		return examDate;
	}
	
	public String getResultTypeName() throws UnsupportedEncodingException {
		// Code 1 maps to the in-school label and every other code to the community label. So an
		// unset 0 reads as community here, the opposite of the getContent fallback.
		if(resultType==1){
			resultTypeName =StudentResultEnum.IN_SCHOOL_RESULT.content;
		}else{
			resultTypeName = StudentResultEnum.IN_COCLA_RESULT.content;
		}
		return resultTypeName;
	}

	
}

package com.obrira.koala.vo;

import com.obrira.koala.entity.Student;
import com.obrira.koala.entity.TeachClass;

import java.util.List;

/**
 * A refund of a student's unused lesson hours in one class: the lessons refunded, the amount and
 * who entered it.
 */
public class RefundStudentHourVo {

	private Student student; //学员

	private TeachClass teachClass; //班级

	private List<TuitionCurriculumVo> list; //退的课时

	private double fee; //实退金额

	private String remark; //备注

	private int inputId; //录入人ID

	private String inputName; //录入人姓名

	public void setStudent(Student student) {
		this.student = student;
	}

	public void setTeachClass(TeachClass teachClass) {
		this.teachClass = teachClass;
	}

	public void setList(List<TuitionCurriculumVo> list) {
		this.list = list;
	}

	public void setFee(double fee) {
		this.fee = fee;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public void setInputId(int inputId) {
		this.inputId = inputId;
	}

	public void setInputName(String inputName) {
		this.inputName = inputName;
	}
}

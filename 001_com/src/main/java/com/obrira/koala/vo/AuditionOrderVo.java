/*
 * Carries the data for an audition order between layers: the order and its student and class, a
 * state value, the paid amount, the ids to remove or update, incomes, and who entered it. The four
 * constructors fill different subsets of fields. Any field a constructor skips keeps its Java
 * default (0 or null) until its setter is called, so callers that read the lists must allow for
 * null. It implements Serializable, so the types of its fields matter when instances are written
 * out.
 */
package com.obrira.koala.vo;

import java.io.Serializable;
import java.util.List;

public class AuditionOrderVo implements Serializable{
	
	private int orderId;
	
	private int studentId;
	
	private int classId;
	
	private double orderState;
	
	/**
	 * The constructors and setters store the caller's list itself, so later changes the caller
	 * makes to that list show through the getters.
	 */
	private List<Integer> removeSccId;
	
	private List<Integer> updateSccId;
	
	private List<Double> incomes;
	
	private double paidValue;
	
	private List<String> updateMccIds;
	
	private List<String> removeMccIds;
	
	private int inputId;
	
	private String inputName;
	
	
	public AuditionOrderVo() {
		super();
	}

	/**
	 * Sets only removeSccId; every other field stays 0 or null.
	 */
	public AuditionOrderVo (List<Integer> removeSccId){
		super();
		this.removeSccId = removeSccId;
	}
	
	public AuditionOrderVo(List<Integer> removeSccId, List<Integer> updateSccId,
			List<Double> incomes) {
		super();
		this.removeSccId = removeSccId;
		this.updateSccId = updateSccId;
		this.incomes = incomes;
	}

	/**
	 * Fills the order-level fields; studentId, classId, both Mcc id lists and the input fields
	 * stay unset.
	 */
	public AuditionOrderVo(int orderId, double orderState, List<Integer> removeSccId,
			List<Integer> updateSccId, List<Double> incomes, double paidValue) {
		super();
		this.orderId = orderId;
		this.orderState = orderState;
		this.removeSccId = removeSccId;
		this.updateSccId = updateSccId;
		this.incomes = incomes;
		this.paidValue = paidValue;
	}
	
	
	public List<String> getUpdateMccIds() {
		return updateMccIds;
	}

	public void setUpdateMccIds(List<String> updateMccIds) {
		this.updateMccIds = updateMccIds;
	}

	public List<String> getRemoveMccIds() {
		return removeMccIds;
	}

	public void setRemoveMccIds(List<String> removeMccIds) {
		this.removeMccIds = removeMccIds;
	}

	public int getOrderId() {
		return orderId;
	}

	public void setOrderId(int orderId) {
		this.orderId = orderId;
	}
	public void setClassId(int classId){
		this.classId = classId;
	}
	
	public void setStudentId(int studentId){
		this.studentId = studentId;
	}
	
	public int getClassId(){
		return classId;
	}
	
	public int getStudentId() {
		return studentId;
	}
	

	public double getOrderState() {
		return orderState;
	}

	public void setOrderState(double orderState) {
		this.orderState = orderState;
	}

	public List<Integer> getRemoveSccId() {
		return removeSccId;
	}

	public void setRemoveSccId(List<Integer> removeSccId) {
		this.removeSccId = removeSccId;
	}

	public List<Integer> getUpdateSccId() {
		return updateSccId;
	}

	public void setUpdateSccId(List<Integer> updateSccId) {
		this.updateSccId = updateSccId;
	}

	public List<Double> getIncomes() {
		return incomes;
	}

	public void setIncomes(List<Double> incomes) {
		this.incomes = incomes;
	}

	public double getPaidValue() {
		return paidValue;
	}

	public void setPaidValue(double paidValue) {
		this.paidValue = paidValue;
	}

	public int getInputId() {
		return inputId;
	}

	public void setInputId(int inputId) {
		this.inputId = inputId;
	}

	public String getInputName() {
		return inputName;
	}

	public void setInputName(String inputName) {
		this.inputName = inputName;
	}
	

	

}

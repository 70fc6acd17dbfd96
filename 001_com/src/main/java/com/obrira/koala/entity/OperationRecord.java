/*
 * Records one operation: its type and content text, the id of the related record as a string, the
 * creating User and a creation time.
 */
package com.obrira.koala.entity;

import java.io.Serializable;
import java.util.Date;

public class OperationRecord implements Serializable{

	/**
	 * An explicit value stops Java from computing one from the class shape, so adding an accessor
	 * alone does not break reading previously serialized copies.
	 */
	private static final long serialVersionUID = 1L;

	private int recordId;

	private String operatedContent;

	private String relationId;

	private User creater;

	private Date createTime;

	private String operatedType;

	public int getRecordId() {
		return recordId;
	}

	public void setRecordId(int recordId) {
		this.recordId = recordId;
	}

	public String getOperatedContent() {
		return operatedContent;
	}

	public void setOperatedContent(String operatedContent) {
		this.operatedContent = operatedContent;
	}

	public String getRelationId() {
		return relationId;
	}

	public void setRelationId(String relationId) {
		this.relationId = relationId;
	}

	public User getCreater() {
		return creater;
	}

	public void setCreater(User creater) {
		this.creater = creater;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public String getOperatedType() {
		return operatedType;
	}

	public void setOperatedType(String operatedType) {
		this.operatedType = operatedType;
	}

}

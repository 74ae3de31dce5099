package com.css.apps.base.dict.model;

import java.io.Serializable;

/**
 * Stand-in for the dictionary service's model class, which no registry serves: only the fields
 * its JSON carries and DictUtil's queries name.
 */
public class SDict implements Serializable {
	private static final long serialVersionUID = 1L;
	private String uuid;
	private String code;
	private String name;
	private String parentId;
	private Integer orderNum;

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public Integer getOrderNum() {
		return orderNum;
	}

	public void setOrderNum(Integer orderNum) {
		this.orderNum = orderNum;
	}
}

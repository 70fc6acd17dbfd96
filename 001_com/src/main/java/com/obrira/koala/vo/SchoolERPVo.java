/*
 * Holds descriptive data for one campus: names at the school, area, city and province level, an
 * address, bus, car and underground routes, contact and media strings, a coordinate string and a
 * sort number. All fields are independent strings or an int, set and read through plain accessors
 * with no validation.
 */
package com.obrira.koala.vo;

import java.io.Serializable;

/**
 * 校区
 */
public class SchoolERPVo implements Serializable {

	// 序列号
	private static final long serialVersionUID = 1L;

	// 校区城市名称
	private String schoolName;

	// 校区名称
	private String areaName;

	// 城市名称
	private String cityName;

	// 省名称
	private String provinceName;

	// 城市拼音
	private String city_letter;

	//校区地址
	private String area_detail;
	// 公交路线
	private String busPath;

	// 网点介绍（此处即校区介绍）
	private String description;

	// 驾车路线
	private String drivePath;

	// 学校链接
	private String link;

	// 学校logo
	private String logo;

	// 排序
	private int orderNo;

	// 学校图片
	private String schoolImg;

	// 联系电话
	private String telephone;

	// 资源类型
	private String resourceType;

	// 地铁路线
	private String undergroundPath;

	// 地区信息
	private String schoolCoordinate;

	/**
	 * Each getter returns the stored value unchanged, including null for any string that was never
	 * set.
	 */
	public String getAreaName() {
		return areaName;
	}

	public void setAreaName(String areaName) {
		this.areaName = areaName;
	}

	public String getCityName() {
		return cityName;
	}

	public void setCityName(String cityName) {
		this.cityName = cityName;
	}

	/**
	 * The getter keeps the field's underscore, so JavaBeans introspection and property-name based
	 * mappers see the property as city_letter, not cityLetter; renaming either side changes that
	 * key.
	 */
	public String getCity_letter() {
		return city_letter;
	}

	public void setCity_letter(String city_letter) {
		this.city_letter = city_letter;
	}

	public String getSchoolName() {
		return schoolName;
	}

	public void setSchoolName(String schoolName) {
		this.schoolName = schoolName;
	}

	/**
	 * Same underscore naming as city_letter, which gives the bean property name area_detail.
	 */
	public String getArea_detail() {
		return area_detail;
	}

	public void setArea_detail(String area_detail) {
		this.area_detail = area_detail;
	}

	/**
	 * The coordinate is kept as one opaque string; nothing here parses or checks its format.
	 */
	public String getSchoolCoordinate() {
		return schoolCoordinate;
	}

	public void setSchoolCoordinate(String schoolCoordinate) {
		this.schoolCoordinate = schoolCoordinate;
	}

	public String getProvinceName() {
		return provinceName;
	}

	public void setProvinceName(String provinceName) {
		this.provinceName = provinceName;
	}

	public String getBusPath() {
		return busPath;
	}

	public void setBusPath(String busPath) {
		this.busPath = busPath;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDrivePath() {
		return drivePath;
	}

	public void setDrivePath(String drivePath) {
		this.drivePath = drivePath;
	}

	/**
	 * Link, logo and image are stored as plain strings with no format check.
	 */
	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getLogo() {
		return logo;
	}

	public void setLogo(String logo) {
		this.logo = logo;
	}

	public String getResourceType() {
		return resourceType;
	}

	public void setResourceType(String resourceType) {
		this.resourceType = resourceType;
	}

	/**
	 * Defaults to 0 when unset, so campuses that were never given a number sort together at that
	 * value when ordered by this field.
	 */
	public int getOrderNo() {
		return orderNo;
	}

	public void setOrderNo(int orderNo) {
		this.orderNo = orderNo;
	}

	public String getSchoolImg() {
		return schoolImg;
	}

	public void setSchoolImg(String schoolImg) {
		this.schoolImg = schoolImg;
	}

	public String getTelephone() {
		return telephone;
	}

	public void setTelephone(String telephone) {
		this.telephone = telephone;
	}

	public String getUndergroundPath() {
		return undergroundPath;
	}

	public void setUndergroundPath(String undergroundPath) {
		this.undergroundPath = undergroundPath;
	}
}

/*
 * Enumerates where a student record came from, each constant pairing a numeric string key with a
 * display label; toString yields the label.
 */
package com.obrira.koala.entity.meta;

public enum StudentSourseEum implements BaseEnum{
	ALL("0", "全部"),
    DMZT("1", "DM直投"),
    DHMB("2", "电话陌拜"),
    RXJR("3", "热线接入"),
    WLTG("4", "网络推广"),
    DTTG("5", "地推推广"),
    HDTG("6", "活动推广"),
    DFZX("7", "到访咨询"),
    ZJS("8", "转介绍"),
    QT("9", "其他"),
    YBM("10", "微店"),
    YXZX("11", "学习服务平台"),
    YUEJUAN("12", "阅卷"),
    REGISTER("13","注册机构门户");
    protected String key;
    protected String value;

    StudentSourseEum(String key, String value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public String getKey() {
        return key;
    }

	/**
	 * Scans constants in declaration order and returns the first label whose key matches, e.g. "8"
	 * gives "转介绍"; an unknown key gives an empty string and a null key throws
	 * NullPointerException.
	 */
	public static String getValueByKey(String key){
		String resut = "";
		for (StudentSourseEum eum : StudentSourseEum.values()) {
			if(key.equals(eum.getKey())){
				return eum.getValue();
			}
		}
		return resut;
	}

    @Override
    public String toString() {
        return this.getValue();
    }


}

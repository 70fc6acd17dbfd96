/*
 * Enumerates class terms by string key and display label, with key "0" standing for all terms;
 * toString yields the label.
 */
package com.obrira.koala.entity.meta;

public enum TeachClassEnum implements BaseEnum {
    ALL("0", "全部"),
    CJB("1", "春季班"),
    QJB("2", "秋季班"),
    SJB("3", "暑假班"),
    HJB("4", "寒假班");
    protected String key;
    protected String value;
    TeachClassEnum(String key, String value) {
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
	 * Returns the label for a matching key, such as "3" giving "暑假班", or an empty string when none
	 * matches; key must not be null.
	 */
	public static String getValueByKey(String key){
		String resut = "";
		for (TeachClassEnum eum : values()) {
			if(key.equals(eum.getKey())){
				return eum.getValue();
			}
		}
		return resut;
	}
    @Override
    public String toString() {
        return getValue();
    }
}

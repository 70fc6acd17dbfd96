/*
 * Pairs each teaching format with an int code, a string key and a display label, placing ALL with
 * code -1 ahead of the real formats.
 */
package com.obrira.koala.entity.meta;

public enum TeachMethodEnum implements BaseEnum{
    ALL(-1,"all","全部"),
    ONE_TO_ONE(0,"0","一对一"),
    TEAM(1,"1","小组课"),
    NORMAL(2,"2","多科强化班"),
    ;
    protected int teachMethod;

    protected String key;
    protected String value;
    TeachMethodEnum(int teachMethod,String key,String value){
        this.teachMethod = teachMethod;
        this.key=key;
        this.value=value;
    }

    public int getTeachMethod() {
        return teachMethod;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String getValue() {
        return value;
    }

    /**
     * Only codes -1 to 2 are in range: 2 reads index 3, NORMAL, giving "多科强化班"; anything else
     * throws ArrayIndexOutOfBoundsException.
     */
    public static String getValueByTeachMethod(int teachMethod) {
        // ALL (-1) sits at index 0, so the teach method code is offset by one
        return values()[teachMethod + 1].getValue();
    }

    @Override
    public String toString() {
        return getValue();
    }
}

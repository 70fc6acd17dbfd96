/*
 * Names the teaching formats by label and maps a numeric string onto a format by its declaration
 * position.
 */
package com.obrira.koala.entity.meta;

/**
 * <p>class type
 */
public enum TeachMethod {
    ONE_TO_ONE("一对一"),
    TEAM("小组课"),
    NORMAL("多科强化班"),
    ;

    private String label;

    TeachMethod(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }

    /**
     * Compares type with each ordinal as text, so "1" gives TEAM; any other string gives null, and
     * a null type throws.
     */
    public static TeachMethod getTeachMethod(String type) {
        TeachMethod[] teachMethods = values();
        for (int i = 0; i < teachMethods.length; i++) {
            if (type.equals(i + "")) {
                return teachMethods[i];
            }
        }
        return null;
    }
}

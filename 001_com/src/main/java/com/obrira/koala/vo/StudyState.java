/*
 * Maps a numeric study state to its display label: 1, 0, 2 and 3 each have a label, and any other
 * value gives an empty string.
 */
package com.obrira.koala.vo;

public class StudyState {

    public static int GRADUATING = 1;

    public static int QUITING = 0;
    public static int GUITARLESSION = 2;

    /**
     * Compares against literals rather than the static fields, so reassigning those fields leaves
     * the labels unchanged.
     */
    public static String getStudyStateName(int consumeType) {

        if (consumeType == 1) {

            return "在读";
        } else if (consumeType == 0) {

            return "退班";
        } else if (consumeType == 2) {

            return "结课";
        } else if (consumeType == 3) {

            return "停课";
        } else

        {
            return "";
        }
    }

}

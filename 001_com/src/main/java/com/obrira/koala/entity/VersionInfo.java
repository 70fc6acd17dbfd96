/*
 * Serializable bean describing one version entry: an id, a version number, an add time kept as a
 * plain String, a download path and file name, a product number and an int formula model. It
 * carries no logic; values pass through the constructors, getters and setters unchanged.
 */
package com.obrira.koala.entity;

import java.io.Serializable;

public class VersionInfo implements Serializable {
    private int viId;
    private String viVersionNo;
    private String viAddtime;
    private String viDownloadPath;
    private String viDownloadFileName;
    private String viProductNo;
    private int viFormulaModel;

    public VersionInfo() {
    }

    /**
     * Sets five of the seven fields; viProductNo stays null and viFormulaModel stays 0 until their
     * setters are called.
     */
    public VersionInfo(int viId, String viVersionNo, String viAddtime, String viDownloadPath, String viDownloadFileName) {
        this.viId = viId;
        this.viVersionNo = viVersionNo;
        this.viAddtime = viAddtime;
        this.viDownloadPath = viDownloadPath;
        this.viDownloadFileName = viDownloadFileName;
    }

    public int getViId() {
        return viId;
    }

    public void setViId(int viId) {
        this.viId = viId;
    }

    public String getViVersionNo() {
        return viVersionNo;
    }

    public void setViVersionNo(String viVersionNo) {
        this.viVersionNo = viVersionNo;
    }

    public String getViAddtime() {
        return viAddtime;
    }

    /**
     * The time is stored exactly as given, with no parsing or format check, so any string, null
     * included, is accepted.
     */
    public void setViAddtime(String viAddtime) {
        this.viAddtime = viAddtime;
    }

    public String getViDownloadPath() {
        return viDownloadPath;
    }

    public void setViDownloadPath(String viDownloadPath) {
        this.viDownloadPath = viDownloadPath;
    }

    public String getViDownloadFileName() {
        return viDownloadFileName;
    }

    public void setViDownloadFileName(String viDownloadFileName) {
        this.viDownloadFileName = viDownloadFileName;
    }

    public String getViProductNo() {
        return viProductNo;
    }

    public void setViProductNo(String viProductNo) {
        this.viProductNo = viProductNo;
    }

    public int getViFormulaModel() {
        return viFormulaModel;
    }

    public void setViFormulaModel(int viFormulaModel) {
        this.viFormulaModel = viFormulaModel;
    }
}

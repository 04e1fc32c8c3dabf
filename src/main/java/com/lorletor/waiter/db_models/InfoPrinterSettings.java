/*
 * Mutable record of printer settings with two constructors: a no-argument one that leaves every
 * field at its default, and a copy constructor that duplicates another instance.
 */
package com.lorletor.waiter.db_models;

public class InfoPrinterSettings {

    public String id;
    public String terminalId;
    public String printerName;
    public int size;
    public int type;
    public int printerType;
    public int model;
    public boolean isTestPrint;
    public boolean isActive;
    public String categoryTitle;
    public boolean isServicePrint;
    public int settingType;
    public String courseCategoryId;
    public boolean isCashDrawer;
    public int cashDrawerId;
    public String departmentId;
    public String departmentTitle;
    public String comPort;
    public int baundrate;
    public String password;

	/**
	 * Leaves Strings null, numbers zero and booleans false for the caller to fill in.
	 */
	public InfoPrinterSettings(){
		
	}

	
	/**
	 * Assigns each of the twenty fields one by one, so the copy shares the source's String
	 * references; any field added to the class must also be added here, or copies get its default
	 * value. A null argument throws NullPointerException.
	 */
	public InfoPrinterSettings(InfoPrinterSettings printer){
		this.id = printer.id;
		this.terminalId = printer.terminalId;
		this.printerName = printer.printerName;
		this.size = printer.size;
		this.type = printer.type;
		this.printerType = printer.printerType;
        this.model = printer.model;
		this.isTestPrint = printer.isTestPrint;
		this.isActive = printer.isActive;
		this.categoryTitle = printer.categoryTitle;
		this.isServicePrint = printer.isServicePrint;
        this.settingType = printer.settingType;
        this.courseCategoryId = printer.courseCategoryId;
        this.isCashDrawer = printer.isCashDrawer;
        this.cashDrawerId = printer.cashDrawerId;
        this.departmentId = printer.departmentId;
        this.departmentTitle = printer.departmentTitle;
        this.comPort = printer.comPort;
        this.baundrate = printer.baundrate;
        this.password = printer.password;
	}
}

/*
 * Plain holder grouping printers, their settings, categories and departments with a test-print
 * result flag and a flag for shared printers on mobile.
 */
package com.lorletor.waiter.ui_models;

import com.lorletor.waiter.db_models.InfoPrinter;
import com.lorletor.waiter.db_models.InfoPrinterSettings;

import java.util.ArrayList;

public class UIPrinterContainer {
    public boolean testPrintSuccess;
    public ArrayList<InfoPrinterSettings> printerSettings;
    public ArrayList<InfoPrinter> printers;
    public ArrayList<UICategory> categories;
    public ArrayList<UIDepartment> departments;
    public boolean isSharedPrintersForMobileNotEnabled;
}

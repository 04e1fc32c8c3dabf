/*
 * Printer configuration screen in which printer settings, the printer list, test printing and
 * saving each have their own loading, error-code and result callbacks. Editing one entry goes
 * through option, paper size, output and print-type pickers. onPrinterSettingsUpdate passes
 * reloaded settings back.
 */
package com.lorletor.waiter.view_interactor;

import com.lorletor.waiter.db_models.InfoPrinter;
import com.lorletor.waiter.db_models.InfoPrinterSettings;
import com.lorletor.waiter.ui_models.UICategory;
import com.lorletor.waiter.ui_models.UIDepartment;

import java.util.ArrayList;

public interface PrinterSettingsView extends BaseView {
    void showSettingsNotEnabledMessage();
    void showPrinterSettings(ArrayList<InfoPrinterSettings> printerSettings);
    void showPrinterSettingsError(int errorCode);
    void showPrinterSettingsLoading(boolean show);
    void showPrinters(ArrayList<InfoPrinter> printers);
    void showPrintersError(int errorCode);
    void showPrintersLoading(boolean show);
    /**
     * Receives a device type as an int alongside the settings entry.
     */
    void showPrinterSettingsOptions(InfoPrinterSettings to, int deviceType);
    /**
     * Gives the edited entry together with an int position.
     */
    void onPrinterSettingPrinterEdit(InfoPrinterSettings to, int position);
    void showPaperSizeSelectView(InfoPrinterSettings printer, int paperSize);
    void showPrinterOutputSelectView(InfoPrinterSettings printer, int printerOutput);

    void showPrinterTestError(int errorCode);
    void showPrinterTestLoading(boolean show);
    void showPrinterTestPrintSuccess();
    void showPrintTypes(ArrayList<UIDepartment> departmentList, ArrayList<UICategory> categoryList);
    /**
     * The print type code comes together with both the selected department and the selected
     * category.
     */
    void onPrintTypeSelection(UIDepartment selectedDepartment, UICategory selectedCategory, int printTypeCode);
    void onPrinterSettingsUpdate(ArrayList<InfoPrinterSettings> reloadData);
    void exitView();

    void showPrinterSettingsSaveError(int errorCode);
    void showPrinterSettingsSaveLoading(boolean show);
    void showPrinterSettingsSaveSuccess();
}

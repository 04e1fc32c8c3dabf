/*
 * Drives a printer-settings screen: it loads the terminal's printer settings, the departments and
 * categories that can be print targets, and the available printers through the model, and keeps
 * local copies in lists that the view is redrawn from. Each async request records its kind in
 * mCurrentRunningCommand, and handleResult and handleError use that kind to pick which list to
 * refresh or which view error to show. While the view is paused, results and errors are cached and
 * replayed by resume. A new setting is built in two steps: handlePrintTypeSelection opens a draft
 * and handlePrinterSelection fills in the printer and appends it. Edits to existing rows change
 * the list in place, and savePrinterSettings sends the whole list.
 */
package com.lorletor.waiter.presenter;

import com.lorletor.waiter.AsyncCallback;
import com.lorletor.waiter.db_models.InfoPrinter;
import com.lorletor.waiter.db_models.InfoPrinterSettings;
import com.lorletor.waiter.model.PrinterSettingsModel;
import com.lorletor.waiter.repository.RepositoryFactory;
import com.lorletor.waiter.ui_models.UICategory;
import com.lorletor.waiter.ui_models.UIDepartment;
import com.lorletor.waiter.ui_models.UIPrinterContainer;
import com.lorletor.waiter.utils.LogManager;
import com.lorletor.waiter.view_interactor.PrinterSettingsView;

import java.util.ArrayList;

public class PrinterSettingPresenter extends BasePresenter<UIPrinterContainer> {
    private static final String TAG = PrinterSettingPresenter.class.getSimpleName();
    /**
     * Command kinds stored in mCurrentRunningCommand; -1 means no command is pending.
     */
    private static final int LOAD_PRINTER_SETTINGS = 0;
    private static final int LOAD_PRINT_TYPES = 1;
    private static final int LOAD_PRINTERS = 2;
    private static final int TEST_PRINT = 3;
    private static final int DELETE_PRINTER = 4;
    private static final int SAVE_SETTINGS = 5;

    /**
     * These public codes share the values 0 to 3 that handlePrinterSettingsSelection accepts as
     * its selection argument.
     */
    public static final int PRINTER_STATUS = 0;
    public static final int PAPER_SIZE_SELECT = 1;
    public static final int PRINTER_SELECT = 2;
    public static final int OPTION_SELECT = 3;

    /**
     * Only one command is tracked at a time. Starting another overwrites it, so a late callback is
     * routed by whichever command was started last. It is reset to -1 once a result or error has
     * been shown.
     */
    private int mCurrentRunningCommand = -1;

    private PrinterSettingsView mView;
    private PrinterSettingsModel mModel;
    private ArrayList<InfoPrinterSettings> mPrinterSettings;
    private ArrayList<InfoPrinter> mPrinters;
    private ArrayList<UIDepartment> mDepartments;
    private ArrayList<UICategory> mCategories;

    /**
     * Server ids of removed settings, kept without duplicates; settings that never had an id are
     * not recorded here.
     */
    private ArrayList<String> mDeletedPrinterSettingIds;

    /**
     * Draft of a new setting, alive between type selection and printer selection; null when no
     * draft is open.
     */
    private InfoPrinterSettings mCurrentModifiedSetting;

    /**
     * Index of the setting whose printer is being changed. -1 means the next printer pick creates
     * a new setting instead (see isInEditMode).
     */
    private int mSelectedPrinterSettingPosition = -1;

    public PrinterSettingPresenter(RepositoryFactory factory, PrinterSettingsView view){
        super(factory);
        LogManager.print(TAG, "new instance");
        mView = view;
        mModel = new PrinterSettingsModel(factory);
        mPrinters = new ArrayList<>();
        mPrinterSettings = new ArrayList<>();
        mDepartments = new ArrayList<>();
        mCategories = new ArrayList<>();
        mDeletedPrinterSettingIds = new ArrayList<>();
    }

    @Override
    public void resume(){
        LogManager.print(TAG, "onResume");
        mIsViewActive = true;
        // The error is replayed before the result. Both helpers ignore their sentinels (-1 and
        // null), so nothing is shown if nothing was cached.
        handleLastError(mLastCachedError);
        handleLastResult(mLastCachedResult);

    }

    @Override
    public void pause(){
        LogManager.print(TAG, "onResume");
        mIsViewActive = false;
    }

    @Override
    public void destroy(){
        LogManager.print(TAG, "onResume");
        mIsViewActive = false;
        mModel.stopTask();
    }

    @Override
    protected void handleLastError(int error){
        LogManager.print(TAG, "handleLastError");
        handleError(error);
    }

    @Override
    protected void handleLastResult(UIPrinterContainer result){
        LogManager.print(TAG, "handleLastResult");
        handleResult(result);
    }

    /**
     * Completion goes through handleResult, which for this command replaces the whole settings
     * list; onCancel only hides the spinner.
     */
    public void loadPrinterSettings(String terminalId){
        mCurrentRunningCommand = LOAD_PRINTER_SETTINGS;
        mModel.loadPrinterSettings(terminalId, new AsyncCallback<UIPrinterContainer>() {
            @Override
            public void onStart() {
                LogManager.print(TAG, "onStart");
                mView.showPrinterSettingsLoading(true);
            }

            @Override
            public void onSuccess(UIPrinterContainer result) {
                LogManager.print(TAG, "onSuccess");
                handleResult(result);
            }

            @Override
            public void onFailure(int error) {
                LogManager.print(TAG, "onFailure");
                handleError(error);
            }

            @Override
            public void onCancel() {
                LogManager.print(TAG, "onCancel");
                mView.showPrinterSettingsLoading(false);
            }

            @Override
            public void showProgress(int progress) {}
        });
    }

    /**
     * On success, departments and categories must both be non-null, or the cached lists are left
     * unchanged.
     */
    public void loadPrintTypes(){
        mCurrentRunningCommand = LOAD_PRINT_TYPES;
        mModel.loadPrintTypes(new AsyncCallback<UIPrinterContainer>() {
            @Override
            public void onStart() {
                LogManager.print(TAG, "onStart");
                mView.showLoading(true);
            }

            @Override
            public void onSuccess(UIPrinterContainer result) {
                LogManager.print(TAG, "onSuccess");
                handleResult(result);
            }

            @Override
            public void onFailure(int error) {
                LogManager.print(TAG, "onFailure");
                handleError(error);
            }

            @Override
            public void onCancel() {
                LogManager.print(TAG, "onCancel");
                mView.showLoading(false);
            }

            @Override
            public void showProgress(int progress) {}
        });
    }

    public void loadPrinters(){
        mCurrentRunningCommand = LOAD_PRINTERS;
        mModel.loadPrinters(new AsyncCallback<UIPrinterContainer>() {
            @Override
            public void onStart() {
                LogManager.print(TAG, "onStart");
                mView.showPrintersLoading(true);
            }

            @Override
            public void onSuccess(UIPrinterContainer result) {
                LogManager.print(TAG, "onSuccess");
                handleResult(result);
            }

            @Override
            public void onFailure(int error) {
                LogManager.print(TAG, "onFailure");
                handleError(error);
            }

            @Override
            public void onCancel() {
                LogManager.print(TAG, "onCancel");
                mView.showPrintersLoading(false);
            }

            @Override
            public void showProgress(int progress) {}
        });
    }

    public void testPrint(String terminalId, int position){
        // Out-of-range positions return without touching the pending command.
        if(position < 0 || position >= mPrinterSettings.size()) return;
        mCurrentRunningCommand = TEST_PRINT;
        InfoPrinterSettings set = mPrinterSettings.get(position);
        // Sends every field of the chosen row, including the password, so local edits are tested
        // even before they are saved.
        mModel.testPrint(set.id, terminalId, set.departmentId, set.courseCategoryId,
                set.printerName, set.size, set.type, set.printerType, set.model, set.comPort, set.baundrate, set.password, new AsyncCallback<UIPrinterContainer>(){
                    @Override
                    public void onStart() {
                        LogManager.print(TAG, "onStart");
                        mView.showPrinterTestLoading(true);
                    }

                    @Override
                    public void onSuccess(UIPrinterContainer result) {
                        LogManager.print(TAG, "onSuccess");
                        handleResult(result);
                    }

                    @Override
                    public void onFailure(int error) {
                        LogManager.print(TAG, "onFailure");
                        handleError(error);
                    }

                    @Override
                    public void onCancel() {
                        LogManager.print(TAG, "onCancel");
                        mView.showPrinterTestLoading(false);
                    }

                    @Override
                    public void showProgress(int progress) {}
                });
    }

    /**
     * Removal is local only: the row leaves mPrinterSettings and the view is redrawn at once, with
     * no model call, so the command is set and cleared within this call.
     */
    public void deletePrinterSetting(int position){
        if(position < 0 || position >= mPrinterSettings.size()) return;
        mCurrentRunningCommand = DELETE_PRINTER;
        InfoPrinterSettings set = mPrinterSettings.get(position);
        // The null check keeps settings without a server id out of the deleted list; the contains
        // check stops an id from being recorded twice.
        if(set.id != null && !mDeletedPrinterSettingIds.contains(set.id))
            mDeletedPrinterSettingIds.add(set.id);
        mPrinterSettings.remove(position);
        mView.showPrinterSettings(mPrinterSettings);
        mCurrentRunningCommand = -1;
    }

    public void savePrinterSettings(String terminalId, String userId){
        mCurrentRunningCommand = SAVE_SETTINGS;
        // getModifiedSettings returns the live list itself, so every row is sent, edited or not.
        mModel.savePrinterSettings(terminalId, userId, getModifiedSettings(), new AsyncCallback<UIPrinterContainer>(){
            @Override
            public void onStart() {
                LogManager.print(TAG, "onStart");
                mView.showPrinterSettingsSaveLoading(true);
            }

            @Override
            public void onSuccess(UIPrinterContainer result) {
                LogManager.print(TAG, "onSuccess");
                handleResult(result);
            }

            @Override
            public void onFailure(int error) {
                LogManager.print(TAG, "onFailure");
                handleError(error);
            }

            @Override
            public void onCancel() {
                LogManager.print(TAG, "onCancel");
                mView.showPrinterSettingsSaveLoading(false);
            }

            @Override
            public void showProgress(int progress) {}
        });
    }

    public void exitView(){
        mView.exitView();
    }


    /**
     * selectedType 1 targets a category or department, chosen by position in the lists filled by
     * loadPrintTypes; types 0 and 2 have no target. Any earlier draft is dropped first. Example:
     * choosing type 2 while a type-2 setting already exists leaves mCurrentModifiedSetting null,
     * so a later handlePrinterSelection does nothing.
     */
    public void handlePrintTypeSelection(int position, int selectedType, boolean isCategory, String code){
        mCurrentModifiedSetting = null;
        mCurrentModifiedSetting = new InfoPrinterSettings();
        if(selectedType == 1) {
            if(isCategory) {
                // An out-of-range position returns with the new, empty draft still set.
                if(position < 0 || position >= mCategories.size()) return;
                mCurrentModifiedSetting.courseCategoryId = mCategories.get(position).id;
                mCurrentModifiedSetting.categoryTitle = mCategories.get(position).title;
                mCurrentModifiedSetting.type = 1;
                mView.onPrintTypeSelection(null, mCategories.get(position), selectedType);
            } else {
                if(position < 0 || position >= mDepartments.size()) return;
                mCurrentModifiedSetting.departmentId = mDepartments.get(position).id;
                mCurrentModifiedSetting.departmentTitle = mDepartments.get(position).title;
                mCurrentModifiedSetting.type = 1;
                mView.onPrintTypeSelection(mDepartments.get(position), null, selectedType);
            }
        } else if(selectedType == 0){
            // only one setting of this type is allowed
            int i = 0;
            // Types 0 and 2 may appear only once in the list. If one already exists, the draft
            // is discarded and the view is not notified.
            for(; i < mPrinterSettings.size(); i++)
                if(mPrinterSettings.get(i).type == selectedType) { mCurrentModifiedSetting = null; return; }
            mCurrentModifiedSetting.type = 0;
            mView.onPrintTypeSelection(null, null, selectedType);
        } else if(selectedType == 2){
            int i = 0;
            for(; i < mPrinterSettings.size(); i++)
                if(mPrinterSettings.get(i).type == selectedType) { mCurrentModifiedSetting = null; return; }
            mCurrentModifiedSetting.type = 2;
            mView.onPrintTypeSelection(null, null, selectedType);
        }
    }

    /**
     * Works in two modes. If a row is selected for editing, the printer fields are copied onto it
     * and edit mode ends. Otherwise the open draft gets the printer plus default flags and is
     * appended. With neither an edit row nor a draft, the call does nothing.
     */
    public void handlePrinterSelection(int position){
        if(position < 0 || position >= mPrinters.size()) return;
        int pos = mSelectedPrinterSettingPosition;
        // editing the printer of an existing setting
        if(pos >= 0 && pos < mPrinterSettings.size()) {
            InfoPrinter p = mPrinters.get(position);
            InfoPrinterSettings s = mPrinterSettings.get(pos);
            s.printerName = p.title;
            // Size is forced to 80 only for printers with a non-zero model; for model 0 the row
            // keeps its size. This matches handlePrinterSettingsSelection, which offers the
            // paper-size choice only when model is 0.
            if(p.model != 0) s.size = 80;
            s.printerType = p.type;
            s.model = p.model;
            s.comPort = p.comPort;
            s.baundrate = p.baundrate;
            mPrinterSettings.set(pos, s);
            mView.onPrinterSettingsUpdate(mPrinterSettings);
            mSelectedPrinterSettingPosition = -1;
            return;
        }
        if(mCurrentModifiedSetting == null) return;
        InfoPrinter p = mPrinters.get(position);
        mCurrentModifiedSetting.printerName = p.title;
        // New drafts always start at size 80, whatever the model.
        mCurrentModifiedSetting.size = 80;
        mCurrentModifiedSetting.printerType = p.type;
        mCurrentModifiedSetting.model = p.model;
        mCurrentModifiedSetting.isActive = true;
        mCurrentModifiedSetting.isServicePrint = true;
        mCurrentModifiedSetting.isTestPrint = false;
        mCurrentModifiedSetting.settingType = 2;
        mCurrentModifiedSetting.comPort = p.comPort;
        mCurrentModifiedSetting.baundrate = p.baundrate;
        mPrinterSettings.add(mCurrentModifiedSetting);
        // Clearing the draft after adding stops a second printer pick from appending the same
        // object again.
        mCurrentModifiedSetting = null;
        mView.onPrinterSettingsUpdate(mPrinterSettings);
    }

    /**
     * Selection values: 0 is output, 1 is paper size, 2 is printer, 3 is options. Only selection 2
     * changes state: it enters edit mode, so the next handlePrinterSelection edits this row.
     */
    public void handlePrinterSettingsSelection(int position, int selection){
        if(position < 0 || position >= mPrinterSettings.size()) return;
        if(selection == 0) mView.showPrinterOutputSelectView(mPrinterSettings.get(position), position);
        if(selection == 1) {
            // Rows with a non-zero model keep their fixed paper size, so the picker is not shown.
            if(mPrinterSettings.get(position).model != 0) return;
            mView.showPaperSizeSelectView(mPrinterSettings.get(position), position);
        }
        else if(selection == 2) {
            mSelectedPrinterSettingPosition = position;
            mView.onPrinterSettingPrinterEdit(mPrinterSettings.get(position), position);
        }
        else if(selection == 3) mView.showPrinterSettingsOptions(mPrinterSettings.get(position), position);
    }

    public void clearPosition(){
        mSelectedPrinterSettingPosition = -1;
    }

    /**
     * True from a selection of 2 until the next printer pick or clearPosition.
     */
    public boolean isInEditMode(){
        return mSelectedPrinterSettingPosition != -1;
    }

    public void setPrinterSettingPaperSize(int position, int size){
        if(position < 0 || position >= mPrinterSettings.size()) return;
        InfoPrinterSettings set = mPrinterSettings.get(position);
        set.size = size;
        mPrinterSettings.set(position, set);
        mView.onPrinterSettingsUpdate(mPrinterSettings);
    }

    /**
     * Example: outputType 0 gives settingType 0 and terminalId null. outputType 1 with tableId t
     * gives settingType 2 and terminalId t. outputType 2 gives settingType 2 and terminalId null.
     * Any other value keeps both as passed.
     */
    public void setPrinterSettingOutput(int position, int outputType, String tableId){
        if(position < 0 || position >= mPrinterSettings.size()) return;
        InfoPrinterSettings set = mPrinterSettings.get(position);
        set.settingType = outputType;
        if(outputType == 0 || outputType == 2) tableId = null;
        // type 1 is stored as type 2 bound to a terminal
        if(outputType == 1) set.settingType = 2;
        set.terminalId = tableId;
        mPrinterSettings.set(position, set);
        mView.onPrinterSettingsUpdate(mPrinterSettings);
    }

    public void setFiscalPrinterPassword(int position, String password){
        if(position < 0 || position >= mPrinterSettings.size()) return;
        InfoPrinterSettings set = mPrinterSettings.get(position);
        set.password = password;
        mPrinterSettings.set(position, set);
        mView.onPrinterSettingsUpdate(mPrinterSettings);
    }

    private void handleError(int error){
        // -1 is the no-error sentinel, which also makes the replay in resume a no-op when nothing
        // was cached.
        if(error == -1) return;
        // While paused, only the latest error is kept. The command stays set so that the replay
        // can still route the error.
        if(!mIsViewActive){
            mLastCachedError = error;
            return;
        }

        // DELETE_PRINTER and -1 fall through to the generic showError.
        if(mCurrentRunningCommand == LOAD_PRINTER_SETTINGS)  mView.showPrinterSettingsError(error);
        else if(mCurrentRunningCommand == LOAD_PRINT_TYPES) mView.showError(error);
        else if(mCurrentRunningCommand == LOAD_PRINTERS) mView.showPrintersError(error);
        else if(mCurrentRunningCommand == TEST_PRINT) mView.showPrinterTestError(error);
        else if(mCurrentRunningCommand == SAVE_SETTINGS) mView.showPrinterSettingsSaveError(error);
        else mView.showError(error);

        mLastCachedError = -1;
        mCurrentRunningCommand = -1;
    }

    private void handleResult(UIPrinterContainer result){
        if(result == null) return;
        // The result is cached with the command still set, so the replay in resume takes the same
        // branch.
        if(!mIsViewActive){
            mLastCachedResult = result;
            return;
        }

        if(mCurrentRunningCommand == LOAD_PRINTER_SETTINGS){
            // If the settings list is null, a set isSharedPrintersForMobileNotEnabled flag shows a
            // notice instead. With neither, nothing is shown, but the command is still cleared.
            if(result.printerSettings != null){
                mPrinterSettings.clear();
                mPrinterSettings.addAll(result.printerSettings);
                mView.showPrinterSettings(mPrinterSettings);
            } else if(result.isSharedPrintersForMobileNotEnabled) mView.showSettingsNotEnabledMessage();
        } else if(mCurrentRunningCommand == LOAD_PRINT_TYPES){
            if(result.departments != null && result.categories != null){
                mDepartments.clear();
                mDepartments.addAll(result.departments);
                mCategories.clear();
                mCategories.addAll(result.categories);
                mView.showPrintTypes(mDepartments, mCategories);
            }
        } else if(mCurrentRunningCommand == LOAD_PRINTERS){
            if(result.printers != null){
                mPrinters.clear();
                mPrinters.addAll(result.printers);
                mView.showPrinters(mPrinters);
            }
        } else if(mCurrentRunningCommand == TEST_PRINT) {
            // TEST_PRINT and SAVE_SETTINGS only report success; the contents of the result are not
            // read.
            mView.showPrinterTestPrintSuccess();
        }else if(mCurrentRunningCommand == SAVE_SETTINGS){
            mView.showPrinterSettingsSaveSuccess();
        }

        mCurrentRunningCommand = -1;
        mLastCachedResult = null;
    }

    private ArrayList<InfoPrinterSettings> getModifiedSettings(){
        return mPrinterSettings;
    }

}

/*
 * Lets the user view and edit the printer settings of the current terminal, switching between
 * three panels inside one activity: the settings list, a list of print types (departments and
 * categories) and a list of printers. The activity is the view for PrinterSettingPresenter. Clicks
 * from the three RecyclerViews, the floating button and the save button go to the presenter, which
 * calls back the show and on methods here to fill adapters, show progress, errors or option
 * dialogs. Every dialog reports through the single mDialogCallback, which routes on the request
 * code and on the "type", "action_type" and "position" extras of the returned bundle. Back presses
 * step through the panels towards the settings list and leave the screen only from there.
 */
package com.lorletor.waiter.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lorletor.waiter.DialogCallback;
import com.lorletor.waiter.R;
import com.lorletor.waiter.RecyclerViewItemClickListener;
import com.lorletor.waiter.constants.RequestCodes;
import com.lorletor.waiter.db_models.InfoPrinter;
import com.lorletor.waiter.db_models.InfoPrinterSettings;
import com.lorletor.waiter.presenter.PrinterSettingPresenter;
import com.lorletor.waiter.ui.adapter.PrintTypesAdapter;
import com.lorletor.waiter.ui.adapter.PrinterAdapter;
import com.lorletor.waiter.ui.adapter.PrinterSettingsAdapter;
import com.lorletor.waiter.ui.dialog.ErrorDialog;
import com.lorletor.waiter.ui.dialog.FiscalPrinterPasswordDialog;
import com.lorletor.waiter.ui.dialog.OkCancelDialog;
import com.lorletor.waiter.ui.dialog.OptionSelectDialog;
import com.lorletor.waiter.ui.dialog.ProgressBarDialog;
import com.lorletor.waiter.ui_models.UICategory;
import com.lorletor.waiter.ui_models.UIDepartment;
import com.lorletor.waiter.ui_models.UIItem;
import com.lorletor.waiter.utils.ErrorMessageUtils;
import com.lorletor.waiter.utils.LogManager;
import com.lorletor.waiter.view_interactor.PrinterSettingsView;

import java.util.ArrayList;

/**
 * Implements both the presenter's view contract and the adapters' click listener; each of the
 * three adapters is built with this activity as its listener and tells rows apart with the type
 * argument of onRecyclerViewItemClick.
 */
public class PrinterSettingsActivity extends BaseActivity implements PrinterSettingsView,
        RecyclerViewItemClickListener {

    private static final String TAG = PrinterSettingsActivity.class.getSimpleName();

    /**
     * Written as the "type" extra of the OkCancelDialog bundle, so the callback knows whether a
     * retry should reload the settings or the printers.
     */
    private static final int PRINTER_SETTING = 0;
    private static final int PRINTERS = 1;

    private PrinterSettingsAdapter mPrinterSettingsAdapter;
    private PrinterSettingPresenter mPresenter;
    private PrintTypesAdapter mPrintTypesAdapter;
    private PrinterAdapter mPrinterAdapter;
    private OkCancelDialog mOkCancelDialog;
    private ProgressBarDialog mProgressBarDialog;
    private ErrorDialog mErrorDialog;
    private OptionSelectDialog mOptionSelectDialog;
    private FiscalPrinterPasswordDialog mFiscalPrinterPasswordDialog;
    private RecyclerView mSettingRecyclerView;
    private RecyclerView mPrintTypesRecyclerView;
    private RecyclerView mPrinterRecyclerView;
    private FloatingActionButton mFab;
    private View mSettingsView;
    private View mPrintTypesView;
    private View mPrintersView;
    private View mSaveBtn;

    /**
     * Assigned once in onCreate and passed unchanged to showProgressDialog for every test-print
     * progress or error.
     */
    private String mTestPrintSuccessMessage;
    private String mSavePrinterSettingsSuccessMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initViews must run before setPrinterSettingsVisibility, which uses mSettingsView and
        // mFab, and the presenter is created only after the views exist, so its first callbacks
        // find the adapters' RecyclerViews ready.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_printer_settings);
        getWindow().setBackgroundDrawableResource(R.drawable.bg_white);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar()!= null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        initViews();
        // The settings panel is shown first; the starting visibility of the other two panels comes
        // from the layout.
        setPrinterSettingsVisibility(true);
        mTestPrintSuccessMessage = "";
        mSavePrinterSettingsSuccessMessage = getString(R.string.printer_settings_save_success);

        mPresenter = new PrinterSettingPresenter(getRepositoryFactory(), this);
        // Starts the flow; the result comes back through showPrinterSettings,
        // showPrinterSettingsError or showSettingsNotEnabledMessage.
        mPresenter.loadPrinterSettings(getTerminalId());
    }

    @Override
    public void onResume() {
        super.onResume();
        mPresenter.resume();
        checkServiceState();      
    }

    @Override
    public void onPause() {
        super.onPause();
        mPresenter.pause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Open dialogs are dismissed when the activity is destroyed so that no dialog window
        // outlives it.
        mPresenter.destroy();
        dismissAnyOpenDialogs();
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called; returnBack decides whether to switch panels or leave
        // the screen.
        returnBack();
    }

    @Override
    public void showLoading(boolean show) {
        // Only logs; progress for each request is shown by the more specific loading methods
        // below.
        LogManager.print(TAG, "showLoading");
    }

    @Override
    public void showError(int errorCode) {
        LogManager.print(TAG, "showError -> " + errorCode);
    }

    @Override
    public void showPrintTypes(ArrayList<UIDepartment> departments, ArrayList<UICategory> categories) {
        showLoading(false);
        LogManager.print(TAG, "showPrintTypes");
        setPrintTypesAdapter(departments, categories);
    }

    @Override
    public void showPrinterSettingsLoading(boolean show) {
        LogManager.print(TAG, "showPrinterSettingsLoading");
        // One ProgressBarDialog, created on first use, is shared by the settings load and the
        // printers load, so whichever finishes first dismisses it for both.
        if (mProgressBarDialog == null){
            mProgressBarDialog = new ProgressBarDialog(this);
        }
        if (show){
            mProgressBarDialog.show();
        }else{
            mProgressBarDialog.dismiss();
        }
    }

    @Override
    public void showPrinterSettingsError(int errorCode) {
        // Progress is hidden before the retry prompt appears; OK reloads the settings and Cancel
        // asks the presenter to exit, as handled under OK_CANCEL_DIALOG in mDialogCallback.
        showPrinterSettingsLoading(false);
        LogManager.print(TAG, "showPrinterSettingsError -> " + errorCode);
        if (mOkCancelDialog == null){
            mOkCancelDialog = new OkCancelDialog(this, mDialogCallback);
        }
        Bundle bundle = new Bundle();
        bundle.putInt("type", PRINTER_SETTING);
        mOkCancelDialog.setValues(
                ErrorMessageUtils.getAppErrorCodeDescription(this, errorCode),
                bundle
        );
        mOkCancelDialog.show();
    }

    @Override
    public void showPrinterSettings(ArrayList<InfoPrinterSettings> settingsList) {
        showPrinterSettingsLoading(false);
        LogManager.print(TAG, "showPrinterSettings -> " + settingsList.size());
        setPrinterSettingsAdapter(settingsList);
    }

    @Override
    public void showPrintersLoading(boolean show) {
        LogManager.print(TAG, "showPrintersLoading");
        if (mProgressBarDialog == null){
            mProgressBarDialog = new ProgressBarDialog(this);
        }
        if (show){
            mProgressBarDialog.show();
        }else{
            mProgressBarDialog.dismiss();
        }
    }

    @Override
    public void showPrintersError(int errorCode) {
        // Same flow as the settings error, but tagged PRINTERS: OK reloads the printer list and
        // Cancel only closes the dialog.
        showPrintersLoading(false);
        LogManager.print(TAG, "showPrintersError -> " + errorCode);
        if (mOkCancelDialog == null){
            mOkCancelDialog = new OkCancelDialog(this, mDialogCallback);
        }
        Bundle bundle = new Bundle();
        bundle.putInt("type", PRINTERS);
        mOkCancelDialog.setValues(
                ErrorMessageUtils.getAppErrorCodeDescription(this, errorCode),
                bundle
        );
        mOkCancelDialog.show();
    }

    @Override
    public void showPrinters(ArrayList<InfoPrinter> printers) {
        showPrintersLoading(false);
        LogManager.print(TAG, "showPrinters");
        setPrinterAdapter(printers);
    }

    @Override
    public void showPrinterTestLoading(boolean show) {
        LogManager.print(TAG, "showPrinterTestLoading");
        // Test-print progress and errors both go through the inherited showProgressDialog; loading
        // passes false and -1, while showPrinterTestError passes true, true and the error code.
        showProgressDialog(this, mDialogCallback, mTestPrintSuccessMessage, show, false, -1);
    }

    @Override
    public void showPrinterTestError(int errorCode) {
        LogManager.print(TAG, "showPrinterTestError -> " + errorCode);
        showProgressDialog(this, mDialogCallback, mTestPrintSuccessMessage, true, true, errorCode);
    }

    @Override
    public void showPrinterTestPrintSuccess() {
        // Success only hides the progress through the loading path; no separate dialog is shown
        // here.
        showPrinterTestLoading(false);
        LogManager.print(TAG, "showPrinterSettings");
    }

    @Override
    public void showPrinterSettingsSaveLoading(boolean show) {
        LogManager.print(TAG, "showPrinterSettingsSaveLoading");
        showProgressDialog(this, mDialogCallback, mSavePrinterSettingsSuccessMessage, show, false, -1);        
    }

    @Override
    public void showPrinterSettingsSaveError(int errorCode) {
        LogManager.print(TAG, "showPrinterSettingsSaveError -> " + errorCode);
        showProgressDialog(this, mDialogCallback, mSavePrinterSettingsSuccessMessage, true, true, errorCode);
    }

    @Override
    public void showPrinterSettingsSaveSuccess() {
        // After hiding the save progress, the ErrorDialog is reused to show the success text; its
        // callback exits the screen when the returned bundle's "close" flag is true.
        showPrinterSettingsSaveLoading(false);
        LogManager.print(TAG, "showPrinterSettings");
        if (mErrorDialog == null){
            mErrorDialog = new ErrorDialog(this, mDialogCallback);
        }
        mErrorDialog.setValues(mSavePrinterSettingsSuccessMessage, true);
        mErrorDialog.show();
    }

    @Override
    public void showPrinterOutputSelectView(InfoPrinterSettings settings, int position) {
        LogManager.print(TAG, "showPrinterOutputSelectView");
        showPrinterOutputDialog(position);
    }

    @Override
    public void showPaperSizeSelectView(InfoPrinterSettings settings, int position) {
        LogManager.print(TAG, "showPaperSizeSelectView");
        showPaperSizeDialog(position);
    }

    @Override
    public void showPrinterSettingsOptions(InfoPrinterSettings settings, int position) {
        LogManager.print(TAG, "showPrinterSettingsOptions");
        // The third option, changing the password, is offered only when the setting's model is not
        // 0.
        showPrinterSettingOptionDialog(position, settings.model != 0);
    }

    @Override
    public void showSettingsNotEnabledMessage() {
        // The settings-load progress is hidden first, since this message arrives in place of the
        // settings list.
        showPrinterSettingsLoading(false);
        LogManager.print(TAG, "showSettingsNotEnabledMessage");
        if (mErrorDialog == null){
            mErrorDialog = new ErrorDialog(this, mDialogCallback);
        }
        mErrorDialog.setValues(getString(R.string.printer_setting_alert_message), true);
        mErrorDialog.show();
    }

    @Override
    public void onPrinterSettingPrinterEdit(InfoPrinterSettings settings, int position) {
        LogManager.print(TAG, "onPrinterSettingPrinterEdit");
        setPrinterSettingsVisibility(false);
        setPrintTypesVisibility(false);
        setPrinterVisibility(true);
        mPresenter.loadPrinters();
    }

    @Override
    public void onPrintTypeSelection(UIDepartment department, UICategory category, int position) {
        LogManager.print(TAG, "onPrintTypeSelection isCategory");
        setPrinterSettingsVisibility(false);
        setPrintTypesVisibility(false);
        setPrinterVisibility(true);
        mPresenter.loadPrinters();
    }

    @Override
    public void onPrinterSettingsUpdate(ArrayList<InfoPrinterSettings> settingsList) {
        LogManager.print(TAG, "onPrinterSettingsUpdate");
        // Called by the presenter with the changed list, so the screen always returns to the
        // settings panel and refreshes it.
        setPrinterVisibility(false);
        setPrintTypesVisibility(false);
        setPrinterSettingsVisibility(true);
        showPrinterSettings(settingsList);
    }

    @Override
    public void exitView() {
        LogManager.print(TAG, "exitView");
        // Finishes with RESULT_OK and an intent that carries no extras.
        Intent returnView = new Intent();
        setResult(Activity.RESULT_OK, returnView);
        finish();
    }

    private void initViews(){
        mSettingsView = findViewById(R.id.printerSettingsView);
        mPrintTypesView = findViewById(R.id.printTypesView);
        mPrintersView = findViewById(R.id.printerView);
        mSettingRecyclerView = (RecyclerView) findViewById(R.id.printerSettingRecyclerView);
        mPrintTypesRecyclerView = (RecyclerView) findViewById(R.id.printTypesRecyclerView);
        mPrinterRecyclerView = (RecyclerView) findViewById(R.id.printerRecyclerView);
        mFab = (FloatingActionButton) findViewById(R.id.fab);
        // The floating button starts adding a setting: it shows the print types panel and asks for
        // its content, which arrives in showPrintTypes.
        mFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPrinterSettingsVisibility(false);
                setPrinterVisibility(false);
                setPrintTypesVisibility(true);
                mPresenter.loadPrintTypes();
            }
        });
        mSaveBtn = findViewById(R.id.doneBtn);
        mSaveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The user id comes from the launching intent's "access_user_id" extra;
                // getStringExtra yields null when the extra is absent.
                String userId = getIntent().getStringExtra("access_user_id");
                mPresenter.savePrinterSettings(getTerminalId(), userId);
            }
        });
    }

    private void setPrinterSettingsVisibility(boolean show){
        mSettingsView.setVisibility(show ? View.VISIBLE : View.GONE);
        // The floating button is tied to the settings panel, so it is visible only while that list
        // is shown.
        mFab.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void setPrintTypesVisibility(boolean show){
        mPrintTypesView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void setPrinterVisibility(boolean show){
        mPrintersView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void setPrinterSettingsAdapter(ArrayList<InfoPrinterSettings> settingsList){
        // The adapter, layout manager and divider are set up only on the first call; later calls
        // just replace the content, so repeated loads do not stack extra dividers.
        if (mPrinterSettingsAdapter == null){
            mPrinterSettingsAdapter = new PrinterSettingsAdapter(this, this);
            mSettingRecyclerView.setLayoutManager(new LinearLayoutManager(this));
            mSettingRecyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
            mSettingRecyclerView.setAdapter(mPrinterSettingsAdapter);
        }
        mPrinterSettingsAdapter.updateContent(settingsList);
    }

    private void setPrintTypesAdapter(ArrayList<UIDepartment> departments, ArrayList<UICategory> categories){
        // Same lazy setup as the settings adapter, so reloading print types keeps a single divider
        // decoration.
        if (mPrintTypesAdapter == null){
            mPrintTypesAdapter = new PrintTypesAdapter(this, this);
            mPrintTypesRecyclerView.setLayoutManager(new LinearLayoutManager(this));
            mPrintTypesRecyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
            mPrintTypesRecyclerView.setAdapter(mPrintTypesAdapter);
        }
        mPrintTypesAdapter.updateContent(departments, categories);
    }

    private void setPrinterAdapter(ArrayList<InfoPrinter> printers){
        // Same lazy setup as the other two adapters; each printers load only refreshes the
        // content.
        if (mPrinterAdapter == null){
            mPrinterAdapter = new PrinterAdapter(this, this);
            mPrinterRecyclerView.setLayoutManager(new LinearLayoutManager(this));
            mPrinterRecyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
            mPrinterRecyclerView.setAdapter(mPrinterAdapter);
        }
        mPrinterAdapter.updateContent(printers);
    }

    /**
     * Panels are checked in a fixed order. For example, with the printer list shown after a
     * print-type choice, isInEditMode is false, so back returns to the print types; after editing
     * a row's printer it is true, so the presenter's position is cleared and the settings list
     * returns.
     */
    private void returnBack(){
        if (mSettingsView.getVisibility() == View.VISIBLE){
            mPresenter.exitView();
        }else if (mPrintTypesView.getVisibility() == View.VISIBLE){
            setPrintTypesVisibility(false);
            setPrinterVisibility(false);
            setPrinterSettingsVisibility(true);
        }else if (mPrintersView.getVisibility() == View.VISIBLE){
            if (mPresenter.isInEditMode()) {
                mPresenter.clearPosition();
                setPrinterVisibility(false);
                setPrintTypesVisibility(false);
                setPrinterSettingsVisibility(true);
            }else{
                setPrinterVisibility(false);
                setPrinterSettingsVisibility(false);
                setPrintTypesVisibility(true);
            }
        }
    }

    private void showPaperSizeDialog(int position){
        // Each item's type holds the value the dialog reports back as "action_type", and position
        // is the settings row the choice belongs to.
        ArrayList<UIItem> paperSizes = new ArrayList<>();
        UIItem item58mm = new UIItem();
        item58mm.title = "58";
        item58mm.type = 58;

        UIItem item80mm = new UIItem();
        item80mm.title = "80";
        item80mm.type = 80;

        paperSizes.add(item58mm);
        paperSizes.add(item80mm);

        if (mOptionSelectDialog == null){
            mOptionSelectDialog = new OptionSelectDialog(this, mDialogCallback);
        }
        String title = getString(R.string.select_paper_size);
        // dialog type 0: paper size
        mOptionSelectDialog.setValues(
                0,
                title,
                paperSizes,
                position
        );
        mOptionSelectDialog.show();
    }

    private void showPrinterOutputDialog(int position){
        // The types 1 and 2 are returned as "action_type" and passed as the output to
        // setPrinterSettingOutput.
        ArrayList<UIItem> printerOutputs = new ArrayList<>();
        UIItem item = new UIItem();
        item.title = getString(R.string.personal);
        item.type = 1;

        UIItem item2 = new UIItem();
        item2.title = getString(R.string.mobile);
        item2.type = 2;

        printerOutputs.add(item);
        printerOutputs.add(item2);

        if (mOptionSelectDialog == null){
            mOptionSelectDialog = new OptionSelectDialog(this, mDialogCallback);
        }
        String title = getString(R.string.select_printer_output);
        // dialog type 1: printer output
        mOptionSelectDialog.setValues(
                1,
                title,
                printerOutputs,
                position
        );
        mOptionSelectDialog.show();
    }

    private void showPrinterSettingOptionDialog(int position, boolean showChangePass){
        // The item types are the option codes read in the callback: 0 runs a test print, 1 deletes
        // the setting and 2 opens the password dialog.
        ArrayList<UIItem> printerOptionSettings = new ArrayList<>();
        UIItem item = new UIItem();
        item.title = getString(R.string.test_print);
        item.type = 0;

        UIItem item2 = new UIItem();
        item2.title = getString(R.string.delete_printer_setting);
        item2.type = 1;

        printerOptionSettings.add(item);
        printerOptionSettings.add(item2);

        if (showChangePass){
            UIItem item3 = new UIItem();
            item3.title = getString(R.string.change_factory_password);
            item3.type = 2;
            printerOptionSettings.add(item3);
        }

        // One OptionSelectDialog is shared by all three option lists; setValues with the dialog
        // type is what tells the callback which list a choice came from.
        if (mOptionSelectDialog == null){
            mOptionSelectDialog = new OptionSelectDialog(this, mDialogCallback);
        }
        String title = getString(R.string.select);
        // dialog type 2: printer setting options
        mOptionSelectDialog.setValues(
                2,
                title,
                printerOptionSettings,
                position
        );
        mOptionSelectDialog.show();
    }

    private void showPasswordDialog(int position){
        if (mFiscalPrinterPasswordDialog == null){
            mFiscalPrinterPasswordDialog = new FiscalPrinterPasswordDialog(
                    this, mDialogCallback
            );
        }
        // The row position travels with the dialog and returns with the password under
        // FISCAL_PRINTER_DIALOG.
        mFiscalPrinterPasswordDialog.setValues(position);
        mFiscalPrinterPasswordDialog.show();
    }

    /**
     * Assigned when the activity object is constructed, so it is already set when any dialog is
     * first built with it.
     */
    private DialogCallback mDialogCallback = new DialogCallback() {
        @Override
        public void onDialogCallback(int requestCode, Bundle args) {
            // 2019: option select, 2009: error, 2016: ok/cancel, 2020: fiscal printer password
            if (requestCode == RequestCodes.OPTION_SELECT_DIALOG){
                // The "type" here is the dialog type given to setValues, not a row type: 0 is
                // paper size, 1 is printer output, 2 is the row options list.
                int type = args.getInt("type");
                if (type == 0){
                    int paperSize = args.getInt("action_type");
                    int position = args.getInt("position");
                    mPresenter.setPrinterSettingPaperSize(position, paperSize);
                }else if (type == 1){
                    int printerOutput = args.getInt("action_type");
                    int position = args.getInt("position");
                    mPresenter.setPrinterSettingOutput(position, printerOutput, getTerminalId());
                }else if (type == 2){
                    int option = args.getInt("action_type");
                    int position = args.getInt("position");
                    // An option outside 0 to 2 is ignored.
                    if (option == 1){
                        mPresenter.deletePrinterSetting(position);
                    }else if (option == 0){
                        mPresenter.testPrint(getTerminalId(), position);
                    }else if (option == 2){
                        showPasswordDialog(position);
                    }
                }
            }else if (requestCode == RequestCodes.ERROR_DIALOG){
                // Only the ErrorDialog reports here; a false "close" flag leaves the screen open.
                boolean close = args.getBoolean("close");
                if (close){
                    exitView();
                }
            }else if (requestCode == RequestCodes.OK_CANCEL_DIALOG){
                int type = args.getInt("type");
                boolean ok = args.getBoolean("ok");
                // For the PRINTERS tag only OK has an effect; Cancel leaves the current panel as
                // it is.
                if (type == PRINTER_SETTING){
                    if (ok){
                        mPresenter.loadPrinterSettings(getTerminalId());
                    }else{
                        mPresenter.exitView();
                    }
                }else if (type == PRINTERS){
                    if (ok){
                        mPresenter.loadPrinters();
                    }
                }
            }else if (requestCode == RequestCodes.FISCAL_PRINTER_DIALOG){
                // A null bundle is ignored, so no password is stored in that case.
                if (args != null) {
                    String password = args.getString("password");
                    int position = args.getInt("position");
                    mPresenter.setFiscalPrinterPassword(position, password);
                }
            }
        }
    };

    private void dismissAnyOpenDialogs(){
        // Each dialog is dismissed and released only if it is showing; one that is hidden keeps
        // its reference.
        if (mOkCancelDialog != null && mOkCancelDialog.isShowing()){
            mOkCancelDialog.dismiss();
            mOkCancelDialog = null;
        }
        if (mProgressBarDialog != null && mProgressBarDialog.isShowing()){
            mProgressBarDialog.dismiss();
            mProgressBarDialog = null;
        }
        if (mErrorDialog != null && mErrorDialog.isShowing()){
            mErrorDialog.dismiss();
            mErrorDialog = null;
        }
        if (mOptionSelectDialog != null && mOptionSelectDialog.isShowing()){
            mOptionSelectDialog.dismiss();
            mOptionSelectDialog = null;
        }
        if (mFiscalPrinterPasswordDialog != null && mFiscalPrinterPasswordDialog.isShowing()){
            mFiscalPrinterPasswordDialog.dismiss();
            mFiscalPrinterPasswordDialog = null;
        }
    }

    @Override
    public void onRecyclerViewItemClick(View view, int position, int type, Bundle bundle) {
        LogManager.print(TAG, "onRecyclerViewItemClick position -> " + position);
        LogManager.print(TAG, "onRecyclerViewItemClick type -> " + type);
        // Bundle.getInt returns 0 for a missing key, so bundleType is -1 only when no bundle came
        // with the click.
        int bundleType = -1;
        if (bundle != null) {
            bundleType = bundle.getInt("type");
        }
        // 0: printer settings, 1: print types, 2: printers
        if (type == 0){
            int action = -1;
            if (bundle != null){
                action = bundle.getInt("action_type");
            }
            mPresenter.handlePrinterSettingsSelection(position, action);
        }else if (type == 1){
            boolean isCategory = false;
            if (bundle != null) {
                isCategory = bundle.getBoolean("is_category");
            }
            // The print-type selection also gets the bundle's "type" and whether the clicked row
            // is a category, which is false when no bundle is present.
            mPresenter.handlePrintTypeSelection(position, bundleType, isCategory, getTerminalId());
        }else if (type == 2){
            mPresenter.handlePrinterSelection(position);
        }
    }
}

/*
 * Shows one row per printer setting, with its print type label, printer name, output icon and
 * paper size, all in a single row layout. Type labels come from the setting's type code and
 * titles. Rows whose id is null get a gray background instead of a transparent one. Taps on the
 * name, icon or size each report their own action code in a Bundle under "action_type". A tap
 * anywhere else on the row reports OPTION_SELECT, and every tap goes through the shared listener
 * with the row position.
 */
package com.lorletor.waiter.ui.adapter;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lorletor.waiter.R;
import com.lorletor.waiter.RecyclerViewItemClickListener;
import com.lorletor.waiter.db_models.InfoPrinterSettings;

import java.util.ArrayList;

public class PrinterSettingsAdapter extends RecyclerView.Adapter<PrinterSettingsAdapter.PrinterSettingVH> {

    /**
     * Action codes sent under "action_type". They are public, so code outside this adapter can
     * refer to them.
     */
    public static final int PRINTER_STATUS = 0;
    public static final int PAPER_SIZE_SELECT = 1;
    public static final int PRINTER_SELECT = 2;
    public static final int OPTION_SELECT = 3;

    /**
     * Values of the setting's type read by getPrinterType. They share numbers with the action
     * codes above but form a separate set.
     */
    private static final int BILL_PRINT = 0;
    private static final int DEP_OR_CATEGORY = 1;
    private static final int ALL_DEPARTMENTS = 2;
    private static final int ACCUMULATION = 3;

    private ArrayList<InfoPrinterSettings> mItems;
    private RecyclerViewItemClickListener mListener;
    private String mAllDepartmentsStr;
    private String mBillPrintStr;
    private String mAccumulationStr;

    public PrinterSettingsAdapter(Context context, RecyclerViewItemClickListener listener) {
        mItems = new ArrayList<>();
        mListener = listener;

        mAllDepartmentsStr = context.getString(R.string.all_department);
        mBillPrintStr = context.getString(R.string.bill_print);
        mAccumulationStr = context.getString(R.string.accumulation);
    }

    public void updateContent(ArrayList<InfoPrinterSettings> settingItems) {
        mItems.clear();
        mItems.addAll(settingItems);

        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public PrinterSettingVH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_printer_setting, parent, false);
        return new PrinterSettingVH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull PrinterSettingVH holder, int position) {
        bindValuesToView(holder, position);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    private void bindValuesToView(@NonNull PrinterSettingVH holder, int position) {
        InfoPrinterSettings setting = mItems.get(position);
        holder.setListener(mListener, position);
        holder.mPrintType.setText(getPrinterType(setting));
        holder.mPrinterName.setText(setting.printerName);
        holder.mPrintOutput.setImageResource(getOutputType(setting));
        // Converted with String.valueOf so setText always receives text.
        holder.mPaperSize.setText(String.valueOf(setting.size));

        // The background is set in both branches because recycled rows keep the background of the
        // setting they showed before.
        if (setting.id == null) {
            holder.itemView.setBackgroundResource(R.drawable.row_selector_gray);
        } else {
            holder.itemView.setBackgroundResource(R.drawable.row_selector_transparent);
        }
    }

    @DrawableRes
    private int getOutputType(InfoPrinterSettings setting) {
        // The mobile icon needs both conditions: setting type 2 and a terminal id that
        // TextUtils.isEmpty does not treat as empty, so null counts as empty. Anything else gets
        // the share icon.
        if (setting.settingType == 2 && !TextUtils.isEmpty(setting.terminalId)) {
            return R.drawable.vector_ic_mobile;
        }
        return R.drawable.vector_ic_share;
    }

    private String getPrinterType(InfoPrinterSettings setting) {
        if (setting.type == BILL_PRINT) { // for bill print
            return mBillPrintStr;
        } else if (setting.type == ALL_DEPARTMENTS) {
            return mAllDepartmentsStr;
        } else if (setting.type == DEP_OR_CATEGORY) { // for category and department print
            // The category title wins when both ids are set. If both are null the method falls
            // through to the checks below and returns "".
            if (setting.courseCategoryId != null) {
                return setting.categoryTitle;
            } else if (setting.departmentId != null) {
                return setting.departmentTitle;
            }
        }

        // Type 3 matches none of the branches above, so it always reaches this check.
        if (setting.type == ACCUMULATION) {
            return  mAccumulationStr;
        }

        // Any other type code shows an empty label.
        return "";
    }

    class PrinterSettingVH extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        private TextView mPrintType;
        private TextView mPrinterName;
        private ImageView mPrintOutput;
        private TextView mPaperSize;
        private RecyclerViewItemClickListener mListener;
        private int mPosition;
        private Bundle mBundle;

        PrinterSettingVH(View v) {
            super(v);
            mPrintType = v.findViewById(R.id.printType);
            mPrinterName = v.findViewById(R.id.printerName);
            mPrintOutput = v.findViewById(R.id.printOutput);
            mPaperSize = v.findViewById(R.id.printSize);
            // The child views get their own listeners, so a tap on one of them reaches onClick
            // with that child's view, and onClick tells them apart by id.
            mPrintOutput.setOnClickListener(this);
            mPaperSize.setOnClickListener(this);
            mPrinterName.setOnClickListener(this);
            v.setOnClickListener(this);
        }

        public void setListener(RecyclerViewItemClickListener listener, int position) {
            mListener = listener;
            mPosition = position;
        }

        @Override
        public void onClick(View v) {
            if (mListener != null) {
                if (mBundle == null) {
                    mBundle = new Bundle();
                }

                int mActionType;
                // Example: a tap on the printer name sends 2, on the icon 0, on the size 1 and
                // anywhere else on the row 3.
                if (v.getId() == mPrinterName.getId()) {
                    mActionType = PRINTER_SELECT;
                } else if (v.getId() == mPrintOutput.getId()) {
                    mActionType = PRINTER_STATUS;
                } else if (v.getId() == mPaperSize.getId()) {
                    mActionType = PAPER_SIZE_SELECT;
                } else {
                    mActionType = OPTION_SELECT;
                }
                mBundle.putInt("action_type", mActionType);
                // The third argument is 0 for every tap in this adapter. The holder's Bundle is
                // reused, and "action_type" is overwritten on each click.
                mListener.onRecyclerViewItemClick(v, mPosition, 0, mBundle);
            }
        }
    }
}

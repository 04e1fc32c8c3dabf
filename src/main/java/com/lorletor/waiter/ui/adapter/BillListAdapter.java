/*
 * Binds bills to rows that show the bill number, a hall and table line, the opening time, a
 * description or guest count, a colored marker and an optional sum. The constructor reads the
 * display strings and the month short titles from resources once. updateContent swaps in a new
 * list and the sum-visibility flag, then redraws all rows. Binding reuses one StringBuilder for
 * the hall and table text, maps the bill's numeric color to a background drawable, and stores the
 * row position in the holder so that a row tap reports it to the listener.
 */
package com.lorletor.waiter.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorletor.waiter.R;
import com.lorletor.waiter.RecyclerViewItemClickListener;
import com.lorletor.waiter.ui_models.UIBill;
import com.lorletor.waiter.utils.StringUtils;

import java.util.ArrayList;

public class BillListAdapter extends RecyclerView.Adapter<BillListAdapter.BillListVH> {

    private RecyclerViewItemClickListener mListener;
    private ArrayList<UIBill> mItems;
    /**
     * Shared by every bind to build the hall and table text, so it has to be emptied at the start
     * of each bind.
     */
    private StringBuilder mStringBuilder;
    private StringUtils mStringUtils;
    private String[] mMonthShortTitles;
    private final String mHallString;
    private final String mBillString;

    private final String mGuest1String;
    private final String mGuest2OrMoreString;
    private final String mGuest5OrMoreString;

    /**
     * Applies to every row: true shows the sum, and false hides it with GONE so it takes no space.
     */
    private boolean mShowBillSum;

    public BillListAdapter(Context context, RecyclerViewItemClickListener listener) {
        mListener = listener;
        mItems = new ArrayList<>();
        mStringBuilder = new StringBuilder();
        mStringUtils = new StringUtils();
        mHallString = context.getString(R.string.hall);
        mBillString = context.getString(R.string.bill_number_placeholder);
        mGuest1String = context.getString(R.string.one_guest);
        mGuest2OrMoreString = context.getString(R.string.two_guests);
        mGuest5OrMoreString = context.getString(R.string.five_or_more_guests);
        mMonthShortTitles = context.getResources().getStringArray(R.array.month_short);
    }

    public void updateContent(ArrayList<UIBill> bills, boolean showBillSum) {
        mItems.clear();
        mItems.addAll(bills);
        mShowBillSum = showBillSum;

        notifyDataSetChanged();
    }

    @Override
    public BillListAdapter.BillListVH onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.row_bill, parent, false);
        return new BillListVH(view);
    }

    @Override
    public void onBindViewHolder(BillListAdapter.BillListVH holder, int position) {
        BillListVH billVH = holder;
        bindValuesToView(billVH, position);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    private void bindValuesToView(BillListVH holder, int position) {
        UIBill bill = mItems.get(position);
        mStringBuilder.setLength(0);

        // Example: an empty hall title with table "7" gives the fallback hall string followed by
        // ", 7". A hall with no table gives just the hall title, and neither gives empty text.
        boolean hasHall = !TextUtils.isEmpty(bill.hallTitle);
        boolean hasTable = !TextUtils.isEmpty(bill.tableNumber);
        if (!hasHall && !hasTable) {
            mStringBuilder.setLength(0);
        }
        else {
            String hallTitle = (hasHall ? bill.hallTitle : mHallString);
            mStringBuilder.append(hallTitle).append(hasTable ? ", " + bill.tableNumber : "");
        }

        holder.setListener(mListener, position);

        int color = getColor(bill.color);
        setRowBgColor(color, holder.mBillColorView);

        // The bill number replaces every @ in the placeholder string.
        holder.mBillNumber.setText(mBillString.replace("@", bill.billNumber));
        holder.mTableNumber.setText(mStringBuilder.toString());
        holder.mOpenDate.setText(convertDate(bill.openDate));
        // A non-empty description wins; otherwise the guest count text is shown.
        holder.mDescription.setText(TextUtils.isEmpty(bill.description) ? getGuestCount(bill.peopleCount) : bill.description);
        holder.mBillSum.setText(mStringUtils.getFormattedString(bill.sumAmount));
        holder.mBillSum.setVisibility(mShowBillSum ? View.VISIBLE : View.GONE);
    }

    /**
     * Builds the count followed by a word form chosen by size. A count of 0 is shown as 1, and 1
     * uses the single form. Any other value below 5 uses the two-or-more form, and 5 and up uses
     * the five-or-more form. For example, 3 gives "3 " plus the two-or-more string.
     */
    private String getGuestCount(int peopleCount) {
        if (peopleCount == 0) {
            peopleCount = 1;
        }
        if (peopleCount == 1) {
            return String.valueOf(peopleCount) + " " + mGuest1String;
        }
        if (peopleCount < 5) {
            return String.valueOf(peopleCount) + " " + mGuest2OrMoreString;
        }

        return String.valueOf(peopleCount) + " " + mGuest5OrMoreString;
    }

    /**
     * Only the listed colors set a colored background. Any other color clears the background so a
     * recycled view does not keep the previous row's drawable.
     */
    private void setRowBgColor(int color, View rowView) {
        // The color comes from getColor, so its alpha byte is always 0xFF and a case matches only
        // that exact opaque value.
        switch (color) {
            case Color.BLUE:
                rowView.setBackgroundResource(R.drawable.bill_bg_magenta);
                break;
            case Color.WHITE:
                rowView.setBackgroundResource(R.drawable.bill_bg_gray);
                break;
            case Color.YELLOW:
                rowView.setBackgroundResource(R.drawable.bill_bg_yellow);
                break;
            case -16744448:
                rowView.setBackgroundResource(R.drawable.bill_bg_green);
                break;
            case Color.RED:
                rowView.setBackgroundResource(R.drawable.bill_bg_red);
                break;
            case -1146130:
                rowView.setBackgroundResource(R.drawable.bill_bg_purple);
                break;
            case -23296:
                rowView.setBackgroundResource(R.drawable.bill_bg_orange);
                break;
            default:
                rowView.setBackgroundResource(0);
                break;
        }
    }

    /**
     * Returns the characters at indexes 11 to 15, for example the HH:mm part of a "yyyy-MM-dd
     * HH:mm..." string; null or empty gives "". A non-empty string needs at least 16 characters
     * and digits at indexes 5–6 and 8–9, or substring or parseInt throws.
     */
    private String convertDate(String date) {
        if (TextUtils.isEmpty(date)) {
            return "";
        }
        int month = Integer.parseInt(date.substring(5, 7));
        int day = Integer.parseInt(date.substring(8, 10));
        String time = date.substring(11, 16);

        return time;
    }

    /**
     * Indexes the array directly, so month must lie within the array's bounds.
     */
    private String getMonthTitle(int month) {
        return mMonthShortTitles[month];
    }

    /**
     * Keeps only the low 24 bits as red, green and blue, and makes the result fully opaque. For
     * example, 0xFF0000 becomes Color.RED, and any higher bits of the long are dropped.
     */
    private int getColor(long color) {
        return Color.rgb((int) ((color >> 16) & 0xFF),
                (int) ((color >> 8) & 0xFF),
                (int) ((color >> 0) & 0xFF));
     }

    /**
     * Holds the row's views, looked up once per inflated row, plus the listener and position from
     * the latest bind; a tap anywhere on the row calls the listener with extra value 0.
     */
    public static final class BillListVH extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView mBillNumber;
        private TextView mTableNumber;
        private TextView mOpenDate;
        private TextView mDescription;
        private TextView mBillSum;
        private ImageView mBillColorView;

        private RecyclerViewItemClickListener mListener;
        private int mPosition;

        public BillListVH(View view) {
            super(view);
            mBillNumber = (TextView) view.findViewById(R.id.billNumber);
            mTableNumber = (TextView) view.findViewById(R.id.tableNumber);
            mDescription = (TextView) view.findViewById(R.id.description);
            mOpenDate = (TextView) view.findViewById(R.id.openDate);
            mBillSum = (TextView) view.findViewById(R.id.billSum);
            mBillColorView = (ImageView) view.findViewById(R.id.billColorView);
            view.setOnClickListener(this);
        }

        public void setListener(RecyclerViewItemClickListener listener, int position) {
            mListener = listener;
            mPosition = position;
        }

        @Override
        public void onClick(View view) {
            if (mListener != null) {
                mListener.onRecyclerViewItemClick(view, mPosition, 0, null);
            }
        }
    }
}

/*
 * Lists slips, each showing a course name, table name, ready time and status label, plus a
 * countdown with a progress bar for a short time after a request. updateContent replaces the items
 * and redraws. Every bind marks the shown slip as read through NotificationUtils and starts or
 * stops the row's countdown, and recycling a row stops its timer. Row clicks send the clicked slip
 * to the Callback, and getItemViewType reports ROW for every position.
 */
package com.lorletor.waiter.ui.adapter;

import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lorletor.waiter.R;
import com.lorletor.waiter.ui_models.UISlip;
import com.lorletor.waiter.utils.NotificationUtils;

import java.util.ArrayList;
import java.util.List;

public class SlipAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Used while binding, to mark each shown slip as read.
     */
    private final NotificationUtils mNotificationUtils;
    private List<UISlip> mItems;
    private Callback mCallback;
    private static final int SCAN_BTN = 1;
    private static final int ROW = 2;
    /**
     * When true, slips with runner status 2 get no countdown; otherwise every slip gets one.
     */
    private final boolean mIsRunner;

    public SlipAdapter(Callback callback, NotificationUtils notificationUtils, boolean isRunner) {
        mItems = new ArrayList<>();
        this.mCallback = callback;
        this.mNotificationUtils = notificationUtils;
        mIsRunner = isRunner;
    }

    public void updateContent(List<UISlip> slips) {
        mItems.clear();
        mItems.addAll(slips);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == ROW) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_slip, parent, false);
            SlipVH vh = new SlipVH(v);
            // The position is read at click time, so a row that moved since binding still reports
            // the right slip; clicks with NO_POSITION are dropped.
            vh.itemView.setOnClickListener(view -> {
                int position = vh.getBindingAdapterPosition();
                if (mCallback != null && position != RecyclerView.NO_POSITION) {
                    mCallback.onSlipClicked(mItems.get(position));
                }
            });
            return vh;
        }
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_save_bill, parent, false);
        ScanBtnVH vh = new ScanBtnVH(v);
        // Scan button clicks carry no position and go straight to onScanBtnClicked.
        vh.scanBtn.setOnClickListener(view -> {
            if (mCallback != null) {
                mCallback.onScanBtnClicked();
            }
        });
        return vh;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        int viewType = getItemViewType(position);
        if (viewType == ROW) {
            setValues((SlipVH) holder, position);
        } else {
            setScanBtnView((ScanBtnVH) holder, position);
        }
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        if (holder instanceof SlipVH) {
            ((SlipVH) holder).stopTimer();
        }
    }

    private void setValues(SlipVH holder, int position) {
        // Every bind, including each rebind after a redraw, sends the read update for this slip
        // again.
        UISlip slip = mItems.get(position);
        // mark slip as read
        mNotificationUtils.updateReadStatus(true, slip.id);

        holder.courseName.setText(slip.courseName);
        holder.tableName.setText(slip.getTableName());
        String formatDate = formatDate(slip.courseReadyTime);
        holder.readyTime.setText(formatDate);
        holder.status.setText(getStatusName(slip.runnerStatus));
        // A runner sees no countdown for status 2; any other status, and every slip for a
        // non-runner, restarts the countdown from requestTimerStart.
        if (mIsRunner) {
            if (slip.runnerStatus == 2) {
                holder.stopTimer();
            } else {
                holder.startTimer(slip.requestTimerStart);
            }
        } else {
            holder.startTimer(slip.requestTimerStart);
        }
    }

    private void setScanBtnView(ScanBtnVH holder, int position) {
        holder.scanBtn.setText(R.string.title_activity_scan_qr_code);
    }

    private String formatDate(String date) {
        // Null or empty text gives an empty time.
        if (TextUtils.isEmpty(date)){
            return "";
        }

        // Keeps the five characters at indices 11 to 15; a non-empty string shorter than 16
        // characters throws StringIndexOutOfBoundsException.
        date = date.substring(11, 16);
        return date;
    }

    private String getStatusName(int status) {
        // Maps status 0, 1 and 2 to fixed labels; any other value gets the label for 0.
        if (status == 0) {
            return "Готово";
        } else if (status == 1) {
            return "Взял";
        } else if (status == 2) {
            return "Принял";
        }
        return "Готово";
    }

    @Override
    public int getItemViewType(int position) {
        return ROW;
    }

    public interface Callback {
        void onScanBtnClicked();
        void onSlipClicked(UISlip item);
    }

    private static class SlipVH extends RecyclerView.ViewHolder {
        private final TextView courseName;
        private final TextView tableName;
        private final TextView readyTime;
        private final TextView status;
        private final TextView statusTimer;
        private final ProgressBar statusProgress;
        /**
         * A holder has at most one timer, because startTimer cancels the previous one through
         * stopTimer first.
         */
        private CountDownTimer countDownTimer;

        public SlipVH(@NonNull View itemView) {
            super(itemView);
            courseName = itemView.findViewById(R.id.tvCourseName);
            tableName = itemView.findViewById(R.id.tvTable);
            readyTime = itemView.findViewById(R.id.tvTime);
            status = itemView.findViewById(R.id.tvStatus);
            statusTimer = itemView.findViewById(R.id.tvTimer);
            statusProgress = itemView.findViewById(R.id.pgTimerProgress);
        }

        /**
         * Cancels any running countdown and hides its text and progress bar; it also works when no
         * timer was ever started.
         */
        public void stopTimer() {
            if (countDownTimer != null) {
                countDownTimer.cancel();
            }
            statusTimer.setText("");
            statusTimer.setVisibility(View.GONE);
            statusProgress.setVisibility(View.GONE);
        }

        public void startTimer(long value) {
            stopTimer();

            // timeLeft holds the milliseconds elapsed since value; a request 2000 ms ago gives
            // 2000, so the countdown runs 6000 - 2000 = 4000 ms, and more than 6000 ms elapsed
            // hides the timer without starting one.
            long timeLeft = System.currentTimeMillis() - value;

            if (timeLeft > 6000) {
                statusTimer.setVisibility(View.GONE);
                statusProgress.setVisibility(View.GONE);
                return;
            }

            statusTimer.setVisibility(View.VISIBLE);
            statusProgress.setVisibility(View.VISIBLE);
            // Ticks every 1000 ms and shows whole seconds left, l / 1000, so 3500 ms left reads 3;
            // onFinish hides the text and progress bar again.
            countDownTimer = new CountDownTimer(6000 - timeLeft, 1000) {
                @Override
                public void onTick(long l) {
                    statusTimer.setText(String.valueOf(l / 1000));
                }

                @Override
                public void onFinish() {
                    statusTimer.setText("");
                    statusTimer.setVisibility(View.GONE);
                    statusProgress.setVisibility(View.GONE);
                }
            }.start();
        }
    }

    private static class ScanBtnVH extends RecyclerView.ViewHolder {
        private final Button scanBtn;

        public ScanBtnVH(@NonNull View itemView) {
            super(itemView);
            scanBtn = itemView.findViewById(R.id.saveBtn);
        }
    }
}

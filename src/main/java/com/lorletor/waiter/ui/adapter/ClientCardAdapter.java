/*
 * Shows client cards with a restaurant title, a discount value, an accumulation value shown only
 * when positive, and a background drawable that rotates by row position. The constructor picks a
 * card size from the screen width in dp. updateContent replaces the list and redraws every row.
 * Each bind stores the row position, so a tap on the card reports it to the listener.
 */
package com.lorletor.waiter.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorletor.waiter.R;
import com.lorletor.waiter.RecyclerViewItemClickListener;
import com.lorletor.waiter.ui_models.UICard;
import com.lorletor.waiter.utils.Utils;

import java.util.ArrayList;

public class ClientCardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private RecyclerViewItemClickListener mListener;
    private ArrayList<UICard> mItems;

    /**
     * Card size in pixels, chosen once in the constructor from the screen width.
     */
    private int WIDTH, HEIGHT;

    private static final float ASPECT_RATIO = 1.8f;

    public ClientCardAdapter(Context context, RecyclerViewItemClickListener listener) {
        mListener = listener;
        mItems = new ArrayList<>();

        // Screens narrower than 370 dp get a 300×166 dp card and others get 360×200 dp; both keep
        // roughly a 1.8 width-to-height ratio.
        if (Utils.pxToDp(Utils.getScreenWidth(context)) < 370) {
            WIDTH = Utils.dpToPx(300);
            HEIGHT = Utils.dpToPx(166);
        } else {
            WIDTH = Utils.dpToPx(360);
            HEIGHT = Utils.dpToPx(200);
        }
    }

    public void updateContent(ArrayList<UICard> cards) {
        mItems.clear();
        mItems.addAll(cards);
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.row_client_card_new, parent, false);
        return new ClientCardVH(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ClientCardVH cardVH = (ClientCardVH) holder;
        setValuesToBills(cardVH, position);
    }

    /**
     * Replaces the layout params only when the current width differs from WIDTH; a view that has
     * not been laid out yet has width 0, so it always gets new params.
     */
    private void initViewSize(ClientCardVH holder) {
        if (holder.itemView.getWidth() != WIDTH) {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(WIDTH, HEIGHT);
            holder.itemView.setLayoutParams(lp);
        }
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    private void setValuesToBills(ClientCardVH holder, int position) {
        UICard card = mItems.get(position);
        holder.setListener(mListener, position);

        int discount = card.discount;
        int accumulation = card.accumulationAccount;

        // Example: 10 gives "-10%" and 0 gives "0%". A negative value keeps its own minus sign, so
        // -5 gives "-5%".
        String discountString = (discount > 0 ? "-" : "") + String.valueOf(discount) + "%";
        // Accumulation always gets a plus sign; for example, 3 gives "+3%".
        String accumulationString = "+" + String.valueOf(accumulation) + "%";

        holder.mMiddleViewTitle.setText(R.string.accumulation);
        holder.mMiddleViewValue.setText(accumulationString);

        // Title and value are hidden together with GONE when accumulation is 0 or less. A recycled
        // holder makes them visible again on its next bind with a positive value.
        holder.mMiddleViewTitle.setVisibility(accumulation > 0 ? View.VISIBLE : View.GONE);
        holder.mMiddleViewValue.setVisibility(accumulation > 0 ? View.VISIBLE : View.GONE);

        holder.mMainViewValue.setText(discountString);

        int drawableId = getDrawableForPosition(position);
        holder.mBg.setBackgroundResource(drawableId);

        holder.mTitle.setText(card.restaurantTitle);
    }

    /**
     * Example: position 0 gives card_1, 4 gives card_5, and 5 wraps back to card_1; the final
     * return covers any result outside 1 to 5.
     */
    private int getDrawableForPosition(int position) {
        // cycles through the five card backgrounds
        int cardPosition = (position + 5) % 5 + 1;
        if (cardPosition == 1) {
            return R.drawable.card_1;
        } else if (cardPosition == 2) {
            return R.drawable.card_2;
        } else if (cardPosition == 3) {
            return R.drawable.card_3;
        } else if (cardPosition == 4) {
            return R.drawable.card_4;
        } else if (cardPosition == 5) {
            return R.drawable.card_5;
        }

        return R.drawable.card_1;
    }

    /**
     * Holds the views found once per inflated card, plus the listener and position from the latest
     * bind; a tap anywhere on the card reports extra value 0.
     */
    private static final class ClientCardVH extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView mTitle;
        private TextView mMiddleViewTitle;
        private TextView mMiddleViewValue;
        private TextView mBottomViewTitle;
        private TextView mMainViewValue;
        private TextView mMainViewTitle;

        private View mBg;

        private RecyclerViewItemClickListener mListener;
        private int mPosition;

        ClientCardVH(View itemView) {
            super(itemView);
            mTitle = (TextView) itemView.findViewById(R.id.title);
            mMiddleViewTitle = (TextView) itemView.findViewById(R.id.middleValueTitle);
            mMiddleViewValue = (TextView) itemView.findViewById(R.id.middleValue);
            mBottomViewTitle = (TextView) itemView.findViewById(R.id.bottomValueTitle);
            mMainViewValue = (TextView) itemView.findViewById(R.id.mainValue);
            mMainViewTitle = (TextView) itemView.findViewById(R.id.mainValueTitle);
            // The view with id root is the one that receives the rotating background drawable.
            mBg = itemView.findViewById(R.id.root);

            itemView.setOnClickListener(this);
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

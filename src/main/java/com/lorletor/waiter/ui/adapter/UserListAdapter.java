/*
 * Shows users grouped by position, with each group led by a header row that names the position.
 * updateContent keeps the raw input in mUsers and builds the flattened display list mItems,
 * placing the waiter group first and the rest in key order. getItemViewType tells headers from
 * users by the isPosition flag, so onCreateViewHolder and onBindViewHolder pick the matching
 * layout and holder. Clicking a user row reports that user's index in the raw input list, not its
 * adapter position, to the listener given at construction.
 */
package com.lorletor.waiter.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorletor.waiter.R;
import com.lorletor.waiter.RecyclerViewItemClickListener;
import com.lorletor.waiter.ui_models.UIUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeSet;

public class UserListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int ITEM = 0;
    private static final int HEADER = 1;

    /**
     * Display list that includes the synthetic header entries. mUsers holds only the caller's
     * users, in their original order, and is used only to resolve click indexes.
     */
    private ArrayList<UIUser> mItems;
    private ArrayList<UIUser> mUsers;
    private HashMap<String, String> mPositions;

    private RecyclerViewItemClickListener mListener;

    public UserListAdapter(Context context, RecyclerViewItemClickListener listener){
        mItems = new ArrayList<>();
        mUsers = new ArrayList<>();
        mPositions = new HashMap<>();

        mListener = listener;

        String[] array = context.getResources().getStringArray(R.array.positions);
        for (String item : array){
            int index = item.indexOf('|');
            mPositions.put(item.substring(0, index), item.substring(index + 1));
        }
    }

    public void updateContent(ArrayList<UIUser> items){
        mItems.clear();
        mUsers.clear();
        // Empty input clears both lists and refreshes without building any groups.
        if (items.size() == 0){
            notifyDataSetChanged();
            return;
        }

        mUsers.addAll(items);

        HashMap<String, ArrayList<UIUser>> map = new HashMap<>(); // groups items by position, each group starts with a header item

        for (int i = 0; i < items.size(); i++){
            UIUser val = items.get(i);

            ArrayList<UIUser> list = map.get(val.position);
            // The header is created once, on the first user of each position, with its name looked
            // up from the positions array (null for an unknown key). Within a group, users keep
            // their input order. Example: A cook, B waiter, C barman, D waiter gives waiter
            // [header, B, D], cook [header, A] and barman [header, C].
            if (list == null){
                list = new ArrayList<>();
                UIUser item = new UIUser();
                item.isPosition = true;
                item.name = mPositions.get(val.position);
                list.add(item);
            }

            list.add(val);
            map.put(val.position, list);
        }


        // first add waiters
        ArrayList<UIUser> list = map.remove("waiter");
        // Removing the waiter group from the map keeps it out of the sorted pass below, so it
        // appears exactly once.
        if (list != null){
            mItems.addAll(list);
        }

        // then the other positions, sorted by position key
        TreeSet<String> sortedKeys = new TreeSet<>(map.keySet());
        // TreeSet orders the keys by natural string order, so the example ends as: waiter header,
        // B, D, barman header, C, cook header, A.
        for (String key : sortedKeys){
            list = map.get(key);
            mItems.addAll(list);
        }
        notifyDataSetChanged();
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == ITEM){
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_user_list, parent, false);
            return new UserListVH(view);
        }else{
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_header, parent, false);
            return new HeaderVH(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == ITEM){
            setValuesToBills((UserListVH) holder, position);
        }else{
            setPositionHeader((HeaderVH) holder, position);
        }
    }


    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Header entries are the only ones with isPosition set. Their position field is never set,
        // so only user rows may reach the position checks in setValuesToBills.
        return mItems.get(position).isPosition ? HEADER : ITEM;
    }

    private void setValuesToBills(UserListVH holder, int position){
        UIUser item = mItems.get(position);
        // Setting the listener on every bind keeps recycled holders pointing at the current user.
        // In the example, tapping D reports 3, its index in mUsers.
        holder.setListener(mListener, findValidPosition(item.id));

        holder.mTitle.setText(item.name);
        // Runner shares the waiter drawable; any other key leaves the background untouched here.
        if (item.position.equals("barman")) {
            holder.mIcon.setBackgroundResource(R.drawable.personal_barman_circle);
        } else if (item.position.equals("bookkeeper")) {
            holder.mIcon.setBackgroundResource(R.drawable.personal_bookkeeper_circle);
        } else if (item.position.equals("casher")) {
            holder.mIcon.setBackgroundResource(R.drawable.personal_cashier_circle);
        } else if (item.position.equals("cook")) {
            holder.mIcon.setBackgroundResource(R.drawable.personal_cook_circle);
        } else if(item.position.equals("hostess")){
            holder.mIcon.setBackgroundResource(R.drawable.personal_hostes_circle);
        } else if(item.position.equals("manager")){
            holder.mIcon.setBackgroundResource(R.drawable.personal_manager_circle);
        } else if(item.position.equals("waiter")){
            holder.mIcon.setBackgroundResource(R.drawable.personal_waiter_circle);
        } else if (item.position.equals("runner")) {
            holder.mIcon.setBackgroundResource(R.drawable.personal_waiter_circle);
        }
    }

    /**
     * Linear scan for the first user with this id in mUsers. It returns 0 when none matches, so an
     * unmatched id reports the first user's index.
     */
    private int findValidPosition(String id){
        int position = 0;
        for (int i = 0; i < mUsers.size(); i++){
            if (mUsers.get(i).id.equals(id)){
                position = i;
                break;
            }
        }

        return position;
    }

    private void setPositionHeader(HeaderVH holder, int position){
        UIUser item = mItems.get(position);
        holder.mTitle.setText(item.name);
    }


    public static final class UserListVH extends RecyclerView.ViewHolder implements View.OnClickListener {
        private View mIcon;
        private TextView mTitle;

        private RecyclerViewItemClickListener mListener;
        private int mPosition;

        public UserListVH(View itemView) {
            super(itemView);
            mIcon = itemView.findViewById(R.id.view);
            mTitle = itemView.findViewById(R.id.title);

            itemView.setOnClickListener(this);
        }

        public void setListener(RecyclerViewItemClickListener listener, int position){
            mListener = listener;
            mPosition = position;
        }

        @Override
        public void onClick(View v) {
            if (mListener != null){
                mListener.onRecyclerViewItemClick(itemView, mPosition, 0, null);
            }
        }
    }

    public static final class HeaderVH extends RecyclerView.ViewHolder {
        private TextView mTitle;

        public HeaderVH(View itemView) {
            super(itemView);
            mTitle = itemView.findViewById(R.id.title);
        }
    }
}

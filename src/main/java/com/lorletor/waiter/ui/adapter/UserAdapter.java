/*
 * Lists users as rows that show the name and a readable position label. Labels come from the
 * positions string array, where each entry is split at its first '|' into a key matching
 * UIUser.position and the text to show. updateContent replaces the whole list and rebinds.
 */
package com.lorletor.waiter.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorletor.waiter.R;
import com.lorletor.waiter.ui_models.UIUser;

import java.util.ArrayList;
import java.util.HashMap;

public class UserAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    private ArrayList<UIUser> mItems;
    private HashMap<String, String> mPositions;

    public UserAdapter(Context context){
        mItems = new ArrayList<>();
        mPositions = new HashMap<>();

        // Each entry must contain '|'; without it indexOf returns -1 and substring(0, -1) throws.
        // Example: an entry "cook|Cook" maps the key "cook" to "Cook". A later entry with the same
        // key overwrites the earlier one.
        String[] array = context.getResources().getStringArray(R.array.positions);
        for (String item : array){
            int index = item.indexOf('|');
            mPositions.put(item.substring(0, index), item.substring(index + 1, item.length()));
        }
    }

    public void updateContent(ArrayList<UIUser> items){
        mItems.clear();
        mItems.addAll(items);
        notifyDataSetChanged();
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_user_with_permission, parent, false);
        return new UserWithPermissionVH(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        setValuesToBills((UserWithPermissionVH) holder, position);
    }


    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * A user whose position key is not in the array gets a null label from the map.
     */
    private void setValuesToBills(UserWithPermissionVH holder, int position){
        UIUser item = mItems.get(position);
        holder.mTitle.setText(item.name);
        holder.mPosition.setText(mPositions.get(item.position));
    }



    public static final class UserWithPermissionVH extends RecyclerView.ViewHolder {
        private TextView mTitle;
        private TextView mPosition;

        public UserWithPermissionVH(View itemView) {
            super(itemView);
            mTitle = itemView.findViewById(R.id.title);
            mPosition = itemView.findViewById(R.id.position);
        }
    }
}

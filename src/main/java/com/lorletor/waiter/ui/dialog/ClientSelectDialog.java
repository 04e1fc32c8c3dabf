/*
 * Non-cancellable dialog that lists clients through ClientAdapter and returns the one the user
 * taps. setValues loads the clients and the cards map keyed by client id, and creates the adapter
 * on the first call. A tap on a valid row sends the client's id, names and cards under
 * CLIENT_SELECT_DIALOG and closes the dialog, while OK closes it with no callback.
 */
package com.lorletor.waiter.ui.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorletor.waiter.DialogCallback;
import com.lorletor.waiter.R;
import com.lorletor.waiter.RecyclerViewItemClickListener;
import com.lorletor.waiter.constants.RequestCodes;
import com.lorletor.waiter.ui.adapter.ClientAdapter;
import com.lorletor.waiter.ui_models.UICard;
import com.lorletor.waiter.ui_models.UIClient;

import java.util.ArrayList;
import java.util.HashMap;

public class ClientSelectDialog extends AppCompatDialog implements RecyclerViewItemClickListener {

    private static final String TAG = "ClientSelectDialog";

    private Context mContext;
    private ArrayList<UIClient> mItems;
    private HashMap<String, ArrayList<UICard>> mCards;

    private RecyclerView mRecyclerView;
    private ClientAdapter mAdapter;
    private DialogCallback mListener;
    private Bundle mResult;

    public ClientSelectDialog(Context context, DialogCallback listener) {
        super(context, R.style.DialogNoTitle);
        setContentView(R.layout.dialog_user_list);

        mContext = context;
        mItems = new ArrayList<>();
        mCards = new HashMap<>();

        mListener = listener;

        setCancelable(false);
        setCanceledOnTouchOutside(false);

        mRecyclerView = findViewById(R.id.recyclerView);

        findViewById(R.id.okBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();

            }
        });
    }

    public void setValues(ArrayList<UIClient> items, HashMap<String, ArrayList<UICard>> cards, boolean isDigital){
        mItems.clear();
        mItems.addAll(items);
        // The caller's map is kept by reference, not copied, so later changes to it are seen when
        // a client is tapped.
        mCards = cards;

        if (mAdapter == null){
            mAdapter = new ClientAdapter(mContext, this);
            mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));
            mRecyclerView.setAdapter(mAdapter);
        }

        // isDigital is passed straight to the adapter and is not used by the dialog itself.
        mAdapter.updateContent(mItems, isDigital);
    }

    @Override
    public void onRecyclerViewItemClick(View view, int position, int state, Bundle item) {
        // Without a listener, or with an out-of-range position, taps are ignored and the dialog
        // stays open.
        if (isValidPosition(position) && mListener != null){
            // The Bundle is reused across taps, and each tap overwrites all six keys.
            if (mResult == null){
                mResult = new Bundle();
            }

            UIClient client = mItems.get(position);
            // A client with no entry in the cards map yields null, which is stored under "cards"
            // as is.
            ArrayList<UICard> cards = mCards.get(client.id);
            mResult.putString("clientId", client.id);
            mResult.putString("first_name", client.firstName);
            mResult.putString("last_name", client.lastName);
            mResult.putString("clientName", client.fullName);
            mResult.putParcelableArrayList("cards", cards);
            mListener.onDialogCallback(RequestCodes.CLIENT_SELECT_DIALOG, mResult);
            dismiss();
        }
    }

    private boolean isValidPosition(int position){
        return position >= 0 && position < mItems.size();
    }
}

/*
 * Lists UICard entries for a client and exits with the selected UIClient and UICard pair.
 */
package com.lorletor.waiter.view_interactor;

import com.lorletor.waiter.ui_models.UICard;
import com.lorletor.waiter.ui_models.UIClient;

import java.util.ArrayList;

public interface ClientCardListView extends BaseView {
    void showClientCards(ArrayList<UICard> cardList);
    void exitView(UIClient client, UICard card);
}

/*
 * Client search screen that shows clients with a pagination flag or a client's cards, handles
 * permission prompts, and exits with the chosen client and card.
 */
package com.lorletor.waiter.view_interactor;

import com.lorletor.waiter.ui_models.UICard;
import com.lorletor.waiter.ui_models.UIClient;
import com.lorletor.waiter.ui_models.UIUser;

import java.util.ArrayList;
import java.util.HashMap;

public interface ClientListView extends BaseView {
    void showNoPermissionMessage(String message, int getId);
    void showUsersWithCurrentPermission(ArrayList<UIUser> waiterList);
    /**
     * Cards arrive as a map under string keys, together with a flag that tells whether an exact
     * match was found among the clients with the same personal code.
     */
    void showUsersWithEqualPersonalCode(ArrayList<UIClient> clientList, HashMap<String, ArrayList<UICard>> cardList, boolean isExactMatchFound);
    void showClients(ArrayList<UIClient> clientList, boolean needPagination);

    void showClientCards(UIClient client, ArrayList<UICard> cardList);
    void showClientNotFoundError();
    void exitView(UIClient client, UICard card);

    void openPersonalCodeView();
}

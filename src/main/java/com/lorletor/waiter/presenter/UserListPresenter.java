/*
 * Loads the user list through the model, shows it, and checks a typed password for the chosen
 * user. A selection position is resolved against the last list shown; the check encrypts the input
 * with CipherUtils and compares it to the user's stored password or card code. As in
 * SearchMenuPresenter, a result or error arriving while the view is paused is cached and replayed
 * on resume once the first load has finished.
 */
package com.lorletor.waiter.presenter;

import com.lorletor.waiter.AsyncCallback;
import com.lorletor.waiter.model.UserModel;
import com.lorletor.waiter.repository.RepositoryFactory;
import com.lorletor.waiter.ui_models.UIUser;
import com.lorletor.waiter.utils.CipherUtils;
import com.lorletor.waiter.utils.LogManager;
import com.lorletor.waiter.view_interactor.UserListView;

import java.util.ArrayList;

public class UserListPresenter extends BasePresenter<ArrayList<UIUser>> {

	private static final String TAG = "UserListPresenter";
	private UserListView mView;
	private UserModel mModel;
	/**
	 * Last list shown; selection positions and password checks look users up here, so it stays
	 * empty until a result is displayed.
	 */
	private ArrayList<UIUser> mUsers;

	public UserListPresenter(RepositoryFactory appComponent, UserListView view) {
		super(appComponent);

		LogManager.print(TAG, "new instance");

		this.mModel = new UserModel(appComponent);
		this.mView = view;
		this.mUsers = new ArrayList<>();
	}

	@Override
	public void resume() {
		LogManager.print(TAG, "resume");
		mIsViewActive = true;

		if (!mIsFirstTime) {
			handleLastError(mLastCachedError);
			handleLastResult(mLastCachedResult);
		}
	}

	@Override
	public void pause() {
		LogManager.print(TAG, "pause");
		mIsViewActive = false;
	}

	@Override
	public void destroy() {
		LogManager.print(TAG, "destroy");
		mIsViewActive = false;
		mModel.stopTask();
	}

	@Override
	protected void handleLastError(int error) {
		LogManager.print(TAG, "handleLastError");
		handleError(mLastCachedError);
	}

	@Override
	protected void handleLastResult(ArrayList<UIUser> result) {
		LogManager.print(TAG, "handleLastResult");
		handleResult(mLastCachedResult);
	}

	public void loadUsers() {
		mModel.loadUsers(new AsyncCallback<ArrayList<UIUser>>() {

			@Override
			public void showProgress(int progress) {
			}

			@Override
			public void onStart() {
				mView.showLoading(true);
			}

			@Override
			public void onSuccess(ArrayList<UIUser> result) {
				handleResult(result);
				mIsFirstTime = false;
			}

			@Override
			public void onFailure(int errorId) {
				handleError(errorId);
				mIsFirstTime = false;
			}

			@Override
			public void onCancel() {
				mView.showLoading(false);
			}
		});
	}

	/**
	 * Out-of-range positions are ignored.
	 */
	public void handleUserSelection(int position) {
		if (position >= 0 && position < mUsers.size()) {
			UIUser user = mUsers.get(position);
			mView.requestPassword(user);
		}
	}

	/**
	 * An unknown userId produces no view callback at all.
	 */
	public void checkUserPassword(String userId, String inputPassword) {
		final String encryptedPassword = CipherUtils.encrypt(inputPassword);
		UIUser user = null;

		for (int i = 0; i < mUsers.size(); i++) {
			if (mUsers.get(i).id.equals(userId)) {
				user = mUsers.get(i);

				break;
			}
		}

		if (user != null) {
			if (isPasswordCorrect(encryptedPassword, user)) {
				mView.userAuthorized(user);
			} else {
				mView.userNotAuthorized(user);
			}
		}
	}

	private boolean userHasEmptyPassword(UIUser user) {
		return (user.password == null || user.password.trim().isEmpty());
	}

	/**
	 * The same encrypted input is accepted as either the password or the card code.
	 */
	private boolean isPasswordCorrect(String inputPassword, UIUser user) {
		return inputPassword.equals(user.password)
				|| inputPassword.equals(user.cardCode);
	}

	/**
	 * -1 means no error; an error reaching a paused view is cached, and reset to -1 once shown.
	 */
	private void handleError(int errorId) {
		if (errorId == -1) {
			return;
		} else {
			if (mIsViewActive) {
				mView.showError(errorId);

				mLastCachedError = -1;
			} else {
				mLastCachedError = errorId;
			}
		}
	}

	private void handleResult(ArrayList<UIUser> users) {
		if (users == null) {
			return;
		} else {
			if (mIsViewActive) {
				// Cleared and refilled rather than replaced, so the list passed to the view is the
				// presenter's own list object.
				mUsers.clear();
				mUsers.addAll(users);
				mView.showResult(mUsers);

				mLastCachedResult = null;
			} else {
				mLastCachedResult = users;
			}
		}
	}
}

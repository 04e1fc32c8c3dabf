/*
 * Hosts a two-page pager for one bill: page 0 is a BillDetailFragment built from the launching
 * intent's extras, and page 1 is a CourseMenuFragment. The activity owns custom toolbar views,
 * including a title, a cart-count badge, an action button, a search button and an overflow button.
 * It reconfigures them on every page switch and copies cart data between the two fragments through
 * result intents. Fragment references come from the pager adapter, which records them only once
 * the pager instantiates them, so every lookup can return null early on. Back presses go through
 * an OK/Cancel dialog, and its callback decides how the screen exits.
 */
package com.lorletor.waiter.ui.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.lorletor.waiter.DialogCallback;
import com.lorletor.waiter.R;
import com.lorletor.waiter.constants.RequestCodes;
import com.lorletor.waiter.ui.dialog.OkCancelDialog;
import com.lorletor.waiter.ui.fragment.BaseFragment;
import com.lorletor.waiter.ui.fragment.BillDetailFragment;
import com.lorletor.waiter.ui.fragment.CourseMenuFragment;
import com.lorletor.waiter.ui_models.UIAction;
import com.lorletor.waiter.utils.LogManager;
import com.lorletor.waiter.utils.StringUtils;

import java.util.ArrayList;

/**
 * Page with details for this bill.
 */

public class BillDetailActivity extends BaseActivity implements
        BillDetailFragment.OnFragmentInteractionListener,
        CourseMenuFragment.OnFragmentInteractionListener,
        PopupMenu.OnMenuItemClickListener,
        DialogCallback {

    private static final String TAG = "BillDetailActivity";

    private SectionsPagerAdapter mPagerAdapter;
    private ViewPager mViewPager;
    private TextView mCountView;
    private View mCountViewContainer;
    private View mActionView;
    private View mSearchView;
    private View mRecView;
    private View mOverFlowMenuView;
    private TextView mTitleView;

    private StringUtils mStringUtils;

    /**
     * Created lazily on the first overflow tap and reused afterwards, so it stays anchored to the
     * view it was first created with.
     */
    private PopupMenu mPopupMenu;

    /**
     * Reused across back presses; its message is reset before each show.
     */
    private OkCancelDialog mOkCancelDialog;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bill_detail);
        getWindow().setBackgroundDrawableResource(R.drawable.bg_white);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("");
        }

        mStringUtils = new StringUtils();
        // The toolbar views must be bound before setUpViewPager, because that method attaches a
        // click listener to mCountViewContainer.
        setUpToolBarViews();
        setUpViewPager();

    }

    @Override
    public void onResume() {
        super.onResume();
        checkServiceState();
    }

    @Override
    public void onBackPressed() {
        // Back never finishes directly; it only asks for confirmation, and the real exit happens
        // in onDialogCallback.
        showAlertMessage();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Dismissing here keeps a showing dialog from outliving the activity's window.
        dismissAnyOpenDialog();
        
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        LogManager.print(TAG, "onNewIntent");
        
    }


    @Override
    public void onFragmentBillDetailCountUpdateInteraction(float count) {
        LogManager.print(TAG, "onFragmentBillDetailCountUpdateInteraction");

        // A count of zero or less leaves the text empty, which hides the badge; for example count
        // 0 gives an empty string and GONE. A positive count shows the formatted value, unless the
        // formatter itself returns an empty string.
        String valueText = "";
        if (count > 0) {
            valueText = mStringUtils.getFormattedString2(count);
        }

        if (TextUtils.isEmpty(valueText)) {
            mCountViewContainer.setVisibility(View.GONE);
        } else {
            mCountViewContainer.setVisibility(View.VISIBLE);
        }

        mCountView.setText(valueText);
    }

    @Override
    public void onFragmentBillDetailNumberUpdateInteraction(String number) {

        LogManager.print(TAG, "onFragmentBillDetailNumberUpdateInteraction");

        mTitleView.setText(number);

    }

    @Override
    public void onFragmentMenuUpdateCourse(float count) {
        LogManager.print(TAG, "onFragmentMenuUpdateCourse");

        // Keeping an eye on the number of elements in cart from the course menu
        String valueText = "";
        // Same badge rule as the bill-detail count callback, but driven by the course menu; a
        // non-positive count hides the container.
        if (count > 0) {
            valueText = mStringUtils.getFormattedString2(count);
        }

        if (TextUtils.isEmpty(valueText)) {
            mCountViewContainer.setVisibility(View.GONE);
        } else {
            mCountViewContainer.setVisibility(View.VISIBLE);
        }

        mCountView.setText(valueText);

    }


    private void closeBill() {
        // Silently does nothing while the pager has not yet instantiated the bill page; the other
        // delegating helpers below behave the same way.
        BillDetailFragment billDetailFragment = getBillDetailFragment();
        if (billDetailFragment != null) {
            billDetailFragment.closeBill();
        }
    }

    private void openBillSettings() {
        BillDetailFragment billDetailFragment = getBillDetailFragment();
        if (billDetailFragment != null) {
            billDetailFragment.openBillSettingsPage();
        }
    }


    private void openSearchPage() {
        BillDetailFragment billDetailFragment = getBillDetailFragment();
        if (billDetailFragment != null) {
            billDetailFragment.openSearchPage();
        }
    }

    private void showBillQrCode() {
        BillDetailFragment billDetailFragment = getBillDetailFragment();
        if (billDetailFragment != null) {
            billDetailFragment.showBillQRCode();
        }
    }


    /**
     * Sets up the toolbar to the menu view.
     */
    private void setUpMenuToolbar() {

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mTitleView.setText(getToolBarTitle());
        mTitleView.setVisibility(View.VISIBLE);

        mRecView.setVisibility(View.GONE);
        mSearchView.setVisibility(View.GONE);
        mOverFlowMenuView.setVisibility(View.GONE);

    }

    /**
     * Sets up the toolbar to the bill detail view.
     */
    private void setUpMainToolbar() {

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mTitleView.setText(getToolBarTitle());
        mTitleView.setVisibility(View.VISIBLE);

        mRecView.setVisibility(View.GONE);
        mSearchView.setVisibility(View.VISIBLE);
        mOverFlowMenuView.setVisibility(View.VISIBLE);

    }

    /**
     * Sets the number of items in cart.
     * @param position page selected
     */
    private void setCourseCount(int position) {

        // position is the page just selected. Arriving on page 0 means the user left the menu, so
        // the menu's cart is pushed into the bill; arriving on page 1 seeds the menu with the
        // bill's cart. Either transfer is skipped if the source fragment is missing or returns a
        // null intent.
        Intent intent = null;
        if (position == 0) { // Getting the intent from Menu

            CourseMenuFragment courseMenuFragment = getCourseMenuFragment();
            if (courseMenuFragment != null) {
                intent = courseMenuFragment.createResultIntent();
            }

            if (intent != null) {

                BillDetailFragment billDetailFragment = getBillDetailFragment();
                if (billDetailFragment != null) {
                    billDetailFragment.updateCartValues(intent);
                }

            }

        } else if (position == 1) { // Getting the intent from Main View

            BillDetailFragment billDetailFragment = getBillDetailFragment();
            if (billDetailFragment != null) {
                intent = billDetailFragment.createResultIntent();
            }

            if (intent != null) {

                CourseMenuFragment courseMenuFragment = getCourseMenuFragment();
                if (courseMenuFragment != null) {
                    courseMenuFragment.initCartValues(intent);
                }

            }

        }

        float courseCount = 0f;
        boolean anyActionActivated = false;

        // Whichever page was selected, the badge text and the action button are recomputed from
        // the bill fragment after the transfer above; with no bill fragment the count stays 0 and
        // the button is hidden.
        BillDetailFragment billDetailFragment = getBillDetailFragment();
        if (billDetailFragment != null) {
            courseCount = billDetailFragment.getCourseCountInCart();
            anyActionActivated = billDetailFragment.isAnyActionActivated();
        }

        String countText = "";
        if (courseCount > 0) {
            countText = mStringUtils.getFormattedString2(courseCount);
        }

        mCountView.setText(countText);
        // The action button is visible only while the bill fragment reports at least one activated
        // action.
        mActionView.setVisibility(anyActionActivated ? View.VISIBLE : View.GONE);

    }

    /**
     * The toolbar title.
     * @return the relevant text.
     */
    private String getToolBarTitle() {

        // Try to get the bill's number
        String billName = null;
        // Fallback order: the fragment's bill number, then the "billNumber" intent extra, then the
        // new-bill string. For example, a new bill opened without that extra is titled with
        // R.string.new_bill.
        BillDetailFragment billDetailFragment = getBillDetailFragment();
        if (billDetailFragment != null) {
            billName = billDetailFragment.getBillNumber();
        }

        if (TextUtils.isEmpty(billName)) { // Getting from intent

            billName = getIntent().getStringExtra("billNumber");
            if (TextUtils.isEmpty(billName)) {
                billName = getString(R.string.new_bill);
            }

        }

        return billName;

    }

    private void showOverFlowMenu(View anchorView) {

        if (mPopupMenu == null) {
            mPopupMenu = new PopupMenu(this, anchorView);
            mPopupMenu.inflate(R.menu.menu_bill_detail);

            //noinspection RestrictedApi
            mPopupMenu.setOnMenuItemClickListener(this);
        }

        mPopupMenu.show();

    }

    /**
     * Callback for the over flow menu clicks.
     * @param menuItem which menu item was clicked.
     * @return true if listener consumed the event.
     */
    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {

        // Every item, including ids not matched here, is reported as consumed by returning true.
        int id = menuItem.getItemId();

        if (id == R.id.action_bill_settings) {
            openBillSettings();
        } else if (id == R.id.action_qr_code_bill) {
            showBillQrCode();
        } else if (id == R.id.action_close_bill) {
            closeBill();
        }

        return true;
    }

    // Getting the main bill detail fragment instance
    private BillDetailFragment getBillDetailFragment() {

        // The adapter is null until setUpViewPager runs, for example during setUpToolBarViews, and
        // its fragment fields stay null until the pager instantiates each page.
        if (mPagerAdapter == null) {
            return null;
        }

        return mPagerAdapter.getBillDetailFragment();

    }

    // Getting the course menu fragment instance
    private CourseMenuFragment getCourseMenuFragment() {

        if (mPagerAdapter == null) {
            return null;
        }

        return mPagerAdapter.getCourseMenuFragment();

    }

    private void setUpToolBarViews() {

        mActionView = findViewById(R.id.actionView);
        mSearchView = findViewById(R.id.searchView);
        mRecView = findViewById(R.id.recView);
        mOverFlowMenuView = findViewById(R.id.moreBtn);
        mCountView = (TextView) findViewById(R.id.countView);
        mCountViewContainer = findViewById(R.id.countViewContainer);
        mTitleView = (TextView) findViewById(R.id.title);

        mActionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                BillDetailFragment billDetailFragment = getBillDetailFragment();
                if (billDetailFragment == null) {
                    return;
                }

                // The activated actions are shown only when the fragment returns a non-null list.
                ArrayList<UIAction> actions = billDetailFragment.getActivatedActions();
                if (actions != null) {
                    billDetailFragment.showActivatedActions(actions);
                }

            }
        });

        mSearchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSearchPage();
            }
        });

        mOverFlowMenuView.setOnClickListener(view -> {
            showOverFlowMenu(mOverFlowMenuView);
        });

        // This runs before the pager adapter exists, so the title can only come from the intent
        // extra or the new-bill fallback; page switches refresh it later.
        mTitleView.setText(getToolBarTitle());

    }

  
    private void setUpViewPager() {

        // Parameters of the bill
        Intent intent = getIntent();
        String billId = intent.getStringExtra("billId");
        String tableId = intent.getStringExtra("tableId");
        String tableNumber = intent.getStringExtra("tableNumber");
        // Defaults: the deposit, the price per minute and the minimum time are 0 when absent.
        // BillDetailFragment receives these defaults exactly as read.
        double tableDeposit = intent.getDoubleExtra("tableDeposit", 0f);
        double tablePriceForMinute = intent.getDoubleExtra("tablePriceForMinute", 0f);
        int tableMinTime = intent.getIntExtra("tableMinTime", 0);
        String hallId = intent.getStringExtra("hallId");
        String hallTitle = intent.getStringExtra("hallTitle");
        // -1 marks a missing "service" extra, so an explicitly passed value, including 0, is kept
        // as is.
        int service = intent.getIntExtra("service", -1);
        String reserveId = intent.getStringExtra("tableReserveId");
        String description = intent.getStringExtra("description");

        if (service == -1) {
            // DEFAULT SERVICE (can get a service number in parameters)
            service = getDefaultServicePercent();
        }

        // List order fixes the page indices: 0 is the bill and 1 is the menu. setCourseCount,
        // onPageSelected, the badge click handler, the tab icons and the adapter's instantiateItem
        // switch all rely on this order.
        ArrayList<BaseFragment> baseFragments = new ArrayList<>();
        baseFragments.add(BillDetailFragment.newInstance(billId, tableId, tableNumber, tableDeposit,
                tablePriceForMinute, tableMinTime, hallId, hallTitle, service, reserveId,
                description));
        baseFragments.add(CourseMenuFragment.newInstance());

        mPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager(), baseFragments);

        mViewPager = (ViewPager) findViewById(R.id.container);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabLayout);

        mViewPager.setAdapter(mPagerAdapter);
        tabLayout.setupWithViewPager(mViewPager);
        // The limit of 3 exceeds the two pages, so once both fragments are created the pager keeps
        // them, and the adapter's references to them, alive while switching.
        mViewPager.setOffscreenPageLimit(3);

        Drawable receiptDrawable = ContextCompat.getDrawable(this, R.drawable.vector_ic_receipt);
        Drawable gridDrawable = ContextCompat.getDrawable(this, R.drawable.ic_grid_vector);

        // setupWithViewPager has just created one tab per page, so tabs 0 and 1 exist; with fewer
        // pages getTabAt would return null here.
        tabLayout.getTabAt(0).setIcon(receiptDrawable);
        tabLayout.getTabAt(1).setIcon(gridDrawable);

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Cart values are synced before the toolbar is rebuilt for the new page, so the
                // badge and action button reflect the page being entered.
                setCourseCount(position);

                if (position == 0) {
                    setUpMainToolbar();
                } else if (position == 1) {
                    setUpMenuToolbar();
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Tapping the badge on the bill page scrolls its list to the end. On the menu page it
        // animates back to page 0, which triggers onPageSelected(0) and pushes the menu cart into
        // the bill.
        mCountViewContainer.setOnClickListener((view)-> {

            int selectedPage = mViewPager.getCurrentItem();
            if (selectedPage == 0) { // In bill detail fragment
                BillDetailFragment billDetailFragment = getBillDetailFragment();
                if (billDetailFragment != null) {
                    billDetailFragment.scrollToEnd();
                }
            } else if (selectedPage == 1) { // In course menu fragment

                mViewPager.setCurrentItem(0, true);

            }

        });

    }

    /**
     * Declared static, so the adapter holds no reference to the activity; it keeps only fragments
     * and their list.
     */
    private static class SectionsPagerAdapter extends FragmentPagerAdapter {

        /**
         * Pre-built fragments handed to getItem. FragmentPagerAdapter calls getItem only when the
         * fragment manager has no fragment for that page yet, so after recreation these instances
         * may not be the ones shown.
         */
        private ArrayList<BaseFragment> mFragments;

        // Keeping references to the fragment instances actually used by the pager
        private BillDetailFragment mBillDetailFragment;
        /**
         * Both references are captured in instantiateItem rather than read from mFragments,
         * because that method returns the fragment the manager actually attached, whether restored
         * or newly built.
         */
        private CourseMenuFragment mCourseMenuFragment;

        SectionsPagerAdapter(FragmentManager fm, ArrayList<BaseFragment> baseFragments) {
            super(fm);
            mFragments = baseFragments;
        }

        @Override
        public Fragment getItem(int position) {
            return mFragments.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            // The superclass either reuses the fragment already attached for this position or adds
            // the one from getItem; the casts rely on the page order fixed in setUpViewPager.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);

            switch (position) {
                case 0:
                    mBillDetailFragment = (BillDetailFragment) fragment;
                    break;

                case 1:
                    mCourseMenuFragment = (CourseMenuFragment) fragment;
                    break;

            }

            return fragment;

        }

        BillDetailFragment getBillDetailFragment() {
            return mBillDetailFragment;
        }


        CourseMenuFragment getCourseMenuFragment() {
            return mCourseMenuFragment;
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Tabs carry no text; setUpViewPager gives them icons only.
            return "";
        }

        @Override
        public Parcelable saveState() {
            return null;
        }

    }

    private void showAlertMessage () {

        if (mOkCancelDialog == null) {
            mOkCancelDialog = new OkCancelDialog(this, this);
        }

        // Only the exit message is supplied; the second value is passed as null.
        mOkCancelDialog.setValues(getString(R.string.exit_bill_detail_message)
                ,null);
        mOkCancelDialog.show();

    }

    private void dismissAnyOpenDialog() {

        if (mOkCancelDialog != null && mOkCancelDialog.isShowing()) {
            mOkCancelDialog.dismiss();
        }

    }

    @Override
    public void onDialogCallback(int requestCode, Bundle bundle) {

        LogManager.print(TAG, "onDialogCallBack");

        // Only the OK/Cancel request code is handled; a Cancel result or any other code leaves the
        // activity open.
        if (requestCode == RequestCodes.OK_CANCEL_DIALOG) {

            // getBoolean yields false when the "ok" key is absent, which is treated like Cancel.
            Boolean isOk = bundle.getBoolean("ok");

            if (isOk) {

                BillDetailFragment billDetailFragment = getBillDetailFragment();
                if (billDetailFragment != null) {
                    // When the bill fragment exists, it performs the exit itself and the activity
                    // sets no result here.
                    billDetailFragment.exitView();
                } else {

                    Intent intent = new Intent();
                    setResult(RESULT_OK, intent);
                    // Calling super skips this class's onBackPressed override, which would
                    // otherwise show the confirmation dialog again instead of finishing.
                    super.onBackPressed();

                }

            }

        }

    }
}

/*
 * Lets the user edit one course before returning it: its quantity in a text field and the set of
 * modifiers chosen for it. The launching Intent supplies the starting quantity, the course, the
 * chosen modifiers and the available modifiers. The plus and minus buttons rewrite the quantity
 * text, list clicks add or remove entries in the chosen list, and the floating button opens a text
 * dialog whose result can create a custom modifier. Two lists are shared: mModifiers holds
 * everything shown and mCourseModifiers the chosen subset, and the adapter is refreshed with both
 * after each change. The done button packs the course, quantity, original position and chosen
 * modifiers into the result and finishes.
 */
package com.lorletor.waiter.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lorletor.waiter.CourseFractionalPartFormatter;
import com.lorletor.waiter.DialogCallback;
import com.lorletor.waiter.R;
import com.lorletor.waiter.RecyclerViewItemClickListener;
import com.lorletor.waiter.constants.RequestCodes;
import com.lorletor.waiter.ui.adapter.ModifierAdapter;
import com.lorletor.waiter.ui.dialog.TextInputDialog;
import com.lorletor.waiter.ui_models.UICourse;
import com.lorletor.waiter.ui_models.UIModifier;
import com.lorletor.waiter.utils.LogManager;
import com.lorletor.waiter.utils.Utils;

import java.util.ArrayList;

public class CourseEditActivity
        extends BaseActivity
        implements RecyclerViewItemClickListener, DialogCallback {
    private static final String TAG = CourseEditActivity.class.getSimpleName();
    /**
     * Upper bound for the whole part of the quantity; increment stops once the integer part
     * reaches it.
     */
    private static final int MAX_NUMBER = 999;

    private RecyclerView mRecyclerView;
    private ModifierAdapter mAdapter;
    /**
     * Modifiers chosen for the course; this list is what gets returned, and entries are matched by
     * id when added or removed.
     */
    private ArrayList<UIModifier> mCourseModifiers;
    /**
     * Every modifier shown in the list: custom ones already on the course come first, then those
     * passed in.
     */
    private ArrayList<UIModifier> mModifiers;
    /**
     * Quantity from the Intent, 1 if absent; it is only used to fill the field at start.
     */
    private float mCount;
    private UICourse mCourse;
    private EditText mCountView;
    private TextView mTitleView;
    private TextInputDialog mTextInputDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_course_edit);
        getWindow().setBackgroundDrawableResource(R.drawable.bg_white);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        mRecyclerView = findViewById(R.id.recyclerView);
        mCountView = findViewById(R.id.countView);
        mTitleView = findViewById(R.id.title);
        findViewById(R.id.doneBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent returnIntent = createReturnResult();
                setResult(Activity.RESULT_OK, returnIntent);
                finish();
            }
        });
        // fakeView sits over the disabled count field; a tap on it unlocks typing only for a
        // course with isPiece set, and hides itself so later taps reach the field.
        findViewById(R.id.fakeView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mCountView.isEnabled() && mCourse != null && mCourse.isPiece) {
                    mCountView.setEnabled(true);
                    findViewById(R.id.fakeView).setVisibility(View.GONE);
                    Utils.showSoftKeyBoard(CourseEditActivity.this, mCountView);
                }
            }
        });
        findViewById(R.id.plus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                increment();
            }
        });

        findViewById(R.id.minus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                decrement();
            }
        });

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openNewModifierPage();
            }
        });

        mCountView.addTextChangedListener(new CourseFractionalPartFormatter());
        // The field starts disabled, so the quantity changes through the buttons until fakeView
        // unlocks it.
        mCountView.setEnabled(false);
        mCount = getIntent().getFloatExtra("count", 1F);
        mCourse = getIntent().getParcelableExtra("course");
        mCourseModifiers = getIntent().getParcelableArrayListExtra("course_modifs");
        mModifiers = getIntent().getParcelableArrayListExtra("modifiers");
        // The merge runs before setAdapter so that the course's custom modifiers appear in the
        // first list shown.
        mModifiers = addCustomModifiersToList(mModifiers, mCourseModifiers);
        // Whole values are shown without a decimal part, so 2.0 becomes "2" while 2.5 stays "2.5".
        String count = mCount - (int)mCount == .0 ? String.valueOf((int) mCount) : String.valueOf(mCount);
        // mCourse is used without a null check, so the launching Intent must carry "course".
        mTitleView.setText(mCourse.title);
        mCountView.setText(count);
        mCountView.setSelection(mCountView.getText().length());

        setAdapter();
    }

    @Override
    public void onResume() {
        super.onResume();

        checkServiceState();
    }

    /**
     * Adds one to the whole part and keeps the fraction, so "2.5" becomes 3 + 0.5 = "3.5".
     * Whitespace is stripped first, and the text must parse as a float or parseFloat throws.
     */
    private void increment() {
        String text = mCountView.getText().toString().trim().replaceAll("\\s+","");
        int number = Double.valueOf(Float.parseFloat(text)).intValue();
        float fractionalPart = getFractionPart(text);
        // At 999 nothing changes, so the whole part never goes past MAX_NUMBER.
        if (number == MAX_NUMBER) {
            return;
        }
        number++;
        if (fractionalPart == 0) {
            text = String.valueOf(number);
        } else {
            text = String.valueOf(number + fractionalPart);
        }
        mCountView.setText(text);
        // Keeps the caret at the end of the new text.
        mCountView.setSelection(mCountView.getText().length());
    }

    /**
     * Subtracts one from the whole part and keeps the fraction, so "3.5" becomes "2.5". A value
     * below one, such as "0.5", drops to "0", and "0" itself is left unchanged.
     */
    private void decrement() {
        String text = mCountView.getText().toString().trim().replaceAll("\\s+","");
        int number = Double.valueOf(Float.parseFloat(text)).intValue();
        float fractionalPart = getFractionPart(text);
        if (number == 0 && fractionalPart == 0) {
            return;
        }
        String newCount;
        if (number == 0) {
            if (fractionalPart > 0) {
                number = 0;
                fractionalPart = 0;
            }
        } else {
            number--;
        }
        if (fractionalPart == 0) {
            newCount = String.valueOf(number);
        } else {
            newCount = String.valueOf(number + fractionalPart);
        }
        mCountView.setText(newCount);
        mCountView.setSelection(mCountView.getText().length());
    }

    /**
     * Rebuilds the digits after the dot as "0.xx", so "2.75" gives 0.75. Empty text, text with no
     * dot, a leading dot (".5") or a trailing dot ("2.") all give 0.
     */
    private float getFractionPart(String text) {
        if (TextUtils.isEmpty(text)) {
            return 0;
        }

        int dotIndex = text.indexOf('.');
        if (dotIndex <= 0) {
            return 0;
        }

        if (dotIndex == text.length() - 1) {
            return 0;
        }

        String fractionalPart = "0." + text.substring(dotIndex + 1, text.length());

        return Float.parseFloat(fractionalPart);
    }

    /**
     * One dialog instance is created lazily and reused, and the soft keyboard is asked to show
     * with it.
     */
    private void openNewModifierPage() {
        if (mTextInputDialog == null) {
            mTextInputDialog = new TextInputDialog(this, this);
        }
        if (mTextInputDialog.getWindow() != null) {
            mTextInputDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.
                    SOFT_INPUT_STATE_VISIBLE);
        }
        mTextInputDialog.setType(1);
        mTextInputDialog.show();
    }

    /**
     * The count defaults to 1 when the field is blank; a trailing dot, as in "3.", is cut before
     * that blank check.
     */
    private Intent createReturnResult() {
        float count = 1F;
        String countStr = mCountView.getText().toString().trim().replaceAll("\\s+","");
        if (!countStr.isEmpty() && countStr.charAt(countStr.length() - 1) == '.') {
            countStr = countStr.substring(0, countStr.length() - 1);
        }
        if (!TextUtils.isEmpty(countStr)) {
            count = Float.parseFloat(mCountView.getText().toString().trim());
        }

        Intent intent = new Intent();
        intent.putExtra("course", mCourse);
        intent.putExtra("count", count);
        // Echoes back the position from the launching Intent, or -1 if absent.
        int position = getIntent().getIntExtra("position", -1);
        intent.putExtra("position", position);
        intent.putExtra("modifiers", mCourseModifiers);

        return intent;
    }

    /**
     * A viewType of 1 adds the clicked modifier to the chosen list; any other value removes it.
     */
    @Override
    public void onRecyclerViewItemClick(View view, int position, int viewType, Bundle bundle) {
        updateSelectedIds(position, viewType == 1);
    }

    @Override
    public void onDialogCallback(int type, Bundle bundle) {
        LogManager.print(TAG, "onDialogCallback");
        // Only the text input dialog result is handled, and empty text is ignored.
        switch (type) {
            case RequestCodes.TEXT_INPUT_DIALOG:
                String modifier = bundle.getString("result");
                boolean remember = bundle.getBoolean("remember");
                if (TextUtils.isEmpty(modifier)) {
                    return;
                }
                createNewModifier(modifier, remember);
                setAdapter();
                break;
        }
    }

    /**
     * A custom modifier uses the typed title as its id too. If no shown modifier has that id, it
     * joins the chosen list and goes to the top of the shown list. Otherwise it is added to the
     * chosen list only if absent, so typing an existing name selects it without duplicating it.
     */
    private void createNewModifier(String title, boolean remember) {
        UIModifier newModifier = new UIModifier();
        newModifier.isActive = false;
        newModifier.title = title;
        newModifier.id = title;

        boolean containsInServer = false;
        for (int i = 0; i < mModifiers.size(); i++) {
            UIModifier uiModifier = mModifiers.get(i);
            if (uiModifier.id.equals(title)) {
                containsInServer = true;
                break;
            }
        }

        if (containsInServer == false) {
            mCourseModifiers.add(newModifier);
            mModifiers.add(0, newModifier);
        } else {
            boolean containsInCourse = false;
            for (int i = 0; i < mCourseModifiers.size(); i++) {
                UIModifier uiModifier = mCourseModifiers.get(i);
                if (uiModifier.id.equals(title)) {
                    containsInCourse = true;
                    break;
                }
            }
            if (containsInCourse == false) {
                mCourseModifiers.add(newModifier);
            }
        }
    }

    /**
     * position indexes mModifiers. Adding skips an id that is already chosen, and removing deletes
     * only the first entry with that id; the adapter is refreshed either way.
     */
    private void updateSelectedIds(int position, boolean isAdd) {
        UIModifier uiModifier = mModifiers.get(position);
        if (isAdd) {
            boolean contains = false;
            for (int i = 0; i < mCourseModifiers.size(); i++) {
                UIModifier model = mCourseModifiers.get(i);
                if (model.id.equals(uiModifier.id)) {
                    contains = true;
                    break;
                }
            }
            if (!contains) {
                mCourseModifiers.add(uiModifier);
            }
        } else {
            for (int i = 0; i < mCourseModifiers.size(); i++) {
                UIModifier model = mCourseModifiers.get(i);
                if (model.id.equals(uiModifier.id)) {
                    mCourseModifiers.remove(i);
                    break;
                }
            }
        }
        setAdapter();
    }

    /**
     * The adapter and layout manager are created on the first call only; later calls just push
     * both lists again.
     */
    private void setAdapter() {
        if (mAdapter == null) {
            mAdapter = new ModifierAdapter(this);
            mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
            mRecyclerView.setAdapter(mAdapter);
        }

        mAdapter.updateContent(mModifiers, mCourseModifiers);
    }

    /**
     * Builds a new list holding the entries of to whose title matches nothing in from, followed by
     * all of from. Matching here is by title, not id: from [A,B] and to [B,C] give [C,A,B].
     */
    private ArrayList<UIModifier> addCustomModifiersToList(ArrayList<UIModifier> from,
                                                          ArrayList<UIModifier> to) {
        ArrayList<UIModifier> customModifiers = new ArrayList<>();
        for (int i = 0; i < to.size(); i++) {
            UIModifier toModifier = to.get(i);
            boolean contains = false;
            for (int j = 0; j < from.size(); j++) {
                UIModifier fromModifier = from.get(j);
                if (fromModifier.title.equals(toModifier.title)) {
                    contains = true;
                    break;
                }
            }
            if (!contains) {
                customModifiers.add(toModifier);
            }
        }
        customModifiers.addAll(from);
        return customModifiers;
    }
}

/*
 * Shows the menu courses found by a search. Each row has the title, with every case-insensitive
 * match of the search text wrapped in bold colored HTML, the price, the quantity already in the
 * cart and the stock left. updateContent supplies the courses, the cart map keyed by course id and
 * the search text, then redraws. Binding looks up each course in that map and builds the
 * highlighted title with a reused StringBuilder, and row clicks report the bound position to the
 * item click listener.
 */
package com.lorletor.waiter.ui.adapter;

import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lorletor.waiter.R;
import com.lorletor.waiter.RecyclerViewItemClickListener;
import com.lorletor.waiter.ui_models.UICourse;
import com.lorletor.waiter.ui_models.UICourseInCart;
import com.lorletor.waiter.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class SearchMenuAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ArrayList<UICourse> mCourses;
    private RecyclerViewItemClickListener mListener;
    /**
     * Cart contents keyed by course id; updateContent keeps the caller's map object itself, so
     * later changes to that map show on the next bind.
     */
    private HashMap<String, UICourseInCart> mSelectedCourses;
    private StringUtils mUtils;
    private String mSearchString;

    /**
     * Shared by every getHighLightedString call and emptied at the start of each, so no new
     * builder is made per row.
     */
    private StringBuilder mStringBuilder;


    public SearchMenuAdapter(RecyclerViewItemClickListener listener) {
        mCourses = new ArrayList<>();
        mSelectedCourses = new HashMap<>();
        mUtils = new StringUtils();
        mStringBuilder = new StringBuilder();
        mListener = listener;
    }

    public void updateContent(String searchString, ArrayList<UICourse> courses, HashMap<String, UICourseInCart> selectedCourses) {
        mCourses.clear();
        mCourses.addAll(courses);
        mSelectedCourses = selectedCourses;
        mSearchString = searchString;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_search_menu, parent, false);
        return new MenuVH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindValuesToViews((MenuVH) holder, position);
    }

    @Override
    public int getItemCount() {
        return mCourses.size();
    }

    private void bindValuesToViews(MenuVH holder, int position) {
        UICourse course = mCourses.get(position);
        UICourseInCart courseInCart = mSelectedCourses.get(course.id);
        String title, count, price;

        title = course.title;
        price = mUtils.getFormattedString(course.courseSale);
        // Courses not found in the cart map show an empty count.
        count = courseInCart == null ? "" : mUtils.getFormattedString2(courseInCart.count);

        holder.setListener(mListener, position);
        holder.mTitle.setText(Html.fromHtml(getHighLightedString(title, mSearchString)));
        holder.mCount.setText(count);
        holder.mPrice.setText(price);
        holder.mCourseCount.setText(mUtils.getFormattedString4(course.countLeft));
        // Stock badge: 0 left is red, any other count is green, and -1 hides the badge but keeps
        // its space.
        int backgroundRes = course.countLeft == 0 ? R.drawable.bg_rect_red : R.drawable.bg_rect_green;
        holder.mCourseCount.setBackgroundResource(backgroundRes);
        int visibility = course.countLeft == -1 ? View.INVISIBLE : View.VISIBLE;
        holder.mCourseCount.setVisibility(visibility);
    }

    private String getHighLightedString(String text, String search) {
        // A null or empty search returns the title unchanged, with no markup.
        if (TextUtils.isEmpty(mSearchString)) return text;
        mStringBuilder.setLength(0);

        int start = 0;
        search = search.toLowerCase();
        // matches are searched case-insensitively, but the original text is kept
        String lowerText = text.toLowerCase();

        // Example: for text "Green tea tea" and search "tea", matches are at 6 and 10, and the
        // loop appends "Green ", the first highlighted "tea", the gap " " between the matches,
        // then the second highlighted "tea".
        int index = lowerText.toLowerCase().indexOf(search);
        while(index >= 0) {
            String foundString = text.substring(index, index + search.length());
            // Before the first match the text is copied from 0; later matches copy from the end of
            // the previous match, start + search length, because start holds the previous match's
            // index.
            if (start == 0 && mStringBuilder.toString().isEmpty()) {
                mStringBuilder.append(text.substring(start, index));
            } else {
                mStringBuilder.append(text.substring(start + search.length(), index));
            }
            mStringBuilder.append("<b>");
            mStringBuilder.append("<font color=" + "#B64A19" + ">").append(foundString).append("</font>");
            mStringBuilder.append("</b>");

            start = index;

            // The search continues after the end of the current match, so overlapping matches are
            // skipped; in "aaa" with search "aa" only the match at 0 is highlighted.
            index = lowerText.indexOf(search, index + search.length());
        }

        // Appends the tail after the last match, or the whole text when nothing matched.
        if (mStringBuilder.length() == 0) {
            mStringBuilder.append(text);
        } else {
            mStringBuilder.append(text.substring(start + search.length()));
        }
        // trim also removes leading and trailing spaces of the title itself.
        return mStringBuilder.toString().trim();
    }

    /**
     * Listens for clicks on the whole row and reports the position set at its last bind, with 0
     * and null as the extra arguments.
     */
    public static final class MenuVH extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView mTitle;
        private TextView mPrice;
        private TextView mCount;
        private TextView mCourseCount;

        private int mPosition;
        private RecyclerViewItemClickListener mListener;

        public MenuVH(@NonNull View itemView) {
            super(itemView);
            mTitle = itemView.findViewById(R.id.title);
            mPrice = itemView.findViewById(R.id.price);
            mCount = itemView.findViewById(R.id.count);
            mCourseCount = itemView.findViewById(R.id.courseCount);
            itemView.setOnClickListener(this);
        }

        public void setListener(RecyclerViewItemClickListener listener, int position) {
            mListener = listener;
            mPosition = position;
        }

        @Override
        public void onClick(View v) {
            if (mListener != null) {
                mListener.onRecyclerViewItemClick(v, mPosition, 0, null);
            }
        }
    }
}

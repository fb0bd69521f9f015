/*
 * Adapter for an expandable article list. Each group shows a section name and is always kept open,
 * and each group's articles appear as child rows once that group's query has loaded. initLoad must
 * run before children are drawn, because building a query reads the loader manager and parent
 * cursor it stores. Until a group's query has rows, that group reports a single loading row, which
 * shows a progress bar while loading and error text after an empty result. Each query's onLoad
 * callback lands in this adapter's onLoad, which redraws the list so the real rows replace the
 * placeholder. free destroys every query and empties the group list.
 */
package com.ixsatra.allafrica.android.subsectionlist;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;

import com.ixsatra.allafrica.android.R;
import com.ixsatra.allafrica.android.utils.Utilities;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pl.polidea.webimageview.WebImageView;

/**
 * Groups are rows of the parent cursor. Each group's children come from its own ZensaDexQuery,
 * created the first time one of its child views is drawn. The overridden methods never read the
 * data lists or layouts passed to the superclass constructors.
 */
public class SubSectionedAdapter extends SimpleExpandableListAdapter implements
		ZensaDexQuery.QueryCallback {

	/**
	 * The two values returned by getChildType; they must stay within 0 to getChildTypeCount() - 1
	 * because the list recycles child views by type.
	 */
	private static final int LOADING_VIEW = 0;
	private static final int NORMAL_VIEW = 1;

	private Context mContext;
	/**
	 * Child queries keyed by group position, created lazily and kept until free, so a group
	 * position keeps its first query even if setmParentCursor later changes what that row holds.
	 */
	HashMap<Integer, ZensaDexQuery> mChildQueryMap;
	private Cursor mParentCursor;
	private LoaderManager mLoaderManager;
	/**
	 * When true, each child query asks for 20 articles instead of the group row's article_count.
	 */
	private boolean mLoadMaxArticles;
    /**
     * Summary text size in getChildView, and the base of the title size; it is applied only when a
     * row view is first inflated, so a later change leaves recycled rows at the old size.
     */
    private int mFontSize;

    public void setmFontSize(int mFontSize) {

        this.mFontSize = mFontSize;
    }
    public Cursor getmParentCursor() {
        return mParentCursor;
    }

	/**
	 * Swaps the group source but leaves mChildQueryMap untouched, so cached child queries stay
	 * tied to positions.
	 */
	public void setmParentCursor(Cursor parentCursor) {
		this.mParentCursor = parentCursor;
		notifyDataSetChanged();
	}

	public SubSectionedAdapter(Context context,
			List<? extends Map<String, ?>> groupData, int groupLayout,
			String[] groupFrom, int[] groupTo,
			List<? extends List<? extends Map<String, ?>>> childData,
			int childLayout, String[] childFrom, int[] childTo) {
		super(context, groupData, groupLayout, groupFrom, groupTo, childData,
				childLayout, childFrom, childTo);
		mContext = context;
	}

	public SubSectionedAdapter(Context context,
			List<? extends Map<String, ?>> groupData,
			int expandedGroupLayout, int collapsedGroupLayout,
			String[] groupFrom, int[] groupTo,
			List<? extends List<? extends Map<String, ?>>> childData,
			int childLayout, String[] childFrom, int[] childTo) {
		super(context, groupData, expandedGroupLayout, collapsedGroupLayout,
				groupFrom, groupTo, childData, childLayout, childFrom, childTo);
		mContext = context;
	}

	public SubSectionedAdapter(Context context,
			List<? extends Map<String, ?>> groupData,
			int expandedGroupLayout, int collapsedGroupLayout,
			String[] groupFrom, int[] groupTo,
			List<? extends List<? extends Map<String, ?>>> childData,
			int childLayout, int lastChildLayout, String[] childFrom,
			int[] childTo) {
		super(context, groupData, expandedGroupLayout, collapsedGroupLayout,
				groupFrom, groupTo, childData, childLayout, lastChildLayout,
				childFrom, childTo);
		mContext = context;
	}

	/**
	 * Stores what createChildQuery needs, so this must precede the first child draw; loaders it
	 * starts later run on this manager.
	 */
	public void initLoad(LoaderManager lm, Cursor parentCursor,
			boolean loadMaxArticles) {
		mLoaderManager = lm;
		mParentCursor = parentCursor;
		mLoadMaxArticles = loadMaxArticles;
		notifyDataSetChanged();
	}

	class GroupViewHolder {
		TextView mHeaderText;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		GroupViewHolder holder = null;
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.section_header_layout,
					null);
			holder = new GroupViewHolder();
			holder.mHeaderText = (TextView) convertView
					.findViewById(R.id.sectionTitleInListRow);
			convertView.setTag(holder);
		} else {
			holder = (GroupViewHolder) convertView.getTag();
		}
		// The cursor is shared with other methods, so it is moved to the group's row before
		// reading "name".
		mParentCursor.moveToPosition(groupPosition);
		holder.mHeaderText.setText(mParentCursor.getString(mParentCursor
				.getColumnIndex("name")));
		// A group drawn collapsed is expanded at once, so every group stays open and its children
		// get drawn, which is what starts their queries.
		if (!isExpanded) {
			((ExpandableListView) parent).expandGroup(groupPosition);
		}
		return convertView;
	}

	class ProgressViewHolder {
		ProgressBar mProgressBar;
		TextView mProgressText;
	}

	class ChildViewHolder {
		TextView mTitle;
		TextView mSummary;
		WebImageView mImageView;
		RelativeLayout mProgressContainer;
		ProgressBar mProgressBar;
		View mBaseLine;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		// The type is read before createChildQuery runs, so a group's first child draw always
		// takes the loading branch.
		int itemViewType = getChildType(groupPosition, childPosition);
		ZensaDexQuery childQuery = createChildQuery(groupPosition);
		if (itemViewType == LOADING_VIEW) {
			ProgressViewHolder holder = null;
			if (convertView == null) {
				convertView = View.inflate(mContext,
						R.layout.progress_layout, null);
				holder = new ProgressViewHolder();
				holder.mProgressBar = (ProgressBar) convertView
						.findViewById(R.id.progress_bar);
				holder.mProgressText = (TextView) convertView
						.findViewById(R.id.error_text);
				convertView.setTag(holder);
			} else {
				holder = (ProgressViewHolder) convertView.getTag();
			}
			// The loading row also serves as the empty-result row: a finished query with 0 rows
			// still gets LOADING_VIEW, and here shows the error text instead of the bar.
			if (!childQuery.ismIsLoading()) {
				holder.mProgressText.setVisibility(View.VISIBLE);
				holder.mProgressBar.setVisibility(View.GONE);
			} else {
				holder.mProgressText.setVisibility(View.GONE);
				holder.mProgressBar.setVisibility(View.VISIBLE);
			}
		} else {
			ChildViewHolder holder = null;
			if (convertView == null) {
				holder = new ChildViewHolder();
				convertView = View.inflate(mContext, R.layout.news_list_row,
						null);
				holder.mImageView = (WebImageView) convertView
						.findViewById(R.id.newsImageViewInHomeScreenListRow);
				holder.mTitle = (TextView) convertView
						.findViewById(R.id.titleTextViewInListRowHomeScreen);
				holder.mSummary = (TextView) convertView
						.findViewById(R.id.summaryTextViewInListRowHomeScreen);
				holder.mProgressContainer = (RelativeLayout) convertView
						.findViewById(R.id.loaderImageContainer);
				holder.mProgressBar = (ProgressBar) convertView
						.findViewById(R.id.progressWheelInNewsListRow);
                holder.mBaseLine = convertView.findViewById(R.id.news_base_line);
				holder.mProgressBar.setVisibility(View.GONE);
                // Title size is mFontSize plus the integer parsed from a string resource; for
                // example, 14 with a resource of "4" gives 18. A non-numeric resource throws
                // NumberFormatException.
                holder.mTitle.setTextSize(mFontSize + Integer.parseInt(mContext.getResources().getString(R.string.additionalFontSizeForArticleTitle)));
                holder.mSummary.setTextSize(mFontSize);

                convertView.setTag(holder);
            } else {
				holder = (ChildViewHolder) convertView.getTag();
			}
			// Not null here, because NORMAL_VIEW requires a finished query with at least one row.
			Cursor childCursor = childQuery.getmCachedResult();
			childCursor.moveToPosition(childPosition);
			String url = childCursor.getString(childCursor
					.getColumnIndex("media_url"));
			String summary = childCursor.getString(childCursor
					.getColumnIndex("summary"));
			String title = childCursor.getString(childCursor
					.getColumnIndex("title"));
			String updated = Utilities.getDateFromTimeStamp(childCursor
					.getString(childCursor
							.getColumnIndexOrThrow("updated")));
            // With an image the summary gets 2 lines, and without one it gets 3. The literal
            // "origWidth" in the URL is replaced by the thumbnail width resource.
            if (url != null) {
                holder.mSummary.setMaxLines(2);
                url = url.replace("origWidth",
                        mContext.getResources().getString(R.string.thumbnailImageWidth));
                holder.mProgressContainer.setVisibility(View.VISIBLE);
                holder.mImageView.setVisibility(View.VISIBLE);
                holder.mImageView.setImageURL(url);
            } else {
                holder.mProgressContainer.setVisibility(View.GONE);
                holder.mSummary.setMaxLines(3);
            }
            // The divider is hidden under the group's last row; for example, with 5 rows, position
            // 4 gets GONE.
            int baseLineVisibility = View.VISIBLE;
            if(childPosition == childCursor.getCount() -1){
                baseLineVisibility = View.GONE;
            }
            holder.mBaseLine.setVisibility(baseLineVisibility);
			holder.mTitle.setText(title);
			// The summary is prefixed with the update date in the date_green colour and " | ".
			holder.mSummary
					.setText(Html
							.fromHtml("<font color = '"+mContext.getResources().getColor(R.color.date_green)+"' >" + updated
									+ " | </font>"
									+ Html.fromHtml(summary)));
		}
		return convertView;
	}

	/**
	 * Creates at most one query per group position and starts its load; the loader id is the group
	 * position itself.
	 */
	@SuppressLint("UseSparseArrays")
	private ZensaDexQuery createChildQuery(int groupPosition) {
		if (mChildQueryMap == null) {
			mChildQueryMap = new HashMap<Integer, ZensaDexQuery>();
		}
		ZensaDexQuery childQuery = mChildQueryMap.get(groupPosition);
		if (childQuery == null) {
			childQuery = new ZensaDexQuery(groupPosition, mLoaderManager,
					mContext);
			mParentCursor.moveToPosition(groupPosition);
			// The parent row's _id builds the path; for example, id 42 gives
			// "sections/42/contents/".
			long id = mParentCursor.getLong(mParentCursor
					.getColumnIndex("_id"));
			childQuery.setmEncodedPaths(new String[] { "sections/" + id
					+ "/contents/" });
			Bundle bundle = new Bundle();
			int articleCount;
			if (!mLoadMaxArticles) {
				articleCount = mParentCursor.getInt(mParentCursor
						.getColumnIndex("article_count"));
			} else {
				articleCount = 20;
			}
			// All values are passed as strings, and ZensaDexQuery appends each key as a URI query
			// parameter. start is 0, and limit and count both equal articleCount.
			bundle.putString("start", "0");
			bundle.putString("limit", articleCount + "");
			bundle.putString("count", articleCount + "");
			bundle.putString("forceLoad", "true");
			bundle.putString("qa", "false");
			childQuery.setmQueryParams(bundle);
			// This projection must hold every column that getChildView and
			// SubsectionFragment.onChildClick read, because several of those reads use
			// getColumnIndexOrThrow.
			childQuery.setmSelect(new String[] { "_id",
					"media_url",
					"title",
					"summary",
					"updated", "content", "comment_count", "width", "height", "altText",
					"url", "author", "source", "zensadex_id" });
			// Stored before load starts, so getChildrenCount and getChildType find the query and a
			// redraw does not create a second one.
			mChildQueryMap.put(groupPosition, childQuery);
			childQuery.load(this);
		}
		return childQuery;
	}

	/**
	 * After this, getGroupCount returns 0. A later draw builds fresh queries whose ids match the
	 * old loaders, so load restarts those loaders instead of initialising them.
	 */
	public void free() {
		mParentCursor = null;
		if (mChildQueryMap != null) {
			for (Integer id : mChildQueryMap.keySet()) {
				mChildQueryMap.get(id).destroy();
			}
			mChildQueryMap.clear();
		}
		notifyDataSetChanged();
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Returns the group's whole cursor rather than one row; the caller moves it to
		// childPosition.
		return mChildQueryMap == null ? null : mChildQueryMap.get(groupPosition).getmCachedResult();
	}

	@Override
	public int getChildTypeCount() {
		return 2;
	}

	@Override
	public int getChildType(int groupPosition, int childPosition) {
		ZensaDexQuery cachedQuery = mChildQueryMap == null ? null
				: mChildQueryMap.get(groupPosition);
		// No query yet, still loading, or 0 rows all give LOADING_VIEW; only a loaded query with
		// rows gives NORMAL_VIEW.
		return cachedQuery == null ? LOADING_VIEW
				: cachedQuery.ismIsLoading() || cachedQuery.getCount() == 0 ? LOADING_VIEW
						: NORMAL_VIEW;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		ZensaDexQuery cachedQuery = mChildQueryMap == null ? null
				: mChildQueryMap.get(groupPosition);
		// For example, a query that loaded 7 rows gives 7, while a missing, loading or empty query
		// gives 1 for the single placeholder row.
		return cachedQuery != null ? cachedQuery.ismIsLoading() ? 1
				: cachedQuery.getCount() == 0 ? 1 : cachedQuery.getCount() : 1;

	}

	@Override
	public int getGroupCount() {
		// 0 before initLoad and after free.
		return mParentCursor != null ? mParentCursor.getCount() : 0;
	}

	/**
	 * Called by each child query as its cursor arrives; the redraw lets getChildType switch that
	 * group from the placeholder to article rows.
	 */
	@Override
	public void onLoad() {
		notifyDataSetChanged();
	}
}

/*
 * Supplies WindowMain.MenuInfo entries to a side-menu list with two row kinds, ordinary items and
 * section headers. Positions added through addSectionHeaderItem are kept in a sorted set.
 * getItemViewType checks that set, so the list recycles each kind only into rows of its own
 * layout. Item rows show a font-icon string looked up by resource name. They take the selected
 * colour when their menuIndex equals the active index, and setActiveIndex redraws the list.
 */
package jp.cyletix.webapp;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.TreeSet;

import jp.cyletix.res.FontUtility;

/**
 * SideMenuAdapter
 * サイドメニューリスト用アダプタ
 *
 */
public class SideMenuAdapter extends BaseAdapter {
	
	/**
	 * Entries in display order; a row's position is its index here, and getItemId returns that
	 * same position.
	 */
	private ArrayList<WindowMain.MenuInfo> mData = new ArrayList<WindowMain.MenuInfo>();
	private LayoutInflater mInflater;
	private Context mContext;
	
	/**
	 * Positions of section headers in mData. They stay valid because entries are only ever
	 * appended.
	 */
	private TreeSet<Integer> sectionHeader = new TreeSet<Integer>();
	
	/**
	 * Compared with each entry's menuIndex, not its list position; starts at 0.
	 */
	private int mActiveIndex;
	/**
	 * Stays 0, which as a colour is fully transparent, until setSelectedColor is called. That
	 * setter does not refresh the list, so a new colour shows on the next redraw.
	 */
	private int mSelectedColor;
	
	public static final int TYPE_ITEM = 0;
	public static final int TYPE_SEPARATOR = 1;
	
	public SideMenuAdapter(Context context) {
		mActiveIndex = 0;
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mContext = context;
	}
	
	public void addItem(WindowMain.MenuInfo item) {
		mData.add(item);
		notifyDataSetChanged();
	}
	
	public void addSectionHeaderItem(WindowMain.MenuInfo item) {
		mData.add(item);
		// The new entry's position is size minus one; for example, after three entries the header
		// is stored as position 3.
		sectionHeader.add(mData.size()-1);
		notifyDataSetChanged();
	}
	
	public void setActiveIndex(int index) {
		mActiveIndex = index;
		notifyDataSetChanged();
	}
	
	public void setSelectedColor(int color) {
		mSelectedColor = color;
	}
	
	public int getSelectedColor() {
		return mSelectedColor;
	}
	
	@Override
	public int getItemViewType(int position) {
		return sectionHeader.contains(position) ? TYPE_SEPARATOR : TYPE_ITEM;
	}
	
	@Override
	public int getViewTypeCount() {
		// The TYPE constants 0 and 1 must stay within 0 to count minus 1, as the list framework
		// requires of view types.
		return 2;
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public WindowMain.MenuInfo getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public static class ViewHolder {
		public TextView textView;
		public TextView icon;
		public View itemBg;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHolder holder = null;
		int rowType = getItemViewType(position);
		WindowMain.MenuInfo info = mData.get(position);
		
		if (view == null) {
			holder = new ViewHolder();
			// The layout is chosen by row type only when inflating; a recycled view already has
			// the right layout because recycling is split by type.
			switch (rowType) {
				case TYPE_ITEM:
					view = mInflater.inflate(R.layout.sidebar_item, null);
					holder.itemBg = view.findViewById(R.id.item_bg);
					holder.textView = (TextView)view.findViewById(R.id.text);
					holder.icon = (TextView)view.findViewById(R.id.icon);
					// The typeface is set once per inflated row, and recycled rows keep it.
					holder.icon.setTypeface(FontUtility.getTypefaceFromRaw(mContext, R.raw.fontdefault));
					holder.icon.setBackgroundColor(Color.TRANSPARENT);
					break;
				case TYPE_SEPARATOR:
					view = mInflater.inflate(R.layout.sidebar_section, null);
					holder.textView = (TextView)view.findViewById(R.id.textSeparator);
					break;
				default:
					break;
			}
			// The holder is kept on the view, so the findViewById lookups run only once per
			// inflated row.
			view.setTag(holder);
		} else {
			holder = (ViewHolder)view.getTag();
		}
		
		holder.textView.setTextColor(info.textColor);
		if (rowType == TYPE_ITEM) {
			// icon must be non-null for item rows. Its colour and text are set on every call, so a
			// recycled row shows no icon of the item it was first built for.
			holder.icon.setTextColor(info.textColor);
			holder.icon.setText("");
			// An empty icon name leaves the text blank. Otherwise the name is looked up as a
			// string resource in this package, and an unknown name (id 0) also leaves it blank.
			if (!info.icon.equalsIgnoreCase("")) {
				String iconName = info.icon;
				String packageName = mContext.getPackageName();
				int iconId = mContext.getResources().getIdentifier(iconName, "string", packageName);
				if (iconId != 0) {
					holder.icon.setText(iconId);
				}
			}
			// Rows that are not active are reset to transparent as well, because a recycled row
			// may still carry an earlier highlight.
			if (mActiveIndex == info.menuIndex) {
				holder.itemBg.setBackgroundColor(mSelectedColor);
			} else {
				holder.itemBg.setBackgroundColor(Color.TRANSPARENT);
			}
		}
		
		// Applied to the row for both row types.
		view.setBackgroundColor(info.background);
		holder.textView.setText(mData.get(position).menuName);
		
		return view;
	}
}

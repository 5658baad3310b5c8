/*
 * Builds an AlertDialog that lists menu items, each with an optional icon and text, through the
 * inner IconMenuAdapter. The caller adds items and dividers, sets an
 * IconContextMenuOnClickListener and then calls createMenu. A tap on an item that is not a divider
 * passes that item's actionTag to the listener. Cancelling the dialog calls dismissDialog on the
 * parent activity with dialogId.
 */
package ru.tallevik.goalmobile2s;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class IconContextMenu implements DialogInterface.OnCancelListener, DialogInterface.OnDismissListener {
	/** Minimum height of a menu list item */
	private static final int LIST_PREFERED_HEIGHT = 70;
	/** Parent activity */
	private Activity parentActivity = null;
	/** Adapter for the menu items */
	private IconMenuAdapter menuAdapter = null;
	/** OnClick listener or null */
	private IconContextMenuOnClickListener clickHandler = null;
	/** Identifier for this menu */
	private int dialogId;

	public IconContextMenu(Activity parentActivity, int dialogId) {
		this.parentActivity = parentActivity;
		this.dialogId = dialogId;
		menuAdapter = new IconMenuAdapter(this.parentActivity);
	}

	public Activity getParentActivity() {
		return parentActivity;
	}

	public void addItem(Resources res, CharSequence title, int imageResourceId,
			int actionTag) {
		menuAdapter.addItem(new IconContextMenuItem(res, title,
				imageResourceId, actionTag));
	}

	public void addItem(Resources res, int titleTag, int imageResourceId,
			int actionTag) {
		menuAdapter.addItem(new IconContextMenuItem(res, titleTag,
				imageResourceId, actionTag));
	}

	public void insertItem(Resources res, int titleTag, int imageResourceId,
			int actionTag, int index) {
		menuAdapter.insertItem(new IconContextMenuItem(res, titleTag,
				imageResourceId, actionTag), index);
	}

	public void addDivider(Resources res) {
		// Empty title and imageId -1, so the item has no drawable; isDivider is set afterwards
		// because both constructors set it to false.
		IconContextMenuItem item = new IconContextMenuItem(res, "", -1, 0);
		// Mark as divider
		item.isDivider = true;
		menuAdapter.addItem(item);
	}
	
	public void removeItem(int index) {
		menuAdapter.removeItem(index);
	}

	public void setOnClickListener(IconContextMenuOnClickListener listener) {
		clickHandler = listener;
	}

	/**
	 * Create the resulting Dialog that displays the iconified menu.
	 */
	public Dialog createMenu(String menuTitle) {
		AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
		builder.setAdapter(menuAdapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				IconContextMenuItem menuItem = (IconContextMenuItem) menuAdapter.getItem(item);
				// The index is the adapter position, dividers included; taps on a divider and taps
				// with no listener set do nothing.
				if(!menuItem.isDivider && clickHandler != null){
					clickHandler.onClick(menuItem.actionTag);
				}
			}
		});
		builder.setInverseBackgroundForced(true);
		AlertDialog alertMenu = builder.create();
		// Only cancellation by the back key or a touch outside runs cleanup; onDismiss does
		// nothing.
		alertMenu.setOnCancelListener(this);
		alertMenu.setOnDismissListener(this);
		return alertMenu;
	}

	/**
	 * Callback.
	 */
	public void onCancel(DialogInterface dialog) {
		cleanup();
	}

	public void onDismiss(DialogInterface dialog) {
	}

	/**
	 * Called when the menu is cancelled; dismisses the parent activity's
	 * managed dialog.
	 */
	private void cleanup() {
		parentActivity.dismissDialog(dialogId);
	}

	/** Internal adapter for menu items */
	protected class IconMenuAdapter extends BaseAdapter {

		/** Parent context */
		private Context context = null;
		/** Menu items */
		private ArrayList<IconContextMenuItem> mItems = new ArrayList<IconContextMenuItem>();

		/** C-tor */
		public IconMenuAdapter(Context context) {
			this.context = context;
		}

		/**
		 * Add menu item.
		 */
		public void addItem(IconContextMenuItem item) {
			mItems.add(item);
		}

		/**
		 * Insert menu item
		 */
		public void insertItem(IconContextMenuItem item, int index) {
			// index must lie between 0 and the current count, or ArrayList throws
			// IndexOutOfBoundsException.
			mItems.add(index, item);
		}

		/**
		 * Remove menu item.
		 */
		public void removeItem(int index) {
			mItems.remove(index);
		}

		/** Retrieve amound of menu items. */
		@Override
		public int getCount() {
			return mItems.size();
		}

		/**
		 * Retrieve item by its position.
		 */
		@Override
		public Object getItem(int position) {
			return mItems.get(position);
		}

		/**
		 * Retrieve id for item
		 */
		@Override
		public long getItemId(int position) {
			// The id is the actionTag, which the add methods do not require to be unique.
			return ((IconContextMenuItem) getItem(position)).actionTag;
		}

		/**
		 * Retrieve actual item view
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			IconContextMenuItem item = (IconContextMenuItem) getItem(position);
			// A divider is drawn as a new black view 2 pixels high at full width; convertView is
			// never reused here or below.
			if(item.isDivider){
				View view = new View(context);
				
				view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, 2));
				view.setBackgroundColor(Color.BLACK);
				return view;
			}
			Resources res = parentActivity.getResources();

			TextView tv = new TextView(context);
			tv.setLayoutParams(new AbsListView.LayoutParams(
					AbsListView.LayoutParams.FILL_PARENT,
					AbsListView.LayoutParams.WRAP_CONTENT));
			tv.setPadding((int) toPixel(res, 15), 0, (int) toPixel(res, 15), 0);

			// Center the text vertically
			tv.setGravity(Gravity.CENTER_VERTICAL);
			
			Resources.Theme th = context.getTheme();
			TypedValue tv1 = new TypedValue();
			// Uses the theme's large inverse text appearance when the theme defines it; otherwise
			// the TextView keeps its default style.
			boolean tvThemeResolved = th.resolveAttribute(android.R.attr.textAppearanceLargeInverse, tv1, true);
			if(tvThemeResolved){
				tv.setTextAppearance(context, tv1.resourceId);
			}
			
			
			tv.setMinHeight(LIST_PREFERED_HEIGHT);
			tv.setCompoundDrawablePadding((int) toPixel(res, 14));
			// The first row is set apart: bold, with top and bottom padding equal to its text size
			// in pixels, red text when its icon is green_circle and black otherwise; other rows
			// get side padding only.
			if(position == 0)
			{
				tv.setPadding((int) toPixel(res, 15), (int)tv.getTextSize(), (int) toPixel(res, 15), (int)tv.getTextSize());
				tv.setTypeface(tv.getTypeface(), Typeface.BOLD);
				if(item.imageId == R.drawable.green_circle)
				{
					tv.setTextColor(Color.RED);
				}
				else
				{
					tv.setTextColor(Color.BLACK);
				}
			}
			else
			{
				tv.setPadding((int) toPixel(res, 15), 0, (int) toPixel(res, 15), 0);
			}
			tv.setTag(item);
			tv.setText(item.text);
			tv.setCompoundDrawablesWithIntrinsicBounds(item.image, null,
					null, null);
			return tv;
		}

		/** Convert dp (density independent pixels) to pixel */
		private float toPixel(Resources res, int dp) {
			// Scales by screen density; for example 15 dp at density 2.0 gives 30.0, which callers
			// cast to int.
			return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
					res.getDisplayMetrics());
		}
	}

	/**
	 * Helper class for menu items.
	 */
	protected class IconContextMenuItem {

		public final CharSequence text;
		public final Drawable image;
		public final int actionTag;
		public boolean isDivider = false;
		public final int imageId;

		public IconContextMenuItem(Resources res, int textTag, int imageId,
				int actionTag) {
			// The title is resolved from a string resource here; an imageId of -1 means the item
			// has no icon.
			this.text = res.getString(textTag);
			if (imageId != -1) {
				this.image = res.getDrawable(imageId);
			} else {
				this.image = null;
			}
			this.actionTag = actionTag;
			this.isDivider = false;
			this.imageId = imageId;
		}

		public IconContextMenuItem(Resources res, CharSequence title,
				int imageId, int actionTag) {
			this.text = title;
			if (imageId != -1) {
				this.image = res.getDrawable(imageId);
			} else {
				this.image = null;
			}
			this.actionTag = actionTag;
			this.isDivider = false;
			this.imageId = imageId;
		}

	}
	
	public interface IconContextMenuOnClickListener {
		public void onClick(int menuId);
	}

}

/*
 * Builds and shows an alert dialog as a full-screen, focusable PopupWindow over the alert_dialog
 * layout. Callers fill the public fields (title, message, icon, button texts and listeners, items,
 * cursor or adapter, custom view) and then call show(), which runs create(). create() rebuilds the
 * list when any list source is set, and setupView() then fills the content, button, title and
 * custom panels and picks their backgrounds. For listeners registered through setButton, a click
 * runs the listener through ButtonHandler before the dismiss message that is queued behind it.
 */
package com.ixnezo.view.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.ixnezo.annotation.ViewInject;
import com.ixnezo.utils.BitmapUtils;
import com.ixnezo.utils.ViewUtils;
import com.galmevo.smarthome.R;

import java.lang.ref.WeakReference;

public class AlertController {
	private PopupWindow mDialog;
	private CustomDialogInterface mDialogInterface;
	private Context mContext;
	private View mDecorView;

	public class DialogHolder {
		@ViewInject(R.id.alertTitle)
		public TextView title;
		@ViewInject(R.id.icon)
		public ImageView icon;
		@ViewInject(R.id.titleDivider)
		public View titleDivider;
		@ViewInject(R.id.title_template)
		public LinearLayout title_template;
		@ViewInject(R.id.contentPanel)
		public LinearLayout contentPanel;
		@ViewInject(R.id.message)
		public TextView message;
		@ViewInject(R.id.buttonPanel)
		public LinearLayout buttonPanel;
		@ViewInject(R.id.button1)
		public Button ButtonPositive;
		@ViewInject(R.id.button2)
		public Button ButtonNegative;
		@ViewInject(R.id.button3)
		public Button ButtonNeutral;
		@ViewInject(R.id.customPanel)
		public FrameLayout customPanel;
		@ViewInject(R.id.custom)
		public FrameLayout custom_layout;
		@ViewInject(R.id.custom)
		public FrameLayout custom;
		@ViewInject(R.id.topPanel)
		public LinearLayout topPanel;
		@ViewInject(R.id.titleDividerTop)
		public View titleDividerTop;
		@ViewInject(R.id.scrollView)
		public ScrollView scrollView;
	}

	/**
	 * Created once in installContent and reused by every show(), so changes made by earlier setup
	 * passes (hidden panels, removed views) stay on these views.
	 */
	private DialogHolder Holder;

	private LayoutInflater mInflater;
	public CharSequence mTitle = null;
	public CharSequence mMessage = null;
	public int mIconId = 0;
	public CharSequence mPositiveButtonText = null;
	public CustomDialogInterface.OnClickListener mPositiveButtonListener = null;
	public CharSequence mNegativeButtonText = null;
	public CustomDialogInterface.OnClickListener mNegativeButtonListener = null;
	public CharSequence mNeutralButtonText = null;
	public CustomDialogInterface.OnClickListener mNeutralButtonListener = null;
	/**
	 * Index of the preselected row; -1 means none, and setBackground only applies values above -1.
	 */
	public int mCheckedItem = -1;
	public CharSequence[] mItems;

	/**
	 * Per-row checked flags parallel to mItems; read when rows are drawn and written on each
	 * checkbox click.
	 */
	public boolean[] mCheckedItems;
	public AdapterView.OnItemSelectedListener mOnItemSelectedListener;
	public CustomDialogInterface.OnClickListener mOnClickListener = null;
	public ListAdapter mAdapter;
	public CustomDialogInterface.OnMultiChoiceClickListener mOnCheckboxClickListener;
	public OnPrepareListViewListener mOnPrepareListViewListener;
	public RecycleListView mListView;
	public boolean mIsSingleChoice;
	public boolean mIsMultiChoice;
	private Handler mHandler;
	private BitmapUtils bitmapUtils;
	public boolean mRecycleOnMeasure = true;

	public View mView;
	/**
	 * show() gives the window an empty BitmapDrawable background when true and a null background
	 * when false.
	 */
	public boolean mCancelable;
	public AlertController(Context context, CustomDialog Dialog, View parent) {
		mContext = context;
		mDecorView = parent;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		bitmapUtils = BitmapUtils.getInstance(context);
		mDialogInterface = Dialog;
		// A Handler built without a Looper binds to the constructing thread's Looper, so the
		// controller must be created on a thread that has one, normally the main thread.
		mHandler = new ButtonHandler(Dialog);
		installContent();
	}

	private void installContent() {
		// Inflated with no parent; the PopupWindow then fills the screen and is focusable (fourth
		// argument true).
		View dialogView = mInflater.inflate(R.layout.alert_dialog, null);
		Holder = new DialogHolder();
		ViewUtils.inject(Holder, dialogView, mContext);
		mDialog = new PopupWindow(dialogView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
	}

	/**
	 * Order matters: setupContent may swap the scroll view for the list and set panels GONE, and
	 * setBackground, called last, only gives backgrounds to the panels still visible after the
	 * earlier steps.
	 */
	private void setupView() {
		setupContent(Holder.contentPanel);
		boolean hasButtons = setupButtons();
		boolean hasTitle = setupTitle(Holder.topPanel);
		if (!hasButtons) {
			Holder.buttonPanel.setVisibility(View.GONE);
		}
		if (mView != null) {
			// Removing first lets a later show() re-add the same custom view to this container
			// instead of failing because the view already has a parent.
			Holder.custom.removeView(mView);
			Holder.custom.addView(mView, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			
			if(mListView != null){
				// With both a list and a custom view, the custom panel's weight drops to 0, so the
				// list, given weight 1 in setupContent, takes the spare height; the cast assumes
				// the panel sits in a LinearLayout.
				ViewGroup.LayoutParams params = Holder.customPanel.getLayoutParams();
				((LinearLayout.LayoutParams)params).weight = 0;
			}
		}
		else {
			Holder.customPanel.setVisibility(View.GONE);
		}
		if (hasTitle && (mMessage != null || mView != null)) {
			Holder.titleDivider.setVisibility(View.VISIBLE);
		}
		if (hasTitle) {
			View divider = null;
			if (mMessage != null || mView != null || mListView != null) {
				divider = Holder.titleDivider;
			} else {
				divider = Holder.titleDividerTop;
			}
			if (Holder.titleDivider != null) {
				divider.setVisibility(View.VISIBLE);
			}
		}
		setBackground(Holder.topPanel, Holder.contentPanel, Holder.customPanel,
				hasButtons, hasTitle, Holder.buttonPanel);
	}

	private boolean setupTitle(LinearLayout topPanel) {
		// Returns false only for a null or empty title, in which case the whole top panel is
		// hidden.
		boolean hasTextTitle = TextUtils.isEmpty(mTitle) ? false : true;
		boolean hasTitle = true;
		if (hasTextTitle) {
			// Display the title if a title is supplied, else hide it.
			Holder.title.setText(mTitle);
			// Show the supplied icon; if the icon id is 0 hide the icon.
			if (mIconId > 0) {
				// Positive ids load through BitmapUtils; a negative id matches neither branch and
				// leaves the icon view as it is.
				bitmapUtils.display(Holder.icon, mIconId);
			} else if (mIconId == 0) {
				// Apply the padding from the icon to ensure the title is
				// aligned correctly.
				Holder.title.setPadding(Holder.icon.getPaddingLeft(),
						Holder.icon.getPaddingTop(),
						Holder.icon.getPaddingRight(),
						Holder.icon.getPaddingBottom());
				Holder.icon.setVisibility(View.GONE);
			}
		} else {
			// Hide the title template
			Holder.title_template.setVisibility(View.GONE);
			Holder.icon.setVisibility(View.GONE);
			topPanel.setVisibility(View.GONE);
			hasTitle = false;
		}
		return hasTitle;
	}

	private void setupContent(LinearLayout contentPanel) {
		Holder.scrollView.setFocusable(false);
		if (Holder.message == null)
			return;
		// Show the message if one is set; otherwise put the list in its
		// place or hide the content panel.
		if (mMessage != null) {
			Holder.message.setText(mMessage);
		} else {
			Holder.message.setVisibility(View.GONE);
			// With no message, the message view leaves the scroll view; a list then takes the
			// scroll view's place, and without a list the panel is hidden.
			Holder.scrollView.removeView(Holder.message);
			if (mListView != null) {
				contentPanel.removeView(Holder.scrollView);
				contentPanel.addView(mListView, new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.MATCH_PARENT));
				// Height 0 with weight 1 makes the content panel fill the space left in its
				// vertical parent.
				contentPanel.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));
			} else {
				contentPanel.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Each button with non-empty text is shown, has its listener wrapped into a Message by
	 * setButton, and shares mButtonHandler. The bit mask records which buttons are shown; for
	 * example, positive and neutral give 1|4 = 5, so the method returns true.
	 */
	private boolean setupButtons() {
		boolean hasButtons = false;
		final int BIT_BUTTON_POSITIVE = 1;
		final int BIT_BUTTON_NEGATIVE = 2;
		final int BIT_BUTTON_NEUTRAL = 4;
		int whichButtons = 0;

		if (TextUtils.isEmpty(mPositiveButtonText)) {
			Holder.ButtonPositive.setVisibility(View.GONE);
		} else {
			Holder.ButtonPositive.setText(mPositiveButtonText);
			Holder.ButtonPositive.setVisibility(View.VISIBLE);
			if (mPositiveButtonListener != null)
				setButton(DialogInterface.BUTTON_POSITIVE, mPositiveButtonText,
						mPositiveButtonListener, null);
			// Attached even without a listener, so a click still dismisses the dialog through the
			// queued dismiss message.
			Holder.ButtonPositive.setOnClickListener(mButtonHandler);
			whichButtons = whichButtons | BIT_BUTTON_POSITIVE;
		}

		if (TextUtils.isEmpty(mNegativeButtonText)) {
			Holder.ButtonNegative.setVisibility(View.GONE);
		} else {
			Holder.ButtonNegative.setText(mNegativeButtonText);
			Holder.ButtonNegative.setVisibility(View.VISIBLE);
			if (mNegativeButtonListener != null)
				setButton(DialogInterface.BUTTON_NEGATIVE, mNegativeButtonText,
						mNegativeButtonListener, null);
			Holder.ButtonNegative.setOnClickListener(mButtonHandler);
			whichButtons = whichButtons | BIT_BUTTON_NEGATIVE;
		}

		if (TextUtils.isEmpty(mNeutralButtonText)) {
			Holder.ButtonNeutral.setVisibility(View.GONE);
		} else {
			Holder.ButtonNeutral.setText(mNeutralButtonText);
			Holder.ButtonNeutral.setVisibility(View.VISIBLE);
			if (mNeutralButtonListener != null)
				setButton(DialogInterface.BUTTON_NEUTRAL, mNeutralButtonText,
						mNeutralButtonListener, null);
			Holder.ButtonNeutral.setOnClickListener(mButtonHandler);
			whichButtons = whichButtons | BIT_BUTTON_NEUTRAL;
		}
		if (whichButtons != 0) {
			hasButtons = true;
		}
		return hasButtons;
	}

	public void setButton(int whichButton, CharSequence text,
			CustomDialogInterface.OnClickListener listener, Message msg) {
		// A supplied msg is kept as it is; otherwise the listener becomes msg.obj, with what set
		// to the button id and mHandler as the target.
		if (msg == null && listener != null) {
			msg = mHandler.obtainMessage(whichButton, listener);
		}

		switch (whichButton) {

		case DialogInterface.BUTTON_POSITIVE:
			mPositiveButtonText = text;
			mButtonPositiveMessage = msg;
			break;

		case DialogInterface.BUTTON_NEGATIVE:
			mNegativeButtonText = text;
			mButtonNegativeMessage = msg;
			break;

		case DialogInterface.BUTTON_NEUTRAL:
			mNeutralButtonText = text;
			mButtonNeutralMessage = msg;
			break;

		default:
			// Only the three DialogInterface button ids are accepted.
			throw new IllegalArgumentException("Button does not exist");
		}
	}

	View.OnClickListener mButtonHandler = new View.OnClickListener() {
		public void onClick(View v) {
			Message m = null;
			// The clicked view is matched by identity against the three buttons. The stored
			// Message is copied with Message.obtain because a sent Message is recycled once
			// handled, and the template must stay reusable.
			if ((v == Holder.ButtonPositive) && mButtonPositiveMessage != null) {
				m = Message.obtain(mButtonPositiveMessage);
			} else if ((v == Holder.ButtonNegative)
					&& mButtonNegativeMessage != null) {
				m = Message.obtain(mButtonNegativeMessage);
			} else if ((v == Holder.ButtonNeutral)
					&& mButtonNeutralMessage != null) {
				m = Message.obtain(mButtonNeutralMessage);
			}
			if (m != null) {
				m.sendToTarget();
			}

			// Post a message so we dismiss after the above handlers are executed
			mHandler.obtainMessage(ButtonHandler.MSG_DISMISS_DIALOG,
					mDialogInterface).sendToTarget();
		}
	};

	/**
	 * Static, and holds the dialog only through a WeakReference, so queued messages do not keep
	 * the dialog strongly reachable; listeners may receive null if the dialog has been collected.
	 */
	private static final class ButtonHandler extends Handler {
		// Button clicks have Message.what as the BUTTON{1,2,3} constant
		private static final int MSG_DISMISS_DIALOG = 1;

		private WeakReference<CustomDialogInterface> mDialog;

		public ButtonHandler(CustomDialogInterface dialog) {
			mDialog = new WeakReference<CustomDialogInterface>(dialog);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case DialogInterface.BUTTON_POSITIVE:
			case DialogInterface.BUTTON_NEGATIVE:
			case DialogInterface.BUTTON_NEUTRAL:
				((CustomDialogInterface.OnClickListener) msg.obj).onClick(mDialog.get(), msg.what, "");
				break;

			case MSG_DISMISS_DIALOG:
				((CustomDialogInterface) msg.obj).dismiss();
			}
		}
	}

	private Message mButtonPositiveMessage;
	private Message mButtonNegativeMessage;
	private Message mButtonNeutralMessage;

	/**
	 * Collects the visible panels in the order title, content, custom, buttons. The first gets the
	 * top drawable, inner ones the middle drawable and the last the bottom drawable, while a lone
	 * panel gets the full drawable. Example: title, message and buttons give top, middle, bottom.
	 */
	private void setBackground(LinearLayout topPanel,
							   LinearLayout contentPanel, View customPanel, boolean hasButtons,
							   boolean hasTitle, View buttonPanel) {
		int fullDark = R.drawable.dialog_bg_full;
		int topDark = R.drawable.dialog_bg_top;
		int centerDark = R.drawable.dialog_bg_middle;
		int bottomDark = R.drawable.dialog_bg_bottom;

		/*
		 * Only the top, middle, or bottom panel will be assigned to this
		 * variable
		 */
		View[] views = new View[4];

		View lastView = null;
		int pos = 0;

		if (hasTitle) {
			views[pos] = topPanel;
			pos++;
		}

		/*
		 * The contentPanel displays either a custom text message or a custom
		 * List or GridView
		 */
		if (contentPanel.getVisibility() != View.GONE) {
			views[pos] = contentPanel;
			pos++;
		} else {
			// pos is not advanced, so the next panel, if any, overwrites this null slot.
			views[pos] = null;
		}

		if (customPanel != null && customPanel.getVisibility() != View.GONE) {
			views[pos] = customPanel;
			pos++;
		}

		if (hasButtons) {
			// Buttons always come last, so pos need not advance; four slots fit every panel.
			views[pos] = buttonPanel;
		}

		boolean setView = false;
		// Each visible view sets the background of the one before it, so the last view is handled
		// after the loop, once it is known whether anything came before it.
		for (pos = 0; pos < views.length; pos++) {
			View v = views[pos];
			if (v == null) {
				continue;
			}
			if (lastView != null) {
				if (!setView) {
					bitmapUtils.display(lastView, topDark);
				} else {
					bitmapUtils.display(lastView, centerDark);
				}
				setView = true;
			}
			lastView = v;
		}

		if (lastView != null) {
			if (setView) {
				bitmapUtils.display(lastView, bottomDark);
			} else {
				bitmapUtils.display(lastView, fullDark);
			}
		}

		// The adapter is attached here, after layout, and the preselected row is both checked and
		// scrolled into view.
		if (mListView != null) {
			if (mAdapter != null) {
				mListView.setAdapter(mAdapter);
				if (mCheckedItem > -1) {
					mListView.setItemChecked(mCheckedItem, true);
					mListView.setSelection(mCheckedItem);
				}
			}

		}
	}

	public Cursor mCursor;
	public String mLabelColumn;
	public String mIsCheckedColumn;

	public void show() {
		// A show() while the window is already visible does nothing; otherwise the views are
		// rebuilt from the current fields and the window is centered over mDecorView.
		if (!mDialog.isShowing()) {
			if(mCancelable) mDialog.setBackgroundDrawable(new BitmapDrawable());
			else mDialog.setBackgroundDrawable(null);
			create();
			mDialog.showAtLocation(mDecorView, Gravity.CENTER, 0, 0);
		}
	}

	public void cancel() {
		if (mDialog.isShowing()) {
			mDialog.dismiss();
		}
	}

	/**
	 * Builds a fresh list view and adapter. Multi-choice uses an array adapter, or a CursorAdapter
	 * that reads the label and checked columns. Otherwise a caller's mAdapter is kept, or an array
	 * adapter is built, while a cursor always gets a SimpleCursorAdapter; the multi-choice and
	 * cursor paths replace any caller mAdapter.
	 */
	private void createListView() {
		mListView = (RecycleListView) mInflater.inflate(R.layout.select_dialog, null);
		
		final boolean createFromCursor = mCursor != null;

		if (mIsMultiChoice) {
			if (!createFromCursor) {
				mAdapter = new ArrayAdapter<CharSequence>(mContext,
						R.layout.select_dialog_multichoice, R.id.text1,
						mItems) {
					@Override
					public View getView(int position, View convertView,
										ViewGroup parent) {
						View view = super.getView(position, convertView, parent);
						if (mCheckedItems != null) {
							// mCheckedItems must be at least as long as mItems, or this indexing
							// throws.
							boolean isItemChecked = mCheckedItems[position];
							if (isItemChecked) {
								mListView.setItemChecked(position, true);
							}
						}
						return view;
					}
				};
			} else {
				mAdapter = new CursorAdapter(mContext, mCursor, false) {
					private final int mLabelIndex;
					private final int mIsCheckedIndex;
					{
						// Column indexes are resolved once, when the adapter is built;
						// getColumnIndexOrThrow throws IllegalArgumentException if either column
						// is missing.
						final Cursor cursor = getCursor();
						mLabelIndex = cursor
								.getColumnIndexOrThrow(mLabelColumn);
						mIsCheckedIndex = cursor
								.getColumnIndexOrThrow(mIsCheckedColumn);
					}

					@Override
					public void bindView(View view, Context context,
										 Cursor cursor) {
						CheckedTextView text = (CheckedTextView) view
								.findViewById(R.id.text1);
						text.setText(cursor.getString(mLabelIndex));
						// A checked-column value of exactly 1 marks the row checked; any other
						// value unchecks it.
						mListView.setItemChecked(cursor.getPosition(),
								cursor.getInt(mIsCheckedIndex) == 1);
					}

					@Override
					public View newView(Context context, Cursor cursor,
										ViewGroup parent) {
						return mInflater.inflate(
								R.layout.select_dialog_multichoice, parent,
								false);

					}
				};
			}
		} else {
			int layout = mIsSingleChoice ? R.layout.select_dialog_singlechoice
					: R.layout.select_dialog_item;

			if (!createFromCursor) {
				mAdapter = mAdapter != null ? mAdapter : new ArrayAdapter<CharSequence>(
						mContext, layout, R.id.text1, mItems);
			} else {
				mAdapter = new SimpleCursorAdapter(mContext, layout, mCursor,
						new String[] { mLabelColumn }, new int[] { R.id.text1 });
			}
		}

		// Runs before the click listeners and choice mode are set below, so those later settings
		// override any the callback makes.
		if (mOnPrepareListViewListener != null) {
			mOnPrepareListViewListener.onPrepareListView(mListView);
		}

		/* Handle the item click listener mode. */
		if (mOnClickListener != null) {
			// mOnClickListener takes priority over mOnCheckboxClickListener; only one item-click
			// listener is installed.
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView parent, View v, int position,
										long id) {
					// The third argument is the item text only for mItems; cursor and adapter
					// lists pass an empty string.
					mOnClickListener.onClick(mDialogInterface, position,
							mItems != null ? mItems[position] : "");
					// Single-choice lists stay open after a tap; other lists close at once.
					if (!mIsSingleChoice) {
						mDialogInterface.dismiss();
					}
				}
			});
		} else if (mOnCheckboxClickListener != null) {
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView parent, View v, int position,
										long id) {
					if (mCheckedItems != null) {
						// ListView toggles the row's checked state before it calls this listener,
						// so isItemChecked already reflects the tap.
						mCheckedItems[position] = mListView.isItemChecked(position);
					}
					mOnCheckboxClickListener.onClick(mDialogInterface,
							position, mListView.isItemChecked(position));
				}
			});
		}

		/* Attach a given OnItemSelectedListener to the ListView */
		if (mOnItemSelectedListener != null) {
			mListView.setOnItemSelectedListener(mOnItemSelectedListener);
		}

		if (mIsSingleChoice) {
			mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		} else if (mIsMultiChoice) {
			mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		}
		mListView.mRecycleOnMeasure = mRecycleOnMeasure;
	}

	/**
	 * Interface definition for a callback to be invoked when
	 * list creation occurs, so that developers can perform their own customizing
	 * operations of these list.
	 */
	public interface OnPrepareListViewListener {

		/**
		 * Called after the ListView and its adapter are created and before
		 * the dialog is shown, so the ListView can be customized.
		 *
		 * @param listView The ListView that shows in the popup window.
		 */
		void onPrepareListView(ListView listView);
	}
	private void create() {
		if (mItems != null || mCursor != null
				|| mAdapter != null) {
			// Any list source forces a rebuild, and the old list view is removed from contentPanel
			// first so the new one does not stack beside it.
			if (mListView != null) Holder.contentPanel.removeView(mListView);
			createListView();
		}
		setupView();
	}
	/**
	 * ListView whose recycleOnMeasure hook returns mRecycleOnMeasure, which createListView copies
	 * from the controller's field on every build.
	 */
	public static class RecycleListView extends ListView {
		boolean mRecycleOnMeasure = true;

		public RecycleListView(Context context) {
			super(context);
		}

		public RecycleListView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public RecycleListView(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
		}

		@Override
		protected boolean recycleOnMeasure() {
			return mRecycleOnMeasure;
		}
	}

}

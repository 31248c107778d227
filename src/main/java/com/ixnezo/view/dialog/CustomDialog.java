package com.ixnezo.view.dialog;

import android.app.Activity;
import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * Chainable front for AlertController. Each setter only stores its arguments on the controller and
 * returns this, so calls can be chained before show(). This object is handed to the controller as
 * the interface it reports through.
 */
public class CustomDialog implements CustomDialogInterface {

    private AlertController mAlert;

    /**
     * Creates a dialog attached to the decor view of the given activity.
     *
     * @param context The parent activity.
     */
    public CustomDialog(Activity context) {
        // The controller gets this object and the activity window's decor view. The activity
        // itself is reached only through them.
        mAlert = new AlertController(context, this, context.getWindow().getDecorView());
    }

    public void cancel() {
        mAlert.cancel();
    }

    public void dismiss() {
        mAlert.cancel();
    }

    /**
     * Sets the title displayed in the dialog.
     * 
     * @return This dialog to allow for chaining of calls to set methods
     */
    public CustomDialog setTitle(CharSequence title) {
        mAlert.mTitle = title;
        return this;
    }

    /**
     * Sets the message to display.
     * 
     * @param message The text to display in the dialog.
     * @return This dialog to allow for chaining of calls to set methods
     */
    public CustomDialog setMessage(CharSequence message) {
        mAlert.mMessage = message;
        return this;
    }

    /**
     * Set the resource id of the drawable to be used in the title.
     * 
     * @param iconId The icon resource id.
     * @return This dialog to allow for chaining of calls to set methods
     */
    public CustomDialog setIcon(int iconId) {
        mAlert.mIconId = iconId;
        return this;
    }

    /**
     * Set a listener to be invoked when the positive button of the dialog is pressed.
     * 
     * @param text The text to display in the positive button
     * @param listener The {@link CustomDialogInterface.OnClickListener} to use.
     * @return This dialog to allow for chaining of calls to set methods
     */
    public CustomDialog setPositiveButton(CharSequence text, final OnClickListener listener) {
        mAlert.mPositiveButtonText = text;
        mAlert.mPositiveButtonListener = listener;
        return this;
    }

    /**
     * Set a listener to be invoked when the negative button of the dialog is pressed.
     * 
     * @param text The text to display in the negative button
     * @param listener The {@link CustomDialogInterface.OnClickListener} to use.
     * @return This dialog to allow for chaining of calls to set methods
     */
    public CustomDialog setNegativeButton(CharSequence text, final OnClickListener listener) {
        mAlert.mNegativeButtonText = text;
        mAlert.mNegativeButtonListener = listener;
        return this;
    }

    /**
     * Set a listener to be invoked when the neutral button of the dialog is pressed.
     * 
     * @param text The text to display in the neutral button
     * @param listener The {@link CustomDialogInterface.OnClickListener} to use.
     * @return This dialog to allow for chaining of calls to set methods
     */
    public CustomDialog setNeutralButton(CharSequence text, final OnClickListener listener) {
        mAlert.mNeutralButtonText = text;
        mAlert.mNeutralButtonListener = listener;
        return this;
    }

    /**
     * Sets whether the dialog is cancelable or not.
     * 
     * @return This dialog to allow for chaining of calls to set methods
     */
    public CustomDialog setCancelable(boolean cancelable) {
        mAlert.mCancelable = cancelable;
        return this;
    }

    /**
     * Set a list of items to be displayed in the dialog as the content, you will be notified of the
     * selected item via the supplied listener.
     * 
     * @param items the items to be displayed.
     * @param listener notified of item clicks
     * @return This dialog to allow for chaining of calls to set methods
     */
    public CustomDialog setItems(CharSequence[] items, final CustomDialogInterface.OnClickListener listener) {
        // mItems and mOnClickListener are shared with the other list setters, so whichever setter
        // runs last decides both.
        mAlert.mItems = items;
        mAlert.mOnClickListener = listener;
        return this;
    }

    /**
     * Set a list of items, which are supplied by the given {@link ListAdapter}, to be displayed in
     * the dialog as the content, you will be notified of the selected item via the supplied
     * listener.
     * 
     * @param adapter The {@link ListAdapter} to supply the list of items
     * @param listener notified of item clicks
     * @return This dialog to allow for chaining of calls to set methods
     */
    public CustomDialog setAdapter(final ListAdapter adapter, final OnClickListener listener) {
        // This leaves any mItems or mCursor stored by an earlier list setter in place. All stored
        // sources stay on the controller together.
        mAlert.mAdapter = adapter;
        mAlert.mOnClickListener = listener;
        return this;
    }

    /**
     * Set a list of items, which are supplied by the given {@link Cursor}, to be displayed in the
     * dialog as the content, you will be notified of the selected item via the supplied listener.
     * 
     * @param cursor the {@link Cursor} to supply the list of items
     * @param listener notified of item clicks
     * @param labelColumn The column name on the cursor containing the string to display in the
     *            label.
     * @return This dialog to allow for chaining of calls to set methods
     */
    public CustomDialog setCursor(final Cursor cursor, final OnClickListener listener, String labelColumn) {
        // This does not clear mItems or mAdapter, and it shares mLabelColumn and mOnClickListener
        // with the other cursor setters.
        mAlert.mCursor = cursor;
        mAlert.mLabelColumn = labelColumn;
        mAlert.mOnClickListener = listener;
        return this;
    }

    /**
     * Set a list of multi-choice items to be displayed in the dialog as the content, you will be
     * notified of the selected item via the supplied listener.
     * 
     * @param items the text of the items to be displayed in the list.
     * @param checkedItems specifies which items are checked.
     * @param listener notified of item clicks
     * @return This dialog to allow for chaining of calls to set methods
     */
    public CustomDialog setMultiChoiceItems(CharSequence[] items, boolean[] checkedItems,
            final CustomDialogInterface.OnMultiChoiceClickListener listener) {
        mAlert.mItems = items;
        mAlert.mOnCheckboxClickListener = listener;
        // The checked array is stored as given, without a copy.
        mAlert.mCheckedItems = checkedItems;
        // No setter here ever clears mIsMultiChoice or mIsSingleChoice. Once raised, a flag stays
        // set even if a later list setter is used.
        mAlert.mIsMultiChoice = true;
        return this;
    }

    /**
     * Set a list of multi-choice items, supplied by a cursor, to be displayed in the dialog as the
     * content, you will be notified of the selected item via the supplied listener.
     * 
     * @param cursor the cursor used to provide the items.
     * @param isCheckedColumn specifies the column name on the cursor to use to determine whether
     *            a checkbox is checked or not.
     * @param labelColumn The column name on the cursor containing the string to display in the
     *            label.
     * @param listener notified of item clicks
     * @return This dialog to allow for chaining of calls to set methods
     */
    public CustomDialog setMultiChoiceItems(Cursor cursor, String isCheckedColumn, String labelColumn,
            final CustomDialogInterface.OnMultiChoiceClickListener listener) {
        // This shares mCursor and mLabelColumn with the other cursor setters. The last call wins.
        mAlert.mCursor = cursor;
        mAlert.mOnCheckboxClickListener = listener;
        mAlert.mIsCheckedColumn = isCheckedColumn;
        mAlert.mLabelColumn = labelColumn;
        mAlert.mIsMultiChoice = true;
        return this;
    }

    /**
     * Set a list of single-choice items, supplied by a cursor, to be displayed in the dialog as the
     * content, you will be notified of the selected item via the supplied listener.
     * 
     * @param cursor the cursor to retrieve the items from.
     * @param checkedItem specifies which item is checked.
     * @param labelColumn The column name on the cursor containing the string to display in the
     *            label.
     * @param listener notified of item clicks
     * @return This dialog to allow for chaining of calls to set methods
     */
    public CustomDialog setSingleChoiceItems(Cursor cursor, int checkedItem, String labelColumn,
            final CustomDialogInterface.OnClickListener listener) {
        mAlert.mCursor = cursor;
        mAlert.mOnClickListener = listener;
        // The same field is written by all three single-choice setters, so only the last
        // checkedItem is kept.
        mAlert.mCheckedItem = checkedItem;
        mAlert.mLabelColumn = labelColumn;
        mAlert.mIsSingleChoice = true;
        return this;
    }

    /**
     * Set a list of single-choice items to be displayed in the dialog as the content, you will be
     * notified of the selected item via the supplied listener.
     * 
     * @param items the items to be displayed.
     * @param checkedItem specifies which item is checked.
     * @param listener notified of item clicks
     * @return This dialog to allow for chaining of calls to set methods
     */
    public CustomDialog setSingleChoiceItems(CharSequence[] items, int checkedItem,
            final CustomDialogInterface.OnClickListener listener) {
        mAlert.mItems = items;
        mAlert.mOnClickListener = listener;
        mAlert.mCheckedItem = checkedItem;
        mAlert.mIsSingleChoice = true;
        return this;
    }

    /**
     * Set a list of single-choice items, supplied by an adapter, to be displayed in the dialog as
     * the content, you will be notified of the selected item via the supplied listener.
     * 
     * @param adapter The {@link ListAdapter} to supply the list of items
     * @param checkedItem specifies which item is checked.
     * @param listener notified of item clicks
     * @return This dialog to allow for chaining of calls to set methods
     */
    public CustomDialog setSingleChoiceItems(ListAdapter adapter, int checkedItem,
            final CustomDialogInterface.OnClickListener listener) {
        mAlert.mAdapter = adapter;
        mAlert.mOnClickListener = listener;
        mAlert.mCheckedItem = checkedItem;
        mAlert.mIsSingleChoice = true;
        return this;
    }

    /**
     * Set a listener to be invoked when an item in the list is selected.
     * 
     * @param listener The listener to be invoked.
     * @return This dialog to allow for chaining of calls to set methods
     * 
     * @see AdapterView#setOnItemSelectedListener(android.widget.AdapterView.OnItemSelectedListener)
     */
    public CustomDialog setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
        mAlert.mOnItemSelectedListener = listener;
        return this;
    }

    /**
     * Set a custom view to be the contents of the dialog.
     * 
     * @param view The view to use as the contents of the dialog.
     * @return This dialog to allow for chaining of calls to set methods
     */
    public CustomDialog setView(View view) {
        mAlert.mView = view;
        return this;
    }

    /**
     * This only records the flag on the controller.
     */
    public CustomDialog setRecycleOnMeasureEnabled(boolean enabled) {
        mAlert.mRecycleOnMeasure = enabled;
        return this;
    }

    /**
     * Shows the dialog with the arguments set so far.
     */
    public CustomDialog show() {
        // Everything set so far is passed on only here. Returning this lets show() end a chain.
        mAlert.show();
        return this;
    }
}

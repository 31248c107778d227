package com.ixnezo.view.dialog;

/**
 * What a CustomDialog offers to its listeners, in the manner of android.content.DialogInterface.
 * Listeners also receive the text of the clicked item.
 */
public interface CustomDialogInterface {

	/**
	 * Closes the dialog.
	 */
	public void dismiss();

	/**
	 * Called when a button or a list item of the dialog is clicked.
	 */
	public interface OnClickListener {
		/**
		 * @param dialog the dialog that was clicked, null for the more-menu of BaseActivity
		 * @param which the button (DialogInterface.BUTTON_*) or the item position
		 * @param item the clicked item's text; "" for buttons
		 */
		public void onClick(CustomDialogInterface dialog, int which, CharSequence item);
	}

	/**
	 * Called when an item of a multi-choice list is clicked.
	 */
	public interface OnMultiChoiceClickListener {
		/**
		 * @param dialog the dialog whose list was clicked
		 * @param which the item position
		 * @param isChecked the item's checked state after the click
		 */
		public void onClick(CustomDialogInterface dialog, int which, boolean isChecked);
	}
}

/*
 * Shows a bottom sheet of choices. builder must be called first, because it creates the dialog
 * that setCancelable, setCanceledOnTouchOutside and show use. addSheetItem only records a choice,
 * and show turns the recorded choices into rows and opens the dialog. A tap on a row dismisses the
 * sheet and then calls that row's listener with its index.
 */
package me.solrelor.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import me.solrelor.R;

/**
 * A sheet of choices that rises from the bottom of the screen, with a separate cancel button.
 * Call builder() first, then the setters and addSheetItem, then show().
 */
public class ActionSheetDialog {

	/** The text colour of a choice. */
	public enum SheetItemColor {
		/**
		 * The colour value given here is what setTextColor receives for a choice.
		 */
		Black(Color.BLACK);

		private final int color;

		SheetItemColor(int color) {
			this.color = color;
		}
	}

	/** Told which choice (counted from 0 in the order added) was tapped; the sheet has closed. */
	public interface OnSheetItemClickListener {
		void onClick(int which);
	}

	private final Context context;
	private Dialog dialog;
	private LinearLayout lLayout_content;
	/**
	 * names, colors and listeners are parallel lists: index i in each belongs to choice i.
	 */
	private final List<String> names = new ArrayList<String>();
	private final List<SheetItemColor> colors = new ArrayList<SheetItemColor>();
	private final List<OnSheetItemClickListener> listeners = new ArrayList<OnSheetItemClickListener>();

	public ActionSheetDialog(Context context) {
		this.context = context;
	}

	/** Builds the dialog: the sheet spans the screen's width at its bottom. */
	public ActionSheetDialog builder() {
		View view = LayoutInflater.from(context).inflate(R.layout.view_actionsheet, null);
		// A minimum of the screen's width in pixels stretches the sheet across the screen.
		view.setMinimumWidth(context.getResources().getDisplayMetrics().widthPixels);
		lLayout_content = (LinearLayout) view.findViewById(R.id.lLayout_content);
		view.findViewById(R.id.txt_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel only dismisses; no item listener is told.
				dialog.dismiss();
			}
		});
		dialog = new Dialog(context, R.style.ActionSheetDialogStyle);
		dialog.setContentView(view);
		Window window = dialog.getWindow();
		// Bottom gravity with the MATCH_PARENT width below anchors the sheet to the screen's lower
		// edge.
		window.setGravity(Gravity.LEFT | Gravity.BOTTOM);
		window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		return this;
	}

	public ActionSheetDialog setCancelable(boolean cancel) {
		dialog.setCancelable(cancel);
		return this;
	}

	public ActionSheetDialog setCanceledOnTouchOutside(boolean cancel) {
		dialog.setCanceledOnTouchOutside(cancel);
		return this;
	}

	public ActionSheetDialog addSheetItem(String strItem, SheetItemColor color,
			OnSheetItemClickListener listener) {
		names.add(strItem);
		colors.add(color);
		// Each tapped row calls its listener, so every item needs a non-null one.
		listeners.add(listener);
		return this;
	}

	/** Lays the choices out, top to bottom in the order added, and shows the sheet. */
	public void show() {
		int size = names.size();
		float density = context.getResources().getDisplayMetrics().density;
		for (int i = 0; i < size; i++) {
			// Copied into a final variable so each row's click listener keeps its own index.
			final int which = i;
			TextView item = new TextView(context);
			item.setText(names.get(i));
			item.setTextSize(18);
			item.setGravity(Gravity.CENTER);
			// With three choices, the backgrounds are top, middle and bottom. With one, the single
			// selector is used.
			item.setTextColor(colors.get(i).color);
			// The rounded corners go on the first and last choice, both on a lone one.
			if (size == 1) {
				item.setBackgroundResource(R.drawable.actionsheet_single_selector);
			} else if (i == 0) {
				item.setBackgroundResource(R.drawable.actionsheet_top_selector);
			} else if (i == size - 1) {
				item.setBackgroundResource(R.drawable.actionsheet_bottom_selector);
			} else {
				item.setBackgroundResource(R.drawable.actionsheet_middle_selector);
			}
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Dismissed before the listener runs, so the listener may open another dialog.
					dialog.dismiss();
					listeners.get(which).onClick(which);
				}
			});
			// Each row is 45 dp tall: at density 2 that is 90 pixels.
			lLayout_content.addView(item, new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, (int) (45 * density)));
		}
		dialog.show();
	}
}

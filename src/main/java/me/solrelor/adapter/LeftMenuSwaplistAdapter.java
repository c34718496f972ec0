/*
 * Fills the slide-out menu's tree rows: oper shows a tree's label, or its display name when the
 * label is empty, and wires that row's edit icon to open EditTreeNameActivity.
 */
package me.solrelor.adapter;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.treeaddwritedemo.util.Tree;

import java.util.List;

import me.solrelor.R;
import me.solrelor.activity.MainActivity;
import me.solrelor.activity.tree.EditTreeNameActivity;
import me.solrelor.base.BaseAdapter;

public class LeftMenuSwaplistAdapter<T> extends BaseAdapter<T> {
	private List<Tree> list;

	public LeftMenuSwaplistAdapter(List<T> list, int mLayout) {
		super(list, mLayout);
		// The generic list is cast to List<Tree> without a check, so this adapter works only when
		// it is given Tree items.
		this.list = (List<Tree>) list;
	}

	public class ViewHolder {
		TextView text;
		ImageView image;
	}

	@Override
	public void oper(final BaseAdapter<T>.ViewHolder vh, T t,
			final int position) {

		final ViewHolder viewHolder = new ViewHolder();

		viewHolder.text = (TextView) vh.findViewById(R.id.headtext);
		if (list.get(position).getLabel().equals("")) {
			viewHolder.text.setText(list.get(position).getDisplay_name());
		} else {
			viewHolder.text.setText(list.get(position).getLabel());
		}

		viewHolder.image = (ImageView) vh.findViewById(R.id.menu_edit_img);
		viewHolder.image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passes the shown text as the name together with the row position, which
				// EditTreeNameActivity uses as the index into the shared tree list, so the menu
				// order must match that list.
				Intent intent = new Intent(MainActivity.context,
						EditTreeNameActivity.class);
				intent.putExtra("treename", viewHolder.text.getText()
						.toString());
				intent.putExtra("position", position);
				MainActivity.context.startActivity(intent);
			}
		});

	}

}

/*
 * Lists plain strings with one TextView per row, using the position as each row's id.
 */
package me.solrelor.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import me.solrelor.R;

public class JiaPuListAdapter extends BaseAdapter {
	private Context context;
	private List<String> familyTree;
	public JiaPuListAdapter(Context context, List<String> familyTree) {
		super();
		this.context = context;
		this.familyTree = familyTree;
	}

	@Override
	public int getCount() {
		return familyTree.size();
	}

	@Override
	public Object getItem(int position) {
		return familyTree.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A newly inflated row keeps a Holder in its tag so that recycled rows skip findViewById;
		// the text is set on every call so that a reused row never keeps an old string.
		Holder holder;
		if(convertView == null){
			convertView = View.inflate(context, R.layout.jiapu_list_item, null);
			holder = new Holder();
			holder.familyTree = (TextView) convertView.findViewById(R.id.familyTree);
			convertView.setTag(holder);
		}else {
			holder = (Holder) convertView.getTag();
		}
		holder.familyTree.setText(familyTree.get(position));
		return convertView;
	}

	public class Holder{
		private TextView familyTree;
	}
}

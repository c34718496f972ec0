/*
 * Generic list adapter: it holds a data list, maps each element to its index for item ids,
 * inflates one row layout per new row view, and hands each row's ViewHolder and element to the
 * subclass's oper. The ViewHolder is stored as the row view's tag and caches child view lookups,
 * so rebinding a recycled row avoids searching its views again.
 */
package me.solrelor.base;

import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class BaseAdapter<T> extends android.widget.BaseAdapter {
	int mLayout;
	private List<T> mData;
	//可以根据需要修改为SparseArray<T>
	HashMap<T, Integer> mIdMap = new HashMap<T, Integer>();
	public BaseAdapter(List<T> list, int layout) {
		super();
		mData = list;
		this.mLayout = layout;
		
		// Equal elements share one key, so a duplicate keeps its last index: for [a, b, a] the map
		// is {a=2, b=1} with size 2.
		for (int i = 0; i < list.size(); ++i) {
			mIdMap.put(list.get(i), i);
		}
	}
	
	public void setmData(List<T> list) {
		mData = list;
		mIdMap.clear();
		for (int i = 0; i < list.size(); ++i) {
			mIdMap.put(list.get(i), i);
		}
	}
	
	public List<T> getDataList() {
		return mData;
	}
	
	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public T getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Bounds use the map built from the list given to the constructor or setmData, so any
		// position past it reports -1.
		if(position < 0 || position >= mIdMap.size()) {
			return -1;
		}else{
			//对象转id
			T item = getItem(position);
			
			return mIdMap.get(item);
		}
		
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Only a fresh row gets a ViewHolder; a recycled convertView already carries one in its
		// tag, and oper runs on every call either way.
		if (convertView == null) {
			convertView = View.inflate(parent.getContext(), mLayout, null);
			ViewHolder vh = new ViewHolder(convertView);
			
			convertView.setTag(vh);
		}

		T t = mData.get(position);
		oper((ViewHolder)convertView.getTag(), t, position);
		return convertView;
	}

	public abstract void oper(BaseAdapter<T>.ViewHolder vh, T t, int position);


	public class ViewHolder {
		private View itemView;

		private Map<Integer, View> mViews = new HashMap<Integer, View>(); // 使用一个key保存view

		public ViewHolder(View itemView) {
			super();
			this.itemView = itemView;
		}

		public View findViewById(int resId) {
			View vv;
			// containsKey is used rather than a null check, so an id missing from the row is
			// cached as null and not searched again.
			if (mViews.containsKey(resId)) {
				vv = mViews.get(resId);
			} else {
				vv = itemView.findViewById(resId);
				mViews.put(resId, vv);
			}
			return vv;
		}
	}

}

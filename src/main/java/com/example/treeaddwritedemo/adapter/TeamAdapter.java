/*
 * Binds Tree rows for choosing the trees an article is filed under. Two pieces of shared state are
 * kept in step: the boolean list MyApplication.getIsSelects(), indexed by row position, and the
 * article's list of ArticleTree entries. Each convert builds a fresh ArticleTree for its row. A
 * tap adds that entry to the article or removes it, and flips the row's flag. Rows of type "1"
 * also show a category spinner whose choice sets the entry's cate_id. The ok button is enabled
 * only while at least one flag is true. On binding, a tree the article already holds is shown as
 * selected and its stored category is restored into the spinner.
 */
package com.example.treeaddwritedemo.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.example.treeaddwritedemo.global.MyApplication;
import com.example.treeaddwritedemo.util.ArticleTree;
import com.example.treeaddwritedemo.util.Tree;
import com.example.treeaddwritedemo.utils.GridViewHolder;

import java.util.ArrayList;
import java.util.List;

import me.solrelor.R;

public class TeamAdapter extends SpinnerCommonAdapter<Tree>{

	protected Context context;
	private RelativeLayout ok;
	public TeamAdapter(Context context, List<Tree> mTreeDatas, int itemLayoutId,RelativeLayout ok) {
		super(context, mTreeDatas, itemLayoutId);
		this.context = context;
		this.ok=ok;
		initList();
	}
	/**
	 * The order of these four labels fixes the position-to-cate_id mapping in onItemSelected and
	 * its reverse below, so all three must change together.
	 */
	private List<String> cates;
	private boolean isShow=false;
	private void initList() {
		cates = new ArrayList<String>();
		cates.add("亲子");
		cates.add("旅游");
		cates.add("全家福");
		cates.add("杂记");
	}

	@Override
	public void convert(final int position, GridViewHolder helper, final Tree item) {
		helper.setImageResource(R.id.id_item_select, R.drawable.picture_unselected);
		// 将数据xiang spinner中添加
		helper.setCategorySpinner(R.id.tree_spinner, cates);
		final ArticleTree mUploadDataTree=new ArticleTree();
		mUploadDataTree.setTree_id(item.getId());
		// A new entry that has no category yet gets an empty cate_id rather than null. Later
		// getCate_id().equals calls rely on this.
		if (mUploadDataTree.getCate_id()==null) {
			mUploadDataTree.setCate_id("");
		}
		// The same list object is changed and then passed back through setIsSelects. It needs an
		// element for every position; otherwise get(position) throws IndexOutOfBoundsException.
		final List<Boolean> selectList=MyApplication.getIsSelects();
		TextView view = helper.getView(R.id.textview_tree);
		final Spinner mTreeSpinner = helper.getView(R.id.tree_spinner);
		final ImageView tree_dropdown= helper.getView(R.id.tree_dropdown);
		mTreeSpinner.setVisibility(View.GONE);
		

		if (item.getType().equals("1")) {
			tree_dropdown.setVisibility(View.VISIBLE);
		}else {
			tree_dropdown.setVisibility(View.GONE);
		}
		if (item.getLabel().equals("")) {
			helper.setText(R.id.textview_tree, item.getDisplay_name());
		}else {
			helper.setText(R.id.textview_tree, item.getLabel());
		}
		mTreeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// Example: picking the third spinner entry (position 2) stores cate_id "30" on
				// this row's entry, which is the object held in the article's list.
				if (position==0) {
					mUploadDataTree.setCate_id("10");
				} else if (position==1) {
					mUploadDataTree.setCate_id("20");
				} else if (position==2) {
					mUploadDataTree.setCate_id("30");
				} else if (position==3) {
					mUploadDataTree.setCate_id("500");
				}
				
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}
		});
		final ImageView mSelect = helper.getView(R.id.id_item_select);
		RelativeLayout mRelativeLayout = helper.getView(R.id.rlt_item_select);
		mSelect.setBackgroundResource(R.drawable.picture_unselected);
		mRelativeLayout.setOnClickListener(new View.OnClickListener() {

			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
				// A tap that deselects hides the spinner, restores the row's name and removes the
				// matching entry from the article. A tap that selects adds this row's entry to the
				// article. For type "1" it also shows the spinner and clears the name.
				if (selectList.get(position)) {
					mTreeSpinner.setVisibility(View.GONE);
					if (item.getLabel().equals("")) {
						helper.setText(R.id.textview_tree, item.getDisplay_name());
					}else {
						helper.setText(R.id.textview_tree, item.getLabel());
					}
					mSelect.setBackgroundResource(R.drawable.picture_unselected);
					// remove(int) followed by add(index, value) replaces the flag in place, so the
					// list keeps its length and the other rows keep their indexes.
					selectList.remove(position);
					selectList.add(position, false);
					MyApplication.setIsSelects(selectList);
					remove(MyApplication.getmArticle().getTrees(), mUploadDataTree);
					
				}else {
					if (item.getType().equals("1")) {
						mTreeSpinner.setVisibility(View.VISIBLE);
						// performClick opens the spinner's list at once, so a category can be
						// picked as soon as the tree is selected.
						mTreeSpinner.performClick();
						helper.setText(R.id.textview_tree, "");
					}
					mSelect.setBackgroundResource(R.drawable.pictures_selected);
					selectList.remove(position);
					selectList.add(position, true);
					MyApplication.setIsSelects(selectList);
					MyApplication.getmArticle().getTrees().add(mUploadDataTree);
				}
				// Counts the true flags across all rows. For example, flags [false, true, false]
				// give m = 1, which makes ok green and enabled.
				int m=0;
				//文章编辑页多少图被选中
				for (int i = 0; i < MyApplication.getIsSelects().size(); i++) {
					if (MyApplication.getIsSelects().get(i)) {
						m++;
					}
				}
				//如果至少选中一个就变色
				if (m > 0) {
					ok.setBackgroundResource(R.drawable.ok_green);
					ok.setEnabled(true);
				}else {
					ok.setBackgroundResource(R.drawable.ok_gray);
					ok.setEnabled(false);
				}
			}
		});
		// The same check runs while binding, so the ok button matches the stored flags before any
		// tap.
		int m=0;
		//文章编辑页多少图被选中
		for (int i = 0; i < MyApplication.getIsSelects().size(); i++) {
			if (MyApplication.getIsSelects().get(i)) {
				m++;
			}
		}
		//如果至少选中一个就变色
		if (m > 0) {
			ok.setBackgroundResource(R.drawable.ok_green);
			ok.setEnabled(true);
		}else {
			ok.setBackgroundResource(R.drawable.ok_gray);
			ok.setEnabled(false);
		}

		for (ArticleTree mArticleTree : MyApplication.getmArticle().getTrees()) {
			if (mArticleTree.getTree_id().equals(item.getId())) {
				mSelect.setBackgroundResource(R.drawable.pictures_selected);
				mUploadDataTree.setArticleTree(mArticleTree);
				// The row's entry takes the stored one's place, so a category picked now reaches the article.
				MyApplication.getmArticle().getTrees().set(MyApplication.getmArticle().getTrees().indexOf(mArticleTree), mUploadDataTree);
				selectList.remove(position);
				selectList.add(position, true);
				MyApplication.setIsSelects(selectList);
				ok.setBackgroundResource(R.drawable.ok_green);
				ok.setEnabled(true);
				if (item.getType().equals("1")) {
					mTreeSpinner.setVisibility(View.VISIBLE);
					helper.setText(R.id.textview_tree, "");
					// This reverses the mapping in onItemSelected. A cate_id outside the four
					// values, such as the empty default, leaves the spinner at its current
					// position.
					if (mArticleTree.getCate_id().equals("10")) {
						mTreeSpinner.setSelection(0, true);
					} else if (mArticleTree.getCate_id().equals("20")) {
						mTreeSpinner.setSelection(1, true);
					} else if (mArticleTree.getCate_id().equals("30")) {
						mTreeSpinner.setSelection(2, true);
					} else if (mArticleTree.getCate_id().equals("500")) {
						mTreeSpinner.setSelection(3, true);
					}
				}
			}
		}
		

	}
	/**
	 * Removes the stored element that matches pItem by contains (the last one if several do).
	 */
	private void remove(List<ArticleTree> pItems,ArticleTree pItem){
		for(ArticleTree item : pItems){
			if (item.contains(pItem)) {
				pItem = item;
			}
		}
		// If no element matches, pItem itself is passed to remove, which then takes out only an
		// element equal to it.
		pItems.remove(pItem);
	}

	

}

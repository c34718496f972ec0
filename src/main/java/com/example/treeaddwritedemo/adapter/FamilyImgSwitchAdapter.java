/*
 * Shows each image of a family post full size on its own gallery page, reading the picture name
 * from the entity's src and loading it from the server.
 */
package com.example.treeaddwritedemo.adapter;

import android.content.Context;
import android.widget.ImageView;

import com.example.treeaddwritedemo.utils.TimaLineQIZIHolder;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import me.solrelor.R;
import me.solrelor.entity.MineJiayuEntity;

/**
 * Full-size pictures of a family post, one per gallery page.
 */
public class FamilyImgSwitchAdapter extends CloudCommonAdapter<MineJiayuEntity.FileImageEntity> {

    public FamilyImgSwitchAdapter(Context context, List<MineJiayuEntity.FileImageEntity> mDatas,
            int itemLayoutId) {
        super(context, mDatas, itemLayoutId);
    }

    @Override
    public void convert(int position, TimaLineQIZIHolder helper, MineJiayuEntity.FileImageEntity item) {
        // This view id differs from the other gallery adapters', so the item layout passed in must
        // contain family_img_show.
        ImageView image = helper.getView(R.id.family_img_show);
        ImageLoader.getInstance().displayImage("http://images.example/post/" + item.getSrc(), image);
    }
}

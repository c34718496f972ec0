/*
 * Shows each device photo full size on its own gallery page, loading it from local storage through
 * the shared image loader.
 */
package com.example.treeaddwritedemo.adapter;

import android.content.Context;
import android.widget.ImageView;

import com.example.treeaddwritedemo.util.PhotoItem;
import com.example.treeaddwritedemo.utils.TimaLineQIZIHolder;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import me.solrelor.R;

/**
 * Full-size local pictures (the device's photos, zipPath holding the file's path as
 * SelectedImgActivity lists them), one per gallery page.
 */
public class AllLocalImgSwitchAdapter extends CloudCommonAdapter<PhotoItem> {

    public AllLocalImgSwitchAdapter(Context context, List<PhotoItem> mDatas, int itemLayoutId) {
        super(context, mDatas, itemLayoutId);
    }

    @Override
    public void convert(int position, TimaLineQIZIHolder helper, PhotoItem item) {
        ImageView image = helper.getView(R.id.photo_img_view);
        ImageLoader.getInstance().displayImage("file://" + item.getZipPath(), image);
    }
}

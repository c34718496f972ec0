/*
 * Shows each shared-album photo full size on its own gallery page. The common base adapter
 * recycles the rows, and each picture is loaded asynchronously from the server's post folder by
 * its zipPath.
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
 * Full-size pictures of the shared (cloud) album, one per gallery page.
 */
public class AllCloudImgSwitchAdapter extends CloudCommonAdapter<PhotoItem> {

    public AllCloudImgSwitchAdapter(Context context, List<PhotoItem> mDatas, int itemLayoutId) {
        super(context, mDatas, itemLayoutId);
    }

    @Override
    public void convert(int position, TimaLineQIZIHolder helper, PhotoItem item) {
        ImageView image = helper.getView(R.id.photo_img_view);
        // The zipPath is appended to the server's post folder. The loader fetches it off the UI
        // thread and needs the configuration set in MyApplication.onCreate.
        ImageLoader.getInstance().displayImage("http://img.example/post/" + item.getZipPath(), image);
    }
}

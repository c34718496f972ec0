/*
 * Checks that the adapter over timeline entries puts a banner row first and then one row per post,
 * with each post row typed by whether it has pictures. The helper post builds an entry with a
 * title, a user, a given number of image files and a fixed date. The test hands two such entries
 * to the adapter inside a ListView under a Robolectric activity. It then inflates each position
 * with no recycled view and checks which parts of the row are shown.
 */
package com.example.treeaddwritedemo.adapter;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.example.treeaddwritedemo.util.CloudAlbumUser;

import java.util.ArrayList;

import me.solrelor.R;
import me.solrelor.adapter.TimeLineAdapter_qinzi;
import me.solrelor.entity.MineJiayuEntity;
import me.solrelor.entity.TimeLineFourEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimeLine_QIZIAdapterTest {

    /**
     * Builds one timeline entry whose post has `images` image files named p0.jpg, p1.jpg and so
     * on; with 0 the file list is empty rather than null.
     */
    private static TimeLineFourEntity.TimelineEntity post(String title, int images) {
        TimeLineFourEntity.TimelineEntity.PostEntity post = new TimeLineFourEntity.TimelineEntity.PostEntity();
        post.setTitle(title);
        post.setUser(new CloudAlbumUser());
        ArrayList<MineJiayuEntity.FileImageEntity> files = new ArrayList<MineJiayuEntity.FileImageEntity>();
        for (int i = 0; i < images; i++) {
            MineJiayuEntity.FileImageEntity image = new MineJiayuEntity.FileImageEntity();
            image.setSrc("p" + i + ".jpg");
            files.add(image);
        }
        post.setFile_image(files);
        TimeLineFourEntity.TimelineEntity entity = new TimeLineFourEntity.TimelineEntity();
        entity.setDate(1500000000);
        entity.setPost(post);
        return entity;
    }

    @Test
    public void bannerFirstThenEachPostWithTheRowTypeOfItsPictures() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        ListView list = new ListView(activity);
        ArrayList<TimeLineFourEntity.TimelineEntity> entities = new ArrayList<TimeLineFourEntity.TimelineEntity>();
        entities.add(post("text only", 0));
        entities.add(post("two pictures", 2));
        TimeLineAdapter_qinzi adapter = new TimeLineAdapter_qinzi(activity, entities);
        // The list is set up with the adapter and is then passed as the parent to each getView
        // call below.
        list.setAdapter(adapter);

        // Two posts plus the banner give 3, so the count is one more than the list size: position
        // 0 is the banner and positions 1 and 2 map to entries 0 and 1.
        assertEquals(3, adapter.getCount());
        assertEquals(3, adapter.getViewTypeCount());
        // Type 0 is the banner, 1 a post with no pictures, and 2 a post with pictures; here each
        // position happens to have its own type.
        int[] types = {0, 1, 2};
        for (int i = 0; i < types.length; i++) {
            assertEquals(types[i], adapter.getItemViewType(i));
        }

        // A null convertView forces a fresh inflation, so each row shows only what getView set for
        // its own position.
        View banner = adapter.getView(0, null, list);
        assertEquals(View.VISIBLE, banner.findViewById(R.id.linearlayout_banner).getVisibility());
        assertEquals(View.GONE, banner.findViewById(R.id.linearlayout_content).getVisibility());

        View textOnly = adapter.getView(1, null, list);
        assertEquals(View.GONE, textOnly.findViewById(R.id.linearlayout_banner).getVisibility());
        assertEquals(View.VISIBLE, textOnly.findViewById(R.id.no_pic).getVisibility());
        assertEquals(View.GONE, textOnly.findViewById(R.id.sharedalbum_gridview).getVisibility());

        View pictures = adapter.getView(2, null, list);
        assertEquals(View.GONE, pictures.findViewById(R.id.no_pic).getVisibility());
        assertEquals(View.VISIBLE, pictures.findViewById(R.id.sharedalbum_gridview).getVisibility());
        assertEquals("two pictures",
                ((android.widget.TextView) pictures.findViewById(R.id.category_show)).getText().toString());
        // The grid's own adapter holds one item per image file of the post, so two files give a
        // count of 2.
        assertEquals(2, ((android.widget.GridView) pictures.findViewById(R.id.sharedalbum_gridview))
                .getAdapter().getCount());
    }
}

/*
 * Holds the shared state in static fields, so every screen in the process sees the same objects,
 * and they outlive a rebuilt activity but not the process. List getters hand out the live list, so
 * callers add to or clear it in place; setters replace the reference outright. onCreate only
 * prepares the image loader and resets none of this state.
 */
package com.example.treeaddwritedemo.global;

import android.widget.LinearLayout;

import com.example.treeaddwritedemo.util.Article;
import com.example.treeaddwritedemo.util.PhotoItem;
import com.example.treeaddwritedemo.util.Tree;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.piwik.sdk.PiwikApplication;

import java.util.ArrayList;
import java.util.List;

import me.solrelor.entity.MineJiayuEntity;

/**
 * The app's Application (the screens cast it to PiwikApplication) and the state its screens share:
 * the user's trees, the post being written, the photos being picked and the lists of "my posts".
 * Every list is there, empty, from the start.
 */
public class MyApplication extends PiwikApplication {

    /** Server ids of the posts published in this run. */
    public static List<String> postIds = new ArrayList<String>();

    /**
     * Replaced wholesale by setTreeList. It starts empty, so reads made before it is set see no
     * trees.
     */
    private static List<Tree> treeList = new ArrayList<Tree>();
    /**
     * Starts as an empty Article, so getmArticle returns null only if a caller has set null.
     */
    private static Article mArticle = new Article();
    /**
     * False until setRecordVoice(true). InitOssService uploads the audio only when this is true
     * and the article names an audio file.
     */
    private static boolean recordVoice;
    private static List<Boolean> isSelects = new ArrayList<Boolean>();
    private static LinearLayout layout;
    /**
     * These four photo lists have no setter, so each stays the same list object for the life of
     * the process and changes only through its contents.
     */
    private static List<PhotoItem> mAllImage = new ArrayList<PhotoItem>();
    private static List<PhotoItem> mAllSharedImage = new ArrayList<PhotoItem>();
    private static List<PhotoItem> mSelectedImage_Local = new ArrayList<PhotoItem>();
    private static List<PhotoItem> mSelectedImage_Shared = new ArrayList<PhotoItem>();
    private static List<MineJiayuEntity.FileImageEntity> mFamilyImage =
            new ArrayList<MineJiayuEntity.FileImageEntity>();
    private static List<Article> mMineJiayuEntity = new ArrayList<Article>();
    private static List<List<PhotoItem>> mImageEntity = new ArrayList<List<PhotoItem>>();

    @Override
    public void onCreate() {
        super.onCreate();
        ImageLoader loader = ImageLoader.getInstance();
        // The loader is one per process; an Application made again in the same process (as tests
        // do) gives it a configuration on the new one.
        if (loader.isInited()) {
            // The library ignores a second init on a configured loader, so the old configuration
            // is destroyed first.
            loader.destroy();
        }
        // Application.onCreate runs before any activity, so the loader is configured before any
        // adapter calls displayImage.
        loader.init(ImageLoaderConfiguration.createDefault(this));
    }

    public static List<Tree> getTreeList() {
        // Returns the shared list itself, not a copy.
        return treeList;
    }

    public static void setTreeList(List<Tree> treeList) {
        // Later reads get the new list; a reference taken earlier still points at the old one.
        MyApplication.treeList = treeList;
    }

    /** The post being written or edited. */
    public static Article getmArticle() {
        return mArticle;
    }

    /**
     * InitOssService.UploadImages reads the article at call time, so replacing it changes what is
     * uploaded.
     */
    public static void setmArticle(Article mArticle) {
        MyApplication.mArticle = mArticle;
    }

    /** Whether the post being written has a recorded voice to upload. */
    public static boolean isRecordVoice() {
        return recordVoice;
    }

    public static void setRecordVoice(boolean recordVoice) {
        MyApplication.recordVoice = recordVoice;
    }

    /** Which rows of the publish screen's tree list are ticked. */
    public static List<Boolean> getIsSelects() {
        return isSelects;
    }

    public static void setIsSelects(List<Boolean> isSelects) {
        MyApplication.isSelects = isSelects;
    }

    /** The home screen's category bar, coloured by the timeline tabs. */
    public static LinearLayout getLayout() {
        return layout;
    }

    public static void setLayout(LinearLayout layout) {
        MyApplication.layout = layout;
    }

    /**
     * Returns the live list; clearing it clears it for every screen.
     */
    public static List<PhotoItem> getmAllImage() {
        return mAllImage;
    }

    public static List<PhotoItem> getmAllSharedImage() {
        return mAllSharedImage;
    }

    public static List<PhotoItem> getmSelectedImage_Local() {
        return mSelectedImage_Local;
    }

    public static List<PhotoItem> getmSelectedImage_Shared() {
        return mSelectedImage_Shared;
    }

    public static List<MineJiayuEntity.FileImageEntity> getmFamilyImage() {
        return mFamilyImage;
    }

    public static void setmFamilyImage(List<MineJiayuEntity.FileImageEntity> mFamilyImage) {
        MyApplication.mFamilyImage = mFamilyImage;
    }

    public static List<Article> getmMineJiayuEntity() {
        return mMineJiayuEntity;
    }

    public static void setmMineJiayuEntity(List<Article> mMineJiayuEntity) {
        MyApplication.mMineJiayuEntity = mMineJiayuEntity;
    }

    public static List<List<PhotoItem>> getmImageEntity() {
        return mImageEntity;
    }

    public static void setmImageEntity(List<List<PhotoItem>> mImageEntity) {
        MyApplication.mImageEntity = mImageEntity;
    }
}

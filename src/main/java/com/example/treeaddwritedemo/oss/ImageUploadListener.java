/*
 * A single callback, run once per upload call after every file has been tried.
 */
package com.example.treeaddwritedemo.oss;

/**
 * Told by InitOssService when an upload has ended. It may be called on a worker thread.
 */
public interface ImageUploadListener {

    void CompeleteUpLoad();
}

/*
 * A Runnable that holds one image path, set by its package-private constructor.
 */
package com.example.treeaddwritedemo.utils;

/**一个runable**/
public class ImageLoadRunnable implements Runnable{

	public String path;
	
	ImageLoadRunnable(String path){
		this.path = path;
		
	}
	@Override
	public void run() {
	}

}

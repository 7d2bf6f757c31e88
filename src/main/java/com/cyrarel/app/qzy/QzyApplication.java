/*
 * Initialises the universal-image-loader singleton with its default configuration when the process
 * starts, before any screen can ask it to load an image.
 */
package com.cyrarel.app.qzy;

import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class QzyApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // 图片加载器在所有页面之前初始化
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }
}

/*
 * Shows one coupon image, loaded from the URL passed in the "ImageUrl" intent extra, in a
 * pinch-zoomable view. Universal Image Loader fetches the image and caches it in memory and on
 * disk. Any failure during setup is caught and printed, and the activity stays open.
 */
package com.EvlaLor.iDriveApp;

import android.os.Bundle;

import com.EvlaLor.ToyotaPlano.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

public class CouponViewerActivity extends HomeRootActivity {

    ImageViewTouch mImage;
    DisplayImageOptions options;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.coupon_viewer_activity);

        try {

            getSupportActionBar().setTitle("Coupon Viewer");

            // Shows the loading drawable until the image arrives, caches it in memory and on disk,
            // applies EXIF orientation and fades it in over 100 ms.
            options = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.loading)
                    .cacheInMemory(true)
                    .cacheOnDisc(true)
                    .considerExifParams(true)
                    .displayer(new FadeInBitmapDisplayer(100))
                    .build();
            // getExtras() returns null if the launching intent had no extras; the resulting
            // exception is caught below.
            Bundle extras = getIntent().getExtras();
            String imageUrl = extras.getString("ImageUrl");

            mImage = (ImageViewTouch) findViewById(R.id.image);
            // FIT_IF_BIGGER scales down only images larger than the view; smaller images are shown
            // at their own size.
            mImage.setDisplayType(ImageViewTouchBase.DisplayType.FIT_IF_BIGGER);
            ImageLoader.getInstance().displayImage(imageUrl, mImage, options);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }


    }


}

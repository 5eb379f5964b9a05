/*
 * Shows a list of media URLs in a full-screen swipe pager. onCreate takes the list and starting
 * index from IntentHelper, or the list alone from saved state. When no list is given, it builds
 * one from image objects. The adapter hands each page's URL to a new MediaPageFragment through
 * IntentHelper's shared key. Tapping the background closes the screen, and the URL list is saved
 * so that a screen the system rebuilds can restore it.
 */
package com.mitavex.vhactivity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.mitavex.fragments.MediaPageFragment;
import com.mitavex.vhmodel.VHImage;
import com.mitavex.vhmodel.VHImageType;
import com.mitavex.vhservice.IntentHelper;
import com.mitavex.vhservice.VHService;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class MediaActivity extends VHActivity {
    private ViewPager mPager;
    private PagerAdapter mPagerAdapter;
    /**
     * Written to the saved state under the same key onCreate reads back; an ArrayList of URL is
     * Serializable.
     */
    ArrayList<URL> mUrls = new ArrayList<URL>();
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VHService.getInstance().sendScreen(
                "Media View"
              );
        setContentView(R.layout.activity_media);
        try {
            // The index is unboxed from an Integer, so a missing value throws, which the catch
            // turns into finish(). A screen the system rebuilds has its list in its saved state,
            // and its pager restores its own page.
            int position = savedInstanceState == null ? (Integer) IntentHelper.getObjectForKey("KEY_SELECTED_INDEX") : 0;
            // A ready URL list takes priority. Otherwise one is built from the image list, keeping
            // only the listed types and skipping malformed URLs.
            mUrls = (ArrayList<URL>) (savedInstanceState == null ? IntentHelper.getObjectForKey("KEY_URL_LIST") : savedInstanceState.getSerializable("KEY_URL_LIST"));
            
            if (mUrls==null) {
                mUrls = new ArrayList<URL>();
                // Fall back to the image list
                ArrayList<VHImage> array = (ArrayList<VHImage>) IntentHelper.getObjectForKey("KEY_IMAGES_LIST");
                
                // If the image list is missing too, this loop throws on null and the outer catch
                // finishes the screen.
                for (VHImage image : array) {
                    try {
                        if (image.imageType==VHImageType.VHImageTypeContentImageGallery || image.imageType == VHImageType.VHImageTypeMenu || 
                                image.imageType == VHImageType.VHImageTypeMap || 
                         image.imageType==VHImageType.VHImageTypeContentVideo ||
                         image.imageType==VHImageType.VHImageTypeContentImage ||
                         image.imageType==VHImageType.VHImageTypeContentImageBanner ||
                         image.imageType==VHImageType.VHImageTypeContentSwf) {
                            URL url = new URL(image.imageURL);
                            mUrls.add(url);
                        }
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }
                    
                }
            }
            
            
            // Instantiate a ViewPager and a PagerAdapter.
            mPager = (ViewPager) findViewById(R.id.pager);
            
            // FragmentStatePagerAdapter keeps only pages near the current one alive and saves the
            // state of the rest, so getItem can run again for a page the user returns to.
            mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());

            mPager.setAdapter(mPagerAdapter);
            mPager.setCurrentItem(position);
            
        } catch (Exception e) {
            VHService.logE(e);
            MediaActivity.this.finish();
        }
        
        // The background sits behind the pages, so taps outside the media close the screen.
        ImageView bg = (ImageView) findViewById(R.id.bg_imageview);
        bg.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View arg0) {
                MediaActivity.this.finish();
                
            }
        });
    }
    
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("KEY_URL_LIST", mUrls);
    }

    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Each call overwrites the shared key, which therefore holds the URL of the page
            // created most recently, set just before its fragment is made.
            IntentHelper.addObjectForKey(mUrls.get(position), "KEY_URL");
            VHService.log("getting item url="+mUrls.get(position));
            return new MediaPageFragment();
        }

        @Override
        public int getCount() {
            // An empty list gives the pager no pages.
            return mUrls.size();
        }
    }
}

// Stand-in for the ZoomPreviewPicture library's preview screen (com.previewlibrary, not served): a
// plain black pager of the given pictures, each loaded through ZoomMediaLoader's loader, with a
// "n/total" indicator; no zoom or drag.
package com.previewlibrary;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.previewlibrary.loader.MySimpleTarget;

import java.util.ArrayList;

public class GPreviewActivity extends FragmentActivity {
    static final String EXTRA_URLS = "urls", EXTRA_INDEX = "index", EXTRA_SINGLE_FLING = "singleFling", EXTRA_NUMBER = "number";

    private ViewPager pager;
    private TextView indicator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ArrayList<String> urls = getIntent().getStringArrayListExtra(EXTRA_URLS);
        final int size = urls == null ? 0 : urls.size();
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        pager = new ViewPager(this);
        pager.setId(View.generateViewId());
        pager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager(), FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @NonNull
            @Override
            public Fragment getItem(int position) {
                Bundle args = new Bundle();
                args.putString(EXTRA_URLS, urls.get(position));
                Fragment page = new Page();
                page.setArguments(args);
                return page;
            }

            @Override
            public int getCount() {
                return size;
            }
        });
        indicator = new TextView(this);
        indicator.setTextColor(Color.WHITE);
        // Only IndicatorType.Number shows this counter; with Dot this stub shows no indicator at
        // all, where the library draws a row of dots.
        indicator.setVisibility(getIntent().getBooleanExtra(EXTRA_NUMBER, false) ? View.VISIBLE : View.GONE);
        root.addView(pager);
        root.addView(indicator, new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        setContentView(root);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                indicator.setText((position + 1) + "/" + size);
            }
        });
        int index = Math.max(0, Math.min(getIntent().getIntExtra(EXTRA_INDEX, 0), size - 1));
        pager.setCurrentItem(index, false);
        indicator.setText((index + 1) + "/" + size);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (ZoomMediaLoader.getInstance().getLoader() != null) ZoomMediaLoader.getInstance().getLoader().clearMemory(getApplicationContext());
    }

    /** One picture: loaded through the app's loader; with single fling, a tap closes the preview. */
    public static class Page extends Fragment {
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            final ImageView image = new ImageView(inflater.getContext());
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // A tap here just finishes the activity, without the library's animation back to the
            // thumbnail.
            if (requireActivity().getIntent().getBooleanExtra(EXTRA_SINGLE_FLING, false)) image.setOnClickListener(v -> requireActivity().finish());
            if (ZoomMediaLoader.getInstance().getLoader() != null) {
                ZoomMediaLoader.getInstance().getLoader().displayImage(this, requireArguments().getString(EXTRA_URLS), image, new MySimpleTarget() {
                    @Override
                    public void onResourceReady() { }

                    @Override
                    public void onLoadFailed(Drawable errorDrawable) {
                        image.setImageDrawable(errorDrawable);
                    }
                });
            }
            return image;
        }

        @Override
        public void onStop() {
            super.onStop();
            if (ZoomMediaLoader.getInstance().getLoader() != null) ZoomMediaLoader.getInstance().getLoader().onStop(this);
        }
    }
}

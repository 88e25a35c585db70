/*
 * Frame that shows one banner ad whose kind comes from XML attributes: it inflates a layout for
 * BANNER, ADAPTIVE_ANCHORED or MEDIUM_RECTANGLE, reserves height up front, then loads the ad and
 * resizes once the result arrives. adHeight is the single size value shared by applySize,
 * onAdLoaded and onMeasure, which converts it through BannerDimens on each measure pass. The
 * ads_shown preference, read at construction and on every visibility change, turns the whole view
 * off.
 */
package com.mellelio.sdk.ads;

import adkit.AdStyleable;
import adkit.BannerLayouts;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import banner.AdaptiveSizeCalculator;
import banner.BannerLoader;

import preferences.AppPreferences;

import dimens.BannerDimens;

import adview.BannerAdView;

import logging.AppLog;

public class BannerView extends FrameLayout {


    private FrameLayout adContainer;
    private AppPreferences prefs;

    /**
     * Passed through BannerDimens.height before use: 50, 300, the adaptive height, 70 in the
     * layout editor, or 0 to collapse the view.
     */
    private int adHeight;

    /**
     * The only constructor takes an AttributeSet, so the view is built from a layout file carrying
     * the AdStyleable attributes.
     */
    public BannerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        prefs = AppPreferences.getInstance(context, AppPreferences.PrefMode.APP_DATA_PREF);
        setupAttributes(attrs);

    }


    private void setupAttributes(AttributeSet attrs) {

        // enabled defaults to false when the attribute is absent; type has no default.
        TypedArray array = getContext().getTheme().obtainStyledAttributes(attrs, AdStyleable.ATTRS, 0, 0);
        try {


            boolean enabled = array.getBoolean(AdStyleable.ENABLED, false);
            String type = array.getString(AdStyleable.TYPE);


            // With this view as root, inflate attaches the layout's views here and returns the
            // root, so adContainer refers to this BannerView.
            if (type.equals("BANNER")) {
                adContainer = ( FrameLayout ) FrameLayout.inflate(getContext(), BannerLayouts.BANNER, this);

            } else if (type.equals("ADAPTIVE_ANCHORED")) {
                adContainer = ( FrameLayout ) FrameLayout.inflate(getContext(), BannerLayouts.ADAPTIVE, this);

            } else if (type.equals("MEDIUM_RECTANGLE")) {
                adContainer = ( FrameLayout ) FrameLayout.inflate(getContext(), BannerLayouts.MEDIUM, this);
            }


            // When ads_shown is false no space is reserved and no load starts, so adHeight stays 0
            // and onMeasure collapses the view.
            if (prefs.getBoolean("ads_shown",true)) {


                applySize(type, enabled, adContainer);
                // The layout editor gets the reserved size but never a load.
                if (!isInEditMode()) {
                    loadAd(type, adContainer);
                }
            }
            else
            {
                AppLog.d("Ads not shown Aborting banner view");
            }


        } finally {
            // Recycling in finally releases the TypedArray even when a branch throws.
            array.recycle();
        }

    }

    /**
     * getContext() must be an Activity, as it is cast for BannerLoader; the callback passes
     * success and the loaded banner to onAdLoaded.
     */
    private void loadAd(String type, FrameLayout adContainer) {

        BannerLoader.load((Activity) getContext(), type, ( loaded, banner ) -> {

            onAdLoaded(adContainer, type, loaded, banner);
            return null;
        });

    }

    private void onAdLoaded(FrameLayout container, String type, boolean loaded, BannerAdView banner) {
        // The banner is pinned to the bottom of the container, then the view is measured exactly
        // at full width and the type's height so the new size is applied by the requested layout.
        if (loaded) {


            container.addView(banner);

            FrameLayout.LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.BOTTOM;
            banner.setLayoutParams(layoutParams);


            if (type.equals("BANNER")) {
                adHeight = 50;


            } else if (type.equals("ADAPTIVE_ANCHORED")) {
                adHeight = AdaptiveSizeCalculator.getInstance(( Activity ) getContext()).getHeight();


            } else if (type.equals("MEDIUM_RECTANGLE")) {
                adHeight = 300;


            }

            measure(MeasureSpec.makeMeasureSpec(BannerDimens.width(getContext()),
                            MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(BannerDimens.height(getContext(),adHeight),
                            MeasureSpec.EXACTLY));
            requestLayout();

        }
        else
        {

            // A failed load collapses the view to height 0 instead of keeping the reserved space.
            adHeight=0;

            measure(MeasureSpec.makeMeasureSpec(BannerDimens.width(getContext()),
                            MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(BannerDimens.height(getContext(),adHeight),
                            MeasureSpec.EXACTLY));
            requestLayout();
        }
    }

    /**
     * Reserves space before loading: BANNER and ADAPTIVE_ANCHORED reserve 0 when disabled, while
     * MEDIUM_RECTANGLE reserves 300 whatever enabled says.
     */
    private void applySize(String type, boolean enabled, FrameLayout adContainer) {


        if (type.equals("BANNER")) {


            if (enabled) {

                adHeight = 50;

            } else {
                adHeight = 0;

            }
            measure(MeasureSpec.makeMeasureSpec(BannerDimens.width(getContext()),
                            MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(BannerDimens.height(getContext(),adHeight),
                            MeasureSpec.EXACTLY));


        } else if (type.equals("ADAPTIVE_ANCHORED")) {
            if (enabled) {
                // The editor preview uses a fixed 70 instead of the adaptive calculator.
                if (!isInEditMode())
                    adHeight = AdaptiveSizeCalculator.getInstance(( Activity ) getContext()).getHeight();
                else
                    adHeight = 70;

            } else {
                adHeight = 0;

            }

            measure(MeasureSpec.makeMeasureSpec(BannerDimens.width(getContext()),
                            MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(BannerDimens.height(getContext(),adHeight),
                            MeasureSpec.EXACTLY));

        } else if (type.equals("MEDIUM_RECTANGLE")) {
            adHeight = 300;

            measure(MeasureSpec.makeMeasureSpec(BannerDimens.width(getContext()),
                            MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(BannerDimens.height(getContext(),adHeight),
                            MeasureSpec.EXACTLY));


        }

    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Whatever height the parent allows, it is replaced by BannerDimens.height of adHeight, so
        // adHeight alone decides the height; the width from super is kept.
        setMeasuredDimension(getMeasuredWidth(), BannerDimens.height(getContext(),adHeight));
        AppLog.d(String.valueOf(adHeight));

    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {

        super.onSizeChanged(w, h, oldw, oldh);

    }


    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);

        // Each time the view becomes visible it is switched to GONE if ads_shown has turned false
        // since construction.
        if (visibility==View.VISIBLE) {

            if (prefs.getBoolean("ads_shown",true)) {
                setVisibility(View.VISIBLE);

            }
            else
            {
                setVisibility(View.GONE);

            }
        }
    }
}

/*
 * Decides, at each activity start and resume, whether to show a premium offer screen, an in-app
 * review request, an interstitial or a rating dialog, and keeps the counters behind those choices
 * in app preferences. It implements both LifecycleEventObserver, whose create and destroy events
 * start and stop the session tracker, and ActivityLifecycleCallbacks. The last paused activity is
 * remembered so that onActivityStarted can tell a return to the same screen, which runs
 * handleResumeAction, from a move to a new one, which only gets maybeShowAd. The showPremium and
 * showRating flags are shared by every step: display paths clear them, and showAdIfReady runs only
 * when both are false.
 */
package com.mellelio.sdk;

import adkit.AdsHub;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.android.gms.ads.AdActivity;

import session.SessionTracker;

import adconfig.AdConfig;

import preferences.AppPreferences;

import callback.AdCallback;

import logging.AppLog;

import visibility.AdVisibilityAware;

import review.ReviewRequester;

import rating.RatingAwareActivity;

import rating.RatingController;

import adstate.AdStateHolder;

public class AppLifecycleManager implements LifecycleEventObserver, Application.ActivityLifecycleCallbacks {


    private AppPreferences prefs;
    private Context context;
    /**
     * Started on ON_CREATE and stopped on ON_DESTROY; AdVisibilityAware activities subscribe to it
     * in onActivityCreated.
     */
    private SessionTracker lifecycleHandler;
    /**
     * Last activity to pause, null until the first pause; onActivityStarted and onActivityResumed
     * compare against it to detect a return to the same instance rather than navigation to a new
     * activity.
     */
    private Activity currentActivity;
    /**
     * Minimum gap between two premium offers: 3 × 60 × 1000 = 180,000 ms, three minutes.
     */
    private long premiumCooldownMillis = 3 * 60 * 1000L;
    /**
     * Length of one install-age band in schedulePremiumDisplay: 24 × 60 × 60 × 1000 = 86,400,000
     * ms, one day.
     */
    private long premiumWindowMillis = 24 * 60 * 60 * 1000L;
    /**
     * Set by checkPremiumOffering and updateSessionRating, cleared when a display starts or the
     * premium activity pauses or is destroyed; while either is true, showAdIfReady and
     * onRatingResume are held back.
     */
    private boolean showPremium, showRating;
    private AdConfig config;

    /**
     * Replaced by a new registration on each launchPremium call.
     */
    ActivityResultLauncher< Intent > premiumLauncher;

    public AppLifecycleManager(Context context, SessionTracker lifecycleHandler, AdConfig config) {


        this.config = config;
        this.context = context;
        this.lifecycleHandler = lifecycleHandler;
        this.prefs = AppPreferences.getInstance(context, AppPreferences.PrefMode.APP_DATA_PREF);
    }


    /**
     * Only RatingAwareActivity instances reach showAdIfReady; other activities get nothing from
     * this path.
     */
    private void maybeShowAd(Activity activity) {


        if (activity instanceof RatingAwareActivity)
            showAdIfReady(activity);
    }



    /**
     * Sets showPremium for this return. The skip_next_premium_offering flag suppresses exactly one
     * check and is reset here, so the following check proceeds. Nothing changes while the premium
     * activity itself was the last one paused. The first check stamps install_time, which starts
     * the day bands used in schedulePremiumDisplay, and users with premium_active set never get
     * the offer.
     */
    private void checkPremiumOffering()
    {

        if (!prefs.getBoolean("skip_next_premium_offering", false)) {
            if (currentActivity == null || currentActivity.getClass() != config.premiumActivity) {

                if (prefs.getBoolean("user_first_open", true)) {
                    prefs.putLong("install_time", System.currentTimeMillis());
                    prefs.putBoolean("user_first_open", false);
                }

                if (!AppPreferences.getInstance(context, AppPreferences.PrefMode.APP_DATA_PREF).getBoolean("premium_active",false))
                    schedulePremiumDisplay();
                else
                    showPremium=false;
            }
        } else {
            showPremium = false;
            prefs.putBoolean("skip_next_premium_offering", false);
        }
    }

    /**
     * showRating is cleared first so an earlier result never carries over; it becomes true when
     * session_count is a positive multiple of show_rating_on_session (default 3), so sessions 3, 6
     * and 9 qualify while 0 and 4 do not.
     */
    private void updateSessionRating()
    {

        showRating = false;

        int sessionCount = AppPreferences.getInstance(context, AppPreferences.PrefMode.APP_DATA_PREF).getInt("session_count", 0);
        int showRatingOnSession = AppPreferences.getInstance(context, AppPreferences.PrefMode.APP_DATA_PREF).getInt("show_rating_on_session", 3);

        AppLog.d(String.valueOf(sessionCount));
        if (sessionCount % showRatingOnSession == 0 && sessionCount != 0) {
            showRating = true;
            AppLog.d(String.valueOf(showRating));
        }

    }

    /**
     * Final step of every display chain in this class: the RatingController dialog appears only
     * once both flags are clear and the activity reports itself eligible.
     */
    private void showAdIfReady(Activity activity) {

        if (activity instanceof RatingAwareActivity&&!showPremium&&!showRating)
        {
            if (((RatingAwareActivity) activity).isRatingEligible())
            {

                RatingController.getInstance().showRatingDialog();

            }
        }


    }


    // Offers premium a limited number of times in each of the first three days after install,
    // then on every n-th session, never within the cooldown after the last display.
    private void schedulePremiumDisplay() {



        // Example: installed 30 hours ago, timeSinceInstall is over one band and under two, so the
        // second branch runs; with premium_show_count_2 at 1 and the default total of 2 the offer
        // is shown and the count becomes 2, which blocks further offers that day. A stored last
        // display time of 0 means never shown and skips the cooldown test.
        long now = System.currentTimeMillis();
        // With no install_time stored, timeSinceInstall is 0 and the first band applies.
        long installTime = prefs.getLong("install_time", System.currentTimeMillis());
        showPremium = false;
        long cooldownExpiry = prefs.getLong("last_premium_display_time", 0) + premiumCooldownMillis;

        long timeSinceInstall = now - installTime;


        if (timeSinceInstall <= premiumWindowMillis && (cooldownExpiry < now || prefs.getLong("last_premium_display_time", 0) == 0)) {
            int count = prefs.getInt("premium_show_count_1", 0);
            int total = prefs.getInt("premium_show_count_total_1", 3);
            if (count < total) {
                prefs.putLong("last_premium_display_time", System.currentTimeMillis());
                prefs.putInt("premium_show_count_1", count + 1);
                showPremium = true;
            }
        } else if (timeSinceInstall > premiumWindowMillis && timeSinceInstall < 2 * premiumWindowMillis && (cooldownExpiry < now || prefs.getLong("last_premium_display_time", 0) == 0)) {
            int count = prefs.getInt("premium_show_count_2", 0);
            int total = prefs.getInt("premium_show_count_total_2", 2);
            if (count < total) {
                prefs.putLong("last_premium_display_time", System.currentTimeMillis());
                prefs.putInt("premium_show_count_2", count + 1);
                showPremium = true;
            }
        } else if (timeSinceInstall > 2 * premiumWindowMillis && timeSinceInstall < 3 * premiumWindowMillis && (cooldownExpiry < now || prefs.getLong("last_premium_display_time", 0) == 0)) {
            int count = prefs.getInt("premium_show_count_3", 0);
            int total = prefs.getInt("premium_show_count_total_3", 1);

            if (count < total) {
                prefs.putLong("last_premium_display_time", System.currentTimeMillis());
                prefs.putInt("premium_show_count_3", count + 1);
                showPremium = true;
            }
        } else if (timeSinceInstall >= 3 * premiumWindowMillis && (cooldownExpiry < now || prefs.getLong("last_premium_display_time", 0) == 0)) {
            // From day four there is no count limit: a positive session_count that is a multiple
            // of show_premium_on_session (default 4), such as 8, qualifies, while 10 does not; the
            // cooldown still applies.
            int sessionCount = prefs.getInt("session_count", 0);
            if (sessionCount % prefs.getInt("show_premium_on_session", 4) == 0 && sessionCount != 0) {
                prefs.putLong("last_premium_display_time", System.currentTimeMillis());
                showPremium = true;
            }
        }


    }


    /**
     * Returns true when it started a premium screen or review request, so onActivityStarted skips
     * maybeShowAd; false lets the plain rating-dialog path run instead. When both flags are set,
     * premium goes first and the review request follows its result directly instead of an
     * interstitial.
     */
    private boolean handleResumeAction(Activity activity) {

        checkPremiumOffering();
        updateSessionRating();

        if (!showPremium &&  showRating)
        {
            AppLog.d("show rating true showing rating");
            // Review-only path: when the request reports back, onRatingResult continues to
            // showAdIfReady; showRating is cleared once the request has been made.
            ReviewRequester.request(activity, AppPreferences.getInstance(context, AppPreferences.PrefMode.APP_DATA_PREF).getString("user_uid"), (rating) -> {
                onRatingResult(activity, rating);
                return null;
            });
            showRating = false;
            return true;
        }
        else if (showPremium &&  !showRating)
        {
            launchPremium(activity, false);
            return true;
        }
        else if (showPremium  && showRating)
        {
            launchPremium(activity, true);
            return true;

        }

        return false;
    }


    /**
     * Runs after the premium screen returns. With showImmediatelyRating true a review request
     * follows; otherwise an interstitial is shown, and either way the chain ends in showAdIfReady.
     */
    private void requestRating(Activity activity, boolean showImmediatelyRating) {

        if (showImmediatelyRating)
        {
            ReviewRequester.request(activity, AppPreferences.getInstance(context, AppPreferences.PrefMode.APP_DATA_PREF).getString("user_uid"), (rating) -> {
                onRatingDone(activity, rating);
                return null;
            });
            showRating = false;
        } else {
            requestReview(activity);
        }
    }

    private void onRatingResult(Activity activity, boolean rating) {
        showAdIfReady(activity);
    }

    private void onRatingDone(Activity activity, boolean rating) {
        showAdIfReady(activity);
    }

    private void onPremiumResult(Activity activity, boolean showImmediatelyRating, ActivityResult activityResult)
    {
        requestRating(activity, showImmediatelyRating);
    }

    /**
     * Both dismissal and failure continue to showAdIfReady, so an interstitial that fails to show
     * does not end the chain.
     */
    private void requestReview(Activity activity) {


        AdsHub.getInstance().getInterstitial().showInterstitial(activity, new AdCallback() {
            @Override
            public void onDismissed() {

                showAdIfReady(activity);
            }

            @Override
            public void onFailed() {

                showAdIfReady(activity);

            }
        });

    }



    /**
     * Only a FragmentActivity can register the result launcher; for any other activity nothing is
     * launched and showPremium is left as it is. FLAG_ACTIVITY_NO_HISTORY keeps the premium screen
     * off the back stack once the user leaves it.
     */
    private void launchPremium(Activity activity, boolean showImmediatelyRating) {
        Intent premiumIntent = new Intent(activity, config.premiumActivity);
        premiumIntent.setFlags(premiumIntent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);



        if (activity instanceof FragmentActivity) {


            premiumLauncher = ((FragmentActivity) activity).registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),

                    result -> onPremiumResult(activity, showImmediatelyRating, result));

            premiumLauncher.launch(premiumIntent);
            showPremium = false;
        }


    }

    /**
     * Marker: activities implementing it are not counted as sessions in onActivityResumed and
     * never run handleResumeAction, only maybeShowAd.
     */
    public interface IgnoredActivity {

    }


    @Override
    public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {

        AppLog.d("app-resume" + source.getLifecycle().getCurrentState() + event.toString());

        // Each ON_CREATE adds one to app_session_count in AdsHub's preferences, a counter distinct
        // from session_count, which onActivityResumed maintains.
        if (event == Lifecycle.Event.ON_CREATE) {
            lifecycleHandler.start();

            int session = AdsHub.getInstance().prefs.getInt("app_session_count", 0);
            AdsHub.getInstance().prefs.putInt("app_session_count", session + 1);

        } else if (event == Lifecycle.Event.ON_DESTROY) {
            lifecycleHandler.stop();
        }


    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {

        Log.w("accce",activity.getClass().getSimpleName());
        // Activities whose simple class name is CallerIdActivity get no fragment callbacks,
        // session observer or rating setup.
        if (activity.getClass().getSimpleName().equals("CallerIdActivity"))
            return;

        // The fragment callbacks are registered recursively for nested fragments and only call
        // through to super.
        if (activity instanceof FragmentActivity) {


            ((FragmentActivity) activity).getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
                @Override
                public void onFragmentPaused(@NonNull FragmentManager fm, @NonNull Fragment f) {
                    super.onFragmentPaused(fm, f);


                }

                @Override
                public void onFragmentViewCreated(@NonNull FragmentManager fm, @NonNull Fragment f, @NonNull View v, @Nullable Bundle savedInstanceState) {
                    super.onFragmentViewCreated(fm, f, v, savedInstanceState);
                }
            }, true);


            if (activity instanceof AdVisibilityAware)
                lifecycleHandler.observe(( (AdVisibilityAware) activity )::onSession);

            // A rating-aware activity becomes the activity held by RatingController and
            // AdStateHolder; attach and restore run only on API 23 and above.
            if (activity instanceof RatingAwareActivity) {

                RatingController.getInstance().activity = (FragmentActivity) activity;
                AdStateHolder.getInstance().activity = (FragmentActivity) activity;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    RatingController.getInstance().attach(((RatingAwareActivity) activity));

                    AdStateHolder.getInstance().restore();
                }
            }


        }

        if (activity.getClass() == config.defaultActivity) {


        }

    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {

        // Clearing on destroy as well as on pause keeps a closed premium screen from leaving
        // showPremium set for the next check.
        if (activity.getClass() == config.premiumActivity) {

            AppLog.d("premium activity close. ");
            showPremium = false;

        }
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {


        // Recorded on pause so that the next start and resume of the same instance count as a
        // return, such as coming back from the background or from a screen that covered it.
        currentActivity = activity;


        if (activity.getClass() == config.premiumActivity) {
            showPremium = false;
        }

    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {


        // onActivityStarted runs before this and clears skip_next_start for every activity except
        // an eligible RatingAwareActivity, so only such an activity keeps the flag set and is not
        // counted here.
        boolean ignoreResume = prefs.getBoolean("skip_next_start", false);
        if (currentActivity == activity &&
                !(activity instanceof IgnoredActivity) &&
                !ignoreResume) {

            // This count is read by updateSessionRating and the day-four premium rule; since
            // handleResumeAction already ran in onActivityStarted, the increment affects the next
            // return.
            int sessionCount = AppPreferences.getInstance(context, AppPreferences.PrefMode.APP_DATA_PREF).getInt("session_count", 0);
            AppPreferences.getInstance(context, AppPreferences.PrefMode.APP_DATA_PREF).putInt("session_count", sessionCount + 1);
            if (activity instanceof RatingAwareActivity && !showPremium&&!showRating) {

                ((RatingAwareActivity) activity).onRatingResume();

            }
        }

    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {

        AppLog.d("activity start %s", activity.getClass() +
                "" +
                " " +
                config.defaultActivity);

        if (activity.getClass().getSimpleName().equals("CallerIdActivity"))
            return;


        boolean ignoreResume = prefs.getBoolean("skip_next_start", false);
        AppLog.d("activity-start name %s", activity.getClass().getSimpleName()+" ignore"+ignoreResume);
        // The premium screen and the ads SDK's AdActivity are skipped so that showing either does
        // not start another offer.
        if (activity.getClass() != config.premiumActivity && activity.getClass() != AdActivity.class) {


            // With skip_next_start set or an IgnoredActivity, only the rating-dialog path runs; a
            // return to the same activity runs the full decision; a newly shown activity also only
            // gets maybeShowAd.
            if (ignoreResume || (activity instanceof IgnoredActivity))
            {

                maybeShowAd(activity);
            }
            else if (currentActivity == activity) {
                if (!handleResumeAction(activity)) {
                    maybeShowAd(activity);
                }
            }
            else {

                maybeShowAd(activity);
            }
        }


        // skip_next_start is consumed here for every activity except an eligible
        // RatingAwareActivity, for which it stays set.
        if (activity instanceof RatingAwareActivity) {

            if (!((RatingAwareActivity)activity).isRatingEligible())
                prefs.putBoolean("skip_next_start", false);
        }
        else
        {
            prefs.putBoolean("skip_next_start", false);

        }



    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {


    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {

    }


}

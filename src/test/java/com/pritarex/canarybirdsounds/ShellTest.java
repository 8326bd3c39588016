/*
 * Tests the screens around the player and three custom views. About and Preferences are opened
 * from the start screen's menu, the sounds screen's up button and menu are checked, and the start
 * list's store links are followed through their fallbacks. The views are an image sized by its
 * drawable's aspect ratio with an optional cap from an ancestor, a layout that records the
 * canvas's bitmap limits, and a web view that takes part in nested scrolling. openFromMenu clicks
 * a menu item, checks the class the started intent targets and builds that activity from the same
 * intent.
 */
package com.pritarex.canarybirdsounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ShellTest extends AppTest
{
    static <T extends Activity> T openFromMenu(Activity from, int itemId, Class<T> type)
    {
        shadowOf(from).clickMenuItem(itemId);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Building from the started intent gives the new screen any extras the menu click put on
        // it.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void aboutShowsVersionDeveloperBuildAndCopyright() throws Exception
    {
        // StartScreen.start builds the launcher activity from the manifest, so the menu checked is
        // the real start screen's.
        AndromoAboutActivity about = openFromMenu(StartScreen.start(), R.id.about, AndromoAboutActivity.class);
        assertEquals("About Canary Bird Sounds", about.getSupportActionBar().getTitle());
        assertEquals("Version 1.0", ((TextView)about.findViewById(R.id.app_version)).getText().toString());
        assertEquals("Developed by Sample Developer", ((TextView)about.findViewById(R.id.app_developer)).getText().toString());
        assertEquals("Build 5.0.6/411", ((TextView)about.findViewById(R.id.build_version)).getText().toString());
        assertEquals("Copyright © 2017", ((TextView)about.findViewById(R.id.copyright)).getText().toString());
        assertEquals(View.GONE, about.findViewById(R.id.analytics_notice).getVisibility());
        shadowOf(about).clickMenuItem(android.R.id.home);
        // The home button finishes About rather than starting another screen.
        assertTrue(about.isFinishing());
    }

    @Test
    public void preferencesChangeTheDefaultPlayMode() throws Exception
    {
        // Before any change the default play mode reads as STREAM.
        assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(app));
        PodcastPreferences preferences = openFromMenu(StartScreen.start(), R.id.preferences, PodcastPreferences.class);
        assertEquals("Preferences", preferences.getSupportActionBar().getTitle());
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)preferences.getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content);
        ListPreference mode = (ListPreference)fragment.findPreference("DEFAULT_PLAY_MODE");
        assertEquals("Stream", mode.getEntry());
        // setValue persists to shared preferences, which is where the static getter reads the
        // mode.
        mode.setValue("DOWNLOAD");
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(app));
    }

    @Test
    public void soundsScreenReturnsUpToTheStartScreen() throws Exception
    {
        Audio164848 sounds = openSounds();
        assertTrue(sounds.isParentReachable());
        shadowOf(sounds).clickMenuItem(android.R.id.home);
        assertTrue(sounds.isFinishing());
        assertFalse(new AndromoActivity.ParentChecker().check(sounds, "holo"));
        // The sounds screen's menu leaves Preferences out, but keeps About.
        MenuBuilder menu = new MenuBuilder(sounds);
        sounds.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.about) != null);
        assertTrue(menu.findItem(R.id.preferences) == null);
    }

    @Test
    public void storeLinkOpensTheMarketThenTheWebStore() throws Exception
    {
        MainActivity main = StartScreen.start();
        ListView list = (ListView)main.findViewById(android.R.id.list);
        // The start list's item at position 3 opens the store app's market page first.
        list.performItemClick(null, 3, 3);
        Intent market = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals(Uri.parse("market://details?id=com.pritarex.app120576"), market.getData());

        // With no store app, the web page opens; with no browser either, a toast says so.
        shadowOf(app).checkActivities(true);
        // Only the web store page resolves, so it is the fallback that can open.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/developer?id=Pritarex")),
                new android.content.pm.ResolveInfo());
        // Position 1 ends up on the web page since only that intent resolves.
        list.performItemClick(null, 1, 1);
        assertEquals(Uri.parse("http://play.google.com/store/apps/developer?id=Pritarex"),
                shadowOf(app).getNextStartedActivity().getData());
        list.performItemClick(null, 2, 2);
        assertEquals("Unable to open the store link.", ShadowToast.getTextOfLatestToast());
    }

    static AspectRatioImageView image(String adjust, int width, int height)
    {
        // Attributes set: the adjust mode under test, the capping ancestor's id "about", and cap
        // ratios of 0.5 on both axes.
        AspectRatioImageView view = new AspectRatioImageView(Robolectric.buildActivity(Activity.class).get(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, adjust)
                        .addAttribute(R.attr.capAncestor, "@+id/about").addAttribute(R.attr.capRatioX, "0.5")
                        .addAttribute(R.attr.capRatioY, "0.5").build());
        // A 200 by 100 drawable, so width is twice the height.
        view.setImageDrawable(new BitmapDrawable(null, Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
        return view;
    }

    @Test
    public void aspectRatioImageSizesToItsDrawable()
    {
        // Both free, 300 wide: height is 300 * 100 / 200 = 150. Width mode at 300 by 400 also
        // gives 150. Height mode at 150 tall gives 150 * 2 = 300 wide.
        AspectRatioImageView both = image("width|height", 300, 300);
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());
        AspectRatioImageView width = image("width", 300, 400);
        assertEquals(150, width.getMeasuredHeight());
        AspectRatioImageView height = image("height", 400, 150);
        assertEquals(300, height.getMeasuredWidth());

        // Inside the capping ancestor, 400 wide at a ratio of 0.5, it is at most 200 wide.
        FrameLayout ancestor = new FrameLayout(both.getContext());
        ancestor.setId(R.id.about);
        AspectRatioImageView capped = image("width|height", 300, 300);
        ancestor.addView(capped);
        // The ancestor's layout params give the 400 that the 0.5 ratio scales down to a 200 cap;
        // height then follows as 100.
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        capped.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST));
        assertEquals(200, capped.getMeasuredWidth());
        assertEquals(100, capped.getMeasuredHeight());

        // In a window with no such ancestor, the walk ends at the root and no cap applies.
        Activity window = Robolectric.buildActivity(Activity.class).setup().get();
        AspectRatioImageView uncapped = image("width|height", 300, 300);
        window.setContentView(uncapped);
        uncapped.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST));
        assertEquals(300, uncapped.getMeasuredWidth());
    }

    @Test
    public void maxTextureLayoutRecordsTheLimitsOnce()
    {
        // A new layout still draws, so its first draw can read the canvas limits.
        MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(app, null);
        assertFalse(layout.willNotDraw());
        // Canvas that claims hardware acceleration and limits of 4096 by 2048, the values the
        // layout must copy.
        layout.draw(new Canvas()
        {
            @Override
            public boolean isHardwareAccelerated()
            {
                return true;
            }

            @Override
            public int getMaximumBitmapWidth()
            {
                return 4096;
            }

            @Override
            public int getMaximumBitmapHeight()
            {
                return 2048;
            }
        });
        assertEquals(4096, BitmapLimits.maxWidth);
        assertEquals(2048, BitmapLimits.maxHeight);
        // After recording, the layout stops drawing, so the limits are recorded once.
        assertTrue(layout.willNotDraw());
    }

    @Test
    public void webViewScrollsWithinANestedScrollingParent() throws Exception
    {
        NestedScrollView parent = new NestedScrollView(app);
        NestedScrollWebView web = new NestedScrollWebView(app, null);
        FrameLayout page = new FrameLayout(app);
        // The page is 1000 tall, so the parent has room to scroll.
        page.setMinimumHeight(1000);
        page.addView(web);
        parent.addView(page);
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(parent);
        idle();
        // Starting 100 down lets the pull below scroll the parent back toward the top.
        parent.scrollTo(0, 100);
        // Records the y of each event WebView itself gets.
        List<Float> received = new ArrayList<>();
        // Wraps the web view's provider in a proxy whose view delegate logs each onTouchEvent y
        // before forwarding it; every other call goes to the real provider.
        Object provider = ReflectionHelpers.getField(web, "mProvider");
        Object views = provider.getClass().getMethod("getViewDelegate").invoke(provider);
        Class<?> viewsType = Class.forName("android.webkit.WebViewProvider$ViewDelegate");
        Object recorder = Proxy.newProxyInstance(viewsType.getClassLoader(), new Class<?>[] {viewsType}, (proxy, method, args) -> {
            if (method.getName().equals("onTouchEvent"))
            {
                received.add(((MotionEvent)args[0]).getY());
            }
            return method.invoke(views, args);
        });
        Class<?> providerType = Class.forName("android.webkit.WebViewProvider");
        ReflectionHelpers.setField(web, "mProvider", Proxy.newProxyInstance(providerType.getClassLoader(),
                new Class<?>[] {providerType}, (proxy, method, args) ->
                        method.getName().equals("getViewDelegate") ? recorder : method.invoke(provider, args)));

        assertTrue(web.isNestedScrollingEnabled());
        long now = SystemClock.uptimeMillis();
        // A down at y 100 starts a nested scroll with the parent.
        web.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 100, 0));
        assertTrue(web.hasNestedScrollingParent());
        // Pulling down at the top scrolls the parent back, 20 then 40, which moves the web view.
        web.onTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 10, 120, 0));
        // The first move of 20 is taken by the parent: 100 - 20 = 80.
        assertEquals(80, parent.getScrollY());
        web.onTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, 10, 140, 0));
        // The second move scrolls the parent 40 further: 80 - 40 = 40.
        assertEquals(40, parent.getScrollY());
        // Each move reaches WebView shifted by all that the view has moved in this gesture.
        assertEquals(Arrays.asList(100f, 140f, 200f), received);
        // Lifting ends the gesture and drops the nested scrolling parent.
        web.onTouchEvent(MotionEvent.obtain(now, now + 30, MotionEvent.ACTION_UP, 10, 50, 0));
        assertFalse(web.hasNestedScrollingParent());
    }
}

/*
 * Runs the class-knowledge screens under Robolectric. ClassKnowFragment is hosted in a bare
 * FragmentActivity, a row is clicked, and the shadow's recorded intent is checked or used to build
 * the next activity. The knowledge and encyclopedia lists then open each of their rows. Each
 * opened page must load the intent's "path" URL, that URL must be a non-empty bundled asset, and
 * the row's text must show as the title. The problem page must load an asset and finish on its
 * back button.
 */
package com.taltavel.luckbaby.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.taltavel.luckbaby.R;
import com.taltavel.luckbaby.fragment.ClassKnowFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class ClassKnowledgeActivityTest {

    /**
     * Asset URLs start with this prefix; assertAssetExists strips it to get the path AssetManager
     * opens.
     */
    private static final String ASSET = "file:///android_asset/";

    /** ClassKnowFragment, as MainActivity hosts it until MainActivity compiles. */
    private static Activity classes() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow attaches the fragment at once, so its rows can be found right after.
        host.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new ClassKnowFragment()).commitNow();
        return host;
    }

    private static Intent clickRow(int id) {
        Activity host = classes();
        host.findViewById(id).performClick();
        // Robolectric records the intent instead of starting the activity; this returns the latest
        // one, or null if the click started none.
        return shadowOf(host).getNextStartedActivity();
    }

    /** Opens the page as ClassKnowWebView does and checks the page ships and the title shows. */
    private static void assertOpensPage(Intent intent, String title) throws Exception {
        assertEquals(ClassKnowWebView.class.getName(), intent.getComponent().getClassName());
        ClassKnowWebView page = Robolectric.buildActivity(ClassKnowWebView.class, intent).setup().get();
        String url = shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl();
        // The WebView must have loaded exactly the URL passed as "path".
        assertEquals(intent.getStringExtra("path"), url);
        assertAssetExists(url);
        assertEquals(title, ((TextView) page.findViewById(R.id.classknow_webview_title_tv)).getText().toString());
    }

    static void assertAssetExists(String url) throws Exception {
        assertTrue(url, url.startsWith(ASSET));
        InputStream in = org.robolectric.RuntimeEnvironment.getApplication().getAssets()
                .open(url.substring(ASSET.length()));
        // read() gives -1 for an empty asset and 0 for a leading zero byte, so either fails.
        assertTrue(url, in.read() > 0);
        in.close();
    }

    private static <T extends Activity> void assertEachRowOpensItsPage(Class<T> list, int rows) throws Exception {
        T activity = Robolectric.buildActivity(list).setup().get();
        ListView listView = (ListView) activity.findViewById(R.id.list_know);
        assertEquals(rows, listView.getAdapter().getCount());
        for (int i = 0; i < rows; i++) {
            // Passes position i and id i with no row view. The expected title is the adapter's
            // item i, which must therefore be a String.
            listView.performItemClick(null, i, i);
            Intent page = shadowOf(activity).getNextStartedActivity();
            assertOpensPage(page, (String) listView.getAdapter().getItem(i));
        }
    }

    @Test
    public void knowledgeRowsOpenTheirPages() throws Exception {
        Intent list = clickRow(R.id.knowledge);
        assertEquals(ClassKnowledgeActivity.class.getName(), list.getComponent().getClassName());
        assertEachRowOpensItsPage(ClassKnowledgeActivity.class, 2);
    }

    @Test
    public void encyclopediaRowsOpenTheirPages() throws Exception {
        Intent list = clickRow(R.id.encyclopedia);
        assertEquals(ClassEncyclopediaActivity.class.getName(), list.getComponent().getClassName());
        assertEachRowOpensItsPage(ClassEncyclopediaActivity.class, 6);
    }

    @Test
    public void problemsShowTheirPage() throws Exception {
        Intent intent = clickRow(R.id.problem);
        // The problem page is built from the clicked row's intent, so whatever that intent carries
        // reaches it.
        ClassProblemActivity problems = Robolectric.buildActivity(ClassProblemActivity.class, intent).setup().get();
        assertAssetExists(shadowOf((WebView) problems.findViewById(R.id.webview)).getLastLoadedUrl());
        problems.findViewById(R.id.classknow_webview_back_btn).performClick();
        // Tapping back must end the page with finish.
        assertTrue(problems.isFinishing());
    }
}

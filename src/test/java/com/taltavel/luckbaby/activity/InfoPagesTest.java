/*
 * Checks the static info screens. The About test reads the version label, checks the dial and
 * website intents, then follows the service-agreement button into MyServiceProtocalActivity and
 * leaves via back. A loop builds AgreementActivity and PrivateActivity as
 * MyServiceProtocalActivity subclasses and compares their title and body with string resources.
 * The last test taps the first common-problem row twice, running the main looper so that posted
 * visibility changes take effect before each check.
 */
package com.taltavel.luckbaby.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.taltavel.luckbaby.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** About, its service agreement, the common problems, and the agreement and privacy pages. */
@RunWith(RobolectricTestRunner.class)
public class InfoPagesTest {

    /**
     * Runs every task waiting on the main looper, so work the activity posted has happened before
     * the assertions read views.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aboutDialsOpensTheSiteAndTheServiceAgreement() {
        MyAboutActivity about = Robolectric.buildActivity(MyAboutActivity.class).setup().get();
        // The version label must read exactly "1.1.11".
        assertEquals("1.1.11", ((TextView) about.findViewById(R.id.about_tv_version)).getText().toString());

        about.findViewById(R.id.about_services).performClick();
        Intent dial = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial intent's data must be exactly this string.
        assertEquals("tel://000-00000000", dial.getDataString());
        about.findViewById(R.id.about_http).performClick();
        // For the website button, only the intent action is checked, not its URL.
        assertEquals(Intent.ACTION_VIEW, shadowOf(about).getNextStartedActivity().getAction());

        about.findViewById(R.id.about_btn_service_protocal).performClick();
        Intent next = shadowOf(about).getNextStartedActivity();
        assertEquals(MyServiceProtocalActivity.class.getName(), next.getComponent().getClassName());
        MyServiceProtocalActivity page = Robolectric.buildActivity(MyServiceProtocalActivity.class, next).setup().get();
        assertEquals(page.getString(R.string.service_protocal_text),
                ((TextView) page.findViewById(R.id.protocal_text)).getText().toString());
        page.findViewById(R.id.back).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void agreementAndPrivacyPagesShowTheirText() {
        // pages and texts are parallel: index i pairs a page class with its title and body string
        // ids.
        Class<?>[] pages = {AgreementActivity.class, PrivateActivity.class};
        int[][] texts = {{R.string.user_agreement, R.string.user_agreement_text},
                {R.string.privacy_policy, R.string.privacy_policy_text}};
        for (int i = 0; i < pages.length; i++) {
            // asSubclass throws ClassCastException if either page class does not extend
            // MyServiceProtocalActivity, so the cast below cannot fail silently.
            MyServiceProtocalActivity page = (MyServiceProtocalActivity) Robolectric
                    .buildActivity(pages[i].asSubclass(MyServiceProtocalActivity.class)).setup().get();
            assertEquals(page.getString(texts[i][0]), ((TextView) page.findViewById(R.id.protocal_title)).getText().toString());
            assertEquals(page.getString(texts[i][1]), ((TextView) page.findViewById(R.id.protocal_text)).getText().toString());
            page.findViewById(R.id.back).performClick();
            assertTrue(page.isFinishing());
        }
    }

    @Test
    public void firstCommonProblemExpandsAndCollapses() {
        MyCommonProblemsActivity activity = Robolectric.buildActivity(MyCommonProblemsActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.listview);
        // Lets posted work finish before the first child row is read.
        idle();
        View row = list.getChildAt(0);
        // The view with id toolbar is the answer panel; it starts GONE.
        View answer = row.findViewById(R.id.toolbar);
        assertEquals(View.GONE, answer.getVisibility());

        // The click passes position 0 and id 0 for the first row.
        list.performItemClick(row, 0, 0);
        idle();
        assertEquals(View.VISIBLE, answer.getVisibility());
        assertEquals(activity.getString(R.string.common_problem_no_fhr_answer),
                ((TextView) row.findViewById(R.id.tv_conent)).getText().toString());

        list.performItemClick(row, 0, 0);
        // Advances the looper clock by 500 ms, so tasks posted with a delay up to then also run
        // before the collapse is checked.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        assertEquals(View.GONE, answer.getVisibility());
    }
}

/*
 * Drives a show that needs a login through the app's own screens under Robolectric, using the home
 * activity, mock feed server and list/row helpers that AppTest provides. Tapping the show opens
 * the email login activity, and its result intent is handed back to home as the system would. The
 * feed requests that reach the mock server are then read to check how the credentials travel. One
 * test covers query-parameter credentials and logout; the other covers saved credentials answering
 * a Basic challenge, and a refusal leading back to the login screen.
 */
package com.garrotec.podcaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garrotec.podcaster.model.Show;
import com.garrotec.podcaster.view.activity.EmailLoginActivity;
import com.garrotec.podcaster.view.adapters.MyPodcastsAdapter;
import com.garrotec.tomleykis.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import okhttp3.Credentials;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

/** A show that needs a login: the login screen, the credentials the server gets, a refused login, logout. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTest {
    /**
     * Held so each test can check or seed the sign-in state that the screens change.
     */
    private Podcaster podcaster;

    @Before
    public void setUp() throws Exception {
        podcaster = Podcaster.getInstance(home);
        // Gives the members show a feed with one episode, so a successful refresh stores exactly
        // one.
        feeds.point("members", Feeds.rss("Members Only", "Secret"));
    }

    /**
     * Returns the login intent so the caller can build that activity from it and later deliver its
     * result against the same request.
     */
    private Intent tapMembers() {
        list().performItemClick(null, row("members"), 0);
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(EmailLoginActivity.class.getName(), started.getComponent().getClassName());
        return started;
    }

    /**
     * Drains every request queued on the mock server and keeps the newest; a zero timeout makes
     * takeRequest return null once the queue is empty, so this returns null if no request arrived.
     */
    private RecordedRequest lastFeedRequest() throws InterruptedException {
        RecordedRequest request = null;
        for (RecordedRequest next; (next = feeds.server.takeRequest(0, java.util.concurrent.TimeUnit.SECONDS)) != null; ) {
            request = next;
        }
        return request;
    }

    @Test
    public void signingInSendsTheCredentialsAsQueryParametersAndLogoutClearsThem() throws Exception {
        // Passes only when tapping the show opens the login screen, so this first step also shows
        // the show needs a login.
        Intent loginIntent = tapMembers();
        Activity login = Robolectric.buildActivity(EmailLoginActivity.class, loginIntent).setup().get();

        // With both fields empty, sign-in is refused with an alert instead of finishing the
        // activity.
        login.findViewById(R.id.signInButton).performClick();
        assertEquals(home.getString(R.string.error_enter_username), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        ((EditText) login.findViewById(R.id.emailEditText)).setText("ann");
        ((EditText) login.findViewById(R.id.passwordEditText)).setText("p&ss");
        login.findViewById(R.id.signInButton).performClick();
        assertTrue(login.isFinishing());
        // Hands home the login's result as if the system returned it; settling lets the refresh it
        // triggers finish before the request is read.
        shadowOf(home).receiveResult(loginIntent, Activity.RESULT_OK, shadowOf(login).getResultIntent());
        StartApp.settle();

        // The password "p&ss" arrives as "p%26ss", so the "&" is percent-encoded and cannot split
        // the query into an extra parameter.
        assertEquals("/feeds/members.xml?username=ann&password=p%26ss", lastFeedRequest().getPath());
        assertEquals(1, PodcastManager.getInstance(home).getEpisodes("members", 0, 0).size());

        list().getOnItemLongClickListener().onItemLongClick(list(), null, row("members"), 0);
        StartApp.runFor(1);
        // Waits one step first so the dialog fragment's transaction has committed and the tag
        // lookup finds it.
        DialogFragment options = (DialogFragment) ((FragmentActivity) home).getSupportFragmentManager().findFragmentByTag("ShowOptionsDialogFragment");
        // For a signed-in show this button is relabelled logout, and clicking it signs the show
        // out and removes its stored episodes.
        Button logout = options.getDialog().findViewById(R.id.unsubscribeButton);
        assertEquals(home.getString(R.string.logout), logout.getText().toString());
        logout.performClick();
        StartApp.runFor(1);
        assertFalse(podcaster.isSignedIn(PodcastManager.getInstance(home).findShow("members")));
        assertEquals(0, PodcastManager.getInstance(home).getEpisodes("members", 0, 0).size());
    }

    @Test
    public void userInfoCredentialsAnswerTheChallengeAndARefusalAsksForTheLoginAgain() throws Exception {
        PodcastManager manager = PodcastManager.getInstance(home);
        Show members = manager.findShow("members");
        // Swaps one flag on the stored show for another and saves it through the database, so the
        // refresh reads this changed state rather than the configured one.
        members.removeFlags(131072L);
        members.addFlags(262144L);
        manager.getDatabase().saveShow(members);
        // Every fetch of the feed is answered 401 with a Basic challenge, so the refresh can never
        // succeed.
        feeds.responses.put("/feeds/members.xml", new MockResponse().setResponseCode(401).addHeader("WWW-Authenticate", "Basic realm=\"members\""));
        podcaster.saveCredentials("members", "ann", "secret");

        manager.refreshShowById("members", true);
        StartApp.settle();

        RecordedRequest challenged = lastFeedRequest();
        // The retried request carries the saved credentials as a Basic Authorization header.
        assertEquals(Credentials.basic("ann", "secret"), challenged.getHeader("Authorization"));
        TextView subtitle = ((MyPodcastsAdapter) list().getAdapter()).getView(row("members"), null, list()).findViewById(R.id.subtitle);
        // The refused refresh leaves an "Error: " subtitle on the show's row; the subtitle text is
        // passed as the failure message.
        assertTrue(subtitle.getText().toString(), subtitle.getText().toString().startsWith("Error: "));
        // Tapping again must reopen the login screen, which tapMembers asserts.
        tapMembers();
    }
}

/*
 * Opens the contact screen from the front page's contact button and checks its e-mail button. The
 * button should start a SENDTO mailto intent, with the address and subject taken from string
 * resources, but only when the package manager reports an app that can handle it. Host.startServer
 * runs before each test.
 */
package dk.tallazo.coop.generic.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dk.tallazo.coop.generic.Host;
import dk.tallazo.coop.generic.R;

/** The contact screen writes an e-mail to the service address. */
@RunWith(RobolectricTestRunner.class)
public class ContactTest {

    @Before
    public void setUp() {
        Host.startServer();
    }

    @Test
    public void theEmailButtonOpensTheMailAppAddressedToTheService() {
        Activity contact = openContact();
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new android.content.pm.ActivityInfo();
        mailApp.activityInfo.packageName = "mail.app";
        mailApp.activityInfo.name = "mail.app.Compose";
        // Registering a handler for a mailto SENDTO intent makes a mail app resolvable; without
        // it, as the second test shows, the click starts no activity.
        shadowOf(contact.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:service@members.example")), mailApp);
        contact.findViewById(R.id.button_send_email).performClick();
        Intent mail = shadowOf(contact).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The expected values come from the screen's own string resources, so the test keeps
        // passing if the address or subject text changes.
        assertEquals("mailto:" + contact.getString(R.string.email_to), mail.getDataString());
        assertEquals(contact.getString(R.string.email_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void withNoMailAppTheButtonDoesNothing() {
        Activity contact = openContact();
        contact.findViewById(R.id.button_send_email).performClick();
        // Nothing is registered for the intent here, so no app resolves it and
        // getNextStartedActivity returns null.
        assertNull(shadowOf(contact).getNextStartedActivity());
    }

    /**
     * Goes front page, contact button, then the activity that was started, and fails the test if
     * that activity is not ContactActivity.
     */
    private static Activity openContact() {
        Activity front = Host.launch();
        front.findViewById(R.id.btn_contact).performClick();
        Activity contact = Host.follow(front);
        assertEquals(ContactActivity.class, contact.getClass());
        return contact;
    }
}

/*
 * Starts the activity named by the package's launch intent, so the test does not depend on a fixed
 * class, and checks where it sends the user. With no stored user, its two buttons open login and
 * registration. After loginNewUser, it goes straight to MainActivity.
 */
package com.galmelio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginOrRegisterActivityTest {

	static Activity launch() throws Exception {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.galmelio");
		// The launcher intent's component names the class, which is loaded and narrowed to
		// Activity before it is built.
		Class<? extends Activity> cls = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(cls, launcher).setup().get();
	}

	@Test
	public void launcherButtonsOpenLoginAndRegistration() throws Exception {
		Activity activity = launch();
		activity.findViewById(R.id.bottone_accedi).performClick();
		assertEquals(Activity_login.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		activity.findViewById(R.id.bottone_registrati).performClick();
		assertEquals(Activity_registrati.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void storedUserGoesStraightHome() throws Exception {
		TestSupport.loginNewUser("Anna");
		Activity activity = launch();
		assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}

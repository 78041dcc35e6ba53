// Starts the stand-in servers (StubServer) before the tests of a surefire run and stops them after.
package stubs;

import org.junit.runner.Description;
import org.junit.runner.Result;
import org.junit.runner.notification.RunListener;

public class StubServerRunListener extends RunListener {

	@Override
	public void testRunStarted(Description description) throws Exception {
		StubServer.start();
	}

	@Override
	public void testRunFinished(Result result) {
		StubServer.stop();
	}
}

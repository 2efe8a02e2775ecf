/*
 * Runs itself as a JUnit test so that RobolectricTestRunner sets up the Android environment, then
 * exits with the result. The test starts StubServer and drives the app through Host in a fixed
 * order: launch, 1500 ms of looper and real time, the location fix, then 8000 ms more. It then
 * prints the front activity's class and the texts that Host.texts finds visible.
 */
package start;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

import stub.StubServer;

/**
 * Starts the app on Robolectric: the stand-in servers, a location fix (the system property fix,
 * "lat,lon"), the launcher activity; then prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /**
     * The class has to go through JUnitCore, because only the Robolectric runner provides the
     * Android classes. Each failure's trace is printed, and the exit code is 0 only when every
     * test passed.
     */
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        System.out.println("stand-in servers: " + StubServer.start());
        // The fix property must be set and hold two numbers split by a comma. Without it, split is
        // called on null and throws; with fewer than two parts, fix[1] throws.
        String[] fix = System.getProperty("fix").split(",");
        Host host = new Host();
        host.launch();
        System.out.println("launched: " + host.front().getClass().getName());
        host.run(1500);
        host.fix(Double.parseDouble(fix[0]), Double.parseDouble(fix[1]));
        host.run(8000);
        System.out.println("showing: " + host.front().getClass().getName());
        for (String text : host.texts()) {
            System.out.println("  " + text);
        }
    }
}

package de.bralevel.dashface;

import de.infonova.ifas.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StandInServer;

/**
 * The README's start command (not part of the test suite: run with -Dtest=StartApp). Starts the stand-in server on
 * a loopback port, launches the app as the launcher does, and prints what the screen shows. With
 * -Dlogin=user:password (and -Dclient=NAME) it types the server's URL and the credentials into the login screen, presses login and
 * prints the screen the app reaches.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppDriver app = new AppDriver(StandInServer.start(Integer.getInteger("port", 0)));
        try {
            app.launch();
            System.out.println("stand-in server: " + app.server.getServiceUrl());
            System.out.println(app.describe());
            String login = System.getProperty("login");
            if (login != null && login.contains(":")) {
                app.type(R.id.input_service, app.server.getServiceUrl());
                app.type(R.id.input_client, System.getProperty("client", ""));
                app.type(R.id.input_email, login.substring(0, login.indexOf(':')));
                app.type(R.id.input_password, login.substring(login.indexOf(':') + 1));
                app.click(R.id.btn_login);
                try {
                    app.waitForScreen(RootViewActivity.class, 60000);
                } catch (AssertionError stayed) {
                    System.out.println("(no main screen reached)");
                }
                System.out.println(app.describe());
                System.out.println("requests the server received:");
                for (StandInServer.Received request : app.server.received()) {
                    System.out.println("  " + request.method + " " + request.path);
                }
            }
        } finally {
            app.server.stop();
        }
    }
}

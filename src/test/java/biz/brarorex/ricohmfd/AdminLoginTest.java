package biz.brarorex.ricohmfd;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import org.junit.Test;

/**
 * Admin Login on the welcome screen checks the device's administrator account: wrong credentials are
 * refused, right ones open the settings screen and are kept in runtime-config.properties.
 */
public class AdminLoginTest extends DeviceTestSupport
{
  @Test
  public void wrongThenRightCredentialsOpenSettingsAndAreSaved() throws Exception
  {
    startServer(data());
    startDevice("copier-1", new String[0]);
    waitFor("[WelcomeDialog]");

    command("press Admin Login", "[AdminUsernamePasswordDialog]");
    // The wrong password must be refused and must not open the settings screen.
    loginWithPassword("admin", "wrong", "Invalid credentials.");
    // OK returns to the same dialog, which keeps the username. Only the password is typed again.
    command("press OK", "[AdminUsernamePasswordDialog]");
    command("press Password", "keyboard:");
    command("type password", "[AdminUsernamePasswordDialog]");
    command("press Login", "[ConfigDialog]");

    // Reads what the device wrote on a successful admin login. Only the right credentials are
    // expected there, not the refused ones.
    Properties saved = new Properties();
    FileInputStream in = new FileInputStream(new File(_home, "runtime-config.properties"));
    saved.load(in);
    in.close();
    assertEquals("admin", saved.getProperty("admin-username"));
    assertEquals("password", saved.getProperty("admin-password"));
  }
}

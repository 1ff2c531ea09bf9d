package unnamed;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static unnamed.Phone.*;

/** Enrollment on a first start: the wizard's four steps against the server stand-in, a wrong PIN, a restart midway. */
public class EnrollmentTest {
    static final String NUMBER = "63920000077";

    /** Waits for the wizard to show the step with the given index (it paints step enrollStatus). */
    static void waitForStep(final int status) throws Exception {
        waitForScreen("EnrollmentCanvas");
        waitFor("step index " + status, new Check() {
            public boolean ok() throws Exception {
                return MainController.getInstance().enrollStatus == status
                        && ((Integer) field(registry().getCanvas("EnrollmentCanvas"), "screenIndex")).intValue() == status;
            }
        });
    }

    /** Types into the focused field of the wizard, then moves the focus down. */
    static void fill(String text) throws Exception {
        key(FIRE);
        type(text, "Ok");
        key(DOWN);
    }

    static String stored(String key) {
        return FileStore.getInstance().getString("mainSettings", key, "");
    }

    @Test
    public void newNumberEnrollsByPinAndResumesAfterARestart() throws Exception {
        watchOutput();
        start();
        waitForDialog("enter your mobile number");
        key(FIRE);
        waitForStep(0);
        fill(NUMBER);
        key(FIRE); // Step1: connect, CHECKID answers N
        waitForOutput(">> #\\d+ D3S\\|CHECKID\\|N\\|");
        waitForStep(1);

        key(DOWN);
        key(FIRE); // Step2: the PIN method
        waitForDialog("Self Verification");
        key(FIRE);
        String pin = waitForOutput("SMS to " + NUMBER + ": Your PIN is (\\d+)");
        assertEquals("2", stored("enrollStatus"));

        fill("0000");
        key(FIRE); // Step3, a wrong PIN
        waitForDialog("Reenter the PIN");
        key(FIRE);
        fill(pin);
        key(FIRE);
        waitForDialog("Create an Account");
        key(FIRE);
        waitForStep(3);

        restart(); // the prompt names the step to resume
        waitForDialog("Step 3: Enroll your account");
        key(FIRE);
        waitForStep(3);
        fill("pass1");
        fill("pass1");
        fill("me@mail.example");
        key(FIRE); // Step4: connects, then ENROLL
        waitForOutput("<< #\\d+ D3S\\|ENROLL\\|" + NUMBER + "\\|pass1\\|me@mail.example\\|");
        waitForOutput(">> #\\d+ D3S\\|ENROLL\\|CREATESUCCESS\\|");
        waitFor("enrollStatus 4 stored", new Check() {
            public boolean ok() {
                return stored("enrollStatus").equals("4");
            }
        });
        waitForScreen("MenuCanvas"); // the wizard has closed
        launch("Login");
        waitForDialog("Log in now as " + NUMBER);
    }
}

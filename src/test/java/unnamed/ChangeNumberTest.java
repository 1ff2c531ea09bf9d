package unnamed;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static unnamed.EnrollmentTest.fill;
import static unnamed.EnrollmentTest.stored;
import static unnamed.EnrollmentTest.waitForStep;
import static unnamed.Phone.*;

/** Another number: "change the number" wipes the old one's settings; self verification; the limit on registered numbers. */
public class ChangeNumberTest {

    /** Step1 of the wizard: the number, then Next; waits for the server's answer to CHECKID. */
    static void enterNumber(String number) throws Exception {
        waitForStep(0);
        fill(number);
        key(FIRE);
        waitForOutput("<< #\\d+ D3S\\|CHECKID\\|" + number + "\\|");
    }

    @Test
    public void changesTheNumberVerifiesItselfAndLimitsRegisteredNumbers() throws Exception {
        watchOutput();
        start();
        waitForDialog("enter your mobile number");
        key(FIRE);
        enterNumber(ALICE);
        logInWith("old", true); // remembered, and refused
        waitForDialog("Login Failed");
        key(FIRE);
        key(RIGHT_SOFT);

        launch("Login");
        waitForDialog("Log in now as " + ALICE);
        key(RIGHT_SOFT);
        waitForDialog("change  the number");
        key(FIRE);
        String number = "63920000100";
        enterNumber(number);
        waitForStep(1);
        assertEquals(number, stored("mobileNumber"));
        assertEquals("1", stored("enrollStatus"));

        key(FIRE); // Step2: Self Verification texts a PIN to the phone's own number
        choose(1);
        key(DOWN);
        key(FIRE);
        String pin = waitForOutput("SMS to sms://" + number + ": Your PIN is (\\d+)");
        waitForOutput("<< #\\d+ YMV\\|SELF\\|" + number + "\\|" + pin + "\\|");
        waitForDialog("A PIN was sent");
        key(FIRE);
        waitForStep(2);
        fill(pin);
        key(FIRE);
        waitForDialog("Create an Account");
        key(FIRE);
        waitForStep(3);

        // The PIN method registers each new number; six are allowed (the Yes to "change the number?" restarts the wizard).
        for (int i = 1; i <= 7; i++) {
            MainController.getInstance().handleCommand(6, "");
            number = "6392000010" + i;
            enterNumber(number);
            waitForStep(1);
            key(FIRE);
            choose(0);
            key(DOWN);
            key(FIRE);
            waitForDialog("Self Verification");
            key(FIRE);
            if (i <= 6) {
                waitForOutput("<< #\\d+ YMV\\|REGISTER\\|" + number + "\\|");
            } else {
                waitForDialog("exceeded the number of times allowed");
                key(FIRE);
            }
        }
        MainController.getInstance().handleCommand(6, "");
        enterNumber(BOB); // an account already: the log-in form, without the first number's password
        waitForScreen("LoginCanvas");
        assertEquals("", ((FormCanvas) registry().getCurrentScreen()).getItemText(1));
    }
}

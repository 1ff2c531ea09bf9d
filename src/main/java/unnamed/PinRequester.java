package unnamed;

/**
 * Self verification: the phone texts a new PIN to its own number, and the server is told to
 * expect that PIN. Only the right number receives it, and the user then enters it as in the PIN
 * method ("YMV|SELF|number|pin|", then "YMV|VERIFY|number|pin|").
 */
public final class PinRequester
{
    private static PinRequester instance;

    public static PinRequester getInstance() {
        if (instance == null) {
            instance = new PinRequester();
        }
        return instance;
    }

    public final void request(String number) {
        MainController ui = MainController.getInstance();
        String pin = String.valueOf(1000 + (int) (System.currentTimeMillis() % 9000));
        try {
            SmsSender.getInstance().send("Your PIN is " + pin, number);
            MessageSender.getInstance().send("YMV|SELF|" + number + "|" + pin + "|");
            ui.setEnrollStatus(2);
            ui.showMessage("", "A PIN was sent to your phone by SMS. Enter it in the next step.", 0);
        } catch (Exception e) {
            e.printStackTrace();
            ui.showMessage("", "Self Verification is not supported on this phone. Please use the PIN method.", 0);
        }
    }
}

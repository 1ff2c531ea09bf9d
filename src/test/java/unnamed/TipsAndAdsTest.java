package unnamed;

import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

/** After each login: the tip of the day, the ad ticker (SHOWFLASH) and an ad image (YBAD|IMAGE, next time SHOWIMG). */
public class TipsAndAdsTest {

    /** From the log-in form to the n-th ad: the password, the notes, the tip, the ticker, the ad image. */
    static void logInAndSeeAd(final int n, final int imageWidth) throws Exception {
        submitPassword();
        declineAvatarOffer();
        waitForTipOfTheDay();
        assertTrue(dialog(), Files.readAllLines(Paths.get("stubs/data/tips.txt")).contains(dialog()));
        key(FIRE);
        waitFor("ad " + n + " on the ticker and its image, " + imageWidth + " wide", new Check() {
            public boolean ok() throws Exception {
                boolean ticker = false;
                for (int i = 0; i < registry().messages.size(); i++) {
                    String[] m = (String[]) registry().messages.elementAt(i);
                    ticker |= m[0].equals("Ad " + n + ": your message could be here") && m[1].equals("adTicker");
                }
                MenuScreen viewer = registry().getCanvas("PhotoViewer");
                return ticker && viewer == registry().getCurrentScreen()
                        && ((Image) field(((FormCanvas) viewer).getItem(0), "image")).getWidth() == imageWidth;
            }
        });
    }

    @Test
    public void theTipTheAdTickerAndTheAdImagesFollowEachLogin() throws Exception {
        start();
        System.setProperty("chatserver.ads", "true");
        String[] request = watchPlatformRequests();
        reachLogInForm(ALICE);
        logInAndSeeAd(1, 160); // YBAD|IMAGE: the picture as sent
        key(RIGHT_SOFT);
        waitForScreen("RosterCanvas2");

        restart();
        waitForDialog("Log in now as " + ALICE);
        key(FIRE);
        logInAndSeeAd(2, registry().screenWidth * 70 / 100); // D3S|SHOWIMG: fetched through the image service
        openViewedPicture(request, "http://images.example/ad/2.png");
    }
}

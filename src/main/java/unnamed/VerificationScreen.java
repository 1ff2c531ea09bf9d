/*
 * Draws and drives one step of a phone-number enrollment wizard on a FormCanvas. Steps are
 * WizardStep objects added through addScreen. Each paint re-reads the step index from
 * displayManager.enrollStatus and takes that step's message lines, input components and action
 * button, then lays them out as percentages of the form size. Up and down keys move the selection
 * through the components and past the last one onto the action button. Fire on the button checks
 * that step's inputs and calls into displayManager, while fire elsewhere goes to the FormCanvas
 * handler.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Multi-step verification form. The step shown is picked by displayManager.enrollStatus, used as
 * an index into screens, and keyFire branches on that step's name ("Step1" to "Step4").
 */
public final class VerificationScreen extends FormCanvas {
    private Vector screens;
    private Vector messageLines;
    private int screenIndex;
    private int bottomY;
    private int listHeight;
    private boolean buttonFocused = false;
    private Image frameImage;
    private Image frameBottomImage;
    private ActionItem actionButton;

    public VerificationScreen(int parentX, int parentY, int w, int h) {
        super(parentX, parentY, w, h);
        initialize();
    }

    public final void hide() {
        super.hide();
    }

    /**
     * Needs the step at enrollStatus to have been added through addScreen, since currentScreen
     * indexes screens directly.
     */
    public final void paint(Graphics g) {
        paintBase(g);
        if (!isCurrent()) {
            return;
        }
        // Falls back to a 5-pixel bottom band when no framebottom image is loaded; content is
        // clipped above that band.
        int bannerH = 5;
        // The title row sits 6% down the form; for example, height 300 puts it at y + 18.
        scrollbarTop = y + ((height * 6) / 100);
        slideTargetX = x;
        if (frameBottomImage != null) {
            bannerH = frameBottomImage.getHeight();
        }
        int contentH = height - bannerH;
        g.setClip(x, y, width, contentH);
        if (frameImage != null) {
            g.drawImage(frameImage, x, y, 20);
        }
        // Anchor 20 is Graphics.TOP | Graphics.LEFT, as in every drawImage and drawString here;
        // the icon is right-aligned with a 15-pixel margin.
        g.drawImage(icon, (x + width) - icon.getWidth() - 15, scrollbarTop, 20);
        g.setFont(UiTheme.smallBoldFont);
        g.setColor(theme.getInt("FORM_TITLE_TEXT"));
        g.drawString(title, slideTargetX + 10, scrollbarTop, 20);
        g.setFont(UiTheme.smallFont);
        // Read again on every paint, so a change to enrollStatus made elsewhere shows a different
        // step at the next repaint.
        screenIndex = displayManager.enrollStatus;
        messageLines = currentScreen().getMessageLines();
        // bottomY sits 10% above the bottom of the frame image or of the form, whichever is
        // shorter. For example, height 300 with a 400-pixel frame gives y + 300 - 30 = y +
        // 270.
        if (frameImage.getHeight() <= height) {
            bottomY = (y + frameImage.getHeight()) - ((frameImage.getHeight() * 10) / 100);
        } else {
            bottomY = (y + height) - ((height * 10) / 100);
        }
        // For height 300, a 12-pixel font and 3 message lines this is 6 + 12 * 5 + 30 = 96 pixels
        // below scrollbarTop.
        itemsTop = scrollbarTop + (((height * 2) / 100) + (UiTheme.smallFont.getHeight() * (messageLines.size() + 2)) + ((height * 10) / 100));
        scrollOffset = itemsTop;
        actionButton = currentScreen().getActionItem();
        items = currentScreen().getComponents();
        int msgCount = messageLines.size();
        // Message lines start 20% down the form, and each one advances by the font height plus 2
        // pixels.
        int cursorY = y + ((height * 20) / 100);
        g.setFont(UiTheme.smallFont);
        int msgIdx = 0;
        while (msgIdx < msgCount) {
            g.drawString((String) messageLines.elementAt(msgIdx), x + 10, cursorY, 20);
            cursorY += g.getFont().getHeight() + 2;
            msgIdx++;
        }
        // The list fills the space between the last message line and bottomY, minus one line step.
        // With bottomY at y + 270, cursorY at y + 98 and a 12-pixel font this gives 158.
        listHeight = (bottomY - cursorY) - (g.getFont().getHeight() + 2);
        itemTotal = items.size();
        // Items get 85% of the width, or 83% when there is more than one item, which leaves room
        // for the scrollbar.
        int availW = width - ((width * 15) / 100);
        if (itemTotal > 1) {
            availW = width - ((width * 17) / 100);
        }
        int contentX = x + ((width * 5) / 100) + 2;
        int clipBottom = y + height;
        drawY = cursorY;
        g.clipRect(contentX, cursorY, width, listHeight);
        itemTotal = items.size();
        for (int idx = 0; idx < itemTotal; idx++) {
            Component item = (Component) items.elementAt(idx);
            boolean isSelected = false;
            // Items that start at or below the form's bottom edge are not painted.
            if (drawY >= clipBottom) {
                break;
            }
            // While the action button has focus no item is highlighted. selectedY and
            // selectedBottom record the selected item's position for keyDown's scroll test.
            if (selectedIndex == idx && !buttonFocused) {
                isSelected = true;
                selectedY = drawY;
                if (!buttonFocused) {
                    item.highlighted = true;
                }
                selectedBottom = drawY + item.getPreferredHeight();
            } else {
                item.highlighted = false;
            }
            item.highlighted = isSelected;
            item.paint(contentX, drawY, availW, g, theme);
            drawY += item.getPreferredHeight();
        }
        if (itemTotal > 1) {
            int barOffY = cursorY;
            int barH = listHeight;
            // Thumb offset and size use integer division; for example barH 120, 4 items and
            // selectedIndex 2 give offset 60 and height 30.
            int thumbOff = (selectedIndex * barH) / itemTotal;
            int thumbH = barH / itemTotal;
            int barX = (x + width) - 5 - ((width * 5) / 100);
            g.setColor(theme.getInt("SCROLLBAR_FILL"));
            g.fillRect(barX, barOffY, 5, barH);
            ImageUtils.fillGradient(barX, barOffY + thumbOff, 5, thumbH, theme.getInt("SCROLLBAR_FILL_GRAD1"), theme.getInt("SCROLLBAR_FILL_GRAD2"), 5, g);
        }
        // The clip is widened to the whole screen so the list border can be drawn outside the
        // list's own clip, then narrowed back to the content area for the button.
        g.setClip(0, 0, navigator.screenWidth, navigator.screenHeight);
        g.setColor(13421772);
        g.drawRect(x + ((width * 5) / 100), cursorY, width - ((width * 10) / 100), listHeight);
        g.setClip(x, y, width, contentH);
        ActionItem btn = actionButton;
        if (buttonFocused) {
            btn.highlighted = true;
        } else {
            btn.highlighted = false;
        }
        actionButton.highlighted = buttonFocused;
        // The button is centered horizontally and drawn at bottomY minus its preferred height plus
        // 4.
        actionButton.paint(x + ((width - actionButton.getPreferredWidth()) / 2), bottomY - (actionButton.getPreferredHeight() - 4), width - 4, g, theme);
        g.setClip(0, 0, navigator.screenWidth, navigator.screenHeight);
        // The bottom band image is drawn only when the frame image is taller than the form and so
        // was clipped.
        if (frameImage != null && frameImage.getHeight() > height) {
            g.drawImage(frameBottomImage, x, (y + height) - bannerH, 20);
        }
    }

    public final void onFocus() {
    }

    public final void onBlur() {
    }

    public final void keyUp() {
        if (selectedIndex != 0) {
            selectedIndex--;
            // The test reduces to y + 20 > scrollOffset. When it holds, topIndex is clamped to 0
            // before indexing, that item's height is added back to scrollOffset, and topIndex
            // steps back.
            if (selectedY + y > (selectedY - 20) + scrollOffset) {
                if (topIndex < 0) {
                    topIndex = 0;
                }
                scrollOffset += ((Component) items.elementAt(topIndex)).getPreferredHeight();
                topIndex--;
            }
        }
        // Any up press moves focus from the button back to the list.
        buttonFocused = false;
    }

    public final void keyDown() {
        itemTotal = items.size();
        if (selectedIndex < itemTotal - 1) {
            // Scrolls when the selected item's recorded top plus bottom exceeds y + height - 25;
            // topIndex stops at the last item.
            if (selectedBottom + selectedY > (height - 25) + y) {
                if (topIndex < itemTotal - 1) {
                    topIndex++;
                }
                scrollOffset -= ((Component) items.elementAt(topIndex)).getPreferredHeight();
            }
            selectedIndex++;
            buttonFocused = false;
            return;
        }
        // On the last item a further down press moves focus to the action button and clears the
        // highlight of the item at topIndex.
        buttonFocused = true;
        ((Component) items.elementAt(topIndex)).highlighted = false;
    }

    public final void keyFire() {
        if (buttonFocused) {
            String screenId = currentScreen().getName();
            // Step1 shows the format message for any +, w, p, #, *, - or a leading 0; for example
            // 63920111111 passes and 0920111111 is refused. An empty value passes this check and
            // gets the fill-in message instead.
            if (screenId.equals("Step1")) {
                String phoneVal = ((Component) items.elementAt(0)).getValue();
                if (phoneVal.indexOf("+") == -1 && !phoneVal.startsWith("0") && phoneVal.indexOf("w") == -1 && phoneVal.indexOf("p") == -1 && phoneVal.indexOf("#") == -1 && phoneVal.indexOf("*") == -1 && phoneVal.indexOf("-") == -1) {
                    if (phoneVal.equals("")) {
                        displayManager.showMessage("", "Fill in the necessary field", 0);
                    } else {
                        displayManager.changeMobileNumber(phoneVal);
                    }
                } else {
                    displayManager.showMessage("", "Incorrect Format. Please type the correct format <Country Code><Mobile Number> e.g.63920111111", 0);
                }
            } else if (screenId.equals("Step2")) {
                // A combo label of pin connects if needed, moves enrollStatus to 2 and registers
                // the stored number; any other label passes the stored number to
                // PinRequester.request.
                String method = ((ComboBox) items.elementAt(0)).getSelectedLabel();
                if (method.equals("pin")) {
                    if (!displayManager.connection.isConnected()) {
                        displayManager.connect();
                    }
                    displayManager.showMessage("", "If you did not receive your PIN over SMS, then your country or operator is probably not supported. Please use Self Verification instead.", 0);
                    displayManager.setEnrollStatus(2);
                    displayManager.registerNumber(displayManager.connection.mobileNumber);
                } else {
                    PinRequester.getInstance().request(displayManager.connection.mobileNumber);
                }
            } else if (screenId.equals("Step3")) {
                String pinVal = ((Component) items.elementAt(0)).getValue();
                displayManager.submitPin(pinVal);
            } else if (screenId.equals("Step4")) {
                // Inputs are read by position as password, confirmation and email; only a matching
                // pair enrolls and closes the form.
                String password = ((Component) items.elementAt(0)).getValue();
                String confirmPass = ((Component) items.elementAt(1)).getValue();
                String email = ((Component) items.elementAt(2)).getValue();
                if (password.equals(confirmPass)) {
                    displayManager.enroll(password, email);
                    deactivate();
                } else {
                    displayManager.showMessage("ERRORENROLL", "Passwords mismatch!!!", 3);
                }
            }
            // Focus returns to the list after every button press, whatever the step.
            buttonFocused = false;
            return;
        }
        super.keyFire();
    }

    public final void onDestroy() {
    }

    public final void closeForm() {
        // Only a stored, non-empty mobile number moves enrollStatus to 4 before the screen closes;
        // otherwise enrollStatus keeps its value.
        if (MainController.getInstance().connection.mobileNumber != null && MainController.getInstance().connection.mobileNumber.length() > 0) {
            MainController.getInstance().enrollStatus = 4;
        }
        navigator.closeScreen(name, true);
        navigator.reset();
    }

    public final void initialize() {
        items = new Vector();
        // screens starts empty, so addScreen must supply the steps before the first paint.
        screenIndex = displayManager.enrollStatus;
        itemsTop = y + ((height * 22) / 100);
        screens = new Vector();
        // The wizard draws no slide-out, so Back closes it at once.
        closeOnBack = true;
        onUpdate();
    }

    public final void onUpdate() {
        frameImage = ImageCache.getInstance().getImage("frameImage");
        frameBottomImage = ImageCache.getInstance().getImage("framebottom");
        icon = ImageCache.getInstance().getImage("toggleMenu");
    }

    public final void deactivate() {
        super.deactivate();
        icon = null;
        navigator.reset();
    }

    public final void updateLayout() {
    }

    public final void centerInScreen() {
        // Leaves a 5-pixel margin on each side, capped at 230 by 310, then centers. A 240 by 320
        // screen gives 230 by 310 at (5, 5), and a 176 by 208 screen gives 166 by 198 at (5, 5).
        int w = navigator.screenWidth - 10;
        int h = navigator.screenHeight - 10;
        if (w > 230) {
            w = 230;
        }
        if (h > 310) {
            h = 310;
        }
        setSize(w, h);
        setPosition((navigator.screenWidth - width) / 2, (navigator.screenHeight - height) / 2);
    }

    /**
     * title becomes the step's name, which keyFire matches against Step1 to Step4. The step's
     * position in the list is the enrollStatus value that shows it.
     */
    public final void addScreen(WizardStep screen, String title) {
        screen.setName(title);
        screens.addElement(screen);
    }

    /**
     * enrollStatus, copied into screenIndex, must be a valid position in screens, or
     * Vector.elementAt throws.
     */
    private WizardStep currentScreen() {
        return (WizardStep) screens.elementAt(screenIndex);
    }

    public final void placeAndSize() {
        // Shrinks the form to 40 by 40 at the navigator's screen origin, which is also stored in
        // slotX and slotY.
        setSize(40, 40);
        slotX = navigator.screenX;
        slotY = navigator.screenY;
        setPosition(slotX, slotY);
    }

    public final void loadPulseGradient() {
    }
}

/*
 * Queues message boxes and yes/no questions and shows the head of the queue, the rest waiting in
 * order. A non-null text marks a dialog as shown. Calling next pops the queue, wraps the text to
 * the box width and sizes and centres the box. The soft keys and fire go through answer, which
 * advances the queue first and then passes a question's answer to MainController as handleCommand
 * or handleDecline, with the id parsed as the command number. Timed messages advance themselves
 * during paint.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The message box and the yes/no question, one at a time; later ones wait in a queue. It sizes
 * itself to each text and takes the keys while it is open.
 */
public final class HelperDialog extends MenuScreen
{
    /**
     * Each entry is Object[]{id, text, Integer type, data}, taken first in, first out.
     */
    private Vector queue = new Vector();
    private String id;
    private String text;
    private String data;
    private int type;
    private boolean question;
    private boolean yesSelected;
    private long openTime;
    private Vector lines;
    
    public HelperDialog(final int x, final int y, final int width, final int height) {
        super(x, y, width, height);
        this.leftSoftKey = "";
        this.rightSoftKey = "";
    }
    
    /**
     * data == null gives a message (id = heading, type = seconds to stay, 0 = until a key);
     * otherwise a question for command id.
     */
    public final void open(final String id, final String text, final int type, final String data) {
        this.queue.addElement(new Object[] { id, text, new Integer(type), data });
        // Only an idle dialog starts at once; otherwise the entry waits until answer or a timeout
        // calls next.
        if (this.text == null) {
            this.next();
        }
    }
    
    public final boolean isOpen() {
        return this.text != null;
    }
    
    private void next() {
        if (this.queue.size() == 0) {
            // A null text means closed; isOpen and paint both depend on it.
            this.text = null;
            return;
        }
        final Object[] d = (Object[])this.queue.elementAt(0);
        this.queue.removeElementAt(0);
        this.id = (String)d[0];
        this.text = (d[1] == null) ? "" : (String)d[1];
        this.type = ((Integer)d[2]).intValue();
        this.data = (String)d[3];
        this.question = this.data != null;
        this.yesSelected = true;
        this.openTime = System.currentTimeMillis();
        final Font font = UiTheme.smallFont;
        // The width is 85% of the screen, at most 220. Example: 240 px gives 204, 320 px gives
        // 220. The wrap width leaves 5 px on each side, matching the x + 5 used when drawing.
        int w = this.navigator.screenWidth * 85 / 100;
        w = (w > 220) ? 220 : w;
        this.lines = wrap(this.text, font, w - 10);
        // One extra row for the buttons and another for a message heading. Example: 3 lines, a
        // heading and a font height of 12 give 5 * 14 + 12 = 82 px.
        int rows = this.lines.size() + 1;
        if (!this.question && this.id != null && this.id.length() > 0) {
            ++rows;
        }
        this.setSize(w, rows * (font.getHeight() + 2) + 12);
        this.setPosition((this.navigator.screenWidth - this.width) / 2, (this.navigator.screenHeight - this.height) / 2);
    }
    
    private static Vector wrap(final String text, final Font font, final int maxWidth) {
        final Vector lines = new Vector();
        String line = "";
        final int n = text.length();
        int i = 0;
        // The loop runs to i == n so the last word is still handled; j stops at a space or
        // newline.
        while (i <= n) {
            int j = i;
            while (j < n && text.charAt(j) != ' ' && text.charAt(j) != '\n') {
                ++j;
            }
            final String word = text.substring(i, j);
            final String joined = (line.length() == 0) ? word : (line + " " + word);
            // A word moves to a new line only when the current line already has text, so one word
            // wider than the box stays whole on its own line.
            if (font.stringWidth(joined) > maxWidth && line.length() > 0) {
                lines.addElement(line);
                line = word;
            } else {
                line = joined;
            }
            // A newline ends the line at once; two newlines in a row add an empty line.
            if (j < n && text.charAt(j) == '\n') {
                lines.addElement(line);
                line = "";
            }
            i = j + 1;
        }
        if (line.length() > 0) {
            lines.addElement(line);
        }
        return lines;
    }
    
    /**
     * Closes the shown dialog, opens the next queued one, then passes a question's answer on.
     */
    private void answer(final boolean yes) {
        if (this.text == null) {
            return;
        }
        // These are copied because next overwrites them. Advancing first lets a dialog opened by
        // the handler appear straight away when the queue is empty.
        final boolean wasQuestion = this.question;
        final String command = this.id;
        final String answerData = this.data;
        this.next();
        if (wasQuestion) {
            if (yes) {
                MainController.getInstance().handleCommand(Integer.parseInt(command), answerData);
            } else {
                MainController.getInstance().handleDecline(Integer.parseInt(command), answerData);
            }
        }
    }
    
    public final void softLeft() {
        this.answer(true);
    }
    
    public final void softRight() {
        // For a question this answers No; for a message it just closes.
        this.answer(!this.question);
    }
    
    public final void keyLeft() {
        this.yesSelected = true;
    }
    
    public final void keyRight() {
        this.yesSelected = false;
    }
    
    public final void keyFire() {
        this.answer(this.yesSelected || !this.question);
    }
    
    public final void paint(final Graphics g) {
        super.paint(g);
        if (this.text == null) {
            return;
        }
        // type counts seconds. Example: type 3 closes the message on the first repaint 3000 ms or
        // more after it opened, so the close waits for a repaint.
        if (!this.question && this.type > 0 && System.currentTimeMillis() - this.openTime >= this.type * 1000L) {
            this.next();
            return;
        }
        final Font font = UiTheme.smallFont;
        final int lh = font.getHeight() + 2;
        g.setColor(this.theme.getInt("DLG_FILL"));
        g.fillRect(this.x, this.y, this.width, this.height);
        g.setColor(this.theme.getInt("DLG_BORDER"));
        g.drawRect(this.x, this.y, this.width - 1, this.height - 1);
        int ty = this.y + 5;
        if (!this.question && this.id != null && this.id.length() > 0) {
            g.setFont(UiTheme.smallBoldFont);
            g.setColor(this.theme.getInt("DLG_TXT"));
            g.drawString(this.id, this.x + this.width / 2, ty, Graphics.TOP | Graphics.HCENTER);
            ty += lh;
        }
        g.setFont(font);
        g.setColor(this.theme.getInt("DLG_TXT"));
        for (int i = 0; i < this.lines.size(); ++i) {
            g.drawString((String)this.lines.elementAt(i), this.x + 5, ty, Graphics.TOP | Graphics.LEFT);
            ty += lh;
        }
        ty += 2;
        if (this.question) {
            this.drawButton(g, "Yes", this.x + this.width / 4, ty, this.yesSelected);
            this.drawButton(g, "No", this.x + this.width * 3 / 4, ty, !this.yesSelected);
        } else {
            this.drawButton(g, "OK", this.x + this.width / 2, ty, true);
        }
    }
    
    private void drawButton(final Graphics g, final String label, final int cx, final int ty, final boolean selected) {
        // Buttons are 6 px wider than the label on each side; only the selected one gets the
        // highlight border colour.
        final int bw = g.getFont().stringWidth(label) + 12;
        g.setColor(this.theme.getInt(selected ? "DLG_BTN_BORDER" : "DLG_BORDER"));
        g.drawRect(cx - bw / 2, ty - 1, bw, g.getFont().getHeight() + 1);
        g.setColor(this.theme.getInt("DLG_TXT"));
        g.drawString(label, cx, ty, Graphics.TOP | Graphics.HCENTER);
    }
}

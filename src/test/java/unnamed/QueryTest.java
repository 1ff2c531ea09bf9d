/*
 * Checks that each kind of server query comes up on the phone as a form and that the answer goes
 * back to the asker. The static asker puts QUERY|ASK lines to alice; ask() waits for the QueryForm
 * and opens its field, and answerText() or answerChoice() fill it in and return the first
 * QUERY|ANSWER line from alice. For the text kinds it also checks that the native TextBox has the
 * input constraints the query names.
 */
package unnamed;

import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static unnamed.Phone.*;

/** Server queries: the form of each type (text, e-mail, password, number, dropdown, yes/no) sends its answer back. */
public class QueryTest {
    static Peer asker;
    /**
     * The answer lines carry alice's full id, not her bare number.
     */
    static final String ALICE_ID = ALICE + "@server.example";

    /** Puts a query to the phone; waits for its form. */
    static void ask(String query) throws Exception {
        // The query fields are the query id, the answer's name, the prompt, the kind and its
        // options; the answer sent back repeats the first two.
        asker.send("QUERY|ASK|" + ALICE + "|" + query);
        waitForScreen("QueryForm");
        key(FIRE);
    }

    /** Types the answer into the query's text box of the given kind, then Submit; returns what the asker got. */
    static String answerText(String query, int constraints, String text) throws Exception {
        ask(query);
        waitFor("a text box", new Check() {
            public boolean ok() throws Exception {
                return nativeScreen() instanceof TextBox;
            }
        });
        // The query's last field picks the TextBox constraints: none gives ANY, email EMAILADDR,
        // password PASSWORD and numeric NUMERIC.
        assertEquals(constraints, ((TextBox) nativeScreen()).getConstraints());
        type(text, "Ok");
        key(DOWN);
        key(FIRE);
        // The whole matched line is returned for the caller to compare.
        return asker.waitFor("QUERY|ANSWER|" + ALICE_ID + "|");
    }

    /**
     * Rows count from 0: in the dropdown Manila, Cebu, Davao, row 1 answers Cebu, and in a yesno
     * query row 1 answers no.
     */
    static String answerChoice(String query, int row) throws Exception {
        ask(query);
        choose(row);
        key(DOWN);
        key(FIRE);
        return asker.waitFor("QUERY|ANSWER|" + ALICE_ID + "|");
    }

    @Test
    public void eachQueryTypeSendsItsAnswerBack() throws Exception {
        start();
        logIn(ALICE);
        asker = new Peer(BOB, PASSWORD);
        assertEquals("QUERY|ANSWER|" + ALICE_ID + "|q1|nick|Ali|",
                answerText("q1|nick|Your nickname?|text|none|", TextField.ANY, "Ali"));
        assertEquals("QUERY|ANSWER|" + ALICE_ID + "|q2|mail|a@b.example|",
                answerText("q2|mail|Your e-mail?|text|email|", TextField.EMAILADDR, "a@b.example"));
        assertEquals("QUERY|ANSWER|" + ALICE_ID + "|q3|pin|s3cret|",
                answerText("q3|pin|A password?|text|password|", TextField.PASSWORD, "s3cret"));
        assertEquals("QUERY|ANSWER|" + ALICE_ID + "|q4|age|42|",
                answerText("q4|age|Your age?|text|numeric|", TextField.NUMERIC, "42"));
        assertEquals("QUERY|ANSWER|" + ALICE_ID + "|q5|city|Cebu|",
                answerChoice("q5|city|Your city?|dropdown|3|Manila|Cebu|Davao|", 1));
        assertEquals("QUERY|ANSWER|" + ALICE_ID + "|q6|agree|no|",
                answerChoice("q6|agree|Agree?|yesno|", 1));
    }
}

package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Contains methods used to handle forms
 */
public final class WidgetForms {

    /**
     * Submit the referenced form and send its fields through the chat
     * connection
     */
    public static void submitForm(String refModel) {

	ParamMap currentForm = TemplateEngine.findElement(refModel);

	if (currentForm != null) {
	    int count = currentForm.params.size();

	    // Message format: WIDGET|SUBMIT|session|count| then key|value| per field. For example, two
	    // fields give "WIDGET|SUBMIT|s|2|a|1|b|2|".
	    String str = "WIDGET|SUBMIT|" + GameState.getInstance().yspSource
		    + "|" + count + "|";
	    String key;
	    String value = "";
	    ParamMap map;

	    Enumeration enumeration = currentForm.params.keys();

	    // An empty form sends nothing.
	    if (count > 0) {

		// Scroll through elements
		while (enumeration.hasMoreElements()) {
		    key = (String) enumeration.nextElement();
		    value = (String) currentForm.params.get(key);

		    // If field is some replaceable param, replace it
		    if (value.startsWith("${")) {
			// Find this element
			map = TemplateEngine.findElement(value);
			String replaced = TemplateEngine.resolveText(value, true);

			/**
			 * If the resolved text is the element's title, use the
			 * element's value instead
			 */

			if (replaced != null && map != null) {
			    // If the reference resolved to the element's title, its "value" param is sent
			    // instead. If it did not resolve, the raw "${" text is sent.
			    if (replaced.equals(map.title)) {
				value = map.getParam("value");
			    } else {
				value = replaced;
			    }
			}

		    }

		    str = str + key + "|" + value + "|";
		}

		// Send
		MessageSender.getInstance().send(str);
	    }
	}

    }

    /**
     * Executes the action of the currently selected form object of the
     * specified form
     */
    static void handleAction(String formId) {
	GameState game = GameState.getInstance();
	Page page = game.getCurrentPage();

	ParamMap form = (ParamMap)page.elementsById.get(formId);
	ParamMap refModel = (ParamMap) form.params.get("refModel");
	Vector formObjects = (Vector) form.params.get("formObjects");
	// page.formIndex picks the selected form object and must be within formObjects.
	ParamMap currentFormObject = (ParamMap) formObjects.elementAt(page.formIndex);
	String actionType = currentFormObject.subtitle;

	if (actionType.equals("submit")) {
	    String ref1 = (String) currentFormObject.params.get("ref1");
	    String setActions = (String) refModel.params.get(ref1);
	    // For submit, ref1 names the key in the referenced model whose value holds the action list
	    // to run.
	    TemplateEngine.executeActions(setActions);
	} else if (actionType.equals("input") || actionType.equals("secret")) {
	    String ref1 = (String) currentFormObject.params.get("ref1");
	    String textValue = (String) refModel.params.get(ref1);
	    String title = (String) currentFormObject.params.get("value");
	    // Don't allow more than 100 chars 
	    int maxChars = 100;
	    int constrains = 0;

	    // If is secret
	    if (actionType.equals("secret"))
		constrains = TextField.PASSWORD;

	    GameState gameState = GameState.getInstance();
	    // As the command listener, GameState uses currentForm and currentField to know where to
	    // store the entered text.
	    gameState.currentForm = refModel;

	    gameState.currentField = ref1;

	    // The TextBox is created once and then reused; later calls only reset its title, text,
	    // size and constraints.
	    if (gameState.textBox == null) {

		gameState.textBox = new TextBox(title, textValue, maxChars,
			constrains);

		// Add commands
		gameState.textBox.addCommand(new Command("Ok", "Ok", Command.OK,
			1));
		gameState.textBox.addCommand(new Command("Back", "Back",
			Command.BACK, 1));
		gameState.textBox.setCommandListener(gameState);
	    } else {
		gameState.textBox.setTitle(title);
		gameState.textBox.setString(textValue);
		gameState.textBox.setMaxSize(maxChars);

		if (constrains == TextField.PASSWORD)
		    gameState.textBox.setConstraints(TextField.PASSWORD);
		else
		    gameState.textBox.setConstraints(constrains);

	    }
	    // Paint a textbox
	    gameState.mainController.setCurrentDisplay(gameState.textBox);

	} else if (actionType.equals("checkbox")) {
	    // Get boolean value
	    String ref1 = (String) currentFormObject.params.get("ref1");
	    String value = (String) refModel.params.get(ref1);

	    // set the opposite value
	    if (value == null || !value.equals("true")) {
		// A missing value or anything other than "true" becomes "true", so the first toggle always
		// checks the box.
		refModel.setString(ref1, "true");
	    }
	    else {
		refModel.setString(ref1, "false");
	    }

	} else if (actionType.equals("select")) {
	    // Any exception while building the options is printed, and no list is shown.
	    try {
		String ref1 = (String) currentFormObject.params.get("ref1");
		String optionsItemSet = currentFormObject.getParam("itemset");
		Vector optionsRef = TemplateEngine.parseList(optionsItemSet);

		int totalOptions = optionsRef.size();
		Vector arrayOptions = new Vector();

		// Convert the references to real elements and put in array
		for (int i = 0; i < totalOptions; i++) {
		    String optionRef = (String) optionsRef.elementAt(i);
		    // Each itemset reference is resolved to its element, and the itemset order is kept.
		    ParamMap mapRef = TemplateEngine.findElement(optionRef);
		    arrayOptions.addElement(mapRef);
		}

		MainController
		.getInstance()
		.showComboList("List", arrayOptions, refModel, ref1);

	    } catch (Exception e) {
		e.printStackTrace();
	    }

	}

    }

}

/*
 * Interprets a small expression language over the objects in GameState. It covers "?{...}" pointer
 * queries, "${name.attr}" attribute lookups, "#[a, b]" lists, "==" and "!=" conditions, and
 * comma-separated action strings. resolveText is the base step, and findElement, resolveReference,
 * evaluateCondition and executeActions build on it. executeActions dispatches on each referenced
 * object's "method" parameter and mutates the current Page (form and list indexes, the menu flag,
 * relayout flags), the WidgetCanvas pointer and the screen registry. It recurses for list
 * selections and compare branches.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

public final class TemplateEngine {
	
	/** Resolve a ExpressionString into an actual string,
	    or return same string if no resolving was needed */
	public static String resolveText(String str, boolean resolvevars) {
		// Null is returned as null, and strings without a "?{" or "${" prefix come back unchanged.
		// After the first two characters and the last one (taken to be "}") are dropped,
		// "?{pointerx}" and "?{pointery}" return the widget's pointer coordinate. Any other "?{"
		// name, or a missing widget, gives "". "${player.score}" looks up object "player" and its
		// attribute "score". A found value is resolved again when resolvevars is true, and a
		// missing object or attribute yields the bare name "player".
		String objectName = null;
		if (str == null) {
			return str;
		}
		
		if (str.startsWith("?{")) {
			String ret = "";
			objectName = str.trim();
			objectName = objectName.substring(2, objectName.length() - 1);
			
			WidgetCanvas widget = (WidgetCanvas)CanvasRegistry.getInstance().getCanvas("WidgetCanvas");
			if (objectName.equals("pointerx")) {
				if (widget != null) {
					return String.valueOf(widget.pointerX);
				}
			} else if (objectName.equals("pointery")) {
				if (widget != null) {
					return String.valueOf(widget.pointerY);
				}
			}
			return ret;
		} else if (str.startsWith("${")) {
			String def = "";
			String ret;
			objectName = str.trim();
			objectName = objectName.substring(2, objectName.length() - 1);
			
			// Only the first dot splits the name, so "a.b.c" gives object "a" and attribute "b.c".
			int index = objectName.indexOf(".");
			if (index != -1) {
				// Sub-attribute requested
				def = objectName.substring(index + 1);
				def = def.trim();
				
				objectName = objectName.substring(0, index);
			}
			
			ParamMap obj = (ParamMap)GameState.getInstance().objects.get(objectName);
			
			if (obj != null) {
				// The "value" default applies only to objects whose subtitle is "string"; other
				// objects with no attribute are looked up under "".
				if (obj.subtitle.equals("string")) {
					if (def.length() == 0) {
						def = "value";
					}
				}
				
				ret = (String)obj.params.get(def);
				if (ret != null) {
					if (resolvevars) {
						return resolveText(ret, resolvevars);
					}
					return ret;
				}
				return objectName;
			}
			return objectName;
		} else {
			return str;
		}
	}	
	
	/** Parse a HTML style color, e.g. #ffaa20, into an Integer. */
	public static int parseHexColor(String color) {
		// Get the HTML color
		String col = color;
		
		// Strip out the # in front
		if (color.length() > 6) {
			// The first character is stripped only when the string is longer than 6 characters.
			// For example, "#ffaa20" becomes "ffaa20", which parses to 16755232; a non-hex string
			// throws NumberFormatException.
			col = color.substring(1);
		}
		
		return Integer.parseInt(col, 16);
	}
	
	/** Merge the attributes of the element's class into the element */
	public static void inheritClassAttributes(ParamMap comp) {
		// Merge in the class attributes
		String className = (String)comp.params.get("class");
		if (className == null) {
			return;
		}
		
		ParamMap obj = findElement(className);
		
		if (obj != null) {
			Enumeration e = obj.params.keys();
			while (e.hasMoreElements()) {
				String key = (String)e.nextElement();
				comp.setParam(key, (String)obj.params.get(key));
			}
		}
	}
	
	public static ParamMap findElement(String name) {
		ParamMap obj = null;
		// The name is resolved first. A plain name passes through unchanged, and "${menu}"
		// resolves to "menu" when menu has no matching attribute.
		String objName = resolveText(name, true);
		
		if (GameState.getInstance().objects.containsKey(objName)) {
			obj = (ParamMap)GameState.getInstance().objects.get(objName);			
		}
		
		return obj;
	}
	
	/** Parse a String containing multiple ${variable} */
	public static Vector splitTokens(String content, boolean returnDollars) {
		// Scans once: a trigger character ($, !, # or ?) followed later by "{" opens a token that
		// starts at the trigger. The token is closed by "}", which it includes, or by a space,
		// which it excludes. With returnDollars false, "Hi ${name} now" gives ["Hi ", "${name}", "
		// now"]; with true it gives ["${name}", " now"].
		Vector tokens = new Vector();
		
		StringBuffer input = new StringBuffer(content);
		
		int strStart = 0;
		boolean curlyOpen = false;
		boolean dollarSeen = false;
		
		int start = 0;
		int length = input.length();
		for (int i = 0; i != length; i++) {
			char c = input.charAt(i);
			switch (c) {
				case '{':
					if (dollarSeen) {
						dollarSeen = false;
						curlyOpen = true;
					}
					break;
				case '}':
					if (curlyOpen) {
						// We have a new token
						char[] token = new char[(i + 1) - start];
						input.getChars(start, (i + 1), token, 0);
						String val = new String(token);
						if (!returnDollars) {
							tokens.addElement(content.substring(strStart, start));
						}
						tokens.addElement(val);
						
						strStart = i + 1;
						curlyOpen = false;
					}
					break;
				case '$':
				case '!':
				case '#':
				case '?':
					if (!curlyOpen) {
						// Make sure we don't capture $ inside curly
						if (!dollarSeen) {
							start = i;
							dollarSeen = true;
						}
					}
					break;
				case ' ':
					if (curlyOpen) {
						// A space ends an open token
						char[] token = new char[i - start];
						input.getChars(start, i, token, 0);
						String str = new String(token);
						tokens.addElement(content.substring(strStart, start));
						tokens.addElement(str);
						
						strStart = i;
						curlyOpen = false;
					}
					break;
				default: {
				}
			}
		}
		// The remainder is always appended, as "" when the content ends with a token.
		tokens.addElement(content.substring(strStart));
		
		return tokens;
	}
	
	public static Vector parseList(String itemName) {
		// Parse a '#[' Patterns
		ParamMap obj = findElement(itemName);
		if (obj == null) {
			return null;
		}
		
		if (!obj.subtitle.equals("list")) {
			// Not a list element
			return null;
		}
		
		String params = (String)obj.getParam("listitems");
		if (!params.startsWith("#[")) {
			// Not a list
			return null;
		}
		
		params = params.substring(2, params.length() - 1);
		
		Vector vec = new Vector();
		// Keep looping until there are no more commas
		int nextComma = params.indexOf(",");
		while (nextComma != -1) {
			String sItem = params.substring(0, nextComma);
			sItem = sItem.trim();
			vec.addElement(sItem);
			params = params.substring(nextComma + 1);
			
			nextComma = params.indexOf(",");
		}
		
		// An empty trailing item is skipped, but empty middle items are kept: "#[a,,b]" gives "a",
		// "", "b".
		if (params.trim().length() > 0) {
			vec.addElement(params.trim());
		}
		
		return vec;
	}
	
	/** Execute a sequence of DynamicActionStrings */
	public static void executeActions(String action) {
		// Parts are split on every comma and trimmed, so a single action's argument cannot contain
		// a comma.
		Vector items = new Vector();
		int lastpos = 0;
		int comma = action.indexOf(",");
		while (comma != -1) {
			items.addElement(action.substring(lastpos,comma).trim());
			lastpos = comma + 1;
			comma = action.indexOf(",", lastpos);
		}
		
		items.addElement(action.substring(lastpos).trim());
		
		int length = items.size();
		for (int i = 0; i < length; i++) {
			String part = (String)items.elementAt(i);
			if (part != null) {
				if (part.startsWith("${")) {
					String value = null;
					// A bracketed argument inside the reference is taken as the value. For
					// example, "${go(home)}" gives value "home" and lookup "${go}".
					int start = part.indexOf("(");
					int end = part.indexOf(")");
					
					if (start != -1 && end != -1) {
						value = part.substring(start + 1, end);
						part = part.substring(0, start) + "}";
					}
					
					ParamMap obj = findElement(part);
					
					if (obj != null) {
						String method = (String)obj.params.get("method");
						
						// Without a bracketed argument, the value comes from the object's
						// "doaction" parameter.
						if (value == null) {
							value = (String)obj.params.get("doaction");
						}
						
						if (method.equals("startanim")) {
							Page page = GameState.getInstance().getCurrentPage();
							// Here the value is an element id on the current page.
							ParamMap player = (ParamMap)page.elementsById.get(value);
							if (player != null) {
								player.params.put("animstate", "start");
							}
						} else if (method.equals("stopanim")) {
							Page page = GameState.getInstance().getCurrentPage();
							ParamMap player = (ParamMap)page.elementsById.get(value);
							if (player != null) {
								player.params.put("animstate", "stop");
							}
						} else if (method.equals("submit")) {
							WidgetForms.submitForm(value);
						} else if (method.equals("formselect")) {
							// Right-hand key in a form was pressed
							WidgetForms.handleAction(value);
						} else if (method.equals("formup")) {
							System.out.println("doaction" + value);
							Page page = GameState.getInstance().getCurrentPage();
							// The form index stops at 0 here, and formdown stops it at formObjects
							// size minus 1, so three objects allow at most index 2.
							if (page.formIndex != 0) {
								page.formIndex -= 1;
							}
						} else if (method.equals("formdown")) {
							Page page = GameState.getInstance().getCurrentPage();
							
							ParamMap form = (ParamMap)page.elementsById.get(value);
							Vector formObjs = (Vector)form.params.get("formObjects");
							if (page.formIndex < (formObjs.size() - 1)) {
								page.formIndex += 1;
							}
						} else if (method.equals("listselect")) {
							Page page = GameState.getInstance().getCurrentPage();
							// The selected row's element is looked up, and its "action" string is
							// run recursively.
							int listIndex = page.listIndex;
							ParamMap list = (ParamMap)page.elementsById.get(value);
							
							Vector contentDiv = (Vector)list.params.get("contentDiv");
							
							// A listing whose list is not a reference has no rows to select.
							if (contentDiv != null) {
								String item = (String)contentDiv.elementAt(listIndex);
								
								ParamMap listItem = findElement(item);
								String itemAction = (String)listItem.params.get("action");
								
								executeActions(itemAction);
							}
						} else if (method.equals("listup")) {
							Page page = GameState.getInstance().getCurrentPage();
							if (page.listIndex != 0) {
								page.listIndex -= 1;
							}
						} else if (method.equals("listdown")) {
							Page page = GameState.getInstance().getCurrentPage();
							ParamMap list = (ParamMap)page.elementsById.get(value);
							
							Vector contentDiv = (Vector)list.params.get("contentDiv");
							if (contentDiv != null && page.listIndex < contentDiv.size() - 1) {
								page.listIndex += 1;
							}
						} else if (method.equals("gotopage")) {
							// The page id is set before loadContent, so the widget loads the new
							// page.
							GameState.getInstance().currentPageId = value;
							WidgetCanvas widget = (WidgetCanvas)CanvasRegistry.getInstance().getCanvas("WidgetCanvas");
							widget.loadContent();
						} else if (method.equals("showmenu")) {
							GameState.getInstance().getCurrentPage().menuOpen = true;
						} else if (method.equals("hidemenu")) {
							GameState.getInstance().getCurrentPage().menuOpen = false;
						} else if (method.equals("showalert")) {
							// Show a warning box
							MainController.getInstance().showMessage("INFO", value, 0);
						} else if (method.equals("showticker")) {
							String txtColor = (String)obj.params.get("txtcolor");
							String bgColor = (String)obj.params.get("bgcolor");
							
							CanvasRegistry.getInstance()
									.showTicker(value, "adTicker", txtColor, bgColor, "");
						} else if (method.equals("updatevalue")) {
							String doAction = value;
							// Format "container:value"
							int index = doAction.indexOf(":");
							if (index != -1) {
								String container = doAction.substring(0, index);
								String newValue = doAction.substring(index + 1);
								
								if (newValue.startsWith("=")) {
									newValue = resolveText(newValue.substring(1), true);
								}
								
								if (container.startsWith("${") && container.indexOf(".") != -1) {
									int dotIndex = container.indexOf(".");
									ParamMap target = findElement(container.substring(0, dotIndex) + "}");
									target.setString(container.substring(dotIndex + 1, container.length() - 1), newValue);
								}
								
								// Mark the page as dirty
								GameState.getInstance().getCurrentPage().needsRelayout = true;
								GameState.getInstance().listsDirty = true;
							}
						} else if (method.equals("movepointer")) {
							String doAction = value;
							// Format "x:y", absolute or with +/- relative
							int index = doAction.indexOf(":");
							WidgetCanvas widget = (WidgetCanvas)CanvasRegistry.getInstance().getCanvas("WidgetCanvas");
							if (index != -1) {
								String dX = doAction.substring(0, index);
								String dY = doAction.substring(index + 1);
								
								if (!dX.startsWith("+") && !dX.startsWith("-")) {
									// Absolute position
									widget.pointerX = Integer.parseInt(dX);
								} else {
									// Relative position
									int deltaX = Integer.parseInt(dX);
									widget.pointerX += deltaX;
								}
								
								if (!dY.startsWith("+") && !dY.startsWith("-")) {
									// Absolute position
									widget.pointerY = Integer.parseInt(dY);
								} else {
									// Relative position
									int deltaY = Integer.parseInt(dY);
									widget.pointerY += deltaY;
								}
							}
						} else if (method.equals("compare")) {
							// Compare
							String stringEqual = (String)obj.getParam("equal");
							String stringNotEqual = (String)obj.getParam("notequal");
							String stringLesser = (String)obj.getParam("lesser");
							String stringGreater = (String)obj.getParam("greater");
							
							// Format "left:right"
							String varExpr = value;
							int index = varExpr.indexOf(":");
							if (index != -1) {
								String var1 = varExpr.substring(0, index);
								String var2 = varExpr.substring(index + 1);
								
								String val1 = resolveText(var1, true);
								String val2 = resolveText(var2, true);
								// compareTo compares strings character by character, so "10"
								// against "9" is negative. Such a result runs "notequal" and then
								// "lesser"; an equal result runs only "equal".
								int unequality = val1.compareTo(val2);
								if (unequality == 0) {
									if (stringEqual != null) {
										executeActions(stringEqual);
									}
								} else {
									if (stringNotEqual != null) {
										executeActions(stringNotEqual);
									}
									
									if (unequality < 0) {
										// val1 < val2
										if (stringLesser != null) {
											executeActions(stringLesser);
										}
									} else if (unequality > 0) {
										// val1 > val2
										if (stringGreater != null) {
											executeActions(stringGreater);
										}
									}
								}
							}
						} else if (method.equals("closewidget")) {
							// The widget screen is closed before the registry is reset.
							CanvasRegistry.getInstance().closeScreen("WidgetCanvas", true);
							CanvasRegistry.getInstance().reset();
						}
					}
				}
			}
		}
	}
	
	public static String resolveReference(String identifier, String listItem) {
		// For list item "${row}" and identifier "!{listitem.name}", the dot part ".name}" replaces
		// the closing brace, giving "${row.name}", which is then resolved. A list item without
		// "${" is returned as it is, and a null list item returns the identifier unchanged.
		String item = listItem;
		String value = identifier;
		if (item != null) {
			if (item.startsWith("${")) {
				int valDelim = value.indexOf(".");
				if (valDelim != -1) {
					// Trim off "}" and attach the attribute
					item = item.substring(0, item.length() - 1) + value.substring(valDelim, value.length());
				}
				value = resolveText(item, true);
			} else {
				value = item;
			}
		}
		return value;
	}
	
	
	public static boolean evaluateCondition(ParamMap obj, String listItem) {
		boolean condition = false;
		
		// Elements with no condition pass. A condition with neither operator fails, and when both
		// appear, "==" is used.
		String conditionStmt = (String)obj.getParam("condition");
		if (conditionStmt == null) {
			// Doesn't have a condition attached to it, return true
			return true;
		}
		
		String val1 = null;
		String val2 = null;
		
		// parse
		int compareA = conditionStmt.indexOf("==");
		int compareB = conditionStmt.indexOf("!=");
		
		int operator = -1;
		if (compareA != -1) {
			operator = compareA;
		} else if (compareB != -1) {
			operator = compareB;
		}
		
		if (operator == -1) {
			return false;
		}
		
		// Get both operands
		val1 = conditionStmt.substring(0, operator).trim();
		val2 = conditionStmt.substring(operator + 2).trim();
		
		// "${" operands are resolved without following further references, "!{listitem" operands
		// go through resolveReference, and others stay literal. For example, "${level.value} != 3"
		// with value "3" is false.
		if (val1.startsWith("${")) {
			val1 = resolveText(val1, false);
		} else if (val1.startsWith("!{listitem")) {
			// List item reference
			val1 = resolveReference(val1, listItem);
		}
		
		if (val2.startsWith("${")) {
			val2 = resolveText(val2, false);
		} else if (val2.startsWith("!{listitem")) {
			// List item reference
			val2 = resolveReference(val2, listItem);
		}
		
		if ((val1 != null) && (val2 != null)) {
			if (compareA != -1) {
				if (val1.equals(val2)) {
					condition = true;
				}
			} else if (compareB != -1) {
				if (!val1.equals(val2)) {
					condition = true;
				}
			}
		}
		
		return condition;
	}
}

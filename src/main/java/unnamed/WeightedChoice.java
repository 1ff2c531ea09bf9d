package unnamed;

import java.util.Vector;

/**
 * Used to store Weighted Parameter with choices
 */
public final class WeightedChoice {


    public String spec;
    public String prefix = "";
    public String tag;
    public String hint;
    public String label;
    private int[] weights;

    /**
     * Picks one of the weights
     *
     * @return the chosen weight
     */
    public final int pick() {
	int nParam = 0;

	if (weights != null) {
	    // Cycle through the weights using the global tick
	    nParam = CanvasRegistry.getInstance().tick % weights.length;
	}

	// The global tick cycles the choice. Tick 7 with 3 weights gives index 1.
	return weights[nParam];
    }

    /**
     * Parse the specification
     */
    public final void parseSpec() {
	// Put in vector
	Vector vectorSpec = new Vector();

	// spec is a comma-separated list of integers, e.g. "5,10,20" gives {5, 10, 20}.
	int i = 0, j = spec.indexOf(",");

	// Parse between ,
	while (j != -1) {
	    vectorSpec.addElement(spec.substring(i, j));
	    i = j + 1;
	    j = spec.indexOf(",", i);
	}

	// Read last parameter
	vectorSpec.addElement(spec.substring(i));

	// Assign weights
	weights = new int[vectorSpec.size()];

	for (i = 0; i < weights.length; i++) {
	    String converted = (String) vectorSpec.elementAt(i);
	    // An empty or non-numeric segment, such as one after a trailing comma, throws
	    // NumberFormatException.
	    weights[i] = Integer.parseInt(converted);
	}

	vectorSpec.removeAllElements();

    }

}

/*
 * Sorts the classes of a space-separated class attribute into three groups in one pass of the
 * constructor, and callers read the public fields afterwards. The groups are the single align
 * class, the other classes starting with text, font or align, and everything else.
 */
package sol.model.output;

import java.util.ArrayList;
import java.util.List;

public class CssClassClassifier {

// ***** fields *****

	private final String[] classNames;

	public String alignClassName = "";
	public final List<String> nonPrefixedClassNames = new ArrayList<String>();
	public final List<String> nonAlignPrefixedClassNames = new ArrayList<String>();

	private final String[] prefixes = new String[] {"align", "text", "font"};
	private final String[] nonPrefixes = new String[] {""};

// ***** constructor *****

	public CssClassClassifier(String classNamesText) {
		// A null attribute becomes an empty string, so split yields one empty entry and
		// hasMultipleClasses returns false.
		if (classNamesText == null) { classNamesText = ""; }
		classNames = classNamesText.split(" ");
		for (String className : classNames) {
			// Empty entries, such as those from doubled spaces, match the only non-prefix and go
			// to nonPrefixedClassNames.
			if (isContained(className, nonPrefixes)) {
				nonPrefixedClassNames.add(className);
			} else if (className.startsWith("align")) {
				// NOTE: align クラスは１つだけ（後のものが優先）
				alignClassName = className;
			} else if (isPrefixed(className, prefixes)) {
				nonAlignPrefixedClassNames.add(className);
			} else {
				nonPrefixedClassNames.add(className);
			}
		}
	}

// ***** query *****

	public boolean hasMultipleClasses() { return classNames.length > 1; }

// ***** support *****

	private boolean isContained(String name, String[] names) {
		for (String candidate : names) {
			if (candidate.equals(name)) { return true; }
		}
		return false;
	}

	private boolean isPrefixed(String name, String[] prefixes) {
		for (String prefix : prefixes) {
			if (name.startsWith(prefix)) { return true; }
		}
		return false;
	}

}

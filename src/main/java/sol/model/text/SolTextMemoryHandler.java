package sol.model.text;

import sol.model.SolIOException;
import sol.model.utility.WebTextUtil;

public class SolTextMemoryHandler extends TopicsTextMemoryHandler {

	//constructor
	public SolTextMemoryHandler(TopicsText _topicsText) {
		super(_topicsText);
	}
	
	public String getSolBodyText() {
		// Adding 15 skips the opening marker including both newlines. If the marker is missing,
		// indexOf gives -1 and pos1 becomes 14.
		int pos1 = targetText.indexOf("\n{%topicBody%}\n") + 15;
		// pos2 points at the newline before the closing marker, so the body has no trailing
		// newline.
		int pos2 = targetText.indexOf("\n{%/topicBody%}\n");
		return targetText.substring(pos1, pos2);
	}
	
	public void setSolBodyText(String text) throws SolIOException {
		String sanitizedText = WebTextUtil.sanitize(text, "inclImgSrc");
		int pos1 = targetText.indexOf("\n{%topicBody%}\n") + 15;
		int pos2 = targetText.indexOf("\n{%/topicBody%}\n");
		String newBodyText = targetText.substring(0, pos1)
							+ sanitizedText
							+ targetText.substring(pos2);
		// Stores the new text as lines via setText, but targetText itself is not replaced, so a
		// later getSolBodyText still reads the old body.
		setText(newBodyText);
	}

}

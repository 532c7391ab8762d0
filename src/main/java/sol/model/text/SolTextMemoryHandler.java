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
		// indexOf gives -1 and bodyStart becomes 14.
		int bodyStart = targetText.indexOf("\n{%topicBody%}\n") + 15;
		// bodyEnd points at the newline before the closing marker, so the body has no trailing
		// newline.
		int bodyEnd = targetText.indexOf("\n{%/topicBody%}\n");
		return targetText.substring(bodyStart, bodyEnd);
	}
	
	public void setSolBodyText(String text) throws SolIOException {
		String sanitizedText = WebTextUtil.sanitize(text, "inclImgSrc");
		int bodyStart = targetText.indexOf("\n{%topicBody%}\n") + 15;
		int bodyEnd = targetText.indexOf("\n{%/topicBody%}\n");
		String newBodyText = targetText.substring(0, bodyStart)
							+ sanitizedText
							+ targetText.substring(bodyEnd);
		// Stores the new text as lines via setText, but targetText itself is not replaced, so a
		// later getSolBodyText still reads the old body.
		setText(newBodyText);
	}

}

/*
 * Serves a topics text from strings and writes it back to a string. setText splits the input into
 * lines and resets the cursor, so getNewLine yields them one by one. Writing clears targetText and
 * appends each line followed by "\n". getText returns the written text if there is any, otherwise
 * the read lines joined again.
 */
package sol.model.text;

import sol.model.SolIOException;

public class TopicsTextMemoryHandler extends TopicsTextHandler {
    
    protected String targetText;
    public String[] textLines;
    protected int textLineIndex;
    protected int currentIndex;

    //constructor
    public TopicsTextMemoryHandler(TopicsText _topicsText) {
        super(_topicsText);
        targetText = "";
    }
    
    //--init
    public void setText(String _targetText) {
        // Blank input gives zero lines instead of one empty line, so readText parses nothing.
        if (_targetText.isBlank()) {
            textLines = new String[0];
        } else {
            textLines = _targetText.split("\n");
        }
        textLineIndex = -1;
    }
    
    ///////////////////////////////////////////////////////////

    //from TopicsText.readText()
    @Override
    public String getNewLine() throws SolIOException {
        textLineIndex ++;
        if (textLineIndex >= textLines.length) {
            return null;
        }
        String line = textLines[textLineIndex];
        line = line.replaceAll("\r", "");
        return line;
    }

    ///////////////////////////////////////////////////////////
    
    @Override
    public void prepareToWrite() throws SolIOException {
        targetText = "";
    }
    
    //from TopicsText.writeLine()
    @Override
    public void addNewLine(String line) throws SolIOException {
        targetText += line + "\n";
    }

    //書き出したテキストがあればそれを、なければ読み込んだ行を返す
    @Override
    public String getText() {
        if (targetText != null && ! targetText.isEmpty()) {
            return targetText;
        }
        if (textLines == null) { return ""; }
        if (textLines.length == 0) { return "";
        }
        String text = "";
        for (String line : textLines) {
            // Each line gets a trailing "\n"; e.g. lines "a" and "b" come back as "a\nb\n".
            text += line + "\n";
        }
        return text;
    }
    
}

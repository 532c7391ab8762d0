/*
 * Builds plain text for a document subtree by visiting blocks depth first, each parent before its
 * children. Every block's title or body text is appended as one line-terminated entry, and getText
 * returns the result once execute has run.
 */
package sol.model.output;

import java.util.ArrayList;

import sol.app.SolController;
import sol.model.ElementEx;
import sol.model.SolBlock;

public class SimpleTextCreator extends OutputTextCreator {

    protected String targetText;

    public SimpleTextCreator(SolController _ctrl, String _outputRange, boolean _useItemNumber){
        super(_ctrl, _outputRange, _useItemNumber);
        targetText = "";
    }

    @Override
    public void execute(){
        createTopicFamilyText(rootEx);
    }

    @Override
    public String getText(){
        return targetText;
    }

    private void createTopicFamilyText(ElementEx sourceEx){
        if(sourceEx.isSolBlock()){addTopicText(sourceEx.toSolBlock());}

        ArrayList<ElementEx> sourceChildExs = sourceEx.getChildElementExs();
        for(ElementEx sourceChildEx: sourceChildExs){

            // Only block children are descended into, so blocks inside non-block elements are not
            // visited; the root itself may be a non-block.
            if(!sourceChildEx.isSolBlock()){continue;}
            createTopicFamilyText(sourceChildEx);
        }
    }

    private void addTopicText(SolBlock sourceBlock){
        String topicText = "";

        String topicType = sourceBlock.getAttrValue("data-topic-type");
        switch (topicType) {
            case "titleTopic":
            case "minchoTitle":
            case "singleTitle":
                topicText = getTitleText(sourceBlock);
                break;
            case "textTopic":
                topicText = getTextTopicText(sourceBlock);
                break;
            // Any other type, including unknown, adds nothing.
            default:
                break;
        }
        // Comment topics and empty bodies yield an empty string, so they leave no blank line.
        if(topicText.isEmpty()){return;}

        if(!topicText.endsWith("\n")){
            // The newline is added only when missing, so a body already ending in a line break is
            // not doubled.
            topicText = topicText + "\n";
        }

        targetText = targetText + topicText;
    }

}

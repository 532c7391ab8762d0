/*
 * Moves the selection from block to its parent, to the previous or next visible block, or to block
 * itself, as chosen by which. A dummy block always moves to the next visible block. A missing
 * target, a parent that is not a SolBlock, or a target equal to the current selection returns
 * false.
 */
package sol.command.topic;

import sol.app.SolController;
import sol.command.CommandForBlock;
import sol.model.ElementEx;
import sol.model.SolBlock;

//---------------------------------------------------------------------------
// トピック選択コマンドクラス
//---------------------------------------------------------------------------

public class SelectTopicCmd extends CommandForBlock {

	//-----------------------------------------------------------------------
	// フィールド
	//-----------------------------------------------------------------------

	// whichには以下の値がセットされる。
	//	"parent" ..... 親ブロックを選択する
	//	"visiblePrev" ..... 前の可視ブロックを選択する
	//	"visibleNext" ..... 次の可視ブロックを選択する
	//	"" ..... block指定されたブロックを選択する (デフォルト)
	public String which = "";

	//-----------------------------------------------------------------------
	// コンストラクタ
	//-----------------------------------------------------------------------

	public SelectTopicCmd(SolController ctrl) {
		super(ctrl);
		// Lets the selection change while the find dialog is open.
		coexistWithFindDlg = true;
	}

	//-----------------------------------------------------------------------
	// 抽象メソッド
	//-----------------------------------------------------------------------

	protected boolean doAction() throws Exception {
		// The caller must set block before execute.
		if (block == null) return false;

		// ダミーブロックの場合
		if (block.isDummy()) which = "visibleNext";

		// 選択先ブロックを得る
		if (!which.isBlank())
		{
			// The starting block is kept here because block is overwritten with the result. A
			// dummy block has also overwritten which for this command object.
			SolBlock preBlock = block;
			switch (which) {
			case "parent":
				ElementEx elemEx = preBlock.getParentEx();
				// A parent element that is not a SolBlock leaves the selection unchanged.
				if (!elemEx.isSolBlock()) return false;
				block = elemEx.toSolBlock();
				break;
			case "visiblePrev":
				block = preBlock.findVisiblePrevBlock();
				if (block == null) return false;
				break;
			case "visibleNext":
				block = preBlock.findVisibleNextBlock("inclFamily");
				if (block == null) return false;
				break;
			default:
				// Any other non-blank value of which throws.
				throw new Exception("wrong which value.");
			}
		}

		// 選択先が選択元と同じ場合は終了
		if (block.equals(blockMgr().selectedBlock)) return false;

		// 内部選択処理をする
		blockMgr().selectBlockInternal(block);

		// Returns true after selectBlockInternal has selected the new block.
		return true;
	}
}

/*
 * Callbacks SelectionManager uses to report a finished mark paste or an error.
 */
package sol.model.utility;

public interface SelectionUser {
	void doAfterPasteSelectionMark();
	void noticeError(String message);
}

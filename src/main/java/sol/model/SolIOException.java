/*
 * Checked exception for failed Sol text input or output; SolBlockManager catches it and shows an
 * alert instead of passing it on.
 */
package sol.model;

public class SolIOException extends Exception {
	/** クラスのバージョンID */
	private static final long serialVersionUID = 1L;

	public SolIOException(String msg) {
		super(msg);
	}
	
	public SolIOException(String msg, Throwable cause) {
		super(msg, cause);
	}

	public SolIOException(Throwable cause) {
		super(cause);
	}
}

package mellevex.exception;

import mellevex.imsession.IMSession;

/**
 * Non-screen message exception for multiple matches
 */

public class IMMultipleMatchException extends IMIfaceException {
	static final long serialVersionUID=1;

	public IMMultipleMatchException(IMSession ses, String msg) {
		// Adds no state; getFormattedMessage output is the same as the base class.
		super(ses,msg);
	
	}


}

package com.im.commons.progress;

import org.openide.util.NbBundle;

/**
 * Runtime exception signalling a cancelled operation; {@code BackgroundRunner} passes it to phase1Cancelled(CancelException).
 * <p/>
 */
public class CancelException extends RuntimeException {

	private static final long serialVersionUID = 2771244778162322616L;
	/**
	 * Loaded from the resource bundle once, at class initialisation; used only by the no-argument
	 * constructor.
	 */
	private static final String OPERATION_CANCELLED = NbBundle.getMessage(CancelException.class, "MSG_operCancelled");
	public CancelException() {
		super(OPERATION_CANCELLED);
	}

	public CancelException(String msg) {
            super(msg);
	}

        public CancelException(Throwable ex) {
            super(ex);
        }
}

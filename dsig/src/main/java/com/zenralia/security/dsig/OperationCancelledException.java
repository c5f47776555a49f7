package com.zenralia.security.dsig;

public class OperationCancelledException extends RuntimeException {

	private static final long serialVersionUID = 3094740328149621067L;

	/**
	 * Creates a new instance of <code>OperationCancelledException</code> without detail message.
	 */
	public OperationCancelledException() {
	}


	/**
	 * Constructs an instance of <code>OperationCancelledException</code> with the specified detail message.
	 * @param msg the detail message.
	 * @param cause the inner exception
	 */
	public OperationCancelledException(String msg, Throwable cause) {
		super(msg, cause);
	}
	
	/**
	 * Constructs an instance of <code>OperationCancelledException</code> with the specified detail message.
	 * @param msg the detail message.
	 */
	public OperationCancelledException(String msg) {
		super(msg);
	}

	/**
	 * Constructs an instance of <code>OperationCancelledException</code> with the specified cause.
	 * @param cause the inner exception
	 */
	public OperationCancelledException(Throwable cause) {
		super(cause);
	}
}

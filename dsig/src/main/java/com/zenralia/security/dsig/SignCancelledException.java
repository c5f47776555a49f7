package com.zenralia.security.dsig;

/**
 * Indica l'annullamento di una richiesta di firma (generalmente dovuta al cancel del pin)
 */
public final class SignCancelledException extends RuntimeException{

	/**
	 * Costruttore con messaggio standard
	 */
	public SignCancelledException(){
		super();
	}

	/**
	 * Costruttore con messaggio specifico
	 */
	public SignCancelledException(String message){
		super(message);
	}
}

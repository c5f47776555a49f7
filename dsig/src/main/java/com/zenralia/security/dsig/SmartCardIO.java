package com.zenralia.security.dsig;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactory;

/**
 * SmartCardIO class.
 * Gives access to the card terminals of the system, through the default PC/SC terminal factory.
 */
public class SmartCardIO
{
    /**
     * @return the card terminals of the default terminal factory.
     */
    public CardTerminals getCardTerminals()
    {
        return TerminalFactory.getDefault().terminals();
    }

    /**
     * @return true if at least one card terminal is connected to the system.
     *
     * @exception CardException if the card terminals cannot be listed.
     */
    public boolean isTerminalPresent() throws CardException
    {
        return !getCardTerminals().list().isEmpty();
    }
}

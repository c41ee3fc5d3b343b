package se.jaldenex.message;

/**
 * Adds validation of reconnect messages to the message handling contract.
 */
public interface ReconnectManager extends MessageManager {

    /**
     * Must be implemented by a valid message manager
     * 
     * @param message
     *            The message to be validated
     * @return true if this is a valid message
     */
    boolean isValidReconnect(InputMessage message);
}

package se.jaldenex.message;

/**
 * The implementer owns every InputMessage passed to handleInputMessage. It must call free() once
 * handling is done and must not touch the message afterwards.
 */
public interface MessageManager {

    /**
     * The InputMessage should be parsed and executed in whatever way the
     * MessageManagerImplementer feels is suitable. It must be freed after the
     * handling is complete and must not be used afterwards.
     * 
     * @param message
     *            the message
     * @param isReconnect
     *            reconnection
     */
    boolean handleInputMessage(InputMessage message, boolean isReconnect);

    /**
     * Indication that a begin information is about to be sent
     * 
     * @param index
     *            index of the begin information
     * @param id
     *            window id
     * @param event
     *            event
     */
    void sendBegin(String index, String id, String event);

    /**
     * Indication that a begin information has just been sent
     * 
     * @param index
     *            index of the begin information
     */
    void sendEnd(String index);
}

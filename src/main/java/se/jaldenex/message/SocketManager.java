/*
 * Runs one client connection on its own thread. Callers queue OutputMessage objects, and run takes
 * them one at a time: it writes each through SocketWriter, blocks for the reply through
 * SocketReader, and hands the reply to the MessageManager that queued it. connect opens the socket
 * and starts the thread. close lets the queue drain first, while kill stops before the next
 * message. On an I/O error the connection is rebuilt, a configured reconnect message is sent with
 * growing timeouts, and then the failed message is retried once. State moves from opened through
 * running and closing to closed, and waitForClosed blocks until the last step.
 */
package se.jaldenex.message;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.util.ArrayList;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import se.jaldenex.ssl.SslSocketFactory;
import se.jaldenex.ssl.TimeEditHostnameVerifier;
import se.jaldenex.xml.CompressedXML;

public class SocketManager implements Runnable {
  /**
   * Both flags are given to the single CompressedXML instance, so every message read or written on
   * this connection uses the same settings.
   */
  private final static boolean MESSAGES_COMPRESS = true;
  private final static boolean MESSAGES_ENCRYPT  = true;

  private final MessageManager            manager;
  private final String                    host;
  private final int                       port;
  private final Proxy                     proxy;
  /**
   * Read timeout in milliseconds, applied to every new socket through setSoTimeout. Zero means
   * reads block without limit, and sendRecieve then skips its slow-message switch.
   */
  private final int                       timeout;
  private final CompressedXML             compressedXML;
  /**
   * Null when no dump directory was given or the file could not be opened. It is shared by reader
   * and writer and closed by run at shutdown.
   */
  private final PrintStream               dumpFileStream;
  /**
   * Created in the constructor but started only by connect; it executes run.
   */
  private final Thread                    thread;
  private final MessageQueue              messageQueue;
  private final State                     state;
  private final Delay                     delay;
  /**
   * socket, reader and writer are replaced together by initSocket on every reconnect.
   */
  private Socket                          socket;
  private SocketReader                    reader;
  private SocketWriter                    writer;
  private ReconnectManager                reconnectManager;
  /**
   * Sent after each reconnect attempt. reconnect() only tries when this and reconnectManager are
   * set and both counts are positive.
   */
  private OutputMessage                   reconnectMessage;
  private int                             numberOfReconnects;
  private int                             reconnectTimeout;
  /**
   * Starts true, so connections are wrapped in TLS and checked by verifyHost; only
   * reconnect(boolean) changes it.
   */
  private boolean                         secureConnection;

  /**
   * Commands for MessageQueue in rising strength; the queue only ever moves to a higher value.
   */
  private final static int COMMAND_CONTINUE = 0;
  private final static int COMMAND_CANCEL = 1;
  private final static int COMMAND_ABORT = 2;

  /**
   * States for State. A new State starts at 0, which is STATE_OPENED, so isOpen is already true
   * before connect.
   */
  private final static int STATE_OPENED = 0;
  private final static int STATE_RUNNING = 1;
  private final static int STATE_CLOSING = 2;
  private final static int STATE_CLOSED = 3;

  private final static String INVALID_CIPHER_SUITE = "SSL_NULL_WITH_NULL_NULL";

  public SocketManager (final MessageManager manager, final String host, final int port, final Proxy proxy, final int timeout, final File dumpDir, final int delayMilliSeconds) {
    this.manager = manager;
    this.host    = host;
    this.port    = port;
    this.proxy   = proxy;
    this.timeout = timeout;

    PrintStream dumpFileStream = null;

    if (dumpDir != null) {
      try {
        // The dump file is named after the current time in milliseconds with a .txt suffix. If it
        // cannot be created, dumping is silently off.
        final long now = System.currentTimeMillis();
        final File file = new File(dumpDir, now + ".txt");
        dumpFileStream = new PrintStream(file);
      } catch (final Exception e) {
      }
    }

    this.dumpFileStream      = dumpFileStream;
    this.delay               = new Delay(delayMilliSeconds);
    this.compressedXML       = new CompressedXML(MESSAGES_COMPRESS, MESSAGES_ENCRYPT);
    this.reconnectManager    = null;
    this.reconnectMessage    = null;
    this.numberOfReconnects  = 0;
    this.reconnectTimeout    = 0;
    this.secureConnection    = true;
    this.socket              = null;
    this.reader              = null;
    this.writer              = null;
    this.messageQueue        = new MessageQueue();
    this.state               = new State();
    this.thread              = new Thread(this);
  }

  /**
   * Multiplies on by 2 to the power en: getTimeout(3, 500) is 8 * 500 = 4000. reconnect() uses it
   * to grow the connect timeout with each attempt.
   */
  public static int getTimeout (final int en, final int on) {
    return ((int) Math.pow(2, en)) * on;
  }

  public boolean connect (final int timeout) {
    // The thread can only start from NEW, so a call after a successful one returns false. After a
    // failed connect the thread is still new, so connect can be tried again. The argument limits
    // the TCP connect, while the constructor's timeout becomes the read timeout.
    if (Thread.State.NEW.equals(this.thread.getState())) {
      try {
        reconnect(timeout, this.timeout);
        this.thread.start();
        return true;
      } catch (final IOException e) {
        System.err.println(e.getMessage());
      }
    }

    return false;
  }

  private void reconnect (final int timeout, final int soTimeout) throws IOException {
    initSocket(timeout, soTimeout);
  }

  private void setTimeout (final int timeout) {
    try {
      this.socket.setSoTimeout(timeout);
    } catch (final Exception e) {
    }
  }

  /**
   * Opens a plain TCP connection, through the proxy if one is set, and layers TLS over it when
   * secureConnection is true. With autoClose set to true, closing the TLS socket also closes the
   * underlying one.
   */
  private Socket createSocket (final int timeout) throws IOException {
    final SslSocketFactory factory = (SslSocketFactory) SslSocketFactory.getDefault();

    if (this.proxy != null) {
      final Socket socket = new Socket(this.proxy);
      socket.connect(new InetSocketAddress(this.host, this.port), timeout);

      if (this.secureConnection) {
        // Through a proxy the TLS layer is given no host or port, but verifyHost still checks the
        // peer against this.host.
        return factory.createSocket(socket, null, 0, true);
      } else {
        return socket;
      }
    } else {
      final Socket socket = new Socket();
      socket.connect(new InetSocketAddress(this.host, this.port), timeout);

      if (this.secureConnection) {
        return factory.createSocket(socket, this.host, this.port, true);
      } else {
        return socket;
      }
    }
  }

  /**
   * Tears down any previous connection, then builds socket, reader and writer anew. The new reader
   * and writer start with no debug streams, so debug settings are not carried across a reconnect.
   */
  private void initSocket (final int timeout, final int soTimeout) throws IOException {
    try {
      // Close failures are ignored so that tearing down a broken connection does not stop the new
      // one from opening.
      if (this.socket != null) {this.socket.close();}
      if (this.reader != null) {this.reader.close();}
      if (this.writer != null) {this.writer.close();}
    } catch (final IOException e) {
    }

    this.socket = createSocket(timeout);
    this.socket.setKeepAlive(true);

    // Runs before any message is sent, so a host mismatch surfaces as an SSLHandshakeException
    // from initSocket and the connect or reconnect fails.
    if (this.secureConnection) {
      verifyHost();
    }

    setTimeout(soTimeout);

    // Baseline for the elapsed milliseconds that reader and writer print in the dump; it stays 0
    // when dumping is off, since it is then unused.
    long time = 0;

    if (this.dumpFileStream != null) {
      time = System.currentTimeMillis();
    }

    // Held in a final local so the fallback streams below can choose which exception to throw.
    final boolean isSecure = isSecure();
    InputStream inputStream;
    OutputStream outputStream;

    try {
      inputStream = this.socket.getInputStream();
    } catch (final IOException e) {
      // If the stream cannot be obtained, an InputStream whose read() throws is used instead. The
      // failure then appears on the first read in sendRecieve and takes the same reconnect path as
      // any other I/O error.
      inputStream = new InputStream() {
        @Override
        public int read () throws IOException {
          if (isSecure) {
            throw new SSLException("");
          } else {
            throw new IOException();
          }
        }
      };
    }

    try {
      outputStream = this.socket.getOutputStream();
    } catch (final IOException e) {
      // Same for writing: write(int) throws, so the first message write fails and leads to a
      // reconnect.
      outputStream = new OutputStream() {
        @Override
        public void write (final int b) throws IOException {
          if (isSecure) {
            throw new SSLException("");
          } else {
            throw new IOException();
          }
        }
      };
    }

    this.reader = new SocketReader(this, inputStream, this.compressedXML, this.dumpFileStream, time);
    this.writer = new SocketWriter(this, outputStream, this.compressedXML, this.dumpFileStream, time);
  }

  private void verifyHost () throws SSLHandshakeException, SSLPeerUnverifiedException {
    // getSession completes the handshake if it has not run yet. A failed handshake yields a
    // session reporting INVALID_CIPHER_SUITE.
    final SSLSession session = ((SSLSocket) this.socket).getSession();

    if (session.getCipherSuite().equals(INVALID_CIPHER_SUITE)) {
      // No cipher suite was negotiated, so there is no peer to verify
      return;
    }

    final TimeEditHostnameVerifier hostnameVerifier = new TimeEditHostnameVerifier();

    // A mismatch throws SSLHandshakeException naming both hosts, which initSocket passes on to its
    // caller.
    if (!hostnameVerifier.verify(this.host, session)) {
      throw new SSLHandshakeException("Expected host " + this.host + ", found " + session.getPeerPrincipal());
    }
  }

  /**
   * Configures recovery: after an I/O error, reconnect() makes up to numberOfReconnects attempts,
   * each sending message and asking reconnectManager whether the reply is valid. If any of these
   * is unset or not positive, the first I/O error ends the session.
   */
  public void setReconnectMessage (final ReconnectManager reconnectManager, final OutputMessage message, final int numberOfReconnects, final int reconnectTimeout) {
    this.reconnectManager   = reconnectManager;
    this.reconnectMessage   = message;
    this.numberOfReconnects = numberOfReconnects;
    this.reconnectTimeout   = reconnectTimeout;
  }

  /**
   * Queues a copy of message, so the caller may change or free its own afterwards.
   * slowMessageTitle becomes the envelope id that run passes to sendBegin and sendEnd. Returns
   * false for a null message, or once close or kill has been called.
   */
  protected boolean write (final OutputMessage message, final MessageManager manager, final String slowMessageTitle) {
    if (message != null) {
      return this.messageQueue.write(new MessageEnvelope(message.copy(), manager, slowMessageTitle));
    }

    return false;
  }

  public boolean write (final OutputMessage message, final String slowMessageTitle) {
    return write(message, this.manager, slowMessageTitle);
  }

  /**
   * Blocks the calling thread until run delivers the reply, or null on failure or shutdown.
   * Calling it from the run thread, for example inside a handleInputMessage callback, would wait
   * for a reply that thread can never process.
   */
  public InputMessage writeAndRead (final OutputMessage message, final String slowMessageTitle) {
    final SynchronousMessageManager manager = new SynchronousMessageManager(this);
    final InputMessage inputMessage = manager.writeAndRead(message, slowMessageTitle);
    manager.free();
    return inputMessage;
  }

  /**
   * Valid only after connect, because writer is created by initSocket; a reconnect replaces writer
   * without this stream.
   */
  public void setWriteDebugStream (final PrintStream stream) {
    this.writer.setDebugXMLStream(stream);
  }

  /**
   * Same as for the writer: needs a prior connect and is lost on reconnect.
   */
  public void setReadDebugStream (final PrintStream stream) {
    this.reader.setDebugXMLStream(stream);
  }

  /**
   * Cancel lets run finish every message already queued and then stop; later writes are refused.
   */
  public void close () {
    this.messageQueue.cancel();
  }

  /**
   * Abort makes run stop before its next message. Messages still queued get
   * handleInputMessage(null, false) during shutdown.
   */
  public void kill () {
    this.messageQueue.abort();
  }

  public boolean isSecure () {
    return this.secureConnection;
  }

  public boolean isOpen () {
    return this.state.isEqualTo(STATE_OPENED, STATE_RUNNING);
  }

  public boolean isClosing () {
    return this.state.isEqualTo(STATE_CLOSING, STATE_CLOSED);
  }

  public boolean isClosed () {
    return this.state.isEqualTo(STATE_CLOSED);
  }

  /**
   * Only run sets STATE_CLOSED, so this returns only after the thread has started and finished its
   * shutdown.
   */
  public void waitForClosed () {
    this.state.waitForState(STATE_CLOSED);
  }

  @Override
  public void run () {
    this.state.set(STATE_RUNNING);
    MessageManager temporaryManager = null;
    String nopId = null;

    loop:
    while (true) {
      // Ends the current group before blocking in getNext, when the queue is empty or the next
      // message belongs to another manager. For A1, A2, B1 queued, A gets sendBegin before A1 and
      // sendEnd once B1 is peeked; then B1 opens a new group.
      if (temporaryManager != null) {
        final MessageEnvelope nextMessage = this.messageQueue.peekNext();

        if ((nextMessage == null) || (nextMessage.manager != temporaryManager)) {
          temporaryManager.sendEnd(nopId);
          temporaryManager = null;
        }
      }

      final MessageEnvelope nextMessageEnvelope = this.messageQueue.getNext();

      // Null means the queue was cancelled and drained, or aborted.
      if (nextMessageEnvelope == null) {
        break;
      }

      // Only the first message of a group starts it, so its slow message, title and id stand for
      // the whole group.
      if (temporaryManager == null) {
        temporaryManager = nextMessageEnvelope.manager;
        nopId = nextMessageEnvelope.id;
        temporaryManager.sendBegin(nextMessageEnvelope.message.getSlowMessage(), nextMessageEnvelope.message.getSlowTitle(), nopId);
      }

      InputMessage inputMessage = null;

      try {
        inputMessage = sendRecieve(nextMessageEnvelope.message);
      } catch (final IOException e) {
        // The failed message is retried once, and only when reconnect() reports a valid reconnect
        // reply; otherwise inputMessage stays null.
        if (reconnect(this.secureConnection)) {
          try {
            inputMessage = sendRecieve(nextMessageEnvelope.message);
          } catch (final IOException f) {
          }
        }
      }

      // The message is freed and unlinked before the reply is handled, so the envelope holds no
      // message from here on.
      nextMessageEnvelope.message.free();
      nextMessageEnvelope.message = null;
      // Paces traffic: the pause follows every exchange, whether it succeeded or not, and comes
      // before the reply reaches its manager.
      this.delay.delay();

      // The manager sees a null reply on failure. A false return from handleInputMessage, or any
      // null reply, ends the session.
      boolean continueSending = nextMessageEnvelope.manager.handleInputMessage(inputMessage, true);
      nextMessageEnvelope.manager = null;

      if ((inputMessage == null) || !continueSending) {
        if (temporaryManager != null) {
          temporaryManager.sendEnd(nopId);
          temporaryManager = null;
        }

        // Calling abort and then getNext marks the queue closed, which makes getQueue below return
        // the remaining envelopes instead of null.
        this.messageQueue.abort();
        this.messageQueue.getNext();

        break loop;
      }
    }

    // The dump file, writer, reader and socket are closed with errors ignored. Then each envelope
    // still queued is freed and its manager told there is no reply. Only after that is CLOSED set,
    // so waitForClosed returns once all managers were notified.
    this.state.set(STATE_CLOSING);

    if (this.dumpFileStream != null) {
      this.dumpFileStream.close();
    }

    try {
      this.writer.close();
    } catch (final Exception e) {
    }

    try {
      this.reader.close();
    } catch (final Exception e) {
    }

    try {
      this.socket.close();
    } catch (final Exception e) {
    }

    // Not null here, because every way out of the loop leaves the queue closed.
    final ArrayList<MessageEnvelope> messages = this.messageQueue.getQueue();

    for (final MessageEnvelope message : messages) {
      message.message.free();
      message.message = null;
      message.manager.handleInputMessage(null, false);
      message.manager = null;
    }

    this.state.set(STATE_CLOSED);
  }

  /**
   * Writes one message and blocks for exactly one reply; a null message gives a null reply without
   * touching the socket.
   */
  private InputMessage sendRecieve (final OutputMessage outputMessage) throws IOException {
    InputMessage inputMessage = null;

    if (outputMessage != null) {
      // With timeout 0, reads already block without limit, so the switch is skipped.
      final boolean isSlow = ((this.timeout != 0) && outputMessage.isSlow());
      IOException exception = null;

      // Slow messages wait for their reply without a read timeout
      if (isSlow) {
        setTimeout(0);
      }

      try {
        this.writer.write(outputMessage);
        inputMessage = this.reader.read();
      } catch (final IOException e) {
        exception = e;
      }

      // The read timeout is restored before any exception is rethrown, so a failed slow message
      // does not leave the socket without a timeout.
      if (isSlow) {
        setTimeout(this.timeout);
      }

      if (exception != null) {
        throw exception;
      }

    }

    return inputMessage;
  }

  /**
   * run passes the current flag, so that call goes straight to reconnect(). With a different flag,
   * the mode is switched and one connect with a fixed 3000 ms timeout is made. The result is true
   * whether or not that connect opened, and no reconnect message is sent.
   */
  private boolean reconnect (final boolean secureConnection) {
    if (this.secureConnection == secureConnection) {
      return reconnect();
    }

    this.secureConnection = secureConnection;

    try {
      reconnect(3000, this.timeout);
    } catch (final IOException e) {
      System.err.println(e.getMessage());
    }

    return true;
  }

  /**
   * Attempt i uses a connect timeout of getTimeout(i, reconnectTimeout) and then sends
   * reconnectMessage; a non-null reply ends the loop at once. Otherwise it sleeps for the rest of
   * that timeout, at least 100 ms. For example, with reconnectTimeout 1000, attempt 2 allows 4000
   * ms, and if it failed after 1500 ms the sleep is 2500 ms. The last reply, possibly null, goes
   * to isValidReconnect, which decides the result.
   */
  private boolean reconnect () {
    InputMessage inputMessage = null;

    if ((this.reconnectManager != null) &&
        (this.reconnectMessage != null) &&
        (this.numberOfReconnects > 0) &&
        (this.reconnectTimeout > 0)) {
      for (int i = 0; i < this.numberOfReconnects; i++) {
        final long startTime = System.currentTimeMillis();

        try {
          reconnect(getTimeout(i, this.reconnectTimeout), this.timeout);
          this.writer.write(this.reconnectMessage);
          inputMessage = this.reader.read();

          if (inputMessage != null) {
            break;
          }
        } catch (final IOException e) {
        }

        long countTime = System.currentTimeMillis() - startTime;

        try {
          Thread.sleep(Math.max(100, (((int) Math.pow(2, i)) * this.reconnectTimeout) - ((int) countTime)));
        } catch (final Exception e) {
        }
      }

      if (this.reconnectManager.isValidReconnect(inputMessage)) {
        return true;
      }
    }

    return false;
  }

  /**
   * Pause used by run after each exchange, done as a timed wait on this object's own monitor; zero
   * or negative millis means no pause.
   */
  protected class Delay {
    private final int millis;

    protected Delay (final int millis) {
      this.millis = millis;
    }

    protected synchronized void delay () {
      if (this.millis > 0) {
        try {
          wait(this.millis);
        } catch (final Exception e) {
        }
      }
    }
  }

  /**
   * Queue shared between callers of write and the run thread. command only rises, from CONTINUE to
   * CANCEL to ABORT. isClosed latches once getNext or peekNext has reported the end, after which
   * both keep returning null.
   */
  protected class MessageQueue {
    private int                        command;
    private boolean                    isSleeping;
    private boolean                    isClosed;
    private ArrayList<MessageEnvelope> queue;

    protected MessageQueue () {
      this.command    = COMMAND_CONTINUE;
      this.isSleeping = false;
      this.isClosed   = false;
      this.queue      = new ArrayList<MessageEnvelope>();
    }

    protected synchronized void cancel () {
      if (this.command < COMMAND_CANCEL) {
        this.command = COMMAND_CANCEL;

        // notify is enough because only the run thread waits on this queue, and it does so only
        // while isSleeping is set.
        if (this.isSleeping) {
          notify();
        }
      }
    }

    protected synchronized void abort () {
      if (this.command < COMMAND_ABORT) {
        this.command = COMMAND_ABORT;

        if (this.isSleeping) {
          notify();
        }
      }
    }

    protected synchronized boolean write (final MessageEnvelope message) {
      // Accepted only while neither cancel nor abort has been issued.
      if (this.command == COMMAND_CONTINUE) {
        this.queue.add(message);

        if (this.isSleeping) {
          notify();
        }

        return true;
      }

      return false;
    }

    private MessageEnvelope getNextMessage (final int command) {
      if (this.queue.size() != 0) {
        return this.queue.remove(0);
      }

      return null;
    }

    private MessageEnvelope peekNextMessage (final int command) {
      if (this.queue.size() != 0) {
        return this.queue.get(0);
      }

      return null;
    }

    /**
     * Never waits: returns the head without removing it, or null when the queue is empty, aborted
     * or already closed.
     */
    protected synchronized MessageEnvelope peekNext () {
      if (this.isClosed) {
        return null;
      }

      if (this.command == COMMAND_ABORT) {
        this.isClosed = true;
        return null;
      }

      return peekNextMessage(this.command);
    }

    /**
     * Blocks until a message or an end arrives. Abort wins over queued messages. Cancel still
     * hands out queued messages and returns null only when none are left. Both end cases set
     * isClosed.
     */
    protected synchronized MessageEnvelope getNext () {
      if (this.isClosed) {
        return null;
      }

      while (true) {
        if (this.command == COMMAND_ABORT) {
          this.isClosed = true;
          return null;
        }

        MessageEnvelope message = getNextMessage(this.command);

        if (message != null) {
          return message;
        }

        if (this.command == COMMAND_CANCEL) {
          this.isClosed = true;
          return null;
        }

        this.isSleeping = true;

        try {
          wait();
        } catch (final Exception e) {
        }

        this.isSleeping = false;
      }
    }

    /**
     * isClosed is set only after cancel or abort, when write already refuses new envelopes, so the
     * returned list no longer grows. Before that the result is null.
     */
    protected synchronized ArrayList<MessageEnvelope> getQueue () {
      if (this.isClosed) {
        return this.queue;
      } else {
        return null;
      }
    }
  }

  /**
   * Connection state with waiting: set wakes every thread in waitForState, which loops until the
   * awaited state is reached.
   */
  protected class State {
    private int     state;
    private boolean isSleeping;

    protected State () {
      this.state      = 0;
      this.isSleeping = false;
    }

    /**
     * True when the current state matches any of the given values.
     */
    protected synchronized boolean isEqualTo (final int... states) {
      boolean result = false;

      for (int i = 0; i < states.length; i++) {
        result |= (this.state == states[i]);
      }

      return result;
    }

    protected synchronized void set (final int state) {
      this.state = state;

      if (this.isSleeping) {
        // notifyAll, because several threads may be blocked in waitForState at once.
        notifyAll();
      }
    }

    protected synchronized void waitForState (final int state) {
      while (!isEqualTo(state)) {
        this.isSleeping = true;

        try {
          wait();
        } catch (final Exception e) {
        }

        this.isSleeping = false;
      }
    }
  }

  /**
   * One queued exchange: a private copy of the message, the manager to receive the reply, and the
   * id passed to sendBegin and sendEnd. run sets message and manager to null once they are used.
   */
  protected class MessageEnvelope {
    protected OutputMessage  message;
    protected MessageManager manager;
    protected String         id;

    protected MessageEnvelope (final OutputMessage message, final MessageManager manager, final String id) {
      this.message = message;
      this.manager = manager;
      this.id      = id;
    }
  }

  /**
   * Turns the asynchronous queue into a blocking call: writeAndRead queues the message with itself
   * as manager and waits, and handleInputMessage stores the reply and wakes it.
   */
  protected class SynchronousMessageManager implements MessageManager {
    private SocketManager parent;
    private boolean       isSleeping;
    private InputMessage  inputMessage;

    protected SynchronousMessageManager (final SocketManager parent) {
      this.parent = parent;
    }

    /**
     * Drops both references once the reply has been taken.
     */
    protected synchronized void free () {
      this.parent       = null;
      this.inputMessage = null;
    }

    /**
     * The monitor is held from write until wait. handleInputMessage is also synchronized, so it
     * cannot run before the caller is waiting, and the reply cannot be lost. If write refuses the
     * message, null is returned at once.
     */
    protected synchronized InputMessage writeAndRead (final OutputMessage message, final String slowMessageTitle) {
      this.isSleeping   = false;
      this.inputMessage = null;

      if (this.parent.write(message, this, slowMessageTitle)) {
        this.isSleeping = true;

        try {
          wait();
        } catch (final Exception e) {
        }

        this.isSleeping = false;
      }

      return this.inputMessage;
    }

    @Override
    public void sendBegin (final String message, final String title, final String temporaryNodeId) {
    }

    @Override
    public synchronized boolean handleInputMessage (final InputMessage inputMessage, final boolean continueSending) {
      if (this.isSleeping) {
        this.inputMessage = inputMessage;
        notify();
        return true;
      }

      return false;
    }

    @Override
    public void sendEnd (final String temporaryNodeId) {
    }
  }
}

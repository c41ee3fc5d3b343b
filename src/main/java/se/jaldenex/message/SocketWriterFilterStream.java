/*
 * Copies each array written to a debug stream as well as to the wrapped socket stream.
 * SocketWriter calls begin and end around each message.
 */
package se.jaldenex.message;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class SocketWriterFilterStream extends FilterOutputStream {
  private final OutputStream debug;
  private final String       name;

  public SocketWriterFilterStream (final OutputStream outstream, final OutputStream debug, final String name) {
    super(outstream);
    this.debug = debug;
    this.name  = name;
  }

  public void begin () {
    try {
      this.debug.write(("----- " + this.name + " BEGIN -----\n").getBytes());
    } catch (final Exception e) {
    }
  }

  public void end () {
    try {
      this.debug.write(("\n------ " + this.name + " END ------\n").getBytes());
      this.debug.flush();
    } catch (final Exception e) {
    }
  }

  @Override
  public void write (final byte[] buffer) throws IOException {
    this.debug.write(buffer);
    super.write(buffer);
  }
}

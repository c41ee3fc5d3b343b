/*
 * Copies every byte read from the wrapped stream to a debug stream. SocketReader calls begin and
 * end around each message, so the copy is framed per message.
 */
package se.jaldenex.message;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SocketReaderFilterStream extends FilterInputStream {
  private final OutputStream debug;
  private final String       name;

  public SocketReaderFilterStream (final InputStream instream, final OutputStream debug, final String name) {
    super(instream);
    this.debug = debug;
    this.name  = name;
  }

  public void begin () {
    try {
      // Marker errors are swallowed so they cannot fail a read, whereas errors from the copy in
      // read do propagate.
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
  public int read () throws IOException {
    final int b = super.read();

    if (b != -1) {
      this.debug.write(b);
    }

    return b;
  }

  @Override
  public int read (final byte[] b, final int off, final int len) throws IOException {
    // Only the l bytes actually read are copied. read(byte[]) also arrives here through
    // FilterInputStream.
    final int l = super.read(b, off, len);

    if (l != -1) {
      this.debug.write(b, off, l);
    }

    return l;
  }
}

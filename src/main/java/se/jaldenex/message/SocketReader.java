/*
 * Reads one reply per call. CompressedXML decodes an XMLNode from the socket stream, and
 * InputMessage.parse turns it into the result. Along the way, raw bytes can be teed through
 * SocketReaderFilterStream, the decoded XML printed to a debug stream, and the elapsed time plus
 * XML appended to the shared dump file.
 */
package se.jaldenex.message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import se.jaldenex.xml.CompressedXML;
import se.jaldenex.xml.XMLNode;
import se.jaldenex.xml.XMLParser;

public class SocketReader {
  private final SocketManager               manager;
  private final InputStream                 realStream;
  private final CompressedXML               compressedXML;
  private final PrintStream                 dumpStream;
  private final long                        startTime;
  private InputStream                       instream;
  private SocketReaderFilterStream          debugStream;
  private PrintStream                       debugXMLStream;

  protected SocketReader (final SocketManager manager, final InputStream instream, final CompressedXML compressedXML) {
    this(manager, instream, compressedXML, null, 0L);
  }

  protected SocketReader (final SocketManager manager, final InputStream instream, final CompressedXML compressedXML, final PrintStream dumpStream, final long time) {
    this.manager        = manager;
    this.realStream     = instream;
    this.compressedXML  = compressedXML;
    this.dumpStream     = dumpStream;
    this.startTime      = time;
    // read always uses instream, which is either realStream or the tee that wraps it.
    this.instream       = this.realStream;
    this.debugStream    = null;
    this.debugXMLStream = null;
  }

  public SocketManager getManager () {
    return this.manager;
  }

  /**
   * Does nothing; SocketManager closes the socket itself.
   */
  void close () {
  }

  public InputMessage read () throws IOException {
    if (this.debugStream != null) {
      this.debugStream.begin();
    }

    // Blocks on the socket while CompressedXML decodes the next message; its IOException passes
    // straight to SocketManager, which treats it as a broken connection.
    final XMLNode xml = this.compressedXML.read(this.instream);

    if (this.debugStream != null) {
      this.debugStream.end();
    }

    if (this.debugXMLStream != null) {
      this.debugXMLStream.println("----- " + this.getClass().getSimpleName() + " BEGIN -----");
      this.debugXMLStream.print(xml);
      this.debugXMLStream.println("------ " + this.getClass().getSimpleName() + " END ------");
      this.debugXMLStream.println();
      this.debugXMLStream.flush();
    }

    if (this.dumpStream != null) {
      this.dumpStream.println("<!----- INPUT ----->");
      // Milliseconds since SocketManager opened the connection, on the same clock as the writer's
      // entries, so the dump shows order and timing.
      this.dumpStream.println(System.currentTimeMillis() - this.startTime);
      XMLParser.toStream(this.dumpStream, xml, true, "UTF-8");
    }

    return InputMessage.parse(xml);
  }

  public void setDebugStream (final OutputStream debugStream) {
    if (debugStream != null) {
      // Always wraps realStream rather than the current instream, so a second call replaces the
      // tee instead of stacking one; null removes it.
      this.debugStream = new SocketReaderFilterStream(this.realStream, debugStream, this.getClass().getSimpleName());
      this.instream = this.debugStream;
    } else {
      this.debugStream = null;
      this.instream = this.realStream;
    }
  }

  public void setDebugXMLStream (final PrintStream debugXMLStream) {
    this.debugXMLStream = debugXMLStream;
  }
}

/*
 * Writes one request per call: the message's XML goes through CompressedXML, with its size, onto
 * the socket stream, which may be teed through SocketWriterFilterStream. The XML is then echoed to
 * a debug stream and to the shared dump file with the elapsed time. It mirrors SocketReader, so
 * the dump interleaves OUTPUT and INPUT entries in send order.
 */
package se.jaldenex.message;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

import se.jaldenex.xml.CompressedXML;
import se.jaldenex.xml.XMLNode;
import se.jaldenex.xml.XMLParser;

public class SocketWriter {
  private final SocketManager               manager;
  private final OutputStream                realStream;
  private final CompressedXML               compressedXML;
  private final PrintStream                 dumpStream;
  private final long                        startTime;
  private OutputStream                      outstream;
  private SocketWriterFilterStream          debugStream;
  private PrintStream                       debugXMLStream;

  protected SocketWriter (final SocketManager manager, final OutputStream outstream, final CompressedXML compressedXML) {
    this(manager, outstream, compressedXML, null, 0L);
  }

  protected SocketWriter (final SocketManager manager, final OutputStream outstream, final CompressedXML compressedXML, final PrintStream dumpStream, final long time) {
    this.manager        = manager;
    this.realStream     = outstream;
    this.compressedXML  = compressedXML;
    this.dumpStream     = dumpStream;
    this.startTime      = time;
    // write always uses outstream, which is either realStream or the tee that wraps it.
    this.outstream      = this.realStream;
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

  public void write (final OutputMessage message) throws IOException {
    if (this.debugStream != null) {
      this.debugStream.begin();
    }

    final XMLNode xml = message.getXML();
    // Sending comes first, so the debug print and dump only record messages that went out; an
    // IOException here skips both.
    this.compressedXML.writeWithSize(this.outstream, xml);

    if (this.debugXMLStream != null) {
      this.debugXMLStream.println("----- " + this.getClass().getSimpleName() + " BEGIN -----");
      // The debug print calls getXML again, while the dump below reuses xml.
      this.debugXMLStream.print(message.getXML());
      this.debugXMLStream.println("------ " + this.getClass().getSimpleName() + " END ------");
      this.debugXMLStream.println();
      this.debugXMLStream.flush();
    }

    // Here the tee's end marker follows the debug XML print, whereas SocketReader writes it right
    // after decoding.
    if (this.debugStream != null) {
      this.debugStream.end();
    }

    if (this.dumpStream != null) {
      this.dumpStream.println("<!----- OUTPUT ----->");
      this.dumpStream.println(System.currentTimeMillis() - this.startTime);
      XMLParser.toStream(this.dumpStream, xml, true, "UTF-8");
    }
  }

  public void setDebugStream (final OutputStream debugStream) {
    if (debugStream != null) {
      // Always wraps realStream, so a second call replaces the tee instead of stacking one; null
      // removes it.
      this.debugStream = new SocketWriterFilterStream(this.realStream, debugStream, this.getClass().getSimpleName());
      this.outstream = this.debugStream;
    } else {
      this.debugStream = null;
      this.outstream = this.realStream;
    }
  }

  public void setDebugXMLStream (final PrintStream debugXMLStream) {
    this.debugXMLStream = debugXMLStream;
  }
}

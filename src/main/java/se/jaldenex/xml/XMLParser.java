package se.jaldenex.xml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XML parser and encoder.
 * <p>
 * The methods in this class produce a subset of XML 1.0. A node tree can be 
 * encoded to XML using the respective 
 * <code>toString/toStream/getBytes</code> method or default <code>toString</code>
 * method of {@link XMLNode}. Any type of well-formed XML is accepted by the 
 * parser, even if there is currently no possibility to distinguish between 
 * several instances of comments, processing instructions, CDATA nodes, line 
 * feeds, indentation using tab characters and space characters etc; meaning the 
 * character data is retained only in the context of value nodes. For instance, 
 * space characters at the beginning or at the end of a value are retained.
 */

public class XMLParser 
{
    private static final String INDENTATION = "   ";
    private static final String NEW_LINE = "\n";

    // reuse DocumentBuilder for performance reasons
    private static final DocumentBuilder DOCUMENT_BUILDER = createDefaultDocumentBuilder(); 
    
    private static DocumentBuilder createDefaultDocumentBuilder() {
	try 
	{
	    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	    // keep external entities and DTDs from being loaded
	    trySetFeature(factory, "http://xml.org/sax/features/external-general-entities", false);
	    trySetFeature(factory, "http://xml.org/sax/features/external-parameter-entities", false);
	    trySetFeature(factory, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	    return factory.newDocumentBuilder();
	} catch (ParserConfigurationException e) 
	{
	    // If creation fails the builder is null. Every parse then throws NullPointerException
	    // inside parse(InputStream), which returns null.
	    return null; // a default configuration should be ok
	}
    }
    
    private static void trySetFeature(DocumentBuilderFactory factory, String feature, boolean enabled) 
    {
	try 
	{
	    // setFeature throws for a feature the implementation does not know. The exception is
	    // ignored so the builder can still be created.
	    factory.setFeature(feature, enabled);
	} catch (Exception e) 
	{
	    // feature not supported by this parser implementation
	}
    }
    
    /**
     * Parse an XML document string in byte array form to an XMLNode object. 
     * 
     * @return root node or null
     */
    public static XMLNode parse(byte[] bytes) 
    {
	return parse(new ByteArrayInputStream(bytes));
    }
    
    /**
     * Parse an XML document read from an input stream to an XMLNode object. 
     * <p>
     * If errors occur at parsing the XML document null is returned.
     * 
     * @return root node or null
     */
    public static XMLNode parse(InputStream t_InputStream) 
    {
	Document t_Document;
	try 
	{
	    // Any failure, whether malformed input, an I/O error or a null builder, ends in the catch
	    // below and produces null.
	    synchronized (XMLParser.class) 
	    {
		t_Document = DOCUMENT_BUILDER.parse(t_InputStream);
	    }
	    // Only the document element is converted. Comments and processing instructions outside it
	    // are dropped.
	    return getNode(t_Document.getDocumentElement());
	} catch (Exception e) 
	{
	    return null;
	}
    }
    
    /**
     * Parse an XML document string to an XMLNode object. 
     * <p>
     * This is done using an InputStream to parse.   
     * <p>
     * If errors occur at parsing the XML document null is returned.
     * 
     * @return root node or null
     */
    public static XMLNode parse(String xmlDocument) 
    {
	// Get the character encoding if defined in the xml header
	String charset = "UTF-8";
	try 
	{
	    int xml_index = xmlDocument.indexOf("<?xml");
	    if (xml_index != -1) 
	    {
		int index_0 = xmlDocument.indexOf("?>", xml_index);
		if (index_0 != -1 && xml_index < index_0) 
		{
		    String xml = xmlDocument.substring(xml_index, index_0);
		    index_0 = xml.indexOf(" encoding=");
		    if (index_0 != -1) 
		    {
			// the quote character directly follows " encoding="
			char quote = xml.charAt(index_0 + 10);
			int index_1 = xml.indexOf(quote, index_0 + 11);
			if (index_1 != -1) 
			{
			    String encoding = xml.substring(index_0 + 11, index_1); 
			    if (encoding != null && !encoding.equals("")) 
			    {
				charset = encoding;
			    }
			}
		    }
		}
	    }
	} catch (Exception e) 
	{
	}
	
	try 
	{
	    // The string is turned into bytes in the charset its own declaration names, so the XML
	    // parser decodes it back to the same characters. An unknown charset name, or a null
	    // document, throws here and null is returned.
	    return parse(xmlDocument.getBytes(charset));
	} catch (Exception e) 
	{
	    return null;
	}
    }
    
    private static XMLNode getNode(Node t_Node)  
    {
	XMLNode t_XMLNode = new XMLNode(t_Node.getNodeName());
	
	NamedNodeMap t_NamedNodeMap;
	Node t_TmpNode;
	
	t_NamedNodeMap = t_Node.getAttributes();
	// Attributes come from a NamedNodeMap, whose order DOM does not define, so attribute order
	// after parsing may differ from the document.
	for (int i = 0; i < t_NamedNodeMap.getLength(); ++i) 
	{
	    t_TmpNode = t_NamedNodeMap.item(i);
	    t_XMLNode.parserAddAttribute(
		t_TmpNode.getNodeName(), 
		t_TmpNode.getNodeValue());
	}
	
	NodeList t_NodeList = t_Node.getChildNodes();
	if (t_NodeList != null) 
	{
	    // Only an element whose sole child is a text node gets a value; whitespace is kept, so <a>
	    // </a> has the value " ". A lone CDATA section is a different node type and is dropped. In
	    // mixed content only the element children are kept, so text and comments between elements
	    // are lost.
	    if (t_NodeList.getLength() == 1 && 
		    t_NodeList.item(0).getNodeType() == Node.TEXT_NODE) 
	    {
		// getNodeValue returns the text with entity references already resolved, and encode()
		// escapes it again on output.
		t_XMLNode.setValue(t_NodeList.item(0).getNodeValue());
	    } else 
	    {
		for (int i = 0; i < t_NodeList.getLength(); ++i) 
		{
		    t_TmpNode = t_NodeList.item(i);
		    if (t_TmpNode.getNodeType() == Node.ELEMENT_NODE)
			t_XMLNode.addChild(getNode(t_TmpNode));
		}
	    }
	}
	
	return t_XMLNode;
    }

    private static String encode(String t_String) {
	// "&" has to be replaced first. Otherwise the ampersands introduced by the later replacements
	// would be escaped again, turning "<" into "&amp;lt;". None of the five characters is special
	// in a regular expression or in a replacement string, so replaceAll acts as a plain replace.
	// For example, a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
	return t_String
	    .replaceAll("&", "&amp;")
	    .replaceAll("<", "&lt;")
	    .replaceAll(">", "&gt;")
	    .replaceAll("\"", "&quot;")
	    .replaceAll("'", "&apos;");
    }
    
    private static void toStringIndentation(
	    Writer     t_Writer, 
	    XMLNode t_Node,
	    int        t_Level
	    ) throws IOException
    {
	// Indentation is three spaces per level, so a node at level 2 starts with six spaces.
	for (int i = 0; i < t_Level; ++i) 
	{
	    t_Writer.write(INDENTATION);
	}
	
	String t_NodeName = t_Node.getName();
	t_Writer.write("<" + t_NodeName);
	
	ArrayList<String> t_AttributeNames = t_Node.parserGetAttributeNames();
	if (t_AttributeNames != null) 
	{
	    Iterator<String> it_AttributeValues = t_Node.parserGetAttributeValues().iterator();
	    for (String attributeName : t_AttributeNames) 
	    {
		// The names and values lists are walked in step, which requires them to be the same
		// length. Only the value is escaped; attribute names and node names are written unchanged.
		t_Writer.write(" " + attributeName + "=\"" + encode(it_AttributeValues.next()) + "\"");
	    }
	}
	
	// isEmptyNode is tested first because every empty node also passes isValueNode. Empty nodes
	// are written self-closing, as <name/>.
	if (t_Node.isEmptyNode())  
	{
	    t_Writer.write("/>" + NEW_LINE);
	} else if (t_Node.isValueNode()) 
	{
	    // The value stays on one line with its tags, so no indentation or line break is added
	    // inside it, and leading or trailing spaces survive a round trip through parse.
	    t_Writer.write(">" + encode(t_Node.getValue()) +  "</" + 
		    t_NodeName + ">" + NEW_LINE);
	} else 
	{
	    t_Writer.write(">" + NEW_LINE);
	    
	    for (XMLNode child : t_Node.parserGetChildren()) 
		toStringIndentation(t_Writer, child, t_Level + 1);
	    
	    for (int i = 0; i < t_Level; ++i) 
	    {
		t_Writer.write(INDENTATION);
	    }
	    t_Writer.write("</" + t_NodeName + ">" + NEW_LINE);
	}
    }
    
    private static void toStringNoIndentation(
	    Writer     t_Writer,
	    XMLNode t_Node
	    ) throws IOException
    {
	String t_NodeName = t_Node.getName();
	t_Writer.write("<" + t_NodeName);
	ArrayList<String> t_AttributeNames = t_Node.parserGetAttributeNames();
	if (t_AttributeNames != null) 
	{
	    Iterator<String> it_AttributeValues = t_Node.parserGetAttributeValues().iterator();
	    for (String attributeName : t_AttributeNames) 
	    {
		t_Writer.write(" " + attributeName + "=\"" + encode(it_AttributeValues.next()) + "\"");
	    }
	}
	
	if (t_Node.isEmptyNode())  
	{
	    t_Writer.write("/>");
	} else if (t_Node.isValueNode()) 
	{
	    t_Writer.write(">" + encode(t_Node.getValue()) + "</" + t_NodeName + ">");
	} else 
	{
	    t_Writer.write(">");
	    
	    for (XMLNode child : t_Node.parserGetChildren()) 
		toStringNoIndentation(t_Writer, child);
	    
	    t_Writer.write("</" + t_NodeName + ">");
	}
    }
    
    private static String getXMLDeclaration(
	    boolean t_Indent,
	    String  t_Charset) 
    {
	String t_Result = "", t_Encoding = "";
	// A null or empty charset leaves the encoding attribute out. The line break follows only when
	// indenting.
	if (t_Charset != null && !t_Charset.equals("")) 
	{
	    t_Encoding = " encoding=\"" + t_Charset + "\"";
	}
	t_Result = "<?xml version=\"1.0\"" + t_Encoding + "?>";
	if (t_Indent) 
	{
	    t_Result += NEW_LINE;
	}
	
	return t_Result;
    }
    
    /**
     * Encode node and its children to XML string with or without indentation.
     * An XML declaration naming <code>t_Charset</code> is written first unless
     * <code>t_Charset</code> is null.
     * 
     * @return root XML-Document-String or null
     */
    public static String toString(
	    XMLNode t_Node,
	    boolean    t_Indent,
	    String     t_Charset
	    )
    {
	if (t_Node == null) 
	{
	    return null;
	}
	
	StringWriter t_StringWriter;
	t_StringWriter = new StringWriter();
    
	// StringWriter writes never fail. The catch only satisfies the IOException declared by the
	// helpers.
	try 
	{
	    // A declaration is written only when a charset is given. "" gives a declaration without an
	    // encoding attribute, and the overloads without a charset produce none at all.
	    if (t_Charset != null) 
	    {
		t_StringWriter.write(getXMLDeclaration(t_Indent, t_Charset));
	    }
	    
	    if (t_Indent) 
	    {
		toStringIndentation(t_StringWriter, t_Node, 0);
	    } else 
	    {
		toStringNoIndentation(t_StringWriter, t_Node);
	    }
	} catch (IOException e) 
	{
	}
    
	return t_StringWriter.toString();
    }
    
    /**
     * Encode node and its children to XML string with or without indentation.
     * <p>
     * Indentation increases the size of the resulting XML string.
     * 
     * @return root XML-Document-String or null
     */
    public static String toString(XMLNode t_Node, boolean t_Indent) 
    {
	return toString(t_Node, t_Indent, null);
    }
    
    /**
     * Same as {@link #toString(XMLNode, boolean, String)
     * toString(XMLNode,boolean,String)} with <code>t_Indent</code> set true.
     * 
     * @see #toString(XMLNode,boolean) toString(XMLNode,boolean)
     */
    public static String toString(XMLNode t_Node, String t_Charset) 
    {
	return toString(t_Node, true, t_Charset);
    }
    
    /** 
     * Same as {@link #toString(XMLNode, boolean)
     * toString(XMLNode,boolean)} with <code>t_Indent</code> set true.
     * <p>
     * Indentation increases the size of the resulting XML string but makes
     * the XML result more readable. Consider using 
     * {@link #getBytes(XMLNode)} instead if memory is critical.
     * 
     * @see #toString(XMLNode,boolean) toString(XMLNode,boolean)
     */
    public static String toString(XMLNode t_Node) 
    {
	return toString(t_Node, true, null);
    }
    
    /**
     * Writes an XML declaration and the encoded node to the stream.
     * 
     * @return true on success
     * @see #toString(XMLNode,boolean) toString(XMLNode,boolean)
     */
    public static boolean toStream(
	    OutputStream t_OutputStream,
	    XMLNode   t_Node,
	    boolean      t_Indent,
	    String       t_Charset)
    {
	if (t_Node != null) 
	{
	    try 
	    {
		OutputStreamWriter t_OutputStreamWriter;
		// Without a charset the stream is written as UTF-8 and the declaration carries no
		// encoding, which XML readers take as UTF-8. An unsupported name throws
		// UnsupportedEncodingException, which is an IOException, so false is returned.
		if (t_Charset != null && !t_Charset.equals("")) 
		{
		    t_OutputStreamWriter = 
			new OutputStreamWriter(t_OutputStream, t_Charset);
		} else 
		{
		    t_OutputStreamWriter = 
			new OutputStreamWriter(t_OutputStream, "UTF-8");
		}
		
		t_OutputStreamWriter.write(getXMLDeclaration(t_Indent, t_Charset));
		
		if (t_Indent) 
		{
		    toStringIndentation(t_OutputStreamWriter, t_Node, 0);
		} else 
		{
		    toStringNoIndentation(t_OutputStreamWriter, t_Node);
		}
		
		// OutputStreamWriter buffers, so flushing pushes everything into the caller's stream. The
		// writer is not closed, so the stream stays open for the caller.
		t_OutputStreamWriter.flush();
	    } catch (IOException e) 
	    {
		return false;
	    }
	    
	    return true;
	} else 
	{
	    return false;
	}
    }
    
    /**
     * Same as {@link #toStream(OutputStream,XMLNode,boolean,String) 
     * toStream(OutputStream,XMLNode,boolean,String)} with <code>t_Charset</code>
     * set null; that means using UTF-8 encoding. 
     * 
     * @see #toString(XMLNode,boolean) toString(XMLNode,boolean)
     */
    public static void toStream(
	    OutputStream t_OutputStream,
	    XMLNode   t_Node, 
	    boolean      t_Indent)
    {
	toStream(t_OutputStream, t_Node, t_Indent, null);
    }
    
    /**
     * Same as {@link #toStream(OutputStream,XMLNode,boolean,String) 
     * toStream(OutputStream,XMLNode,boolean,String)} without indentation. 
     * 
     * @see #toString(XMLNode,String) toString(XMLNode,String)
     */
    public static void toStream(
	    OutputStream t_OutputStream,
	    XMLNode   t_Node, 
	    String       t_Charset)
    {
	toStream(t_OutputStream, t_Node, false, t_Charset);
    }
    
    /**
     * Same as {@link #toStream(OutputStream,XMLNode,String)} with <code
     * >t_Charset</code> set null; that means using UTF-8
     * encoding; and no indentation. 
     * 
     * @see #toStream(OutputStream,XMLNode,String)
     *      toStream(OutputStream,XMLNode,String)
     * @see #toString(XMLNode,boolean) toString(XMLNode,boolean)
     */
    public static void toStream(
	    OutputStream t_OutputStream,
	    XMLNode   t_Node)
    {
	toStream(t_OutputStream, t_Node, false, null);
    }
    
    /** 
     * @see #getBytes(XMLNode) getBytes(XMLNode)
     */
    public static byte[] getBytes(
	    XMLNode t_Node, 
	    boolean    t_Indent,
	    String     t_Charset)  
    {
	if (t_Node == null) 
	{
	    return null;
	}
	
	ByteArrayOutputStream t_ByteArrayOutputStream;
	t_ByteArrayOutputStream = new ByteArrayOutputStream(); 
    
	// The result of toStream is not checked. With an unsupported charset the writer constructor
	// fails before anything is written, and an empty array is returned.
	toStream(t_ByteArrayOutputStream, t_Node, t_Indent, t_Charset);
    
	return t_ByteArrayOutputStream.toByteArray();
    }
    
    /** 
     * Creates a byte array from a node tree, with or without indentation,
     * using UTF-8 encoding.
     * 
     * @return node tree as byte array
     * @see #getBytes(XMLNode, boolean, String)
     */
    public static byte[] getBytes(XMLNode t_Node, boolean t_Indent) 
    {
	return getBytes(t_Node, t_Indent, null);
    }
    
    /**
     * @see #getBytes(XMLNode)
     */
    public static byte[] getBytes(XMLNode t_Node, String t_Charset) 
    {
	return getBytes(t_Node, false, t_Charset);
    }
    
    /**
     * Equivalent to <code>getBytes(t_Node, false, null)</code>
     * <p>
     * The resulting byte array is UTF-8 encoded.
     * 
     * @return node tree as byte array
     * @see #getBytes(XMLNode, boolean, String)
     * @see #toString(XMLNode)
     */
    public static byte[] getBytes(XMLNode t_Node) 
    {
	return getBytes(t_Node, false, null);
    }
}

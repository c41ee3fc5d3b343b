/*
 * Encodes XMLNode trees into a compact binary format and decodes them back, using varint integers,
 * a per-message string cache, nibble packing of numeric strings, and an init handshake that
 * negotiates version, encoding, compression and encryption. Writing runs in two passes: writeNode
 * puts the message into a buffer and gives every cacheable string an id, then readWrite re-reads
 * that buffer, drops the ids of strings that occur once and sets the final message type. Reading
 * goes through read, readInit, readNode and readString, filling readCache as ids arrive. Caches
 * and the id counter are cleared after each write and each read, while the init flags and
 * negotiated settings persist until reset().
 */
package se.jaldenex.xml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

/*
 * the communication format is as follows:
 * every message starts with its message type
 *
 * MESSAGE_WITH_SIZE      , (size bytes, last one has bit 128 set) (message)
 * MESSAGE_INIT           , (byte size) (attributes) (message)
 * MESSAGE_INIT_ENCRYPTED , (byte size) (encrypted attributes) (message)
 * MESSAGE_PLAIN          , (node)
 * MESSAGE_COMPRESSED     , (compressed node)
 * MESSAGE_ENCRYPTED      , (encrypted node)
 */

public class CompressedXML {

    /* binary stream message types */
    private static final int MESSAGE_WITH_SIZE   = 0;
    /**
     * Each type travels as the first integer of a message through writeInteger, except
     * MESSAGE_WITH_SIZE, which writeWithSize emits as a raw byte; all six values are below 64, so
     * both forms are the same single byte and read() can parse either with readInteger.
     */
    private static final int MESSAGE_INIT        = 1;
    private static final int MESSAGE_INIT_ENCRYPTED = 2;
    private static final int MESSAGE_PLAIN       = 3;
    private static final int MESSAGE_COMPRESSED  = 4;
    private static final int MESSAGE_ENCRYPTED   = 5;

    /* String encoding (MUST FOLLOW JAVA NAMING)*/
    private static final String ENCODING_UTF_8      = "UTF-8";
    /**
     * These names are handed directly to String.getBytes and the String constructor, so each must
     * be a charset name the Java runtime accepts, or compressString returns null and
     * decompressString returns an empty string.
     */
    private static final String ENCODING_ISO_8859_1 = "ISO-8859-1";
    private static final String ENCODING_UTF_16     = "UTF-16";
    private static final String ENCODING_UTF_16BE   = "UTF-16BE";
    private static final String ENCODING_UTF_16LE   = "UTF-16LE";
    private static final String ENCODING_US_ASCII   = "US-ASCII";
    private static final String ENCODING_DEFAULT    = ENCODING_UTF_8;
    /**
     * readInit walks this array front to back and takes the first entry the peer also lists under
     * supported_encoding, so reordering it changes which encoding is negotiated; writeInit
     * advertises every entry.
     */
    private static final String[] ENCODING_SUPPORTED = {
    /* preferable order of supported encodings */
        ENCODING_UTF_8,
        ENCODING_ISO_8859_1,
        ENCODING_UTF_16,
        ENCODING_UTF_16BE,
        ENCODING_UTF_16LE,
        ENCODING_US_ASCII
    };

    /* String compression types */
    private static final String COMPRESSION_NONE    = "NONE";
    private static final String COMPRESSION_DEFAULT = COMPRESSION_NONE;
    /**
     * NONE is the only method readCompressedMessage and readWriteCompressedMessage accept; any
     * other stored or announced value makes them throw IOException.
     */
    private static final String[] COMPRESSION_SUPPORTED = {
    /* preferable order of compression methods */
        COMPRESSION_NONE
    };

    /* String encryption types */
    private static final String ENCRYPTION_BIT_SWAP = "BIT_SWAP";
    private static final String ENCRYPTION_DEFAULT = ENCRYPTION_BIT_SWAP;
    /**
     * BIT_SWAP is the only method the encrypted read and write paths accept, handled by wrapping
     * the stream in EncryptInputStream or EncryptOutputStream with argument 0.
     */
    private static final String[] ENCRYPTION_SUPPORTED = {
    /* preferable order of encryption methods */
        ENCRYPTION_BIT_SWAP
    };

    /* min and max supported versions */
    private static final int VERSION_MIN = 1;
    /**
     * reset() starts each instance at VERSION_MIN, and readInit caps the peer's max_version at
     * VERSION_MAX when this side has not sent its own init yet.
     */
    private static final int VERSION_MAX = 2;

    /* compression info in init message */
    private static final String ATTRIBUTE_NAME_VERSION               = "version";
    /**
     * Sent as UTF-8 name/value pairs in the init block; the supported_* names repeat once per
     * offered value, which is why attributes maps each name to a list.
     */
    private static final String ATTRIBUTE_NAME_MAX_VERSION           = "max_version";
    private static final String ATTRIBUTE_NAME_ENCODING              = "encoding";
    private static final String ATTRIBUTE_NAME_SUPPORTED_ENCODING    = "supported_encoding";
    private static final String ATTRIBUTE_NAME_COMPRESSION           = "compression";
    private static final String ATTRIBUTE_NAME_SUPPORTED_COMPRESSION = "supported_compression";
    private static final String ATTRIBUTE_NAME_ENCRYPTION            = "encryption";
    private static final String ATTRIBUTE_NAME_SUPPORTED_ENCRYPTION  = "supported_encryption";

    /* number compression info */
    private static final String NUMBER_COMPRESSION_STRING =
            "0123456789 .:+-";
    /**
     * The 15 characters take indices 0 to 14, so each fits a 4-bit nibble and the nibble value 15
     * stays free to mark the unused half of the last byte.
     */
    private static final char[] NUMBER_COMPRESSION_CHARS =
            NUMBER_COMPRESSION_STRING.toCharArray();

    /* result from read functions */
    private class BooleanResult {
        /**
         * Out parameter that readInteger fills with bit 64 of the first byte, the cache flag.
         */
        private boolean value;
    }

    /* cache settings */
    private final HashMap<String,Integer> writeCache;
    /**
     * readCache maps ids met in an incoming stream to their decoded text, while writeCache maps
     * each string seen by writeString to the id it got in the first write pass.
     */
    private final HashMap<Integer,String> readCache;
    /**
     * Holds only ids of strings written more than once in the first pass: false until readWrite
     * re-emits the text with its id, then true so later copies shrink to the id alone; an absent
     * id means the string occurred once.
     */
    private final HashMap<Integer,Boolean> occurences;
    /**
     * Multi-valued store of the init attributes being parsed; filled and emptied within readInit
     * and also emptied by clear().
     */
    private final HashMap<String, ArrayList<String>> attributes;


    /* compression settings */
    private boolean useCompression;
    /**
     * Fixed at construction; readWrite checks useEncryption first, so when both are true the
     * output is MESSAGE_ENCRYPTED and compression is not applied.
     */
    private boolean useEncryption;

    /* supported versions */
    private int  version;
    /* default String encoding */
    private String encoding;
    /* default String compression */
    private String compression;
    /* default String encryption */
    private String encryption;

    /**
     * writeIsInitialized means an init went out, so write() skips writeInit and readInit adopts
     * the peer's settings as sent; readIsInitialized means a peer init arrived, so writeInit omits
     * max_version and the supported lists. Both survive clear() and drop only in reset().
     */
    private boolean writeIsInitialized;
    private boolean readIsInitialized;
    /**
     * Next cache id to hand out; getNextId post-increments it and clear() puts it back to 0, so
     * ids restart for every message.
     */
    private int id;

    /**
     * The caches are created once and only emptied later; reset() then sets the flags and default
     * settings, so a new instance begins unnegotiated.
     */
    public CompressedXML(boolean use_compression, boolean use_encryption){
        this.useCompression = use_compression;
        this.useEncryption = use_encryption;
        this.writeCache = new HashMap<String, Integer>();
        this.readCache = new HashMap<Integer,String>();
        this.occurences = new HashMap<Integer, Boolean>();
        this.attributes = new HashMap<String, ArrayList<String>>();
        this.reset();
    }

    /**
     * Returns the current value and then advances, so the first cached string of a message gets id
     * 0.
     */
    private int getNextId(){
        int nextId = this.id;
        this.id++;
        return nextId;
    }

    /**
     * Counts the bytes writeInteger would need for the next id: 6 bits in the first byte, then 7
     * per extra byte. For id 100 the first step gives size 2 and id 1, so 2 bytes; for 8192 it
     * gives size 2 and id 128, then the loop adds one for 3 bytes.
     */
    private int getNextIdSize(){
        /* calculate size of nextId */
        int id = this.id;
        int size = 1;
        if(id >= 64){
            size++;
            id /= 64;
        }
        while(id >= 128){
            size++;
            id /= 128;
        }
        return size;
    }

    /****************************************** Write ******************************************/

    /** Removes currently saved ids from the Cache **/
    private void clear() {
        // Called at the end of every write and read, so string ids only hold within a single
        // message; init flags and negotiated settings stay, which only reset() restores.
        this.writeCache.clear();
        this.readCache.clear();
        this.occurences.clear();
        this.attributes.clear();
        this.id = 0;
    }

    /**
     * Returns the instance to its initial, unnegotiated state, so the next write sends a full init
     * with max_version and the supported lists again.
     */
    public void reset() {
        this.clear();
        this.writeIsInitialized = false;
        this.readIsInitialized = false;
        /* set to client defaults */
        this.version = VERSION_MIN;
        this.encoding = ENCODING_DEFAULT;
        this.compression = COMPRESSION_DEFAULT;
        this.encryption = ENCRYPTION_DEFAULT;
    }

    private void writeByte(OutputStream out, byte b) throws IOException {
        out.write(b);
    }

    private void writeBytes(OutputStream out, byte[] bytes) throws IOException {
        out.write(bytes);
    }

    private void flushBytes(OutputStream out) throws IOException{
        out.flush();
    }


    /**
     * Little-endian varint: the first byte holds bits 0-5 of the value, bit 64 as cache flag c and
     * bit 128 when more bytes follow; each further byte holds 7 bits plus continuation bit 128.
     * For 100 with c true: 100 & 63 = 36, 36 | 64 | 128 = 228, then 100 / 64 = 1 gives a final
     * byte 1. Callers pass non-negative values: sizes, counts, ids and message types.
     */
    private void writeInteger(OutputStream out, int integer, boolean c) throws IOException {
        /*
         * variable sized integer
         * b[0..0]  more size = if further bytes follows
         * b[1..1]  cached bit = c
         * b[2..7]            = unsigned integer[0..5]
         * b[8..8]  more size = if further bytes follows
         * b[9..15]           = unsigned integer[6..12]
         * ...
         */

        int i = integer;
        byte b = (byte) (i & 63); /* 6 bit integer val*/

        // Dividing by 64 drops the 6 bits already stored; a nonzero remainder means a continuation
        // byte is needed.
        i = i/64;
        /* set cached bit */
        if(c)
            b |= 64;
        /* set byte more */
        if(i != 0)
            b |= 128;

        this.writeByte(out, b);

        // Each pass stores the next 7 bits and sets 128 only if bits remain, so the last byte
        // always has 128 clear, which is how readInteger knows to stop.
        while(i != 0){
            b = (byte) (i & 127); /* 7 bit integer val*/
            i = i / 128;

            if(i != 0)
                b |= 128;

            this.writeByte(out, b);
        }
    }

    /**
     * Produces the byte form writeString sends. Null and empty strings both become an empty array,
     * which decompressString turns back into an empty string, so null does not round-trip. Strings
     * made only of NUMBER_COMPRESSION chars are packed two per byte after method nibble 1; others
     * get method byte 0 and the encoded bytes. Returns null if the encoding name is rejected.
     */
    private byte[] compressString(String str, String encoding) {
        /* char compression
         *
         * Rules:
         *  - Number compression if only NUMBER_COMPRESSION chars detected,
         *    each char is stored as its 4bit index in NUMBER_COMPRESSION_STRING
         *  - The low 4bits of the first byte hold the compression method
         *  - With an even number of chars the high 4bits of the last byte are set to 'F'
         *  - Otherwise the String is stored as encoded bytes after the method byte 0
         */

        /* no char in string */
        if(str == null || str.length() == 0){
            /* null set defined */
            return new byte[0];
        }
        /* is string number compressable? */
        char[] chars = str.toCharArray();
        // Scans every character; a single one outside NUMBER_COMPRESSION_STRING forces the plain
        // encoded form.
        boolean number_compressable = true;
        for(int i = 0; i < chars.length; i++){
            if(NUMBER_COMPRESSION_STRING.indexOf((int) chars[i]) == -1){
                number_compressable = false;
                break;
            }
        }
        // n characters need n/2 + 1 bytes because the first character shares byte 0 with the
        // method nibble. Tracing "12.5" with indices 1, 2, 11, 5: byte 0 = 1 | 1*16 = 0x11, byte 1
        // = 2 then |= 11*16 = 0xB2, byte 2 = 5, then the even-length filler gives 0xF5, so the
        // result is 11 B2 F5.
        if(number_compressable){
            /* number compression */
            byte[] compressed_number = new byte[((chars.length / 2) + 1)];
            /* number compression method */
            compressed_number[0] = 1;
            for(int i = 0; i < chars.length; i++){
                int index = NUMBER_COMPRESSION_STRING.indexOf((int)chars[i]);
                // An even i ORs its index into the high nibble so the low nibble already there
                // survives; an odd i assigns the low nibble of a byte before the following even i
                // ORs its high nibble into that same byte, so this order must stay.
                if(i % 2 == 0){
                    /* first */
                    compressed_number[((i + 1) / 2)] |= (byte) ((index & 15) * 16);
                }else{
                    /* last */
                    compressed_number[((i + 1) / 2)] = (byte) (index & 15);
                }
            }
            // With an even count the last byte has only its low nibble used, so its high nibble
            // becomes 15, which no character index takes; an odd count fills the last byte
            // exactly.
            if(chars.length % 2 == 0){
                /* add filler */
                compressed_number[compressed_number.length - 1] |= 240;
            }
            return compressed_number;
        }else{
            /* standard String compression */
            byte[] bytes = null;
            try {
                // Plain form: method byte 0 followed by the string's bytes in the given charset,
                // so "ab" in UTF-8 becomes 00 61 62.
                bytes = str.getBytes(encoding);

                byte[] compressed_str = new byte[bytes.length + 1];
                /* standard compression method */
                compressed_str[0] = 0;
                for(int i = 0; i < bytes.length; i++){
                    compressed_str[i+1] = bytes[i];
                }
                return compressed_str;
            }catch (UnsupportedEncodingException e) {
            }
        }
        // Reached only when getBytes rejects the encoding name.
        return null;
    }



    /**
     * Looks up the id this message already gave the exact string, or -1 if it has none yet.
     */
    private int writeGetCachedId(String decompressed_str){
        Integer id = this.writeCache.get(decompressed_str);
        if(id != null)
            return id;
        return -1;
    }

    /**
     * For a new string (id -1) takes the next id and records it in writeCache; for a repeat it
     * registers the id in occurences with false, which later tells readWrite that this string
     * needs its text once and its id afterwards. A string seen once never enters occurences.
     */
    private int writeUpdateCache(int id, String decompressed_str){
        if(id == -1){
            int new_id = this.getNextId();
            this.writeCache.put(decompressed_str, new Integer(new_id));
            return new_id;
        }else{
            Integer i = new Integer(id);
            if(!this.occurences.containsKey(i)){
                /* set occurences to false, value has been written once */
                this.occurences.put(i, new Boolean(false));
            }
            return id;
        }
    }

    /**
     * First-pass string writer. With caching allowed, a repeated string goes out as its id alone
     * with the cache flag, while a new string whose packed form is at least as long as the next id
     * gets an id followed by size and bytes; shorter new strings and all uncached strings go out
     * as size and bytes without the flag.
     */
    private void writeString(OutputStream out, String s, boolean allow_cache,
            String encoding) throws IOException {

        boolean write_string = true;
        byte[] compressed_string = this.compressString(s, encoding);

        if(allow_cache){
            // Since getNextIdSize never shrinks within a message, a string once judged too short
            // never enters writeCache and each of its repeats stays inline.
            int id = writeGetCachedId(s);
            /* write id if already been written or
             * larger byte array than getNextIdSize() */
            if(id != -1 || compressed_string.length >= this.getNextIdSize()){
                if(id != -1)
                    write_string = false;
                /* write cache id */
                this.writeInteger(out, this.writeUpdateCache(id, s), true);
            }
        }
        if(write_string){
            /* write string */
            this.writeInteger(out, compressed_string.length, false);
            this.writeBytes(out, compressed_string);
        }
    }

    /**
     * Writes a node depth first: name, attribute count, each name/value pair, child count, then
     * either every child recursively or, with no children, the value. readNode and readWriteNode
     * walk the same order, so any change here has to be made in all three.
     */
    private void writeNode(OutputStream out, XMLNode node, String encoding) throws IOException {

        this.writeString(out, node.getName(), true, encoding);

        /* number of attributes */
        int num_attr = node.getNumberOfAttributes();
        this.writeInteger(out, num_attr, false);
        for(int i = 0; i < num_attr; i++){
            this.writeString(out, node.getAttributeName(i), true, encoding);
            this.writeString(out, node.getAttributeValue(i), true, encoding);
        }

        /* number of children */
        int num_children = node.getNumberOfChildren();
        this.writeInteger(out, num_children, false);
        // A node with children has no value written, so a value set on it does not reach the
        // reader.
        if(num_children != 0){
            /* all children */
            for(int i = 0; i < num_children; i++){
                this.writeNode(out, node.getChild(i), encoding);
            }
        }else{
            /* no children, write value */
            this.writeString(out, node.getValue(), true, encoding);
        }
    }

    /**
     * Builds the init message: type MESSAGE_INIT, the byte length of the attribute block, then the
     * block. The block goes to a separate buffer first because its length must precede it. All
     * strings use UTF-8 and allow_cache false, so they never take ids or touch the caches.
     */
    private void writeInit(OutputStream out) throws IOException {
        /* MESSAGE_INIT */
        this.writeInteger(out, MESSAGE_INIT, false);

        /* data as bytes */
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        /* write all names and attributes */
        int num_init_attributes = 4;
        /* write all supported settings */
        if(!this.readIsInitialized){
            // Before any peer init has been read, the block also advertises max_version plus one
            // pair per supported value: with the current arrays 4 + 1 + 6 + 1 + 1 = 13 pairs
            // instead of 4.
            num_init_attributes++;
            num_init_attributes += ENCODING_SUPPORTED.length;
            num_init_attributes += COMPRESSION_SUPPORTED.length;
            num_init_attributes += ENCRYPTION_SUPPORTED.length;
        }
        this.writeInteger(bos, num_init_attributes, false);

        /* current settings */
        this.writeString(bos, ATTRIBUTE_NAME_VERSION, false, ENCODING_UTF_8);
        // The version goes out as decimal text, which the number packing in compressString turns
        // into the single byte 0x11 for "1".
        this.writeString(bos, Integer.toString(this.version), false, ENCODING_UTF_8);

        this.writeString(bos, ATTRIBUTE_NAME_ENCODING, false, ENCODING_UTF_8);
        this.writeString(bos, this.encoding, false, ENCODING_UTF_8);

        this.writeString(bos, ATTRIBUTE_NAME_COMPRESSION, false, ENCODING_UTF_8);
        this.writeString(bos, this.compression, false, ENCODING_UTF_8);

        this.writeString(bos, ATTRIBUTE_NAME_ENCRYPTION, false, ENCODING_UTF_8);
        this.writeString(bos, this.encryption, false, ENCODING_UTF_8);

        if(!this.readIsInitialized){
            this.writeString(bos, ATTRIBUTE_NAME_MAX_VERSION, false, ENCODING_UTF_8);
            this.writeString(bos, Integer.toString(VERSION_MAX), false, ENCODING_UTF_8);

            for(int i = 0; i < ENCODING_SUPPORTED.length; i++){
                this.writeString(bos, ATTRIBUTE_NAME_SUPPORTED_ENCODING, false, ENCODING_UTF_8);
                this.writeString(bos, ENCODING_SUPPORTED[i], false, ENCODING_UTF_8);
            }
            for(int i = 0; i < COMPRESSION_SUPPORTED.length; i++){
                this.writeString(bos, ATTRIBUTE_NAME_SUPPORTED_COMPRESSION, false, ENCODING_UTF_8);
                this.writeString(bos, COMPRESSION_SUPPORTED[i], false, ENCODING_UTF_8);
            }
            for(int i = 0; i < ENCRYPTION_SUPPORTED.length; i++){
                this.writeString(bos, ATTRIBUTE_NAME_SUPPORTED_ENCRYPTION, false, ENCODING_UTF_8);
                this.writeString(bos, ENCRYPTION_SUPPORTED[i], false, ENCODING_UTF_8);
            }
        }
        /* write data size */
        byte[] binary = bos.toByteArray();
        // The size counts the encoded bytes of the block; readInit skips it and readWriteInit
        // copies it unchanged.
        this.writeInteger(out, binary.length, false);

        /* write data */
        ByteArrayInputStream bis = new ByteArrayInputStream(binary);
        int b;
        // Copies the buffered block into out right after its size.
        while((b = bis.read()) != -1){
            out.write(b);
        }

        // Set here, so only the first write after construction or reset() carries an init.
        this.writeIsInitialized = true;
    }

    /**
     * Copies one integer from the first-pass buffer to the output; with boolean_ref the cache flag
     * is carried over and also returned through it, otherwise the copy has the flag clear. Returns
     * the value so callers can use counts.
     */
    private int readWriteInteger(InputStream in, OutputStream out, BooleanResult boolean_ref) throws IOException {
        int i = 0;
        if(boolean_ref != null){
            i = this.readInteger(in, boolean_ref);
            this.writeInteger(out, i, boolean_ref.value);
        }else{
            i = this.readInteger(in, null);
            this.writeInteger(out, i, false);
        }
        return i;
    }

    /**
     * Decides how a cached id is re-emitted: 0 when occurences lacks the id (string written once),
     * 2 the first time a repeated string is met, flipping its entry to true, and 1 for every later
     * meeting. For a name used three times with id 0 the calls return 2, 1, 1.
     */
    private int readWriteOccurences(int id){
        Boolean b = this.occurences.get(new Integer(id));
        if(b == null)
            return 0;

        if(b)
            return 1;

        /* set occurences to true, value has been written at least twice */
        this.occurences.put(new Integer(id), new Boolean(true));

        return 2;
    }

    /**
     * Second-pass string copier driven by readWriteOccurences. A string written once arrives as
     * id, size and bytes and leaves as size and bytes only, since no later reference needs the id;
     * a repeated string leaves as id, size and bytes the first time and as the id alone
     * afterwards, matching what readString expects.
     */
    private void readWriteString(InputStream in, OutputStream out) throws IOException {
        BooleanResult boolean_result = new BooleanResult();
        int size = this.readInteger(in, boolean_result);
        boolean read_string = true;

        // In the first-pass buffer the flag is set only on cache ids, so size holds an id here,
        // not a length.
        if(boolean_result.value){
            /* string has been cached and has generated an ID */
            int i = this.readWriteOccurences(size);
            if(i != 0){
                this.writeInteger(out, size, true);
                if(i == 1)
                    read_string = false;
            }
            // A dropped id (case 0) or a first kept id (case 2) was followed in the buffer by the
            // real size, read now; an id-only reference (case 1) has no size or bytes behind it.
            if(read_string){
                /* try to read the size of the string */
                size = this.readInteger(in, null);
            }
        }

        if(read_string){
            this.writeInteger(out, size, false);
            /* read data bytes */
            byte[] bytes = new byte[size];
            // Reads exactly size bytes, a length produced by this instance's own first pass.
            this.readBytes(in, bytes);
            /* write data bytes */
            this.writeBytes(out, bytes);
        }
    }

    /**
     * Mirrors writeNode's layout, copying strings through readWriteString and counts through
     * readWriteInteger, and uses the copied counts to know how many strings and children follow.
     */
    private void readWriteNode(InputStream in, OutputStream out) throws IOException {
        /* string */
        this.readWriteString(in, out);

        /* number of attributes */
        int num_attr = this.readWriteInteger(in, out, null);
        for(int i = 0; i < num_attr; i++){
            this.readWriteString(in, out);
            this.readWriteString(in, out);
        }

        /* number of children */
        int num_children = this.readWriteInteger(in, out, null);
        if(num_children != 0){
            for(int i = 0; i < num_children; i++){
                /* new child node */
                this.readWriteNode(in, out);
            }
        }else{
            /* no children, read value */
            this.readWriteString(in, out);
        }
    }

    private void readWritePlainMessage(InputStream in, OutputStream out) throws IOException {
        this.readWriteNode(in, out);
    }

    /**
     * Uses the instance's stored compression setting; with NONE the node is copied as in the plain
     * case.
     */
    private void readWriteCompressedMessage(InputStream in, OutputStream out) throws IOException {

        if(COMPRESSION_NONE.equals(this.compression)){
                /* no compression */
                this.readWriteNode(in, out);
                return;
        }
        throw new IOException("Unknown compression method " + this.compression);
    }

    /**
     * Only the node bytes pass through EncryptOutputStream; readWrite has already written the
     * MESSAGE_ENCRYPTED type integer to out before this call.
     */
    private void readWriteEncryptedMessage(InputStream in, OutputStream out) throws IOException {
        if(ENCRYPTION_BIT_SWAP.equals(this.encryption)){
            /* bit swap encryption */
            this.readWriteNode(in, new EncryptOutputStream(out, 0));
            return;
        }
        throw new IOException("Unknown encryption method " + this.encryption);
    }

    /**
     * Re-emits the init as MESSAGE_INIT_ENCRYPTED when encryption is on, which tells readInit to
     * wrap its input. The byte size is copied unchanged, then the attribute count and pairs go
     * through result_out.
     */
    private void readWriteInit(InputStream in, OutputStream out) throws IOException {
        if(this.useEncryption)
            this.writeInteger(out, MESSAGE_INIT_ENCRYPTED, false);
        else
            this.writeInteger(out, MESSAGE_INIT, false);

        /* byte size */
        this.readWriteInteger(in, out, null);

        /* number of attributes */
        OutputStream result_out = out;
        // The size stays outside the wrapper because readInit reads it from the raw stream before
        // wrapping.
        if(this.useEncryption)
            result_out = new EncryptOutputStream(out, 0);
        int num_attr = this.readWriteInteger(in, result_out, null);
        for(int i = 0; i < num_attr; i++){
            this.readWriteString(in, result_out);
            this.readWriteString(in, result_out);
        }
    }

    /**
     * Second pass over the buffer write() built: copies an optional init, reads the inner type
     * that write() always sets to MESSAGE_PLAIN, and replaces it with ENCRYPTED, COMPRESSED or
     * PLAIN by the constructor flags before copying the node.
     */
    private void readWrite(InputStream in, OutputStream out) throws IOException {
        /* read message type */
        int message_type = this.readInteger(in, null);

        /* init ? */
        if(message_type == MESSAGE_INIT){
            // After the init block the buffer holds the body's message type, read here so the
            // checks below see it.
            this.readWriteInit(in, out);
            message_type = this.readInteger(in, null);
        }

        // Encryption is checked first and returns early, so compression is never applied when both
        // flags are set.
        if (this.useEncryption) {
            this.writeInteger(out, MESSAGE_ENCRYPTED, false);
            this.readWriteEncryptedMessage(in, out);
            /* finished */
            return;
        }

        /* MESSAGE_COMPRESSED and MESSAGE_PLAIN are the only available types */
        if (this.useCompression) {
            this.writeInteger(out, MESSAGE_COMPRESSED, false);
            /* compressed message */
            this.readWriteCompressedMessage(in, out);
        } else {
            this.writeInteger(out, MESSAGE_PLAIN, false);
            /* no compression */
            this.readWritePlainMessage(in, out);
        }

    }

    /**
     * Encodes msg into a buffer in the first pass, then lets readWrite rewrite that buffer into
     * out, so caching can use counts from the whole message. The init is prepended only until
     * writeIsInitialized turns true. clear() at the end drops all ids, so the next message starts
     * numbering at 0 and cannot refer to strings of this one.
     */
    public void write(OutputStream out, XMLNode msg) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        if(!this.writeIsInitialized){
            /* init message */
            this.writeInit(bos);
        }

        /* plain message encoding */
        this.writeInteger(bos, CompressedXML.MESSAGE_PLAIN, false);
        // The node uses the negotiated encoding, while the init before it is always UTF-8.
        this.writeNode(bos, msg, this.encoding);

        ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());
        this.readWrite(bis, out);

        this.flushBytes(out);

        this.clear();
    }

    /**
     * Convenience form that collects the output of write(out, msg) in memory.
     */
    public byte[] write(XMLNode msg) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        this.write(bos, msg);
        return bos.toByteArray();
    }

    /**
     * Frames one message for stream transport: the raw byte MESSAGE_WITH_SIZE, the byte length of
     * write(msg) in 7-bit groups, then the message. Unlike writeInteger, these size groups mark
     * the last byte with bit 128 instead of the ones before it. For 300 bytes the header is 00 2C
     * 82: 300 & 127 = 44, 300 / 128 = 2, then 128 | 2.
     */
    public void writeWithSize(OutputStream out, XMLNode msg) throws IOException {
        byte[] byte_array = this.write(msg);
        int size = byte_array.length;

        /* write type */
        this.writeByte(out, (byte) MESSAGE_WITH_SIZE);

        // Lowest group first; the loop leaves the top group of at most 7 bits for the marked final
        // byte.
        while(size >= 128){
            this.writeByte(out, (byte)(size & 127));
            size /= 128;
        }
        /* write size */
        this.writeByte(out, (byte) (128 | (size & 127)));

        /* write byte array */
        this.writeBytes(out, byte_array);

        this.flushBytes(out);
    }

    /**
     * Convenience form returning the framed message as a byte array.
     */
    public byte[] writeWithSize(XMLNode msg) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        this.writeWithSize(bos, msg);
        return bos.toByteArray();
    }


    /****************************************** Read ******************************************/

    private byte readByte(InputStream in) throws IOException {
        // Converts the end-of-stream result -1 into an IOException, so every caller gets a real
        // byte or an exception.
        int b = in.read();
        if(b == -1){
            throw new IOException("InputStream has been closed");
        }
        return (byte) b;
    }

    /**
     * Loops because InputStream.read may return fewer bytes than asked; stops with IOException at
     * end of stream.
     */
    private void readBytes(InputStream in, byte[] bytes) throws IOException {
        int remaining = bytes.length;
        int off = 0;
        while(remaining != 0){
            int read = in.read(bytes, off, remaining);
            if(read == -1){
                throw new IOException("InputStream has been closed");
            }
            off += read;
            remaining -= read;
        }
    }

    /**
     * Reads a length taken from the incoming stream. The buffers start at no more than 8192 bytes
     * and grow only as data arrives, so a large declared size does not allocate that much before
     * the bytes exist; a negative size is rejected.
     */
    private byte[] readBytes(InputStream in, int size) throws IOException {
        if(size < 0){
            throw new IOException("Invalid string size " + size);
        }
        /* grow with the data actually received */
        ByteArrayOutputStream bos = new ByteArrayOutputStream(Math.min(size, 8192));
        byte[] buffer = new byte[Math.min(size, 8192)];
        int remaining = size;
        while(remaining != 0){
            int read = in.read(buffer, 0, Math.min(remaining, buffer.length));
            if(read == -1){
                throw new IOException("InputStream has been closed");
            }
            bos.write(buffer, 0, read);
            remaining -= read;
        }
        return bos.toByteArray();
    }

    /**
     * Inverse of writeInteger: the first byte gives 6 bits and the cache flag, each continuation
     * byte 7 more bits at factors 64, 8192 and so on. Bytes 228 01 decode to 36 + 1*64 = 100 with
     * the flag set. A given boolean_ref is cleared first and then set from bit 64.
     */
    private int readInteger(InputStream in, BooleanResult boolean_ref) throws IOException {
        if(boolean_ref != null)
            boolean_ref.value = false;

        /*
         * variable sized integer
         * b[0..0]  more size = if further bytes follows
         * b[1..1]  cached bit
         * b[2..7]            = unsigned integer[0..5]
         * b[8..8]  more size = if further bytes follows
         * b[9..15]           = unsigned integer[6..12]
         * ...
         */

        /* first byte */
        byte b = this.readByte(in);
        // b is a signed byte, yet masking with 63, 64 or 128 tests the same bits as its unsigned
        // value, since & keeps only the low bits of the sign-extended int.
        int integer = b & 63; /* 6 bit int value, 0b111111 = 63*/
        if(boolean_ref != null)
            boolean_ref.value = ((b & 64) != 0);
        int factor = 64;
        /* add the following bytes */
        while((b & 128) != 0){
            b = this.readByte(in);
            // OR acts as addition here because each group lands on bits not yet used.
            integer |= ((b & 127) * factor); /* last 7 bit int value, 0b1111111 = 127*/
            factor *= 128;
        }
        return integer;
    }


    /**
     * Inverse of compressString, dispatching on the low nibble of the first byte. An empty array
     * gives an empty string, method 0 decodes the rest with the charset, and method 1 unpacks
     * nibbles; any other method, or a rejected charset, also yields an empty string.
     */
    private String decompressString(byte[] bytes, String encoding){
        if(bytes == null || bytes.length == 0)
            return "";
        /*
         * decompress first byte
         *
         *  0000 -  standard String Compression
         *  0001 -  number Compression See compressString
         */
        int compression = (bytes[0] & 15);

        switch(compression){
            case 0: /* string - no compression  */

                /* standard String compression */
                try {
                    return new String(bytes, 1, bytes.length - 1, encoding);
                } catch (UnsupportedEncodingException e) {

                }
                break;
            // Number form: the character count is twice the byte count minus one, or minus two
            // when the last high nibble is the 15 filler. For 11 B2 F5 that is 3*2-2 = 4, and
            // reading the high nibble of byte 0, low of byte 1, high of byte 1 and low of byte 2
            // gives indices 1, 2, 11, 5, that is "12.5".
            case 1: /* number compression */
                char[] chars = null;

                /* check if last byte is filler */
                int last_char = ((bytes[bytes.length - 1] & 240) / 16);
                /* filler char? */
                if(last_char == 15){
                    /* empty filler */
                    chars = new char[(bytes.length * 2) - 2];
                }else{
                    chars = new char[(bytes.length * 2) - 1];
                }

                for(int i = 0; i < chars.length; i++){
                    if(i % 2 == 0){
                        /* first */
                        chars[i] = NUMBER_COMPRESSION_CHARS[(bytes[((i + 1) / 2)] & 240) / 16];
                    }else{
                        /* last */
                        chars[i] = NUMBER_COMPRESSION_CHARS[(bytes[((i + 1) / 2)] & 15)];
                    }
                }
                return new String(chars);
        }

        return "";
    }

    /**
     * Returns null when the id has not been read in this message yet.
     */
    private String readGetCachedValue(int id){
        return this.readCache.get(new Integer(id));
    }

    /**
     * Ignores id -1, which readString uses for strings sent without the cache flag; an id already
     * present keeps its first text.
     */
    private void readAddToCache(int id, String str){
        if(id == -1){
            /* not cached */
            return;
        }
        Integer integer = new Integer(id);

        if(!this.readCache.containsKey(integer)){
            this.readCache.put(integer, str);
        }
    }


    /**
     * A flagged integer is a cache id: if readCache knows it, its text is returned with nothing
     * more to read; otherwise a size and bytes follow and are stored under that id. An unflagged
     * integer is directly the size of the bytes that follow.
     */
    private String readString(InputStream in, String encoding) throws IOException {
        String result = null;
        BooleanResult boolean_ref = new BooleanResult();
        int id = -1;
        byte[] bytes;
        boolean read_string = true;

        /* String encoding */
        int read_string_size = this.readInteger(in, boolean_ref);

        /* cached bit set? */
        if(boolean_ref.value){
            id = read_string_size;
            /* cached string ? */
            result = this.readGetCachedValue(id);
            if(result != null)
                read_string = false;
            else
                /* read the size of the string */
                read_string_size = this.readInteger(in, null);
        }

        if(read_string){

            /* read the string bytes */
            bytes = this.readBytes(in, read_string_size);

            /* decompress String */
            result = this.decompressString(bytes, encoding);

            /* add String to cache */
            this.readAddToCache(id, result);
        }
        return result;
    }

    /**
     * Rebuilds a node in writeNode's order; the value is read only for nodes with no children, and
     * each attribute name is read before its value because Java evaluates arguments left to right.
     */
    private XMLNode readNode(InputStream in, String encoding) throws IOException {
        XMLNode node = new XMLNode(this.readString(in, encoding));

        /* number of attributes */
        int num_attr = this.readInteger(in, null);
        for(int i = 0; i < num_attr; i++){
            node.addAttribute(this.readString(in, encoding), this.readString(in, encoding));
        }

        /* number of children */
        int num_children = this.readInteger(in, null);
        if(num_children != 0){
            for(int i = 0; i < num_children; i++){
                node.addChild(this.readNode(in, encoding));
            }
        }else{
            node.setValue(this.readString(in, encoding));
        }
        return node;
    }

    /**
     * Appends rather than replaces, so repeated names such as supported_encoding keep every value
     * in arrival order.
     */
    private void addAttribute(String name, String value){
        ArrayList<String> l = this.attributes.get(name);
        if(l == null){
            l = new ArrayList<String>();
            this.attributes.put(name, l);
        }
        l.add(value);
    }

    /**
     * Returns null for an unknown name or an index out of range.
     */
    private String getAttribute(String name, int index){
        ArrayList<String> l = this.attributes.get(name);
        if(l != null && index >= 0 && index < l.size()){
            return l.get(index);
        }
        return null;
    }

    /**
     * Exact match via equals; false when the name was never sent.
     */
    private boolean containsAttribute(String name, String value){
        ArrayList<String> l = this.attributes.get(name);
        if(l != null){
            return l.indexOf(value) != -1;
        }
        return false;
    }

    /**
     * Parses an init after its type has been read. The leading size is skipped, and for
     * MESSAGE_INIT_ENCRYPTED the attributes are read through EncryptInputStream. The peer's
     * current version, encoding, compression and encryption come back through list in that order
     * for read() to decode this message. Stored settings are adopted as sent if this side already
     * sent an init, or else negotiated from the peer's max_version and supported lists.
     */
    private void readInit(int message_type, InputStream in, ArrayList<Object> list) throws IOException {

        InputStream result_in = null;

        /* skip byte size */
        this.readInteger(in, null);

        /* encrypted init message? */
        if(message_type == MESSAGE_INIT_ENCRYPTED)
            result_in = new EncryptInputStream(in, 0);
        else
            result_in = in;

        /* read number of attributes */
        int num_attr = this.readInteger(result_in, null);
        // Names and values are always decoded as UTF-8, matching writeInit, whatever encoding is
        // negotiated.
        for(int i = 0; i < num_attr; i++){
            this.addAttribute(this.readString(result_in, ENCODING_UTF_8), this.readString(result_in, ENCODING_UTF_8));
        }

        // The version attribute must be present as a decimal: getAttribute returns null otherwise
        // and Integer.parseInt then throws NumberFormatException, as it does for max_version in
        // the branch below.
        this.readIsInitialized = true;

        /* parse version */
        int init_version = Integer.parseInt(this.getAttribute(ATTRIBUTE_NAME_VERSION, 0));
        /* parse encoding */
        String init_encoding = this.getAttribute(ATTRIBUTE_NAME_ENCODING, 0);
        /* parse compression */
        String init_compression = this.getAttribute(ATTRIBUTE_NAME_COMPRESSION, 0);
        /* parse encryption */
        String init_encryption = this.getAttribute(ATTRIBUTE_NAME_ENCRYPTION, 0);

        /* has been initialized? */
        if(this.writeIsInitialized){
            /* no changes */
            this.version = init_version;
            this.encoding = init_encoding;
            this.compression = init_compression;
            this.encryption = init_encryption;
        }else{
            /* automatic detection */
            /* across supported versions */
            this.version = Math.min(VERSION_MAX, Integer.parseInt(this.getAttribute(ATTRIBUTE_NAME_MAX_VERSION, 0)));

            /* across supported encoding */
            String encoding = null;
            // Keeps the first entry of this side's own preference order that the peer offers, so a
            // peer listing UTF-16 before UTF-8 still gets UTF-8; if nothing matches, the current
            // encoding stays.
            for(int i = 0; i < ENCODING_SUPPORTED.length; i++){
                if(encoding == null && this.containsAttribute(ATTRIBUTE_NAME_SUPPORTED_ENCODING, ENCODING_SUPPORTED[i])){
                    encoding = ENCODING_SUPPORTED[i];
                }
            }
            /* match ? */
            if(encoding != null)
                this.encoding = encoding;

            /* across supported compression */
            String compression = null;
            for(int i = 0; i < COMPRESSION_SUPPORTED.length; i++){
                if(compression == null && this.containsAttribute(ATTRIBUTE_NAME_SUPPORTED_COMPRESSION, COMPRESSION_SUPPORTED[i])){
                    compression = COMPRESSION_SUPPORTED[i];
                }
            }
            /* match ? */
            if(compression != null)
                this.compression = compression;

            /* across supported encryption */
            String encryption = null;
            // Same first-match rule for encryption; with a one-entry array only BIT_SWAP can be
            // chosen.
            for(int i = 0; i < ENCRYPTION_SUPPORTED.length; i++){
                if(encryption == null && this.containsAttribute(ATTRIBUTE_NAME_SUPPORTED_ENCRYPTION, ENCRYPTION_SUPPORTED[i])){
                    encryption = ENCRYPTION_SUPPORTED[i];
                }
            }
            /* match ? */
            if(encryption != null)
                this.encryption = encryption;
        }

        // Emptied so a later init does not mix its values with these.
        this.attributes.clear();

        /* add to result */
        list.add(new Integer(init_version));
        list.add(init_encoding);
        list.add(init_compression);
        list.add(init_encryption);
    }

    private XMLNode readPlainMessage(InputStream in, String encoding) throws IOException {
        return this.readNode(in, encoding);
    }

    /**
     * The compression name here comes from this message's init if it had one, else from the stored
     * settings.
     */
    private XMLNode readCompressedMessage(InputStream in, String encoding, String compression) throws IOException {
        if(COMPRESSION_NONE.equals(compression)){
            /* no compression */
            return this.readNode(in, encoding);
        }
        throw new IOException("Unknown compression method " + compression);
    }

    /**
     * Only the node body is read through EncryptInputStream; the type integer before it was read
     * raw.
     */
    private XMLNode readEncryptedMessage(InputStream in, String encoding, String encryption) throws IOException {

        if(ENCRYPTION_BIT_SWAP.equals(encryption)){
            /* bit swap encryption */
            return this.readNode(new EncryptInputStream(in, 0), encoding);
        }
        throw new IOException("Unknown encryption method " + encryption);
    }

    /**
     * Reads one message. An optional size header is consumed first, then an optional init whose
     * announced settings decode this message, then the body by type. MESSAGE_PLAIN,
     * MESSAGE_COMPRESSED and MESSAGE_ENCRYPTED produce a node; any other type returns null. Caches
     * are cleared afterwards, so ids never carry between messages.
     */
    public XMLNode read(InputStream in) throws IOException {
        XMLNode result = null;

        int message_type = this.readInteger(in, null);
        /* size ? */
        if(message_type == MESSAGE_WITH_SIZE){
            // Header bytes are gathered with addToSize in the layout getSize parses: the type byte
            // first, then size bytes up to the one with bit 128.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            CompressedXML.addToSize((byte) message_type, bos);

            /* add all size bytes */
            while(!CompressedXML.addToSize(this.readByte(in), bos));

            /* read message type */
            message_type = this.readInteger(in, null);
        }

        /* local (negotiated) meta data used for reading and writing method calls */
        int version = this.version;
        // Local copies let an init in this message change how this body is decoded while the
        // stored fields follow readInit's own rules.
        String encoding = this.encoding;
        String compression = this.compression;
        String encryption =  this.encryption;

        /* init ? */
        if(message_type == MESSAGE_INIT || message_type == MESSAGE_INIT_ENCRYPTED){
            ArrayList<Object> list = new ArrayList<Object>(4);

            this.readInit(message_type, in, list);

            version = ((Integer)list.get(0)).intValue();
            encoding = (String)list.get(1);
            compression = (String)list.get(2);
            encryption = (String)list.get(3);

            /* read messsage type */
            message_type = this.readInteger(in, null);
        }

        /* save global settings */
        int old_version = this.version;
        // The stored version is swapped for this message's one during the body read and restored
        // after it.
        this.version = version;

        /* read message by its type, unknown types give no result */
        if(message_type == MESSAGE_PLAIN)
            result = this.readPlainMessage(in, encoding);
        else if(message_type == MESSAGE_COMPRESSED)
            result = this.readCompressedMessage(in, encoding, compression);
        else if(message_type == MESSAGE_ENCRYPTED)
            result = this.readEncryptedMessage(in, encoding, encryption);

        this.version = old_version;

        /* clear id cache */
        this.clear();
        return result;
    }

    public XMLNode read(byte[] bytes) throws IOException {
        return this.read(new ByteArrayInputStream(bytes));
    }

    /**
     * Appends b and returns true when its bit 128 is set, which in writeWithSize's header marks
     * the final size byte; read() loops until it gets true.
     */
    public static boolean addToSize(byte b, ByteArrayOutputStream out){
        boolean more = (b & 128) != 0;
        out.write((int) b);
        return more;
    }

    /**
     * Decodes a header collected by addToSize: byte 0 is skipped as the message type and later
     * bytes add 7 bits each, lowest first. Returns -1 unless only the last byte has bit 128 set,
     * so a lone type byte or a header still waiting for its last byte is rejected. 00 2C 82 gives
     * 44 + 2*128 = 300.
     */
    public static int getSize(ByteArrayOutputStream out) {
        byte[] bytes = out.toByteArray();
        int size = 0;
        int prod = 1;
        for(int i = 0; i < bytes.length; i++){
            /* first byte is the message type */
            if(i != 0 && size >= 0){
                // Accumulation stops once size has gone negative through int overflow, while the
                // marker checks still run for each byte.
                size += (bytes[i] & 127) * prod;
                prod *= 128;
            }
            if(i + 1 == bytes.length){
                if((bytes[i] & 128) == 0)
                    /* failure, last size byte must be marked */
                    return -1;
            }else if((bytes[i] & 128) != 0){
                /* failure */
                return -1;
            }
        }
        /* valid size */
        return size;
    }



    /**
     * Prints each byte as two uppercase hex digits and a space, high nibble first, so 0xB2 prints
     * as "B2 "; a null array prints "NULL ". The stream is flushed either way.
     */
    public static void printBytes(PrintStream pstream, byte[] bytes){
        if(bytes != null){
            for(int i = 0; i < bytes.length; i++){
                /* first half */
                int byte_part = (bytes[i] & 240) / 16;
                if(byte_part < 10){
                    pstream.print(byte_part);
                }else{
                    pstream.print((char)('A' + (byte_part - 10)));
                }
                /* last half */
                byte_part = (bytes[i] & 15);
                if(byte_part < 10){
                    pstream.print(byte_part);
                }else{
                    pstream.print((char)('A' + (byte_part - 10)));
                }
                pstream.print(' ');
            }
        }else{
            pstream.print("NULL ");
        }
        pstream.flush();
    }

}

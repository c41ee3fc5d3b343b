package se.jaldenex.general;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;

/**
 *
 * Java implementation of Base64 (String with strange chars to byte stream)
 *
 *
 */
public class Base64 {

    /** Gives the character for a number 0 to 63 */
    private static final char[] dataChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

    /** Padding character */
    private static final char fillChar = '=';

    /** The lowest character covered by dataIndices */
    private static final int minIndex = '+';

    /** Gives the number 0 to 63 given the character minus minIndex (-1 for padding, -2 for invalid) */
    private static final int[] dataIndices = {
        62,         -2,     -2,       -2,  63,  // + , , , - , . , /
        52, 53, 54, 55, 56, 57, 58, 59, 60, 61, // 0 , ... , 9
        -2, -2, -2, -1, -2,                     // : , ; , < , = , >
        -2, -2,  0,  1,  2,  3,  4,  5,  6,  7, // ? , @ , A , B , C , D , E , F , G , H
         8,  9, 10, 11, 12, 13, 14, 15, 16, 17, // I , J , K , L , M , N , O , P , Q , R
        18, 19, 20, 21, 22, 23, 24, 25,         // S , T , U , V , W , X , Y , Z
        -2, -2, -2, -2, -2, -2,                 // [ , \ , ] , ^ , _ , `
        26, 27, 28, 29, 30, 31, 32, 33, 34, 35, // a , b , c , d , e , f , g , h , i , j
        36, 37, 38, 39, 40, 41, 42, 43, 44, 45, // k , l , m , n , o , p , q , r , s , t
        46, 47, 48, 49, 50, 51                  // u , v , w , x , y , z
    };

    /** A pre-calculated <code>int</code> variable (length of dataIndices). */
    private static final int dataIndicesLength = dataIndices.length;

    /**
     * Encodes a byte array into Base64 format. No blanks or line breaks
     * are inserted.
     * 
     * @param data
     *            A byte array containing binary data.
     * @return A string containing Base64 characters.
     */
    public static String encode(byte[] data)
    {
        // Is there input?
        if (data == null)
            return null;

        // Use local variables for fast access
        int  length = data.length;
        // Every started group of three bytes becomes four characters, padding included: 5 bytes
        // give ((5 + 2) / 3) * 4 = 8 characters.
        StringWriter stringWriter = new StringWriter( ( ( length + 2 ) / 3 ) * 4 );

        // Encode all of the input
        for ( int i = 0; i < length; ++i )
        {
            // Get the first of up to three bytes of data to encode
            int curVal = data[i]; // Or with 0xff for unsigned

            // Add the map value for the first six bits
            int mapIndex = ( curVal >>  2 ) & dataChars.length - 1;
            // Bytes are read signed. Minus binds tighter than &, so this is & 63, and the mask
            // drops the sign-extended bits, so negative bytes still index 0 to 63.
            stringWriter.write( dataChars[mapIndex] );

            // Add the map value for the last two bits and four bits of next value.
            mapIndex = ( curVal << 4 ) & 48;
            // The counter is advanced inside the body, so each pass consumes up to three bytes and
            // the loop's own ++i starts the next group.
            if ( ++i < length )
            {
                curVal = data[i]; // Or with 0xff for unsigned
                mapIndex |= ( curVal >>  4 ) & 15;
            }
            // With no second byte the low four bits stay zero: the single byte 0x4D encodes as
            // "TQ==".
            stringWriter.write( dataChars[mapIndex] );

            // Add next value of two bits and six bits from final value
            if ( i < length )
            {
                mapIndex = ( curVal <<  2 ) & 60;
                if ( ++i < length )
                {
                    curVal = data[i]; // Or with 0xff for unsigned
                    mapIndex |= ( curVal >>  6 ) & 3;
                }
                stringWriter.write( dataChars[mapIndex] );

                // Add the map value for final six bits
                if ( i < length )
                {
                    stringWriter.write( dataChars[curVal & 63] );
                }
                else
                {
                    // Two bytes left give three characters and one pad.
                    stringWriter.write( fillChar );
                }
            }
            else
            {
                // One byte left gives two characters and two pads, so the output length is always
                // a multiple of four.
                stringWriter.write( fillChar );
                stringWriter.write( fillChar );
            }
        }
        String encoded = stringWriter.toString();
        return encoded;
    }

    /**
     * Encodes everything left in a stream into Base64 format.
     * 
     * @param in
     *            The stream to read until its end.
     * @return A string containing Base64 characters.
     */
    public static String encode( InputStream in ) throws IOException
    {
        return encode( in.readAllBytes() );
    }

    /**
     * Encodes the next chunk of a stream into Base64 format. The chunk is maxBytes long unless the
     * stream ends first, so with maxBytes a multiple of three the chunks of one stream join into
     * one valid Base64 string.
     * 
     * @param in
     *            The stream to read from.
     * @param maxBytes
     *            The largest number of bytes to read.
     * @return A string containing Base64 characters, empty at the end of the stream.
     */
    public static String encode( InputStream in, int maxBytes ) throws IOException
    {
        return encode( in.readNBytes( maxBytes ) );
    }

    /**
     * Decodes a string from Base64 format.
     * 
     * @param encoded
     *            A Base64 String to decode.
     * @return A byte array containing the decoded data.
     */
    public static byte[] decode( String encoded )
    {
        // Is there input?
        if ( encoded == null )
        {
            // Null gives null, while an empty string gives an empty array.
            return null;
        }

        // Use local variables
        char[] base64Data = encoded.toCharArray();

        // Length of the input
        int len = base64Data.length;

        // Set up a byte array that is as large as this but will be trimmed down when done
        ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream( ( ( len + 3 ) / 4 ) * 3 );

        // Iterate through the string, four characters at a time, skipping invalid characters
        int i = 0;
        // Every inner loop stops at len, so i reaches len exactly and != is enough.
        while ( i != len )
        {
            int firstSix;
            do
            {
                // Look up the key of the next character
                int lookTo = base64Data[i] - minIndex;
                // Characters below '+' or above 'z' count as invalid (-2), like the gaps in the
                // table, and are skipped. '=' maps to -1 and ends decoding, so anything after the
                // first pad is ignored.
                firstSix = ( lookTo >= 0 && lookTo < dataIndicesLength ) ? dataIndices[lookTo] : -2;
            }
            while ( ++i < len && firstSix == -2 );

            // Padding, bad character or finished
            if ( firstSix < 0 || i == len )
            {
                // A lone valid character at the end holds only six bits and is dropped, as is a
                // trailing invalid character.
                break;
            }

            int secondSix;
            do
            {
                // Look up the key of the next character
                int lookTo = base64Data[i] - minIndex;
                secondSix = ( lookTo >= 0 && lookTo < dataIndicesLength ) ? dataIndices[lookTo] : -2;
            }
            while ( ++i < len && secondSix == -2 );

            // -2 here means the input ended on skipped characters. Both this and padding keep the
            // bytes already written.
            if ( secondSix < 0 )
            {
                break;
            }

            // First octet: six bits and two bits
            byteOutputStream.write( ( ( firstSix << 2 ) & 252 ) | ( ( secondSix >> 4 ) & 3 ) );
            // Two characters give one byte and three give two, so unpadded input decodes too: "TQ"
            // gives 0x4D.
            if ( i == len )
            {
                // Finished
                break;
            }

            int thirdSix;
            do
            {
                // Look up the key of the next character
                int lookTo = base64Data[i] - minIndex;
                thirdSix = ( lookTo >= 0 && lookTo < dataIndicesLength ) ? dataIndices[lookTo] : -2;
            }
            while ( ++i < len && thirdSix == -2 );

            if ( thirdSix < 0 )
            {
                break;
            }

            // Second octet: four bits and four bits
            byteOutputStream.write( ( ( secondSix << 4 ) & 240 ) | ( ( thirdSix >> 2 ) & 15 ) );
            if ( i == len )
            {
                // Finished
                break;
            }

            int fourthSix;
            do
            {
                // Look up the key of the next character
                int lookTo = base64Data[i] - minIndex;
                fourthSix = ( lookTo >= 0 && lookTo < dataIndicesLength ) ? dataIndices[lookTo] : -2;
            }
            while ( ++i < len && fourthSix == -2 );

            if ( fourthSix < 0 )
            {
                break;
            }

            // Third octet: two bits and six bits
            byteOutputStream.write( ( ( thirdSix << 6 ) & 192 ) | ( fourthSix & 63 ) );
        }

        // Return an array as big as we needed
        byte[] byteArray = byteOutputStream.toByteArray();
        // Stopping early is not reported; the result is whatever was decoded before the stop.
        return byteArray;
    }
}

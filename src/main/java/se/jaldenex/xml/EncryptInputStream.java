/*
 * Filters an input stream so that, with BIT_SWAP, each byte read has its two four-bit halves
 * exchanged; other methods pass bytes unchanged.
 */
package se.jaldenex.xml;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class EncryptInputStream extends FilterInputStream 
{
	public static final int		BIT_SWAP			=0;
	private final int 			method;
	
	public EncryptInputStream(InputStream parent, int method)
	{
		super(parent);
		this.method =method;
	}

	@Override
	public int read() throws IOException 
	{
		switch(this.method)
		{
			case BIT_SWAP:
			{
				int data =super.read();
				if (data ==-1)
				{
					return -1;
				}
				// Example: 0x3A reads as 0xA3; the result stays within 0 to 255.
				return (data &(0x0F)) <<4 | (data &(0xF0)) >>4;
			}
			
			default:
			{
				return super.read();
			}
		}
	}

	@Override
	public int read(byte[] bytes, int off, int len) throws IOException 
	{
		switch(this.method)
		{
			case BIT_SWAP:
			{
				// Only the c bytes actually filled from off are swapped; -1 at end of stream
				// passes through.
				int c =super.read(bytes, off, len);
				if (c !=-1)
				{
					for (int i=0;i<c;i++)
					{
						bytes[off+i] =(byte)((bytes[off+i] &(0x0F)) <<4 | (bytes[off+i] &(0xF0)) >>4);
					}
				}
				return c;
			}
			
			default:
			{
				return super.read(bytes, off, len);
			}
		}
	}
}

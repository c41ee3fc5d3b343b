/*
 * Filters an output stream so that, with BIT_SWAP, each byte written has its two four-bit halves
 * exchanged, which EncryptInputStream's BIT_SWAP reverses.
 */
package se.jaldenex.xml;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class EncryptOutputStream extends FilterOutputStream 
{
	public static final int		BIT_SWAP			=0;
	private final int 			method;

	public EncryptOutputStream(OutputStream parent, int method)
	{
		super(parent);
		this.method =method;
	}

	@Override
	public void write(int value) throws IOException 
	{
		switch(this.method)
		{
			case BIT_SWAP:
			{
				// An array byte 0xFF arrives here as -1 through sign extension and is written as
				// is; its swap is also 0xFF.
				if (value !=-1)
				{
					super.write((byte)((value & (0x0F)) <<4 | (value & (0xF0)) >>>4));
				}
				else
				{
					super.write(value);
				}
				break;
			}
			
			default:
			{
				super.write(value);
				break;
			}
		}
	}
	
	@Override
	public void write(byte[] bytes, int off, int len) throws IOException
	{
		// Routes every byte through write(int) so the swap applies to each one.
		for (int i=0; i<len; i++)
		{
			this.write(bytes[off+i]);
		}
	}

	@Override
	public void write(byte[] bytes) throws IOException 
	{
		for (int i=0; i<bytes.length; i++)
		{
			this.write(bytes[i]);
		}
	}
}

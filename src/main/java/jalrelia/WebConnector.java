/*
 * Wraps one HTTP POST exchange with a fixed host and reads a length-prefixed reply from it. open
 * sends form-encoded data to the host plus resource and optional suffix, requires status 200 and
 * keeps the response stream; readByte, readString and readImage then consume it through one shared
 * buffer. open must come before any read, and close releases the output, the input and the
 * connection, so a new open can reuse the object.
 */
package jalrelia;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

public class WebConnector
{

	private String host;
	private ContentConnection connection;

	private InputStream input;
	private OutputStream output;
	/**
	 * Shared by every read and only ever grown, so bytes past the length of the current read are
	 * left over from earlier reads.
	 */
	private byte[] buffer;

	public WebConnector(final String hostAddress)
	{
		host = hostAddress;
	}

	public void open(final String url, final String data,
		final String urlSuffix) throws IOException
	{
		sendRequest(url, data, urlSuffix);
	}

	/**
	 * Each resource is closed with its failure ignored and its field nulled, so close can be
	 * called repeatedly or after a failed open.
	 */
	public void close()
	{
		if (output != null)
		{
			try
			{
				output.close();
			}
			catch (final Exception e)
			{
				//Do Nothing
			}

			output = null;
		}
		if (input != null)
		{
			try
			{
				input.close();
			}
			catch (final Exception e)
			{
				//Do Nothing
			}

			input = null;
		}
		if (connection != null)
		{
			try
			{
				connection.close();
			}
			catch (final Exception e)
			{
				//Do Nothing
			}

			connection = null;
		}

		try
		{
			Thread.sleep(100);
		}
		catch (final Exception e)
		{
			//Do Nothing
		}
	}

	public int readByte() throws IOException
	{
		if (input != null)
		{
			return input.read();
		}
		throw new IOException("ERRSCONN02 - An error occurred while " +
			"connecting to the server. Please try again later.");
	}

	public String readString() throws IOException
	{
		return readString(0);
	}

	/**
	 * minimumLength is the minimum expected length. A length byte of 44 with minimumLength 300
	 * gives 300, and minimumLength 0 uses the byte as read.
	 */
	public String readString(int minimumLength) throws IOException
	{

		int length = readByte();

		if (length < 0)
		{
			throw new IOException("ERRSREAD01 - An error occurred while " +
				"reading from the server. Please try again later.");
		}

		// The length byte only carries the low 8 bits; add 256 until it reaches the expected size
		while (minimumLength > length)
		{
			length += 256;
		}

		readFully(length);

		// The bytes are decoded with the platform default encoding.
		return new String(buffer, 0, length);
	}

	public Image readImage() throws IOException
	{

		readFully(3);

		// The three bytes are a big-endian length: 0x00 0x01 0x00 gives 256.
		final int length = ((buffer[0] & 0xFF) << 16) +
			((buffer[1] & 0xFF) << 8) + (buffer[2] & 0xFF);

		if (length == 0)
		{
			return null;
		}

		readFully(length);

		return Image.createImage(buffer, 0, length);
	}

	/**
	 * Grows to exactly the requested length and copies the old contents, which lets readFully grow
	 * the buffer between partial reads without losing data.
	 */
	private void ensureBufferCapacity(final int length)
	{
		if ((buffer == null) || (length > buffer.length))
		{
			final byte[] grown = new byte[length];
			if (buffer != null)
			{
				System.arraycopy(buffer, 0, grown, 0, buffer.length);
			}
			buffer = grown;
		}
	}

	/**
	 * For length 5000: at index 0 the capacity becomes 1024; at index 1024 it becomes 2048; at
	 * index 2048 it becomes 4096; from index 4096 on it is 5000. Each read is capped at the
	 * smaller of length and capacity, and end of stream before length bytes throws.
	 */
	private void readFully(final int length) throws IOException
	{
		int index = 0;
		while (index < length)
		{
			// Grow the buffer as data actually arrives rather than trusting the announced length up front
			ensureBufferCapacity(Math.min(length, Math.max(index * 2, 1024)));

			final int l = input.read(buffer, index, Math.min(length, buffer.length) - index);
			if (l < 0)
			{
				throw new IOException("ERRSREAD02 - An error occurred while" +
					" reading from the server. Please try again later.");
			}
			index += l;
		}
	}

	private void sendRequest(final String resource,
		final String data, final String urlSuffix) throws IOException
	{
		// Any earlier exchange is closed first, so the object holds at most one connection.
		if ((connection != null) || (input != null))
		{
			close();
		}

		String url = "http://" + host + resource;

		if (urlSuffix != null)
		{
			url += urlSuffix;
		}

		final HttpConnection localConnection =
			(HttpConnection)Connector.open(url);

		// data must be non-null; it is encoded with the platform default encoding.
		final byte[] dataArray = data.getBytes();

		// Stored before writing so that close can release the connection if the write or response
		// check fails.
		connection = localConnection;
		localConnection.setRequestMethod(HttpConnection.POST);

		localConnection.setRequestProperty("Content-Type",
			"application/x-www-form-urlencoded");

		OutputStream localOutputStream = null;
		try
		{
			localOutputStream = localConnection.openOutputStream();
			// Kept in the field only while writing, so a close during a failed write can reach it.
			output = localOutputStream;
			localOutputStream.write(dataArray);
			localOutputStream.flush();

			localOutputStream.close();
			output = null;
		}
		catch (final IOException e)
		{
			if (localOutputStream != null)
			{
				try
				{
					localOutputStream.close();
					output = null;
				}
				catch (final Exception e1)
				{
					//Do Nothing.
				}
			}
			throw e;
		}

		final int responseCode = localConnection.getResponseCode();
		if (responseCode != HttpConnection.HTTP_OK)
		{
			// The connection stays in the field after this throws, until close or the next open
			// releases it.
			throw new IOException("ERRSRESP01 - An error occurred while" +
				" connecting to the server. Please try again later.");
		}

		input = localConnection.openInputStream();
	}
}

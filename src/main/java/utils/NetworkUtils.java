package utils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

import pica.AccountForm;
import pica.Pica;
import pica.Settings;
import pica.TextItem;

public final class NetworkUtils
{

	public NetworkUtils()
	{
	}

	/**
	 * Builds "year/MM/dd HH:mm" from Calendar fields (1 year, 2 month, 5 day, 11 hour of day, 12
	 * minute); only the year is left unpadded, so hour 9 and minute 7 end as "09:07".
	 */
	public static String formatDate(Date date)
	{
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		StringBuffer stringbuffer = new StringBuffer();
		stringbuffer.append(Integer.toString(calendar.get(1)));
		stringbuffer.append("/");
		// Calendar months start at zero, so a field value of 2 is written as "03".
		appendPadded(stringbuffer, calendar.get(2) + 1, "/");
		appendPadded(stringbuffer, calendar.get(5), " ");
		appendPadded(stringbuffer, calendar.get(11), ":");
		appendPadded(stringbuffer, calendar.get(12), "");
		return stringbuffer.toString();
	}

	/**
	 * Reads fixed positions: the year from 0 to 4, the month from 4 to 6, the day from 6 to 8, the
	 * hour from 9 to 11, the minute from 12 to 14 and the second from 15 to 17; characters at 8,
	 * 11 and 14 are skipped whatever they are.
	 */
	public static Date parseDate(String text)
	{
		Calendar calendar = null;
		try {
			calendar = Calendar.getInstance();
			calendar.set(1, Integer.parseInt(text.substring(0, 4)));
			calendar.set(2, Integer.parseInt(text.substring(4, 6)) - 1);
			calendar.set(5, Integer.parseInt(text.substring(6, 8)));
			calendar.set(11, Integer.parseInt(text.substring(9, 11)));
			calendar.set(12, Integer.parseInt(text.substring(12, 14)));
			calendar.set(13, Integer.parseInt(text.substring(15, 17)));
			// getInstance starts at the current time, so milliseconds are cleared to stop them
			// leaking into the result.
			calendar.set(14, 0);
			return calendar.getTime();
		} catch(Exception exception) {
			// Null, short or non-numeric text ends here and yields the current time, not null, so
			// callers cannot tell a failed parse from the present moment.
			return new Date();
		}

	}

	/**
	 * Measures how many characters the number added and, if only one, inserts '0' before it: 7
	 * becomes "07" and 12 stays "12".
	 */
	private static void appendPadded(StringBuffer stringbuffer, int value, String suffix)
	{
		int start = stringbuffer.length();
		stringbuffer.append(Integer.toString(value));
		if(stringbuffer.length() - start == 1)
			stringbuffer.insert(stringbuffer.length() - 1, "0");
		stringbuffer.append(suffix);
	}

	/**
	 * Sends a GET when body is null, otherwise a text/xml POST, and returns the response text, or
	 * null for an empty body. writeUTF limits the encoded body to 65535 bytes.
	 */
	public static String sendRequest(String host, String path, String body, boolean useProxy) throws Exception
	{
		HttpConnection httpconnection = null;
		ByteArrayOutputStream bytearrayoutputstream = null;
		DataOutputStream dataoutputstream = null;
		DataOutputStream utfstream = null;
		DataInputStream datainputstream = null;
		String result = null;
		String url = null;
		// With the proxy the host is absent from the URL, so only the X-Online-Host header names
		// the real target.
		if(useProxy)
			url = (new StringBuffer()).append(AccountForm.serverUrl).append(path).toString();
		else
			url = (new StringBuffer()).append("http://").append(host).append(path).toString();

		try {
		// Mode 3 is Connector.READ_WRITE, and true asks for timeout exceptions.
		httpconnection = (HttpConnection)Connector.open(url, 3, true);
		httpconnection.setRequestMethod(body == null ? "GET" : "POST");
		httpconnection.setRequestProperty("X-Online-Host", host);
		if(body != null)
			httpconnection.setRequestProperty("Content-Type", "text/xml");
		httpconnection.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Configuration/CLDC-1.0");
		if(body != null)
		{
			bytearrayoutputstream = new ByteArrayOutputStream();
			utfstream = new DataOutputStream(bytearrayoutputstream);
			utfstream.writeUTF(body);
			byte data[] = bytearrayoutputstream.toByteArray();
			// writeUTF prefixes a two-byte length, which is not sent
			httpconnection.setRequestProperty("Content-Length", (new StringBuffer()).append("").append(data.length - 2).toString());
			dataoutputstream = ((OutputConnection)httpconnection).openDataOutputStream();
			dataoutputstream.write(data, 2, data.length - 2);
		}
			// This exception is caught by the generic catch below, so a non-200 reply gives the
			// caller null rather than an exception.
			if(httpconnection.getResponseCode() != 200)
				throw new Exception("invalid response");
			// getLength is -1 when the server sends no length, which selects the growing-buffer
			// branch.
			int length = (int)httpconnection.getLength();
			datainputstream = ((InputConnection)httpconnection).openDataInputStream();
			byte buffer[] = null;
			int count = 0;
			if(length > 0)
			{
				buffer = new byte[(int)httpconnection.getLength()];
				datainputstream.readFully(buffer);
			} else
			{
				// The buffer grows by 1024 as soon as it is full, so the next byte always has
				// room; a 2500-byte body moves the capacity from 1024 to 2048 to 3072 and leaves
				// count at 2500.
				int capacity = 1024;
				buffer = new byte[capacity];
				int read;
				while((read = datainputstream.read()) != -1)
				{
					buffer[count++] = (byte)read;
					if(count == capacity)
					{
						capacity += 1024;
						byte grown[] = new byte[capacity];
						System.arraycopy(buffer, 0, grown, 0, count);
						buffer = grown;
					}
				}
			}
			// Only the filled bytes are decoded: the declared length when known, else count.
			String text = new String(buffer, 0, length <= 0 ? count : length, "UTF-8");
			if(text.length() > 0)
				result = text;
		} catch(IOException ioexception) {
			// Only IOExceptions reach the caller; every other failure is printed and leaves result
			// null.
			ioexception.printStackTrace();
			throw ioexception;
		} catch(Exception exception) {
			exception.printStackTrace();
		} finally {
			// Each close has its own try, so a failing close does not stop the later ones.
			if(bytearrayoutputstream != null)
				try
				{
					bytearrayoutputstream.close();
				}
			catch(Exception ignored)
			{
			}
			if(utfstream != null)
				try
				{
					utfstream.close();
				}
			catch(Exception ignored)
			{
			}
			if(datainputstream != null)
				try
				{
					datainputstream.close();
				}
			catch(Exception ignored)
			{
			}
			if(dataoutputstream != null)
				try
				{
					dataoutputstream.close();
				}
			catch(Exception ignored)
			{
			}
			if(httpconnection != null)
				try
				{
					httpconnection.close();
				}
			catch(Exception ignored)
			{
			}
		}
		return result;
	}

	public static byte[] fetchBytes(String url) throws Exception
	{
		HttpConnection httpconnection = null;
		DataInputStream datainputstream = null;
		byte result[] = null;
		try {
			if(Pica.loginScreen.stateGroup.isSelected(0))
			{
				String path = url.substring(url.indexOf("/", 7) + 1, url.length());
				httpconnection = (HttpConnection)Connector.open((new StringBuffer()).append(AccountForm.serverUrl).append("/").append(path).toString());
			} else
			{
				httpconnection = (HttpConnection)Connector.open(url);
			}
			httpconnection.setRequestProperty("X-Online-Host", url.substring(7, url.indexOf("/", 7)));
			httpconnection.setRequestProperty("Pica-Auth", (new StringBuffer()).append(Pica.savedTitle).append("/").append(AccountForm.secondaryToken).toString());
			httpconnection.setRequestProperty("Pica-Clientver", AccountForm.clientVersion);
			// The length comes from Content-Length, or from Pica-Resplen when that is zero or
			// absent; if reading a header throws, the bytes of "400" are returned instead of a
			// body.
			int contentLength = 0;
			// "400" and "401" are returned in place of the body on header errors and low memory
			try {
				contentLength = httpconnection.getHeaderFieldInt("Content-Length", 0);
				if(contentLength == 0)
					contentLength = httpconnection.getHeaderFieldInt("Pica-Resplen", 0);
			} catch(Exception exception) {
				return "400".getBytes();
			} 
			// Needs 20000 bytes of free memory beyond the body: a 50000-byte body needs more than
			// 70000 free, or the bytes of "401" come back. An unknown length of 0 checks only the
			// 20000 margin.
			if(contentLength + 20000L > Runtime.getRuntime().freeMemory())
				return "401".getBytes();
			if(httpconnection.getResponseCode() != 200)
				throw new Exception("invalid response");
			datainputstream = ((InputConnection)httpconnection).openDataInputStream();
			byte data[] = null;
			// readFully fills exactly contentLength bytes; a stream that ends early throws, and
			// the catch below turns that into null.
			if(contentLength > 0)
			{
				data = new byte[contentLength];
				datainputstream.readFully(data);
			} else
			{
				int count = 0;
				int capacity = 1024;
				data = new byte[capacity];
				int read;
				while((read = datainputstream.read()) != -1)
				{
					data[count++] = (byte)read;
					if(count == capacity)
					{
						capacity += 1024;
						byte grown[] = new byte[capacity];
						System.arraycopy(data, 0, grown, 0, count);
						data = grown;
						// A collection is requested after each growth so the replaced array can be
						// reclaimed before the next one is needed.
						System.gc();
					}
				}
			}
			result = data;
		} catch(Exception exception) {
			// Only the non-200 case escapes as an exception; every other failure returns null.
			String message = exception.getMessage();
			if("invalid response".equals(message))
				throw new Exception("invalid response");
		} finally {
			if(datainputstream != null)
				try
				{
					datainputstream.close();
				}
			catch(Exception ignored)
			{
			}
			if(httpconnection != null)
				try
				{
					httpconnection.close();
				}
			catch(Exception ignored)
			{
			}
		}
		return result;
	}

	/**
	 * Splits on separator and drops empty pieces, so "a,,b," with ',' gives {"a", "b"}; null or
	 * empty text gives an empty array.
	 */
	public static String[] splitString(String text, char separator)
	{
		if(text == null || text.length() == 0)
			return new String[0];
		Vector vector = new Vector();
		StringBuffer stringbuffer = new StringBuffer();
		int length = text.length();
		for(int i = 0; i < length; i++)
		{
			char ch = text.charAt(i);
			if(ch == separator)
			{
				String part = stringbuffer.toString();
				if(part.length() > 0)
					vector.addElement(part);
				stringbuffer.setLength(0);
			} else
			{
				stringbuffer.append(ch);
			}
		}

		// Text after the last separator is not followed by one, so it is added here.
		if(stringbuffer.length() > 0)
		{
			String last = stringbuffer.toString();
			if(last.length() > 0)
				vector.addElement(last);
			stringbuffer.setLength(0);
		}
		String parts[] = new String[vector.size()];
		for(int j = 0; j < parts.length; j++)
			parts[j] = (String)vector.elementAt(j);

		return parts;
	}

	/**
	 * Replaces the five XML special characters with entity references and copies all others, so
	 * "a<b" becomes "a&lt;b"; null text throws.
	 */
	public static String escapeXml(String text)
	{
		StringBuffer stringbuffer = new StringBuffer();
		for(int i = 0; i < text.length(); i++)
			switch(text.charAt(i))
			{
			default:
				stringbuffer.append(text.charAt(i));
				break;

			case 38: // '&'
				stringbuffer.append("&amp;");
				break;

			case 39: // '\''
				stringbuffer.append("&apos;");
				break;

			case 34: // '"'
				stringbuffer.append("&quot;");
				break;

			case 60: // '<'
				stringbuffer.append("&lt;");
				break;

			case 62: // '>'
				stringbuffer.append("&gt;");
				break;
			}

		if(stringbuffer.length() > 0)
			return stringbuffer.toString();
		else
			return "";
	}

	/**
	 * Posts the bytes as binary, through the proxy when option 0 of the login state group is
	 * selected, and lets the browser read the response. On any exception the view is cleared and
	 * shows a single text item from Pica.strings[210].
	 */
	public static void sendAndProcess(String host, String path, ByteArrayOutputStream bytearrayoutputstream)
	{
		DataInputStream datainputstream = null;
		Pica.contentView.showError = true;
		Pica.statusBar.show(Pica.contentView);
		try {
			byte data[] = bytearrayoutputstream.toByteArray();
			datainputstream = openResponseStream(host, path, data, true, Pica.loginScreen.stateGroup.isSelected(0));
			Pica.contentView.clearItems();
			Pica.browser.load(datainputstream);
		} catch(Exception exception) {
			Pica.contentView.clearItems();
			Pica.contentView.showError = false;
			Pica.contentView.addItem(new TextItem(Pica.strings[210], null, null, (byte)1));
			Pica.contentView.refresh();
			Pica.statusBar.show(Pica.contentView);
		} finally {
			if(datainputstream != null)
				try
				{
					datainputstream.close();
				}
			catch(Exception ignored)
			{
			}
			// responseConnection was left open by openResponseStream for the stream just read;
			// closing it and resetting it to null here ends the exchange.
			if(responseConnection != null)
				try
				{
					responseConnection.close();
				}
			catch(Exception ignored)
			{
			}
			responseConnection = null;
		}
	}

	/**
	 * Opens a request and returns the response stream on 200, null on most failures, throws on 404
	 * or I/O errors. Binary bodies go as application/octet-stream with either login or session
	 * headers; text bodies go as text/xml without their writeUTF prefix.
	 */
	private static DataInputStream openResponseStream(String host, String path, byte body[], boolean binary, boolean useProxy) throws Exception
	{
		HttpConnection httpconnection = null;
		DataOutputStream dataoutputstream = null;
		String url = null;
		if(useProxy)
			url = (new StringBuffer()).append(AccountForm.serverUrl).append(path).toString();
		else
			url = (new StringBuffer()).append("http://").append(host).append(path).toString();

		try {
		httpconnection = (HttpConnection)Connector.open(url, 3, true);
		httpconnection.setRequestMethod(body == null ? "GET" : "POST");
		httpconnection.setRequestProperty("X-Online-Host", host);
		if(body != null)
			if(binary)
				httpconnection.setRequestProperty("Content-Type", "application/octet-stream");
			else
				httpconnection.setRequestProperty("Content-Type", "text/xml");
		if(Pica.hostName != null)
			httpconnection.setRequestProperty("User-Agent", Pica.hostName);
		else
			httpconnection.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Configuration/CLDC-1.0");
		if(binary)
		{
			// Until a session exists, each binary request carries the login headers;
			// ZWP_IM_OPERATOR is sent only for a non-empty sessionId.
			if(Pica.browser.needsLogin)
			{
				if(Pica.sessionId != null && Pica.sessionId.length() > 0)
					httpconnection.setRequestProperty("ZWP_IM_OPERATOR", Pica.sessionId);
				httpconnection.setRequestProperty("Pica-Auth", (new StringBuffer()).append(Pica.savedTitle).append("/").append(AccountForm.secondaryToken).toString());
				httpconnection.setRequestProperty("ZWP_IM_ID", (new StringBuffer()).append(Settings.userId).append("/").append(Settings.userKey).toString());
				httpconnection.setRequestProperty("ZWP_IM_VERSION", AccountForm.clientVersion);
			} else
			{
				httpconnection.setRequestProperty("Pica-Session", Pica.browser.session);
			}
		} else if(body != null)
			httpconnection.setRequestProperty("Content-Length", (new StringBuffer()).append("").append(body.length).toString());
		if(body != null)
		{
			dataoutputstream = ((OutputConnection)httpconnection).openDataOutputStream();
			if(binary)
				dataoutputstream.write(body);
			else
				// skips the two-byte writeUTF length prefix
				dataoutputstream.write(body, 2, body.length - 2);
		}

			if(httpconnection.getResponseCode() == 200)
			{
				responseLength = httpconnection.getHeaderFieldInt("Content-Length", 0);
				if(responseLength == 0)
					responseLength = httpconnection.getHeaderFieldInt("Pica-Resplen", 0);
				// cacheable is set from loaded before loaded is updated below, so it reflects the
				// Cache-Control of the previous binary response, not this one.
				Pica.browser.cacheable = !Pica.contentView.loaded;
				if(binary)
				{
					if(httpconnection.getHeaderField("Cache-Control") != null && httpconnection.getHeaderField("Cache-Control").startsWith("no-cache"))
						Pica.contentView.loaded = true;
					else
						Pica.contentView.loaded = false;
				}
				// needsLogin is cleared only when the reply carries a "pica-session" header;
				// otherwise the next binary request sends the login headers again.
				if(binary && Pica.browser.needsLogin)
				{
					Pica.browser.session = httpconnection.getHeaderField("pica-session");
					if(Pica.browser.session != null)
						Pica.browser.needsLogin = false;
				}
				DataInputStream stream = ((InputConnection)httpconnection).openDataInputStream();
				// the connection stays open for the stream; sendAndProcess reads the stream and closes both
				responseConnection = httpconnection;
				// Nulling the local keeps the finally block from closing the connection the
				// returned stream still needs.
				httpconnection = null;
				return stream;
			}
			// A 480 reply sets needsLogin for the next request and then still ends as "invalid
			// response", which the catch below turns into null.
			if(httpconnection.getResponseCode() == 480)
				Pica.browser.needsLogin = true;
			else
				if(httpconnection.getResponseCode() == 404)
					throw new Exception("error:404");

			throw new Exception("invalid response");
		} catch(IOException ioexception) {
			// The original I/O message is dropped; callers only see that an IOException occurred.
			throw new IOException("");
		} catch(Exception exception) {
			// Only "error:404" is rethrown; other failures, including non-200 codes, make the
			// method return null.
			String message = exception.getMessage();
			if("error:404".equals(message))
				throw exception;
			else
				return null;
		} finally {
			// The output stream is always closed; the connection is closed only when it was not
			// handed to responseConnection.
			if(dataoutputstream != null)
				try
				{
					dataoutputstream.close();
				}
			catch(Exception ignored)
			{
			}
			if(httpconnection != null)
				try
				{
					httpconnection.close();
				}
			catch(Exception ignored)
			{
			}
		}
	}

	/**
	 * Length of the last 200 response from openResponseStream, taken from Content-Length or
	 * Pica-Resplen; 0 when neither is present.
	 */
	public static int responseLength = 0;
	/**
	 * Holds one handed-over connection at a time; sendAndProcess closes it and sets it back to
	 * null, so a second open before that cleanup would replace it.
	 */
	private static HttpConnection responseConnection;

}

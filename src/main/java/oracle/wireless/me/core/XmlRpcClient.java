/*
 * Sends an XML-RPC call through the MIDP HttpConnection API and returns a parser for the reply.
 * executeRequest serializes the call with XmlRpcWriter, then either splits the body across several
 * acknowledged POSTs (sendBreakRequest) or sends it in one POST (sendNormalRequest). init reads
 * each raw response itself and stores its headers, body and connection in the shared fields, which
 * getHeaderField and getPayload read afterwards, so every lookup reflects the most recent init
 * call. When the reply carries x-ora-tot-size, getBreakResponse collects further response pieces
 * by posting numbered acknowledgments until the server signals it is done.
 */
package oracle.wireless.me.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

final class XmlRpcClient
{
	/**
	 * Bytes reserved for headers when the serialized request is compared against the service's
	 * maximum request size.
	 */
	private static final int HEADER_SIZE = 300;
	/**
	 * Body text read by the last init; null before any read or when the stream was empty.
	 */
	private String payload;
	/**
	 * Alternating lowercase header names and values; null when the last response had no status
	 * line or no header lines, so getHeaderField falls back to the connection.
	 */
	private Vector headers;
	/**
	 * Connection last passed to init; closed and cleared at the end of executeRequest.
	 */
	private HttpConnection httpCon;
	/**
	 * Parses a response that is already fully in memory, passing the byte count as the size hint.
	 */
	Object parseResponse(byte[] data) throws Exception
	{
		return new XmlRpcParser(new InputStreamReader(new ByteArrayInputStream(data)), data.length)
				.parseResponse();
	}

	/**
	 * Returns a parser over the assembled pieces when the reply announces a total size, otherwise
	 * over the single payload already read by init; connection failures become CONNECTION_FAILED.
	 */
	XmlRpcParser executeRequest(String methodName, Vector params, Service service) throws ServiceException, Exception
	{
		InputStream responseStream = null;
		HttpConnection connection = null;
		ByteArrayOutputStream requestBytes = null;
		OutputStreamWriter requestWriter = null;
		XmlRpcParser parser;
		try{
			requestBytes = new ByteArrayOutputStream();
			requestWriter = new OutputStreamWriter(requestBytes);
			new XmlRpcWriter(requestWriter).writeCall(methodName, params);
			requestWriter.flush();
			// The request bytes are captured before the writer and buffer are closed.
			byte request[] = requestBytes.toByteArray();
			requestWriter.close();
			requestWriter = null;
			requestBytes.close();
			requestBytes = null;
			int maxRequest = service.getMaxRequest();
			int pieceSize = 0;
			boolean multipleHttp = service.getMultipleHttp();
			// piece size leaves room for the headers and is rounded down to an even number
			if (maxRequest > 0)
				pieceSize = (Math.max(10, maxRequest
						- HEADER_SIZE) >> 1) << 1;
			// One id is shared by every request piece and every response acknowledgment of this
			// call.
			long requestId = new Random(System.currentTimeMillis()).nextLong();
			// Example: maxRequest 1000 and an 800-byte request give 800 + 300 = 1100 > 1000, so
			// the request is too large.
			boolean tooLarge = maxRequest > 0
					&& request.length + HEADER_SIZE > maxRequest;
			// A too-large request without multipleHttp still goes on one connection, written in
			// pieceSize chunks.
			if (tooLarge
					&& multipleHttp)
				connection = sendBreakRequest(request, service, pieceSize, requestId, multipleHttp);
			else
				connection = sendNormalRequest(request, service, pieceSize, requestId, multipleHttp, tooLarge);
			// Read from whatever the last init stored, i.e. the response of the final connection
			// used for sending.
			String totalSizeHeader = getHeaderField("x-ora-tot-size");
			if (totalSizeHeader != null)
			{
				int totalSize = Integer.parseInt(totalSizeHeader);
				responseStream = getBreakResponse(connection, service, pieceSize, totalSize, requestId);
				parser = new XmlRpcParser(new InputStreamReader(
						responseStream), totalSize);
			}
			else
			{
				// The payload is already a string, so returning here is unaffected by the finally
				// block closing the connection.
				return new XmlRpcParser(getPayload());
			}
		} catch (ConnectionNotFoundException connNotFoundException)
		{
			throw new ServiceException("ConnectionNotFoundException thrown with message "
					+ connNotFoundException.getMessage(), ServiceException.CONNECTION_FAILED);
		} catch (IOException ioException)
		{
			throw new ServiceException("IOException thrown with message "
					+ ioException.getMessage(), ServiceException.CONNECTION_FAILED);
		}
		finally
		{
			try
			{
				// connection and httpCon can be the same object; errors from closing it twice are
				// ignored.
				if (connection != null)
				{
					connection.close();
					connection = null;
				}
			} catch (Exception ignored) { }
			try
			{
				if (httpCon != null)
				{
					httpCon.close();
					httpCon = null;
				}
			} catch (Exception ignored) { }
			try
			{
				if (responseStream != null)
				{
					responseStream.close();
					responseStream = null;
				}
			} catch (Exception ignored) { }
			try
			{
				if (requestWriter != null)
				{
					requestWriter.close();
					requestWriter = null;
				}
			} catch (Exception ignored) { }
			try
			{
				if (requestBytes != null)
				{
					requestBytes.close();
					requestBytes = null;
				}
			} catch (Exception ignored) { }
		}
		// Only reached on the total-size path, the only place parser is assigned.
		return parser;
	}
	private HttpConnection sendBreakRequest(byte request[], Service service, int pieceSize, long requestId, boolean multipleHttp)
	throws ConnectionNotFoundException, IOException, ServiceException
	{
		OutputStream outputstream = null;
		int offset = 0;
		HttpConnection httpconnection = null;
		try
		{
			// Ceiling division: 1500 bytes with pieceSize 700 gives 2 remainder 100, so 3 pieces
			// of 700, 700 and 100.
			int pieceCount = request.length / pieceSize;
			if (request.length % pieceSize > 0)
				pieceCount++;
			for (int piece = 0; piece < pieceCount; piece++)
			{
				// Each piece opens a new connection carrying the same request id and a 1-based
				// piece number.
				httpconnection = (HttpConnection)Connector.open(service.getURL(), Connector.READ_WRITE);
				service.addCookie(httpconnection);
				httpconnection.setRequestMethod("POST");
				httpconnection.setRequestProperty("Content-Type", "text/xml");
				httpconnection.setRequestProperty("x-ora-namespace", service.getNamespace());
				httpconnection.setRequestProperty("x-ora-service", service.getServiceName());
				httpconnection.setRequestProperty("x-ora-req-id", Long.toString(requestId));
				httpconnection.setRequestProperty("x-ora-req-num", Integer.toString(piece + 1));
				httpconnection.setRequestProperty("x-ora-req-tot", Integer.toString(pieceCount));
				// Only the last piece carries the response size limit and multiple-HTTP flag.
				if (piece == pieceCount - 1)
				{
					httpconnection.setRequestProperty("x-ora-max-res", Integer.toString(pieceSize));
					httpconnection.setRequestProperty("x-ora-mult-http", multipleHttp ? "true" : "false");
				}
				// The last piece takes whatever remains after the earlier full pieces.
				int length = piece == pieceCount - 1 ? request.length - offset : pieceSize;
				httpconnection.setRequestProperty("Content-Length", Integer.toString(length));
				outputstream = httpconnection.openOutputStream();
				outputstream.write(request, offset, length);
				offset += pieceSize;
				// Reading the reply here makes getHeaderField return this piece's headers.
				init(httpconnection);
				service.checkResponseCode(httpconnection);
				service.getCookie(this);
				String ackHeader = getHeaderField("x-ora-ack-num");
				if (ackHeader == null)
					throw new ServiceException("Request piece acknowledgment is null.", ServiceException.INVALID_ACK);
				int ackNumber = Integer.parseInt(ackHeader);
				// The acknowledgment must echo this piece's 1-based number, otherwise INVALID_ACK.
				if (ackNumber != piece + 1)
					throw new ServiceException("Ack number does not match request packet sent.", ServiceException.INVALID_ACK);
				// The last connection stays open and is returned so executeRequest can read its
				// headers and hand it to getBreakResponse.
				if (piece < pieceCount - 1)
				{
					httpconnection.close();
					httpconnection = null;
				}
				outputstream.close();
				outputstream = null;
			}
		} catch (NumberFormatException numberFormatException)
		{
			throw new ServiceException("Request piece acknowledgment is not a number.", ServiceException.INVALID_ACK);
		}
		finally
		{
			try
			{
				if (outputstream != null)
				{
					outputstream.close();
					outputstream = null;
				}
			} catch (Exception ignored) { }
		}
		return httpconnection;
	}
	/**
	 * The first response piece is already in the fields from the last init; each pass copies the
	 * current payload, posts an empty request acknowledging that piece number, and reads the next
	 * piece via init, stopping once x-ora-res-done appears or x-ora-res-num is absent.
	 */
	private InputStream getBreakResponse(HttpConnection httpconnection, Service service, int pieceSize, int totalSize, long requestId)
	throws IOException, ServiceException
	{
		OutputStream outputstream = null;
		try
		{
			if (totalSize < 0)
				throw new ServiceException("Invalid response size received.", ServiceException.INVALID_PACKET);
			byte response[] = new byte[totalSize];
			int offset = 0;
			int lastPiece = 0;
			// A missing header makes parseInt throw NumberFormatException, which is reported as
			// INVALID_ACK.
			int pieceTotal = Integer.parseInt(getHeaderField("x-ora-res-tot"));
			String doneHeader =  getHeaderField("x-ora-res-done");
			String numHeader =  getHeaderField("x-ora-res-num");
			while (numHeader != null && doneHeader == null) 
			{
				int pieceNumber = Integer.parseInt(numHeader);
				// Pieces must arrive in order 1, 2, 3, and never beyond the announced total.
				if (pieceNumber != lastPiece + 1 || pieceNumber > pieceTotal)
					throw new ServiceException("Invalid response packet number received.", ServiceException.INVALID_PACKET);
				lastPiece++;
				int length = Integer.parseInt(getHeaderField("Content-Length"));
				String piecePayload = getPayload();
				// The payload text is encoded back to bytes with the platform default encoding;
				// Content-Length limits how many are copied.
				byte pieceBytes[] = piecePayload == null ? new byte[0] : piecePayload.getBytes();
				// Keeps arraycopy inside both arrays: with totalSize 1000, offset 900 and length
				// 200, the piece is rejected.
				if (length < 0 || length > pieceBytes.length || length > response.length - offset)
					throw new ServiceException("Invalid response packet length received.", ServiceException.INVALID_PACKET);
				System.arraycopy(pieceBytes, 0, response, offset, length);
				offset += length;
				// Each piece's connection is closed and a new one is opened for its
				// acknowledgment.
				httpconnection.close();
				httpconnection = null;
				httpconnection = (HttpConnection)Connector.open(service.getURL(), Connector.READ_WRITE);
				service.addCookie(httpconnection);
				httpconnection.setRequestMethod("POST");
				httpconnection.setRequestProperty("Content-Type", "text/xml");
				httpconnection.setRequestProperty("x-ora-namespace", service.getNamespace());
				httpconnection.setRequestProperty("x-ora-service", service.getServiceName());
				httpconnection.setRequestProperty("x-ora-req-id", Long.toString(requestId));
				httpconnection.setRequestProperty("x-ora-ack-res", Integer.toString(pieceNumber));
				httpconnection.setRequestProperty("Content-Length", Integer.toString(0));
				outputstream = httpconnection.openOutputStream();
				init(httpconnection);
				service.checkResponseCode(httpconnection);
				service.getCookie(this);
				outputstream.close();
				outputstream = null;
				// Both headers now come from the acknowledgment's response, which carries the next
				// piece or the done marker.
				doneHeader = getHeaderField("x-ora-res-done");
				numHeader =  getHeaderField("x-ora-res-num");
			}
			// Any bytes not filled by a piece stay zero.
			return new ByteArrayInputStream(response);
			
		} catch (NumberFormatException numberFormatException)
		{
			throw new ServiceException("Request piece acknowledgment is not a number.", ServiceException.INVALID_ACK);
		}

		finally
		{
			try
			{
				// Closes the last acknowledgment connection, or the one passed in if the loop
				// never ran.
				if (httpconnection != null)
				{
					httpconnection.close();
					httpconnection = null;
				}
			} catch (Exception ignored) { }
			try
			{
				if (outputstream != null)
				{
					outputstream.close();
					outputstream = null;
				}
			} catch (Exception ignored) { }
		}
	}

	/**
	 * Sends the whole body in one POST; only this path sends credentials and the session-disable
	 * flag.
	 */
	private HttpConnection sendNormalRequest(byte request[], Service service, int pieceSize, long requestId, boolean multipleHttp, boolean writeInPieces)
	throws ConnectionNotFoundException, IOException
	{
		HttpConnection httpconnection = null;
		OutputStream outputstream = null;
		try
		{
			httpconnection = (HttpConnection)Connector.open(service.getURL(), Connector.READ_WRITE);
			boolean cookieAdded = service.addCookie(httpconnection);
			httpconnection.setRequestMethod("POST");
			httpconnection.setRequestProperty("x-ora-namespace", service.getNamespace());
			httpconnection.setRequestProperty("x-ora-service", service.getServiceName());
			String username = service.getUsername();
			// The session-disable flag is sent only with sessions off, no username and no cookie
			// attached.
			if (!service.getSessionOn() && username == null && !cookieAdded)
				httpconnection.setRequestProperty("x-ora-sess-dis", "true");
			if (username != null)
			{
				httpconnection.setRequestProperty("x-ora-un", username);
				String password = service.getPassword();
				// A null password is sent as an empty value.
				if (password == null)
					password = "";
				httpconnection.setRequestProperty("x-ora-pw", password);
			}
			// pieceSize is nonzero only when the service sets a maximum request size.
			if (pieceSize > 0)
			{
				httpconnection.setRequestProperty("x-ora-max-res", Integer.toString(pieceSize));
				httpconnection.setRequestProperty("x-ora-req-id", Long.toString(requestId));
				httpconnection.setRequestProperty("x-ora-mult-http", multipleHttp ? "true" : "false");
			}
			httpconnection.setRequestProperty("Content-Length", Integer.toString(request.length));
			httpconnection.setRequestProperty("Content-Type", "text/xml");
			outputstream = httpconnection.openOutputStream();
			// Chunks go out on the same stream while Content-Length still states the full length.
			if (pieceSize > 0 && writeInPieces)
			{
				int offset = 0;
				int pieceCount = request.length / pieceSize;
				if (request.length % pieceSize > 0)
					pieceCount++;
				for (int piece = 0; piece < pieceCount; piece++)
				{
					outputstream.write(request, offset, piece != pieceCount - 1 ? pieceSize : request.length - offset);
					offset += pieceSize;
				}
			} else
			{
				outputstream.write(request);
			}
			// The reply is read before checkResponseCode inspects the connection.
			init(httpconnection);
			service.checkResponseCode(httpconnection);
			service.getCookie(this);
			outputstream.close();
			outputstream = null;
		} finally
		{
			try
			{
				if (outputstream != null)
				{
					outputstream.close();
					outputstream = null;
				}
			} catch (Exception ignored) { }
		}
		return httpconnection;

	}

	/**
	 * Reads the entire response itself, resetting the fields first so headers from an earlier
	 * response never survive.
	 */
	private void init(HttpConnection httpconnection)
	throws IOException
	{
		InputStream inputstream = null;
		InputStreamReader ireader = null;
		headers = null;
		payload = null;
		httpCon = httpconnection;

		try
		{
			inputstream = httpconnection.openInputStream();
			ireader = new InputStreamReader(inputstream);
			String firstLine = readLine(ireader);
			if (firstLine == null)
				return;
			// With a status line, header lines are parsed until the empty line; otherwise all text
			// is payload and headers stays null.
			if (firstLine.startsWith("HTTP/1."))
			{
				// status line present: headers follow until an empty line
				do
				{
					String line;
					if ((line = readLine(ireader)) == null)
						break;
					if ("".equals(line))
					{
						payload = readPayload(ireader);
						break;
					}
					addHeader(line);
				} while (true);
			} else
			{
				// readLine strips the first line's newline, so the payload lacks it.
				payload = firstLine + readPayload(ireader);
			}
		} finally
		{
			try
			{
				if (ireader != null)
				{
					ireader.close();
					ireader = null;
				}
			} catch (Exception ignored) { }
			try
			{
				if (inputstream != null)
				{
					inputstream.close();
					inputstream = null;
				}
			} catch (Exception ignored) { }
		}
	}

	/**
	 * Returns null at end of stream, on a zero character or on IOException; drops CR and stops at
	 * LF, so "Host: x\r\n" becomes "Host: x".
	 */
	private static String readLine(InputStreamReader inputstreamreader)
	{
		try
		{
			int ch;
			if ((ch = inputstreamreader.read()) <= 0)
				return null;
			StringBuffer stringbuffer = new StringBuffer(20);
			do
			{
				if (ch == 10)
					return stringbuffer.length() == 0 ? "" : stringbuffer.toString();
				else if (ch != 13)
					stringbuffer.append((char)ch);
			} while ((ch = inputstreamreader.read()) > 0);
			return stringbuffer.toString();
		} catch (IOException ioException)
		{
			return null;
		}
	}

	private void addHeader(String line)
	{
		if (line == null)
			return;
		// Lines without a colon are ignored.
		int colon = line.indexOf(':');
		if (colon < 0)
			return;
		if (headers == null)
			headers = new Vector();
		// Lowercasing names makes lookups case-insensitive.
		String name = line.substring(0, colon).toLowerCase();
		String value = line.substring(colon + 1).trim();
		// stored as alternating name/value entries
		headers.addElement(name);
		headers.addElement(value);
	}

	String getHeaderField(String name)
	throws IOException
	{
		if (name == null)
			return null;
		if (headers == null)
			return httpCon.getHeaderField(name);
		int valueIndex;
		// The value sits right after the first matching name, so the first duplicate header wins.
		if ((valueIndex = headers.indexOf(name.toLowerCase()) + 1) < 1)
			return null;
		else
			return (String)headers.elementAt(valueIndex);
	}


	/**
	 * Reads until end of stream in 100-character chunks.
	 */
	private static String readPayload(InputStreamReader inputstreamreader)
	throws IOException
	{
		StringBuffer sb = new StringBuffer(100);
		char buffer[] = new char[100];
		int read = 0;
		while ((read = inputstreamreader.read(buffer)) != -1)
			sb.append(buffer, 0, read);

		return sb.toString();
	}

	private String getPayload()
	{
		return payload;
	}
}

package com.ixreto.network.okhttp;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.ixreto.data.cache.ApiConfig;
import com.ixreto.storage2.AppFileInputStream;
import com.ixreto.net.request.ApiReader;
import com.ixreto.api.request.RequestConfig;
import com.ixreto.api.request.StreamBodies;
import com.ixreto.logging.LogManager;
import com.ixreto.logging.Logger;
import com.ixreto.secure.text.LimitedInputStream;

import org.apache.commons.io.IOUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class OkHttpConnection<T, U> extends ApiReader<T, U>
{

	private final String logTag = "ANDROID_M_c_3";
	private RequestConfig request;
	private Logger logger = LogManager.getLogger();
	private InputStream rawStream;
	private InputStream contentStream;
	private OkHttpClient client;
	private Request.Builder requestBuilder;
	private Call call;
	private Response response;
	private int statusCode;
	private int errorCode = 0;
	private boolean gzipped = false;
	private boolean cancelled = false;
	private Hashtable<String, String> headers = new Hashtable<String, String>();

    /**
     * Exposes the internal buffer so callers can decode it in place without the copy that
     * toByteArray() makes. Bytes past size() are unused capacity and must never be read.
     */
    public class ExposedBuffer extends ByteArrayOutputStream {
        public ExposedBuffer() {
            super();
        }

        /**
         * Returns the live array, not a copy. It is usually longer than size(), so every read must
         * be bounded by size() or by the byte count actually written.
         */
        public synchronized byte[] getBuf() {
            return buf;
        }
    }

    public OkHttpConnection(RequestConfig request)
    {
        client = null;
        call = null;
        requestBuilder = null;
        response = null;
        rawStream = null;
        this.request = request;
    }

    /*
     * returns true if there is enough free memory to allocate the desired amount of bytes,
     * keeping a margin of 20 percent.
     */
	private boolean hasEnoughMemory(long memoryBytesNeeded)
	{
		// Used memory is heap taken minus its free part. Remaining memory is the heap ceiling
		// minus that, so heap the VM has not yet claimed also counts as available.
		long usedMemory = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
		long remainingMem = Runtime.getRuntime().maxMemory() - usedMemory;
		// Needing 10,000,000 bytes requires at least 12,000,000 remaining. Anything less is
		// refused.
		if (remainingMem < memoryBytesNeeded * 1.2)
		{
			return false;
		}
		return true;
	}

    /*
	 * reads an entire inputstream into a string
	 */
	private String readString(InputStream source) throws IOException
	{
        ExposedBuffer msg = new ExposedBuffer();
        IOUtils.copy(source, msg);
        // Only the first size() bytes of the buffer are decoded, because the rest of the array is
        // spare capacity.
        return new String(msg.getBuf(), 0, msg.size(), "UTF-8");
	}

    private void attachToDispatcher(Request.Builder builder)
    {
        // Any format other than XML goes through the JSON callback.
        if (RequestConfig.ContentFormat.XML == request.getFormat())
            request.getRequest().addXmlContentType(this);
        else
            request.getRequest().addJsonContentType(this);
    }

    private RequestBody buildRequestBody(Request.Builder builder)
    {
        RequestBody body = null;
        attachToDispatcher(builder);
        // Content-Length is set from the byte count of the body, not its character count.
        byte[] b = request.getBody().getBytes();
        if(b != null)
            builder.addHeader("Content-Length", Integer.toString(b.length));

        MediaType tp = null;
        if (RequestConfig.ContentFormat.XML == request.getFormat()) {
            tp = MediaType.parse(xmlType);
        } else if (RequestConfig.ContentFormat.JSON == request.getFormat()) {
            tp = MediaType.parse(jsonType);
        }

        // For a format that is neither XML nor JSON, no body is built and null is returned. POST
        // and PUT then send an empty body.
        if(tp != null)
            body = RequestBody.create(tp, request.getBody());

        return body;
    }

    /*
	 * parses an inputstream with GSon
	 * @param ReturnType is the type of object to be returned
	 * @param SubType is the optional type object
	 * @param input is the stream to read from
	 * @param length is the number of bytes to be read.
	 * @returns an object of Type ReturnType
	 */
	private <T, U> T parseGsonStream(InputStream input, Class<T> ReturnType, Class<U> SubType, long length)
	{
		T ret = null;
		try
		{
			// Parsing is skipped and null returned unless a response stream was opened, even
			// though the stream actually read is the input argument.
			if (rawStream != null)
			{
				GsonBuilder builder = new GsonBuilder();
				Gson gson;
				if (SubType == null)
				{
					gson = new Gson();
				} else
				{
					// SubType needs a public no-arg constructor. If Gson does not accept the
					// instance as a type adapter, registerTypeAdapter throws
					// IllegalArgumentException, which is logged as a parse error.
					U objects = (U) SubType.newInstance();
					builder.registerTypeAdapter(SubType, objects);
					gson = builder.create();
				}
				// The reader is wrapped with the declared length as its limit, so Gson stops at
				// that length.
				LimitedInputStream inputStream = new LimitedInputStream(input);
				inputStream.setLimit(length);
				BufferedReader reader = new BufferedReader(new InputStreamReader(
						inputStream, "UTF-8"));
				ret = gson.fromJson(reader, ReturnType);
			}
		} catch (JsonIOException e)
		{
			handleJsonIoError(e);
		} catch (InstantiationException
				| IllegalAccessException
				| UnsupportedEncodingException
				| JsonSyntaxException
				| IllegalArgumentException e)
		{
			handleParseError(e);
		}
		return ret;
	}

    /*
	 * parses a String with GSon
	 * @param ReturnType is the type of object to be returned
	 * @param SubType is the optional type object
	 * @param response is the String to be parsed
	 * @returns an object of Type ReturnType
	 */
	private <T, U> T parseGsonString(String response, Class<T> ReturnType, Class<U> SubType)
	{
		T ret = null;
		try
		{
			if (rawStream != null)
			{
				GsonBuilder builder = new GsonBuilder();
				Gson gson;
				if (SubType == null)
				{
					gson = new Gson();
				} else
				{
					U objects = (U) SubType.newInstance();
					builder.registerTypeAdapter(SubType, objects);
					gson = builder.create();
				}
				ret = gson.fromJson(response, ReturnType);
			}
		} catch (JsonIOException e)
		{
			handleJsonIoError(e);
		} catch (InstantiationException
				| IllegalAccessException
				| JsonSyntaxException
				| IllegalArgumentException e)
		{
			handleParseError(e);
		}
		return ret;
	}

	/*
	 * records a failed deserialization
	 */
	private void handleParseError(Exception e)
	{
		errorCode = 22;
		logger.errorWithThrowable("GSon deserialization failed ", logTag, e);
	}

	/*
	 * records a failed read during deserialization, telling cancellation and timeouts apart
	 */
	private void handleJsonIoError(JsonIOException e)
	{
		// Cancellation is checked first, so a read broken by cancel() gives 30 rather than 22 or 1.
		if (cancelled)
		{
			errorCode = 30;
			logger.errorWithSource("GSon deserialization failed as task cancelled",
					logTag, e.getMessage());
		} else
		{
			errorCode = 22;
			logger.errorWithThrowable("GSon deserialization failed ", logTag, e);
			// A timeout message replaces 22 with 1, after the error has already been logged.
			if (e.getMessage().contains("Connection timed out"))
			{
				errorCode = 1;
			}
		}
	}

	/*
	 * inspects the headers and uses appropriate decoders
	 * if the Content-Encoding is compressed, we need to decompress here
	 */
	private void wrapContentEncoding(InputStream raw)
	{
		// This is reset to the raw stream on every call, so a wrapper from an earlier call is
		// dropped.
		contentStream = raw;
		String contEncoding = lookupHeader("Content-Encoding");
		if (contEncoding == null || contEncoding.length() == 0)
			return;
		if (contEncoding.compareToIgnoreCase("gzip") == 0)
		{
			try
			{
				// GZIPInputStream reads the gzip header here. If that fails, the raw stream stays
				// in use and gzipped stays false.
				contentStream = new GZIPInputStream(raw);
				gzipped = true;
			} catch (IOException e)
			{
				logger.errorWithThrowable("Zip exception", logTag, e);
			}
		}
	}

	/*
	 * reads a chunked stream into a string.
	 * @param source is the InputStream to read from.
	 */
	private String readStringCounted(InputStream source) throws IOException
	{
        ExposedBuffer msg = new ExposedBuffer();
		int transmitted = IOUtils.copy(source, msg);
        return new String(msg.getBuf(), 0, transmitted, "UTF-8");
	}

	private String readStringLimited(InputStream source, int limit) throws IOException
	{
        ExposedBuffer msg = new ExposedBuffer();
        // Copies at most limit bytes, starting at offset 0.
        IOUtils.copyLarge(source, msg, 0, limit);
        return new String(msg.getBuf(), 0, limit, "UTF-8");
	}

	/*
	 * looks up a response header ignoring the case of its name
	 */
	private String lookupHeader(String name)
	{
		for (String key : headers.keySet())
		{
			if (key.equalsIgnoreCase(name))
				return headers.get(key);
		}
		return null;
	}

	@Override
	public void setHeader(String key, String value)
	{
		// This does nothing until a request builder exists. Dispatcher callbacks can add headers
		// only after buildRequest, send or readFrom has created one.
		if(requestBuilder != null)
			requestBuilder.addHeader(key, value);
	}

	@Override
	public void cancel()
	{
		if(call != null)
		{
			// The flag makes later I/O failures on this connection report 30.
			call.cancel();
			cancelled = true;
		}
	}

	@Override
	public void close()
	{
		if (rawStream != null)
		{
			try
			{
				// The field is cleared only when closing succeeds. After a failed close, a later
				// close() tries again.
				rawStream.close();
				rawStream = null;
			} catch (IOException e)
			{
				logger.errorWithThrowable("Error in closing stream", logTag,
						e);
			}
		}
	}

	@Override
	public InputStream openStream()
	{
		if (rawStream == null)
		{
			// This needs a response from a successful execute(). Repeated calls return the same
			// stream.
			rawStream = response.body().byteStream();
		}
		return rawStream;
	}

	/*
	 * wrapper for reading without a sub type
	 */
	@Override
	public <T> T readAs(Class<T> ReturnType)
	{
		return readAsPair(ReturnType, null);
	}

	/*
	 * this method determines how to read a response. dependent on the response headers.
	 * applies the necessary decoders. 
	 * parses with GSon.
	 * @param ReturnType is the type of the result object
	 * @param SubType is the type of the subobject in the result.
	 */
	@Override
	public <T, U> T readAsPair(Class<T> ReturnType, Class<U> SubType)
	{
		// Content-Length takes precedence over Transfer-Encoding. A missing, non-numeric or zero
		// length falls through to the chunked check. If neither header applies, the result is
		// null.
		wrapContentEncoding(rawStream);
		String contLength = lookupHeader("Content-Length");
		if (contLength != null)
		{
			long length = 0;
			try
			{
				length = Long.parseLong(contLength);
			} catch (NumberFormatException e)
			{
				logger.error(
						"Content-Length don't have a number format!: "
								+ contLength + " : " + e.toString(), logTag);
			}
			if (length > 0)
			{
				logger.debug("We do have a Content-Length:"
						+ Long.toString(length), logTag);
				// The memory check uses the declared length. Without enough room, errorCode
				// becomes 21 and nothing is read.
				if (hasEnoughMemory(length))
				{
					return parseGsonStream(contentStream, ReturnType, SubType, gzipped ? Long.MAX_VALUE : length);
				} else
				{
					logger.debug("Not enough memory!:" + Long.toString(length), logTag);
					errorCode = 21;
					return null;
				}
			}
		}
		String transEncoding = lookupHeader("Transfer-Encoding");
		if (transEncoding != null)
		{
			// The header match is exact and case-sensitive, so only the value "chunked" is
			// accepted.
			if (transEncoding.equals("chunked"))
			{
				try
				{
					if(response.body() != null)
					{
						String content = gzipped ? readString(contentStream) : response.body().string(); // we need to read the whole response because it is a chunked response.
						return parseGsonString(content, ReturnType, SubType);
					}
				} catch (OutOfMemoryError e)
				{
					logger.errorWithThrowable("Attempted to parse a chunked response, but ran out of memory. With endpoint: " + request.getUri(), logTag, e);
					errorCode = 21;
				} catch (java.io.IOException e)
				{
					logger.errorWithThrowable("Attempted to parse a chunked response, but got an IOException. With endpoint: " + request.getUri(), logTag, e);
					errorCode = 24;
				}
			}
		}
		return null;
	}

	/*
	 * reads the response body as text
	 * @returns the body as string
	 */
	@Override
	public String readText() throws IOException
	{
		String result = "";
		int length = 0;
        wrapContentEncoding(rawStream);
		String contLength = lookupHeader("Content-Length");
		if (contLength != null)
		{
			try
			{
				// Integer.parseInt fails for lengths above Integer.MAX_VALUE. Those keep length 0
				// and fall through to the chunked check.
				length = Integer.parseInt(contLength);
			} catch (NumberFormatException e)
			{
				logger.error(
						"Content-Length don't have a number format!: "
								+ contLength + " : " + e.toString(), logTag);
			}
			if (length > 0)
			{
				logger.debug("We do have a Content-Length:"
						+ Integer.toString(length), logTag);
				// The decompressed size is not known from Content-Length, so gzip content is read
				// to the end instead of to the declared length.
				if (gzipped)
				{
					result = readString(contentStream);
				} else
				{
					result = readStringLimited(contentStream, length);
				}
				return result;
			}
		}

		String transEncoding = lookupHeader("Transfer-Encoding");
		if (transEncoding != null)
		{
			if (transEncoding.compareTo("chunked") == 0)
			{
				logger.debug("We do have a Chuncked-Message", logTag);
				result = readStringCounted(contentStream);
				return result;
			}
		}
		return result;
	}

	@Override
	public int getStatusCode()
	{
		return statusCode;
	}

	@Override
	public int getErrorCode()
	{
		// This does not return the errorCode field. It returns the first four characters of the
		// reason-phrase header as a number, or 0 when the header is absent, shorter than four
		// characters or not numeric.
		if (lookupHeader(reasonPhraseHeader) != null)
		{
			String reasonPhrase = lookupHeader(reasonPhraseHeader);
			if (reasonPhrase.length() >= 4)
			{
				// A value of "1234 text" yields 1234.
				reasonPhrase = reasonPhrase.substring(0, 4);
				try
				{
					return Integer.parseInt(reasonPhrase);
				} catch (NumberFormatException e)
				{
				}
			}
		}
		return 0;
	}

    /*
     * sets up the OkHttp request builder.
     * adds body and headers and whatnot.
     * @returns the error code
     */
    @Override
    public int buildRequest()
    {
        // This builds the request but does not send it; execute() executes it. The order
        // matters: the builder must exist before onCreate so dispatcher headers can be added, and
        // the body is built before the send callbacks and the method are set.
        try {
            // Getting request
            String url = String.format("%s%s%s", ApiConfig.getTransferProtocol(), request.getAccount().getServerHost(), request.getUri());

            // Setting up the client to request
            requestBuilder = new Request.Builder();
            requestBuilder.url(url);

            // Calling dispatcher (based on configuration)
            request.getRequest().authorize(this);

            RequestBody body = null;
            // Building the request body
            if(request.hasBody())
            {
                body = buildRequestBody(requestBuilder);
            }

            // Calling dispatcher send event
            if (request.isEnabled()) {
                request.getRequest().addGzipEncoding(this);
            } else {
                request.getRequest().addIdentityEncoding(this);
            }

            // Creating HTTP method
            if ("GET".equalsIgnoreCase(request.getMethod())) {
                requestBuilder.get();
            }
            else if ("POST".equalsIgnoreCase(request.getMethod())) {
                // OkHttp requires a body for POST and PUT, so a missing body becomes an empty one.
                requestBuilder.post(body == null ? RequestBody.create(null, new byte[0]) : body);
            }
            else if ("PUT".equalsIgnoreCase(request.getMethod())) {
                requestBuilder.put(body == null ? RequestBody.create(null, new byte[0]) : body);
            }
            else if ("DELETE".equalsIgnoreCase(request.getMethod())) {
                if (body != null)
                    requestBuilder.delete(body);
                else {
                    requestBuilder.delete();
                }
            }

            // Any method other than the four listed leaves the builder's default, GET.
            return errorCode;
        }

        catch(IllegalArgumentException e)
        {
            errorCode = 24;
            logger.errorWithThrowable("Error in Ok Http Request Builder creation : ", logTag, e);
        }

        return errorCode;
    }


    @Override
    public int send(AppFileInputStream inputStream)
    {
        // Same build steps as buildRequest, but with the protocol fixed to https and the body
        // streamed from the file.
        try {
            // Getting request
            String url = String.format("%s%s%s", "https://", request.getAccount().getServerHost(), request.getUri());

            // Setting up the client to request
            requestBuilder = new Request.Builder();
            requestBuilder.url(url);

            // Calling dispatcher (based on configuration)
            request.getRequest().authorize(this);

            // Content-Length is taken from the URI between the last '/' and the first '?'. For
            // /upload/1234?x=1 it is "1234". If there is no '?' after that '/', substring throws
            // StringIndexOutOfBoundsException, which is not caught here.
            String headerContentLength = request.getUri().substring(request.getUri().lastIndexOf("/") + 1, request.getUri().indexOf("?"));
            requestBuilder.addHeader("Content-Length", headerContentLength);
            RequestBody body = StreamBodies.create(MediaType.parse(markdownType), inputStream);

            // Calling dispatcher send event
            if (request.isEnabled()) {
                request.getRequest().addGzipEncoding(this);
            } else {
                request.getRequest().addIdentityEncoding(this);
            }

            // Creating HTTP method
            if ("GET".equalsIgnoreCase(request.getMethod())) {
                requestBuilder.get();
            }
            else if ("POST".equalsIgnoreCase(request.getMethod())) {
                requestBuilder.post(body == null ? RequestBody.create(null, new byte[0]) : body);
            }
            else if ("PUT".equalsIgnoreCase(request.getMethod())) {
                requestBuilder.put(body == null ? RequestBody.create(null, new byte[0]) : body);
            }
            else if ("DELETE".equalsIgnoreCase(request.getMethod())) {
                if (body != null)
                    requestBuilder.delete(body);
                else {
                    requestBuilder.delete();
                }
            }

            return errorCode;
        }

        catch(IllegalArgumentException e)
        {
            errorCode = 24;
            logger.errorWithThrowable("Error in Ok Http Request Builder creation : ", logTag, e);
        }

        return errorCode;
    }

    @Override
    public int readFrom(FileInputStream inputStream)
    {
        try {
            // Getting request
            String url = String.format("%s%s%s", "https://", request.getAccount().getServerHost(), request.getUri());

            // Setting up the client to request
            requestBuilder = new Request.Builder();
            requestBuilder.url(url);

            // Calling dispatcher (based on configuration)
            request.getRequest().authorize(this);

            String headerContentLength = request.getUri().substring(request.getUri().lastIndexOf("/") + 1, request.getUri().indexOf("?"));
            requestBuilder.addHeader("Content-Length", headerContentLength);

            // Rewinds the file so a stream that was read before is sent from its start. A failure
            // here is reported as 24.
            inputStream.getChannel().position(0);

            RequestBody body = StreamBodies.create(MediaType.parse(markdownType), inputStream);

            // Calling dispatcher send event
            if (request.isEnabled()) {
                request.getRequest().addGzipEncoding(this);
            } else {
                request.getRequest().addIdentityEncoding(this);
            }

            if ("GET".equalsIgnoreCase(request.getMethod())) {
                requestBuilder.get();
            }
            else if ("POST".equalsIgnoreCase(request.getMethod())) {
                requestBuilder.post(body == null ? RequestBody.create(null, new byte[0]) : body);
            }
            else if ("PUT".equalsIgnoreCase(request.getMethod())) {
                requestBuilder.put(body == null ? RequestBody.create(null, new byte[0]) : body);
            }
            else if ("DELETE".equalsIgnoreCase(request.getMethod())) {
                if (body != null)
                    requestBuilder.delete(body);
                else {
                    requestBuilder.delete();
                }
            }

            return errorCode;
        }

        catch(IllegalArgumentException e)
        {
            errorCode = 24;
            logger.errorWithThrowable("Error in Ok Http Request Builder creation : ", logTag, e);
        }

        catch(IOException e)
        {
            errorCode = 24;
            logger.errorWithThrowable("Error in Ok Http Request Builder creation : ", logTag, e);
        }

        return errorCode;
    }


	/*
	 * Executes the OkHttpClient and reads response body.
	 * @returns the error Code
	 */
	@Override
	public int execute()
	{
		// This executes the built request and stores the status, body stream and headers. The
		// response stays open until close(). UnknownHostException and SocketTimeoutException are
		// IOException subclasses, so they are caught before the general handler.
		try
		{
			if (requestBuilder != null)
			{
				client = OkHttpClientHolder.getClient();
                OkHttpClient.Builder b = client.newBuilder();

                // Redirects are turned off, so a 3xx status comes back to the caller as
                // statusCode. newBuilder leaves the shared client unchanged.
                b.followRedirects(false);
                b.followSslRedirects(false);
                b.connectTimeout(60, TimeUnit.SECONDS);
                b.readTimeout(60, TimeUnit.SECONDS);

                OkHttpClient opClient = b.build();
                call = opClient.newCall(requestBuilder.build());
                // cancel() from another thread cancels this blocking call, which then ends in the
                // IOException branch.
                response = call.execute();
				statusCode = response.code();
				rawStream = response.body().byteStream();

                // Put the response headers into the Hashtable
                Headers headers = response.headers();
                // Header names are stored as sent and are looked up ignoring case. A repeated
                // name keeps only its last value.
                for (int i = 0; i < headers.size(); i++) {
                    this.headers.put(headers.name(i), headers.value(i));
                }
			} else
			{
				errorCode = 10;
				logger.error("OkHttp request builder is null", logTag);
			}
		} catch (UnknownHostException e)
		{
			errorCode = 1;
			logger.errorWithThrowable("UEM - Failed because unknown host",
					logTag, e);
		} catch (SocketTimeoutException e)
		{
			errorCode = 34;
			logger.errorWithThrowable(
					"UEM - Failed because of connection timeout", logTag, e);
		} catch (IOException e)
		{
			if (cancelled)
			{
				errorCode = 30;
				logger.error("UEM - Failed because of I/O interruption", logTag);
			} else
			{
				errorCode = 1;
				logger.errorWithThrowable(
						"UEM - Failed because of I/O interruption", logTag, e);
			}
		}
		return errorCode;
	}
}

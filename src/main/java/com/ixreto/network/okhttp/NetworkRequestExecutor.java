/*
 * Wraps an ApiReader so that ResponseHandler can send a request and either copy the response body
 * to a stream or decode it into a DefaultResponse. Every entry point follows the same chain: build
 * the request on the reader, check the network, execute, then read the body and close the
 * connection. Each step writes its result code into the inherited status field, and a nonzero code
 * ends the chain with null or false. Decoded responses go through processResponse only when they
 * are non-null.
 */
package com.ixreto.network.okhttp;

import android.content.Context;
import android.util.Log;

import com.ixreto.storage2.AppFileInputStream;
import com.ixreto.net.request.ApiReader;
import com.ixreto.net.request.ResponseHandler;
import com.ixreto.net.response.decode.DefaultResponse;
import com.ixreto.net.response.decode.ResponseDecoder;
import com.ixreto.api.request.RequestConfig;
import com.ixreto.logging.LogManager;
import com.ixreto.logging.Logger;

import org.apache.commons.io.IOUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/*
 * NetworkRequestExecutor
 * this implements a network request to an upstream server
 * it wraps the request creation and then parses the result into
 * an object of type T
 */
public class NetworkRequestExecutor<T> extends ResponseHandler<T> {
	
	private final String logTag = "ANDROID_M_c_4";
	private Logger logger = LogManager.getLogger();
	/**
	 * Every request step uses this reader. When it is null, each entry point returns null or false
	 * without touching the network.
	 */
	private ApiReader connection;

	public NetworkRequestExecutor(RequestConfig request, ResponseDecoder<T> decoder, ApiReader requestWrapper) {
		super(request, decoder);
		connection = requestWrapper;
	}

	@Override
	public boolean saveTo(OutputStream writer, Context context) {
		if (connection == null)
			return false;
		// buildRequest only builds the request. A non-zero result stops before any network
		// access.
		status = connection.buildRequest();
		if (status != 0) {
			return false;
		}
		ErrorInfo actualError = downloadTo(context, writer);
		if (actualError == null) {
			return false;
		}
		return this.shouldRetry(context, actualError);
	}

	/*
	 * downloads a file to a specified stream uses apache commons for transfer.
	 */
	private ErrorInfo downloadTo(Context context, OutputStream writer) {
		ApiReader connection = this.connection;
		if (connection == null) {
			this.status = 24;
			return null;
		}
		if (!this.isNetworkAvailable(context)) {
			this.status = 1;
			return null;
		}
		this.status = this.connection.execute(); // executes the request
		if (status != 0)
			return null;
		ErrorInfo actualError;
		InputStream source = null;
		try {
			actualError = new ErrorInfo();
			actualError.code = this.connection.getStatusCode();
			actualError.subcode = this.connection.getErrorCode();
			// IntRange includes both ends, so codes 200 through 300 copy the body. A 404 skips the
			// copy but still returns an ErrorInfo with code 404, which saveTo hands to
			// shouldRetry.
			org.apache.commons.lang.math.IntRange r = new org.apache.commons.lang.math.IntRange(200, 300);
			// only a successful response has a body to copy
			if (r.containsInteger(actualError.code)) {
				source = connection.openStream();
				IOUtils.copy(source, writer);
			}
		} catch (IOException e) {
			// A failed copy sets status 8 and returns null, and saveTo turns that into false.
			status = 8;
			logger.error("Error in IO calls: " + e.getMessage(), logTag);
			actualError = null;
		} finally {
			// The stream and the connection are closed on success and on failure. The connection
			// is closed even when no stream was opened.
			if (source != null) {
				try {
					source.close();
				} catch (IOException e) {
					Log.e("NetworkRequestExecutor",
							"Exception in closing stream: " + e.getMessage());
				}
			}
			connection.close();
		}
		return actualError;
	}

	@Override
	public void clear() {
		// With no reader this does nothing. Otherwise the reader's own cancel handles whatever
		// step is running.
		if (this.connection != null)
			connection.cancel();
	}

	private DefaultResponse<T> postPayload(AppFileInputStream stream, Context context) {
		if (connection == null)
			return null;
		if (!this.isNetworkAvailable(context)) {
			status = 1;
			return null;
		}
		DefaultResponse<T> result = null;
		try {
			// send() only builds the request; execute() then executes it. The finally block
			// closes the connection on every path, including the early returns.
			status = connection.send(stream);
	
			if (status != 0)
				return null;
			status = connection.execute();
			if (status != 0)
				return null;
	
			result = new DefaultResponse<T>(connection, this.decoder,
							request.getUid());
			// decodeBody must finish reading inside the try, because the finally block closes the
			// connection right after.
			result.decodeBody(connection);
		} finally {
			connection.close();
		}
		return result;
	}

    private DefaultResponse<T> postFile(FileInputStream stream, Context context) {
        if (connection == null)
            return null;
        if (!this.isNetworkAvailable(context)) {
            status = 1;
            return null;
        }
        DefaultResponse<T> result = null;
        try {
            // This is the same sequence as postPayload, but the body comes from a plain file
            // stream.
            status = connection.readFrom(stream);
            if (status != 0)
                return null;
            status = connection.execute();
            if (status != 0)
                return null;
            result = new DefaultResponse<T>(connection, this.decoder,
                    request.getUid());
            result.decodeBody(connection);
        } finally {
            connection.close();
        }
        return result;
    }
	
	private DefaultResponse<T> fetchFromRequest(Context context) {
		// A missing decoder or request config sets status 24, the same code downloadTo uses for a
		// missing reader.
		if (connection == null || this.decoder == null || this.request == null) {
			status = 24;
			return null;
		}
		if (!this.isNetworkAvailable(context)) {
			status = 1;
			return null;
		}
		status = connection.execute(); // executes the request
		DefaultResponse<T> loadedResponse;
		if (status != 0) {
			loadedResponse = null;
		} else {
			try {
				loadedResponse = new DefaultResponse<T>(connection, this.decoder,
						request.getUid());
				loadedResponse.decodeBody(connection);
			} finally {
				// closeRequest runs even if decodeBody throws.
				closeRequest();
			}
		}
		return loadedResponse;
	}
	
	private void closeRequest() {
		if (connection != null)
			connection.close();
	}
	
	private DefaultResponse<T> executeRequest(Context context) {
		if (connection == null)
			return null;
		// Unlike load and loadFromStream, this path builds the request from the config alone, with
		// no uploaded body.
		status = connection.buildRequest();
		if (status != 0)
			return null;
		DefaultResponse<T> result = fetchFromRequest(context);
		if (result == null)
			return null;
		return this.processResponse(context, result);
	}
	
	@Override
	public DefaultResponse<T> load(AppFileInputStream stream, Context context) {
		DefaultResponse<T> result = postPayload(stream, context);
		if (result == null)
			return null;
		// processResponse only ever receives a non-null response, because both failure paths
		// return null first.
		return this.processResponse(context, result);
	}

    @Override
    public DefaultResponse<T> loadFromStream(FileInputStream stream, Context context) {
        DefaultResponse<T> result = postFile(stream, context);
        if (result == null)
            return null;
        return this.processResponse(context, result);
    }

	@Override
	public DefaultResponse<T> loadCached(Context context) {
		// This builds, executes and decodes on every call through executeRequest, and stores no
		// response here.
		return executeRequest(context);
	}

}

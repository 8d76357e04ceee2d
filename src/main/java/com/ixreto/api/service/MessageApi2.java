package com.ixreto.api.service;

import android.content.Context;
import android.net.Uri;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ixreto.android.uem2.application.containers.EmailMessage;
import com.ixreto.android.uem2.application.containers.MessageBase;
import com.ixreto.android.uem2.application.containers.OnHoldMessage;
import com.ixreto.android.uem2.application.containers.SecureEmailMessage;
import com.ixreto.android.uem2.application.rest.response.AttachmentResponse;
import com.ixreto.android.uem2.application.rest.response.SendMessageResponse;
import com.ixreto.android.uem2.application.rest.response.UploadAttachmentResponse;
import com.ixreto.crypto.hmac.model.ExpiryRequest;
import com.ixreto.keyboard.ManagedAppConfig;
import com.ixreto.account.ReportType;
import com.ixreto.android.uem2.model.account.Entity;
import com.ixreto.net.request.DelegatingCacheLoader;
import com.ixreto.api.request.AppKeyHmacAuth;
import com.ixreto.api.request.HmacAuth;
import com.ixreto.api.request.RequestConfig;
import com.ixreto.api.request.RequestConfig.ContentFormat;
import com.ixreto.api.request.RequestConfig.HttpMethod;
import com.ixreto.net.response.decode.ClassDecoder;
import com.ixreto.net.response.decode.DefaultResponse;
import com.ixreto.net.response.decode.StringDecoder;
import com.ixreto.sdk.core.data.dispatch.NetworkTaskQueue;
import com.ixreto.auth.CredentialSession;
import com.ixreto.android.uem2.session.MailAccount;
import com.ixreto.sdk.core.auth.operations.AttachmentOperations;
import com.ixreto.msa.v3.common.json.emails.JSONReportMessageRequest;
import com.ixreto.msa.v3.common.json.emails.JSONReportMessageResponse;
import com.ixreto.msa.v3.common.json.emails.onhold.JSONAdminForwardMessageRequestData;
import com.ixreto.msa.v3.common.json.emails.onhold.JSONAdminOnHoldBlockSenderRequest;
import com.ixreto.msa.v3.common.json.emails.onhold.JSONAdminOnHoldRejectRequest;
import com.ixreto.msa.v3.common.json.emails.onhold.JSONAdminOnHoldRejectResponse;
import com.ixreto.msa.v3.common.json.emails.onhold.JSONAdminOnHoldReleaseRequest;
import com.ixreto.msa.v3.common.json.emails.onhold.JSONAdminOnHoldReleaseResponse;
import com.ixreto.msa.v3.common.json.emails.onhold.JSONAdminOnHoldReportMessageReesponseData;
import com.ixreto.msa.v3.common.json.emails.onhold.JSONAdminOnHoldReportMessageRequest;
import com.ixreto.msa.v3.common.json.emails.onhold.JSONAdminOnHoldReportMessageResponse;
import com.ixreto.msa.v3.common.json.emails.onhold.JSONForwardMessageResponse;
import com.ixreto.msa.v3.common.json.emails.onhold.JSONSimpleSuccessResponse;
import com.ixreto.msa.v3.common.json.error.JSONFail;
import com.ixreto.msa.v3.common.json.error.JSONFailError;
import com.ixreto.msa.v3.common.json.sender.JSONAbuseReportRequest;

import java.io.FileInputStream;
import java.util.List;
import java.util.Set;

/**
 * Client for the message, on-hold, secure-message and attachment endpoints. Each call builds a
 * RequestConfig, wraps it in a DelegatingCacheLoader and runs it before returning. It returns 0 on
 * success, or a nonzero status from a guard, the loader or the response body. HmacAuth, built from
 * the credential session, is used for the messages, ccm, files, hold and mail paths.
 * AppKeyHmacAuth, given the managed-config client id and secret, is used for the api paths.
 */
public class MessageApi2 extends AttachmentOperations {

	/**
	 * MessageApi POST request
	 *
	 * @param context    the {@link Context} to be sent
	 * @param credential the {@link CredentialSession} auth arguments
	 * @param path       the String path endpoint
	 * @param body       the POST body
	 * @param taskTag    optional {@link String} tag to be added to completion queue
	 * @return status {@link int} 0 success or errorCode error
	 */
	public int postRequest(Context context, CredentialSession credential, String path, String body, String taskTag) {
		// 24 is returned when context is null, and no request is made. Once a context is present
		// the default becomes 0.
		int nResult = 24;

		if (context != null) {
			nResult = 0;

			// Setup request configuration.
			RequestConfig requestConfig = new RequestConfig();
			requestConfig.setAccount(credential);
			requestConfig.setUri(path);
			requestConfig.setMethod(HttpMethod.POST);
		    requestConfig.setRequest(new HmacAuth(requestConfig));
			requestConfig.setBody(body, ContentFormat.JSON);

			// Set DelegatingCacheLoader.
			DelegatingCacheLoader<SendMessageResponse> dcl = new DelegatingCacheLoader<SendMessageResponse>(requestConfig, new ClassDecoder<SendMessageResponse>(SendMessageResponse.class));
			// The loader is registered under the tag before the blocking load starts. Moving this
			// after loadCached would register it only once the request had already finished. A
			// null tag skips registration, but an empty tag is still registered.
			if (taskTag != null) {
				NetworkTaskQueue.addTask(taskTag, dcl);
			}

			// Execute request.
			DefaultResponse<SendMessageResponse> response = dcl.loadCached(context);
			// Only the success flag is examined. The decoded SendMessageResponse body is never
			// read, so a successful call returns 0 whatever the body holds.
			if (null == response || !response.isSuccessful()) {
				nResult = dcl.getStatus();
			}
		}

		return nResult;
	}



	/**
	 * Send Message
	 *
	 * @param context the {@link Context} to be sent
	 * @param credentialSession the {@link CredentialSession} auth arguments
	 * @param message the {@link MessageBase} to be sent
	 * @param taskTag optional {@link String} tag to be added to completion queue
	 * @return status {@link int} 0 success or errorCode error
	 */
	@Override
	public int sendMessage(Context context, CredentialSession credentialSession, MessageBase message, String taskTag) {
		int result;
		// A null session, a null token or an empty token returns 7 without building a request.
		if (null == credentialSession || null == credentialSession.getAddress() || 0 >= credentialSession.getAddress().length() ) {
			result = 7;
		} else {
			GsonBuilder builder = new GsonBuilder();
			// Gson only accepts an adapter that is a JsonSerializer, JsonDeserializer,
			// InstanceCreator or TypeAdapter, so the message object must be one of these. The
			// adapter applies to the exact class EmailMessage only, not to its subclasses.
			builder.registerTypeAdapter(EmailMessage.class, message);
			final Gson gson = builder.disableHtmlEscaping().create();
			// A builder with no scheme or authority yields the relative path
			// "/messages/send-message". The request config receives it as the URI.
			Uri.Builder uriBuilder = (new Uri.Builder())
					.appendPath("messages").appendPath("send-message");

			// start the email send http POST
			result = postRequest(context, credentialSession, uriBuilder.build().toString(), gson.toJson(message), taskTag);
		}
		return result;
	}

	/**
	 * Send Secure Message
	 *
	 * @param context the {@link Context} to be sent
	 * @param credentialSession the {@link CredentialSession} auth arguments
	 * @param message the {@link MessageBase} to be sent
	 * @param taskTag optional {@link String} tag to be added to completion queue
	 * @return status {@link int} 0 success or errorCode error
	 */
	@Override
	public int sendSecureMessage(Context context, CredentialSession credentialSession, MessageBase message, String taskTag) {
		int result;
		if (null == credentialSession || null == credentialSession.getAddress() || 0 >= credentialSession.getAddress().length()) {
			result = 7;
		} else {

			GsonBuilder builder = new GsonBuilder();
			// The same rules apply as for the plain send: the message must be a Gson adapter type,
			// and it only takes effect when the runtime class is exactly SecureEmailMessage.
			builder.registerTypeAdapter(SecureEmailMessage.class, message);
			final Gson gson = builder.disableHtmlEscaping().create();
			// This yields "/ccm/send-message"; the body goes through the same postRequest as the
			// plain send.
			Uri.Builder uriBuilder = (new Uri.Builder())
					.appendPath("ccm").appendPath("send-message");
			result = postRequest(context, credentialSession, uriBuilder.build().toString(), gson.toJson(message), taskTag);
		}

		return result;
	}


	/**
	 * Release Held Email
	 *
	 * @param context the {@link Context} to be sent
	 * @param credentialsPair the {@link Entity} and {@link CredentialSession} pair used for the request
	 * @param idSet the message id to be sent for confirmation.
	 * @param idReleasedSet receives the ids of the released messages
	 * @param taskTag optional {@link String} tag to be added to completion queue
	 * @return status {@link int} 0 success or errorCode error
	 */
	public int releaseHeld(Context context, Pair<Entity, CredentialSession> credentialsPair, Set<String> idSet, Set<String> idReleasedSet, String taskTag) {
		// This yields "/api/message-finder/release-held-email". Guarding, result mapping and
		// filling idReleasedSet are all done in postHeldEmailAction.
		Uri.Builder uriBuilder = new Uri.Builder();
		uriBuilder.appendPath("api").appendPath("message-finder")
				.appendPath("release-held-email");
		return postHeldEmailAction(context, credentialsPair, idSet, idReleasedSet, uriBuilder.build().toString(), taskTag);
	}

	/**
	 * Release Held Email To Sandbox
	 *
	 * @param context the {@link Context} to be sent
	 * @param credentialsPair the {@link Entity} and {@link CredentialSession} pair used for the request
	 * @param idSet the message id to be sent for confirmation.
	 * @param idReleasedSet receives the ids of the released messages
	 * @param taskTag optional {@link String} tag to be added to completion queue
	 * @return status {@link int} 0 success or errorCode error
	 */
	public int releaseToSandbox(Context context, Pair<Entity, CredentialSession> credentialsPair, Set<String> idSet, Set<String> idReleasedSet, String taskTag) {
		// This yields "/api/message-finder/release-held-email-to-sandbox" and shares
		// postHeldEmailAction with the plain release.
		Uri.Builder uriBuilder = new Uri.Builder();
		uriBuilder.appendPath("api").appendPath("message-finder")
				.appendPath( "release-held-email-to-sandbox");
		return postHeldEmailAction(context, credentialsPair, idSet, idReleasedSet, uriBuilder.build().toString(), taskTag);
	}

	/**
	 * Reject Held Email
	 *
	 * @param context the {@link Context} to be sent
	 * @param credentialsPair the {@link Entity} and {@link CredentialSession} pair used for the request
	 * @param idSet the message id to be sent for confirmation.
	 * @param bSendNotification boolean value to indicate whether the sender should be notified
	 * @param idRejectedSet receives the ids of the rejected messages
	 * @param taskTag optional {@link String} tag to be added to completion queue
	 * @return status {@link int} 0 success or errorCode error
	 */
	public int rejectHeld(Context context, Pair<Entity, CredentialSession> credentialsPair,
	                      Set<String> idSet, boolean bSendNotification, Set<String> idRejectedSet, String taskTag )
	{
		int result;

		// A missing pair, a missing session or an empty token returns 24 before any request is
		// built.
		if ((null == credentialsPair) || (null == credentialsPair.second) || (credentialsPair.second.getAddress().length() <= 0) ) {
			result = 24;
		} else {

			Entity entity = credentialsPair.first;

			if (entity == null) {
				// fall back to the credential session when no entity is present
				entity = credentialsPair.second;
			}

			// Setup request configuration.
			RequestConfig requestConfig = new RequestConfig();
			Uri.Builder uriBuilder = new Uri.Builder();
			uriBuilder.appendPath("api").appendPath("message-finder")
					.appendPath("reject-held-email");

			requestConfig.setAccount(credentialsPair.second);
			requestConfig.setUri(uriBuilder.build().toString());

			requestConfig.setMethod(HttpMethod.POST);
			// This endpoint is signed with the app key from ManagedAppConfig, not with the
			// session's HmacAuth. Both getInstance calls use the same context.
			requestConfig.setRequest(new AppKeyHmacAuth(requestConfig, ManagedAppConfig.getInstance(context).getClientId(), ManagedAppConfig.getInstance(context).getClientSecret()));

			// build the request data
			JSONAdminOnHoldRejectRequest req = JSONAdminOnHoldRejectRequest.makeAdminHeldRejectRequest(idSet, bSendNotification);

			//add post data to the request
			final Gson gson = new GsonBuilder().create();
			requestConfig.setBody(gson.toJson(req), ContentFormat.JSON);

			// begin communication with the server
			// Set DelegatingCacheLoader.
			DelegatingCacheLoader<JSONAdminOnHoldRejectResponse> dcl = new DelegatingCacheLoader<JSONAdminOnHoldRejectResponse>(requestConfig,
					new ClassDecoder<JSONAdminOnHoldRejectResponse>(JSONAdminOnHoldRejectResponse.class, true));

			// add the request to the task queue under the given tag
			if (taskTag != null) {
				NetworkTaskQueue.addTask(taskTag, dcl);
			}


			// Execute request.
			DefaultResponse<JSONAdminOnHoldRejectResponse> response = dcl.loadCached(context);

			// The loader status is the result whenever no response or no decoded body comes back.
			result = dcl.getStatus();
			if (null != response) {

				// response received from host
				JSONAdminOnHoldRejectResponse jsonAdminHeldRejectResponse = response.getBody();

				if (null != jsonAdminHeldRejectResponse) {
					// the service may have returned an additional status
					if (null != jsonAdminHeldRejectResponse.getMetaData()) {
						// A metadata status replaces the loader status through mapHttpStatus.
						// Without metadata the result is 0.
						result = ErrorCodeMapper.mapHttpStatus(jsonAdminHeldRejectResponse.getMetaData().getStatus());
					} else {
						result = 0;
					}

					// now check response to see at the sub-response level
					List<JSONSimpleSuccessResponse> validationData = jsonAdminHeldRejectResponse.getData();

					// A single successful item is enough to force the result to 0, even after a
					// nonzero metadata status.
					if (null != validationData) {
						if (0 < validationData.size()) {
							for (JSONSimpleSuccessResponse respItem : validationData) {

								if (respItem.isSuccess()) {
									// idRejectedSet must be non-null and mutable whenever any item
									// succeeds. Ids are added to whatever the caller passed in,
									// and nothing is cleared first.
									idRejectedSet.add(respItem.getId());
									result = 0;
								}
							}
						}
					}

					// see if there is a failure section
					List<JSONFail> failureList = jsonAdminHeldRejectResponse.getFail();

					// A fail section overrides everything above, including per-item successes. For
					// example, with 3 ids sent, 2 succeeding and 1 failing, idRejectedSet gains 2
					// ids but the result is the mapped error code.
					if ((null != failureList) && !failureList.isEmpty()) {

						JSONFail failure = failureList.get(0);

						if (null != failure) {
							List<JSONFailError> errors = failure.getErrors();

							if ((null != errors) && !errors.isEmpty()) {
								JSONFailError jsonError = errors.get(0);

								if (null != jsonError) {
									// Only the first error of the first fail entry is mapped. It
									// is combined with the metadata status, or the response's HTTP
									// status when no metadata is present, and the context.
									result = ErrorCodeMapper.mapErrorCode(jsonError, (null != jsonAdminHeldRejectResponse.getMetaData()) ? jsonAdminHeldRejectResponse.getMetaData().getStatus() : response.getStatusCode(), context);
								}
							}
						}
					}
				}
			}
		}

		return(result);
	}

	/**
	 * Reject On-Hold Message without send notification
	 *
	 * @param context the {@link Context} to be sent
	 * @param credential the {@link CredentialSession} auth arguments
	 * @param message the {@link OnHoldMessage} to be sent
	 * @param taskTag optional {@link String} tag to be added to completion queue
	 * @return status {@link int} 0 success or errorCode error
	 */
	public int rejectWithoutNotification(Context context, CredentialSession credential, OnHoldMessage message, String taskTag) {
		// This yields "/hold/reject-without-notification" and uses the session-signed on-hold
		// post, not the app-key message-finder flow.
		Uri.Builder uriBuilder = (new Uri.Builder())
				.appendPath("hold").appendPath("reject-without-notification");
		return postOnHoldMessage(context, credential, uriBuilder.build().toString(), message, taskTag);
	}

	/**
	 * Block the sender of held messages
	 *
	 * @param context the {@link Context} to be sent
	 * @param credentialsPair the {@link Entity} and {@link CredentialSession} pair used for the request
	 * @param idSet the message id to be sent for confirmation.
	 * @param idBlockedSet receives the ids of the messages whose sender was blocked
	 * @param taskTag optional {@link String} tag to be added to completion queue
	 * @return status {@link int} 0 success or errorCode error
	 */
	public int blockSenderHeld(Context context,
	                           Pair<Entity, CredentialSession> credentialsPair, Set<String> idSet, Set<String> idBlockedSet, String taskTag )
	{
		int result;

		// The guard returns 24 exactly as in rejectHeld; only the endpoint and the request body
		// differ.
		if ((null == credentialsPair) || (null == credentialsPair.second) || (credentialsPair.second.getAddress().length() <= 0) ) {
			result = 24;
		} else {

			Entity entity = credentialsPair.first;

			if (entity == null) {
				// fall back to the credential session when no entity is present
				entity = credentialsPair.second;
			}

			// Setup request configuration.
			RequestConfig requestConfig = new RequestConfig();
			Uri.Builder uriBuilder = new Uri.Builder();
			uriBuilder.appendPath("api").appendPath("message-finder")
					.appendPath("block-sender-held-email");

			// The request is signed for the session in the pair, whatever entity is present.
			requestConfig.setAccount(credentialsPair.second);
			requestConfig.setUri(uriBuilder.build().toString());

			requestConfig.setMethod(HttpMethod.POST);
			requestConfig.setRequest(new AppKeyHmacAuth(requestConfig, ManagedAppConfig.getInstance(context).getClientId(), ManagedAppConfig.getInstance(context).getClientSecret()));

			// build the request data
			JSONAdminOnHoldBlockSenderRequest req = JSONAdminOnHoldBlockSenderRequest.makeAdminHeldBlockSenderRequest(idSet);

			//add post data to the request
			final Gson gson = new GsonBuilder().create();
			requestConfig.setBody(gson.toJson(req), ContentFormat.JSON);

			// begin communication with the server
			// Set DelegatingCacheLoader.
			DelegatingCacheLoader<JSONAdminOnHoldRejectResponse> dcl = new DelegatingCacheLoader<JSONAdminOnHoldRejectResponse>(requestConfig,
					new ClassDecoder<JSONAdminOnHoldRejectResponse>(JSONAdminOnHoldRejectResponse.class, true));

			// add the request to the task queue under the given tag
			if (taskTag != null) {
				NetworkTaskQueue.addTask(taskTag, dcl);
			}


			// Execute request.
			DefaultResponse<JSONAdminOnHoldRejectResponse> response = dcl.loadCached(context);

			// The response decodes into the same JSONAdminOnHoldRejectResponse type as rejectHeld,
			// so the same result rules apply.
			result = dcl.getStatus();
			if (null != response) {

				// response received from host
				JSONAdminOnHoldRejectResponse jsonAdminHeldRejectResponse = response.getBody();

				if (null != jsonAdminHeldRejectResponse) {
					// the service may have returned an additional status
					if (null != jsonAdminHeldRejectResponse.getMetaData()) {
						result = ErrorCodeMapper.mapHttpStatus(jsonAdminHeldRejectResponse.getMetaData().getStatus());
					} else {
						result = 0;
					}

					// now check response to see at the sub-response level
					List<JSONSimpleSuccessResponse> validationData = jsonAdminHeldRejectResponse.getData();

					if (null != validationData) {
						if (0 < validationData.size()) {
							for (JSONSimpleSuccessResponse respItem : validationData) {

								if (respItem.isSuccess()) {
									// idBlockedSet must be non-null and mutable. It receives the
									// id of every item reported as successful.
									idBlockedSet.add(respItem.getId());
									result = 0;
								}
							}
						}
					}

					// see if there is a failure section
					List<JSONFail> failureList = jsonAdminHeldRejectResponse.getFail();

					// As in rejectHeld, the first error of the first fail entry wins over any
					// per-item success, while the ids already collected stay in the set.
					if ((null != failureList) && !failureList.isEmpty()) {

						JSONFail failure = failureList.get(0);

						if (null != failure) {
							List<JSONFailError> errors = failure.getErrors();

							if ((null != errors) && !errors.isEmpty()) {
								JSONFailError jsonError = errors.get(0);

								if (null != jsonError) {
									result = ErrorCodeMapper.mapErrorCode(jsonError, jsonAdminHeldRejectResponse.getMetaData() != null ? jsonAdminHeldRejectResponse.getMetaData().getStatus() : response.getStatusCode(), context);
								}
							}
						}
					}
				}
			}
		}

		return(result);
	}



	/**
	 *
	 * Add Sender To Personal Permit List (Release/Permit Sender)
	 *
	 * @param context the {@link Context} to be sent
	 * @param credentialsPair the {@link Entity} and {@link CredentialSession} pair used for the request
	 * @param idSet the message id to be sent for confirmation.
	 * @param idPermittedSet receives the ids of the permitted messages
	 * @param taskTag optional {@link String} tag to be added to completion queue
	 * @return status {@link int} 0 success or errorCode error
	 */
	public int permitSenderHeld(Context context, Pair<Entity, CredentialSession> credentialsPair, Set<String> idSet,
	                            Set<String> idPermittedSet, String taskTag) {
		// This yields "/api/message-finder/permit-sender-held-email". Successful ids land in
		// idPermittedSet through postHeldEmailAction.
		Uri.Builder uriBuilder = new Uri.Builder();
		uriBuilder.appendPath("api").appendPath("message-finder")
				.appendPath("permit-sender-held-email");
		return postHeldEmailAction(context, credentialsPair, idSet, idPermittedSet, uriBuilder.build().toString(), taskTag);
	}

	/**
	 * Forward Held Email
	 *
	 * @param context the {@link Context} to be sent
	 * @param credentialsPair the {@link Entity} and {@link CredentialSession} pair used for the request
	 * @param message the {@link EmailMessage} holding the information to forward the message
	 * @param taskTag optional {@link String} tag to be added to completion queue
	 * @return status {@link int} 0 success or errorCode error
	 */
	public int forwardMessage(Context context, Pair<Entity, CredentialSession> credentialsPair, EmailMessage message, String taskTag) {

		int result;

		// Returns 24 on a missing pair, a missing session or an empty token, the same as the other
		// message-finder calls.
		if ((null == credentialsPair) || (null == credentialsPair.second) || (credentialsPair.second.getAddress().length() <= 0)) {
			result = 24;
		} else {

			Uri.Builder uriBuilder = new Uri.Builder();
			uriBuilder.appendPath("api").appendPath("message-finder")
					.appendPath("forward-message");

			// Setup request configuration.
			RequestConfig requestConfig = new RequestConfig();
			requestConfig.setAccount(credentialsPair.second);
			requestConfig.setUri(uriBuilder.build().toString());

			requestConfig.setMethod(HttpMethod.POST);
			requestConfig.setRequest(new AppKeyHmacAuth(requestConfig, ManagedAppConfig.getInstance(context).getClientId(), ManagedAppConfig.getInstance(context).getClientSecret()));

			// build the request data
			JSONAdminForwardMessageRequestData req = JSONAdminForwardMessageRequestData.makeRequest(message);

			// send the post data to the request
			final Gson gson = new GsonBuilder().create();
			requestConfig.setBody(gson.toJson(req), ContentFormat.JSON);

			// begin communication with the server
			// Set DelegatingCacheLoader.
			DelegatingCacheLoader<JSONForwardMessageResponse> dcl = new DelegatingCacheLoader<JSONForwardMessageResponse>(requestConfig,
					new ClassDecoder<JSONForwardMessageResponse>(JSONForwardMessageResponse.class, true));

			// add the request to the task queue under the given tag
			if (taskTag != null) {
				NetworkTaskQueue.addTask(taskTag, dcl);
			}

			// Execute request.
			DefaultResponse<JSONForwardMessageResponse> response = dcl.loadCached(context);

			result = dcl.getStatus();
			if (null != response) {

				// response received from host
				JSONForwardMessageResponse jsonAdminForwardMessageResponse = response.getBody();

				if (null != jsonAdminForwardMessageResponse) {
					// the service may have returned an additional status
					if (null != jsonAdminForwardMessageResponse.getMetaData()) {
						result = ErrorCodeMapper.mapHttpStatus(jsonAdminForwardMessageResponse.getMetaData().getStatus());
					} else {
						result = 0;
					}

					// check to see whether the response indicated success
					List<JSONSimpleSuccessResponse> validationData = jsonAdminForwardMessageResponse.getData();
					// Per-item success only forces the result to 0. No ids are collected, because
					// the caller passes no output set.
					if (null != validationData) {
						if (0 < validationData.size()) {
							for (JSONSimpleSuccessResponse respItem : validationData) {
								if (respItem.isSuccess()) {
									result = 0;
								}
							}
						}
					}

					// see if there is a failure section
					List<JSONFail> failureList = jsonAdminForwardMessageResponse.getFail();
					// A fail section still overrides any per-item success.
					if ((null != failureList) && !failureList.isEmpty()) {

						JSONFail failure = failureList.get(0);
						if (null != failure) {
							List<JSONFailError> errors = failure.getErrors();

							if ((null != errors) && !errors.isEmpty()) {
								JSONFailError jsonError = errors.get(0);

								if (null != jsonError) {
									result = ErrorCodeMapper.mapErrorCode(jsonError, jsonAdminForwardMessageResponse.getMetaData() != null ? jsonAdminForwardMessageResponse.getMetaData().getStatus() : response.getStatusCode(), context);
								}
							}
						}
					}
				}
			}
		}

		return(result);
	}

	/**
	 *
	 * report message
	 *
	 * @param context the {@link Context} to be sent
	 * @param credentialsPair the {@link Entity} and {@link CredentialSession} pair used for the request
	 * @param msgIdToReport delimited string of id(s) of messages to be reported
	 * @param comment delimited string comment to be stored alongside report.
	 * @param refIdOut the string to receive reference id from the service
	 * @param taskTag optional {@link String} tag to be added to completion queue
	 * @return status {@link int} 0 success or errorCode error
	 */
	public int reportMessage(Context context, Pair<Entity, CredentialSession> credentialsPair, String msgIdToReport,
	                         String comment, String[] refIdOut, String taskTag )
	{
		int result;

		// Returns 24 on a missing pair, a missing session or an empty token, before touching
		// refIdOut.
		if ((null == credentialsPair) || (null == credentialsPair.second) || (credentialsPair.second.getAddress().length() <= 0) ) {
			result = 24;
		} else {

			Entity entity = credentialsPair.first;

			if (entity == null) {
				// fall back to the credential session when no entity is present
				entity = credentialsPair.second;
			}

			// Setup request configuration.
			RequestConfig requestConfig = new RequestConfig();
			Uri.Builder uriBuilder = new Uri.Builder();
			uriBuilder.appendPath("api").appendPath("message-finder")
					.appendPath("report-message");

			requestConfig.setAccount(credentialsPair.second);
			requestConfig.setUri(uriBuilder.build().toString());

			requestConfig.setMethod(HttpMethod.POST);
			requestConfig.setRequest(new AppKeyHmacAuth(requestConfig, ManagedAppConfig.getInstance(context).getClientId(), ManagedAppConfig.getInstance(context).getClientSecret()));

			// build the request data
			JSONAdminOnHoldReportMessageRequest req = JSONAdminOnHoldReportMessageRequest.makeReportMessageRequest(msgIdToReport, comment);

			//add post data to the request
			final Gson gson = new GsonBuilder().create();
			requestConfig.setBody(gson.toJson(req), ContentFormat.JSON);

			// begin communication with the server
			// Set DelegatingCacheLoader.
			DelegatingCacheLoader<JSONAdminOnHoldReportMessageResponse> dcl = new DelegatingCacheLoader<JSONAdminOnHoldReportMessageResponse>(requestConfig,
					new ClassDecoder<JSONAdminOnHoldReportMessageResponse>(JSONAdminOnHoldReportMessageResponse.class, true));

			// add the request to the task queue under the given tag
			if (taskTag != null) {
				NetworkTaskQueue.addTask(taskTag, dcl);
			}


			// Execute request.
			DefaultResponse<JSONAdminOnHoldReportMessageResponse> response = dcl.loadCached(context);

			result = dcl.getStatus();
			if (null != response) {

				// response received from host
				JSONAdminOnHoldReportMessageResponse jsonAdminOnHoldReportMessageResponse = response.getBody();

				if (null != jsonAdminOnHoldReportMessageResponse) {
					// the service may have returned an additional status
					if (null != jsonAdminOnHoldReportMessageResponse.getMetaData()) {
						result = ErrorCodeMapper.mapHttpStatus(jsonAdminOnHoldReportMessageResponse.getMetaData().getStatus());
					} else {
						result = 0;
					}

					// now check response to see at the sub-response level
					List<JSONAdminOnHoldReportMessageReesponseData> validationData = jsonAdminOnHoldReportMessageResponse.getData();

					if (null != validationData) {
						// only the first entry is checked
						if (0 < validationData.size()) {
							JSONAdminOnHoldReportMessageReesponseData respItem = validationData.get(0);
							// success arrives as a string here, not a boolean, so a null value
							// counts as "not successful".
							if ((null != respItem) && (null != respItem.getSuccess())) {
								// The comparison ignores case: "TRUE" and "True" succeed, while
								// "1" or "yes" do not.
								if (respItem.getSuccess().equalsIgnoreCase("true")) {
									// refIdOut must have at least one element. It is written only
									// when the first data entry reports success, and is left
									// untouched otherwise.
									refIdOut[0] = respItem.getId();
									result = 0;
								}
							}
						}
					}

					// see if there is a failure section
					List<JSONFail> failureList = jsonAdminOnHoldReportMessageResponse.getFail();

					// The fail section can override the result after refIdOut[0] was already set.
					// A caller can therefore see an error code alongside a filled reference id.
					if ((null != failureList) && !failureList.isEmpty()) {

						JSONFail failure = failureList.get(0);

						if (null != failure) {
							List<JSONFailError> errors = failure.getErrors();

							if ((null != errors) && !errors.isEmpty()) {
								JSONFailError jsonError = errors.get(0);

								if (null != jsonError) {
									result = ErrorCodeMapper.mapErrorCode(jsonError, jsonAdminOnHoldReportMessageResponse.getMetaData() != null ? jsonAdminOnHoldReportMessageResponse.getMetaData().getStatus() : response.getStatusCode(), context);
								}
							}
						}
					}
				}
			}
		}

		return(result);
	}

	/**
	 *
	 * report email
	 *
	 * @param context the {@link Context} to be sent
	 * @param credentialsPair the {@link Entity} and {@link CredentialSession} pair used for the request
	 * @param msgIdToReport delimited string of id(s) of messages to be reported
	 * @param taskTag optional {@link String} tag to be added to completion queue
	 * @return status {@link int} 0 success or errorCode error
	 */
	public int reportEmail(Context context, Pair<Entity, CredentialSession> credentialsPair, String msgIdToReport, String taskTag )
	{
		int result;

		if ((null == credentialsPair) || (null == credentialsPair.second) || (credentialsPair.second.getAddress().length() <= 0) ) {
			result = 24;
		} else {

			Entity entity = credentialsPair.first;

			if (entity == null) {
				// fall back to the credential session when no entity is present
				entity = credentialsPair.second;
			}

			// Setup request configuration.
			RequestConfig requestConfig = new RequestConfig();
			Uri.Builder uriBuilder = new Uri.Builder();
			// This yields "/api/archive/report-email", the only call here under the archive path.
			uriBuilder.appendPath("api").appendPath("archive")
					.appendPath("report-email");

			requestConfig.setAccount(credentialsPair.second);
			requestConfig.setUri(uriBuilder.build().toString());

			requestConfig.setMethod(HttpMethod.POST);
			requestConfig.setRequest(new AppKeyHmacAuth(requestConfig, ManagedAppConfig.getInstance(context).getClientId(), ManagedAppConfig.getInstance(context).getClientSecret()));

			// build the request data
			JSONReportMessageRequest req = JSONReportMessageRequest.makeRequest(msgIdToReport);

			//add post data to the request
			final Gson gson = new GsonBuilder().create();
			requestConfig.setBody(gson.toJson(req), ContentFormat.JSON);

			// begin communication with the server
			// Set DelegatingCacheLoader.
			DelegatingCacheLoader<JSONReportMessageResponse> dcl = new DelegatingCacheLoader<JSONReportMessageResponse>(requestConfig,
					new ClassDecoder<JSONReportMessageResponse>(JSONReportMessageResponse.class, true));

			// add the request to the task queue under the given tag
			if (taskTag != null) {
				NetworkTaskQueue.addTask(taskTag, dcl);
			}


			// Execute request.
			DefaultResponse<JSONReportMessageResponse> response = dcl.loadCached(context);

			result = dcl.getStatus();
			if (null != response) {

				// response received from host
				JSONReportMessageResponse jsonReportMessageResponse = response.getBody();

				if (null != jsonReportMessageResponse) {
					// the service may have returned an additional status
					if (null != jsonReportMessageResponse.getMetaData()) {
						result = ErrorCodeMapper.mapHttpStatus(jsonReportMessageResponse.getMetaData().getStatus());
					} else {
						result = 0;
					}

					List<JSONSimpleSuccessResponse> validationData = jsonReportMessageResponse.getData();
					if (null != validationData) {
						// only the first entry is checked
						if (0 < validationData.size()) {
							JSONSimpleSuccessResponse respItem = validationData.get(0);

							// Only the first data entry is read. It may succeed or fail without
							// affecting the rest.
							if ((null != respItem) && respItem.isSuccess()) {
								result = 0;
							}
						}
					}

					// see if there is a failure section
					List<JSONFail> failureList = jsonReportMessageResponse.getFail();
					if ((null != failureList) && !failureList.isEmpty()) {

						JSONFail failure = failureList.get(0);

						if (null != failure) {

							List<JSONFailError> errors = failure.getErrors();
							if ((null != errors) && !errors.isEmpty()) {
								JSONFailError jsonError = errors.get(0);

								if (null != jsonError) {
									// As elsewhere, the first error of the first fail entry
									// decides the final result.
									result = ErrorCodeMapper.mapErrorCode(jsonError, jsonReportMessageResponse.getMetaData() != null ? jsonReportMessageResponse.getMetaData().getStatus() : response.getStatusCode(), context);
								}
							}
						}
					}
				}
			}
		}
		return(result);
	}

	/**
	 * Upload attachment
	 *
	 * @param context the {@link Context} to be sent
	 * @param credential the {@link CredentialSession} auth arguments
	 * @param response the {@link AttachmentResponse} to be sent
	 * @param fileStream the {@link FileInputStream} attachment
	 * @param destToken single-element array receiving the token from the server
	 * @param taskTag optional {@link String} tag to be added to completion queue
	 * @return status {@link int} 0 success or errorCode error
	 */
	@Override
	public int uploadAttachment(Context context, CredentialSession credential, AttachmentResponse response, FileInputStream fileStream, String[] destToken, String taskTag) {
		int nResult = 0;

		// A null context, a null session or an empty token returns 7.
		if (null == context || null == credential || null == credential.getAddress() || 0 >= credential.getAddress().length()) {
			nResult = 7;
		} else if (response == null || fileStream == null || destToken == null || 1 != destToken.length) {
			// Just quit
		} else {

			nResult = 0;
			Uri.Builder uriBuilder = (new Uri.Builder())
					.appendPath("files").appendPath("upload-file");

			// The md5 and the byte size become path segments. For example, a 2048-byte file gives
			// "/files/upload-file/<md5>/2048?sha256=<hash>". appendPath percent-encodes each
			// segment.
			uriBuilder = uriBuilder.appendPath(response.getMd5()).appendPath(Long.toString(response.getSize()));
			// The SHA-256 is sent as a query parameter rather than as a path segment.
			uriBuilder = uriBuilder.appendQueryParameter("sha256", response.getSHA256());

			// Setup request configuration.
			RequestConfig requestConfig = new RequestConfig();
			requestConfig.setAccount(credential);
			requestConfig.setUri(uriBuilder.build().toString());
			// The upload uses PUT, and the file stream itself is the request body.
			requestConfig.setMethod(HttpMethod.PUT);
			requestConfig.setRequest(new HmacAuth(requestConfig));

			// Set DelegatingCacheLoader.
			DelegatingCacheLoader<UploadAttachmentResponse> dcl = new DelegatingCacheLoader<UploadAttachmentResponse>(requestConfig, new ClassDecoder<UploadAttachmentResponse>(UploadAttachmentResponse.class));
			if (taskTag != null) {
				NetworkTaskQueue.addTask(taskTag, dcl);
			}

			// Execute request.
			DefaultResponse<UploadAttachmentResponse> uploadResponse = dcl.loadFromStream(fileStream, context);

			// The loader reads the stream, but this method never closes it; closing stays with the
			// caller.
			if ((null == uploadResponse) || !uploadResponse.isSuccessful()) {
				nResult = dcl.getStatus();
			} else {
				UploadAttachmentResponse body = uploadResponse.getBody();

				// A successful response with no body returns 0 and leaves destToken[0] as the
				// caller set it.
				if (null != body) {
					destToken[0] = body.getToken();
				}
			}
		}

		return nResult;
	}

	/**
	 * Set the expiration date of a secure message
	 *
	 * @param context the {@link Context} to be sent
	 * @param credential the {@link CredentialSession} auth arguments
	 * @param payloadToken the String token of the secure message
	 * @param expiryDate the String expiration arguments
	 * @param taskTag optional {@link String} tag to be added to completion queue
	 * @return status {@link int} 0 success or errorCode error
	 */
	@Override
	public int setSecureMessageExpiry(Context context, CredentialSession credential, String payloadToken, String expiryDate, String taskTag) {
		// 24 is returned only for a null context. The credential and payloadToken are not checked
		// here.
		int nResult = 24;

		if (null == context) {
			// Just quit
		} else {
			nResult = 0;

			// payloadToken becomes one percent-encoded path segment, for example
			// "/ccm/set-expiry/<token>".
			Uri.Builder uriBuilder = (new Uri.Builder())
					.appendPath("ccm").appendPath("set-expiry").appendPath(payloadToken);

			// Setup request configuration.
			RequestConfig requestConfig = new RequestConfig();
			requestConfig.setAccount(credential);
			requestConfig.setUri(uriBuilder.toString());
			ExpiryRequest expiryRequest = new ExpiryRequest();
			// expiryDate is placed in the body exactly as given, with no parsing or validation
			// here.
			expiryRequest.date = expiryDate;
			// A default Gson is used here, so HTML characters in the expiry string are escaped.
			final Gson gson = new Gson();
			requestConfig.setMethod(HttpMethod.POST);
			requestConfig.setRequest(new HmacAuth(requestConfig));
			requestConfig.setBody(gson.toJson(expiryRequest), ContentFormat.JSON);

			// Set DelegatingCacheLoader.
			DelegatingCacheLoader<String> dcl = new DelegatingCacheLoader<String>(requestConfig, new StringDecoder(String.class));
			if (taskTag != null) {
				NetworkTaskQueue.addTask(taskTag, dcl);
			}

			// Execute request.
			DefaultResponse<String> deleteResponse = dcl.loadCached(context);

			// The string body is ignored; only the success flag and the loader status decide the
			// result.
			if (null == deleteResponse || !deleteResponse.isSuccessful()) {
				nResult = dcl.getStatus();
			}
		}

		return nResult;
	}

	/**
	 * Recall a secure message
	 *
	 * @param context the {@link Context} to be sent
	 * @param credential the {@link CredentialSession} auth arguments
	 * @param payloadToken the String token of the secure message
	 * @param taskTag optional {@link String} tag to be added to completion queue
	 * @return status {@link int} 0 success or errorCode error
	 */
	@Override
	public int recallSecureMessage(Context context, CredentialSession credential, String payloadToken, String taskTag) {
		// 24 is returned only for a null context. The credential and payloadToken are passed on
		// unchecked.
		int nResult = 24;

		if (null == context) {
			// Just quit
		} else {
			nResult = 0;

			// The token is encoded as one path segment after "/ccm/recall".
			Uri.Builder uriBuilder = (new Uri.Builder())
					.appendPath("ccm").appendPath("recall").appendPath(payloadToken);

			// Setup request configuration.
			RequestConfig requestConfig = new RequestConfig();
			requestConfig.setAccount(credential);
			requestConfig.setUri(uriBuilder.toString());

			// The recall uses PUT with no request body.
			requestConfig.setMethod(HttpMethod.PUT);
			requestConfig.setRequest(new HmacAuth(requestConfig));

			// Set DelegatingCacheLoader.
			DelegatingCacheLoader<String> dcl = new DelegatingCacheLoader<String>(requestConfig, new StringDecoder(String.class));
			if (taskTag != null) {
				NetworkTaskQueue.addTask(taskTag, dcl);
			}

			// Execute request.
			DefaultResponse<String> deleteResponse = dcl.loadCached(context);

			if (null == deleteResponse || !deleteResponse.isSuccessful()) {
				nResult = dcl.getStatus();
			}
		}

		return nResult;
	}

	/**
	 * Report email as abuse
	 *
	 * @param context the {@link Context} to be sent
	 * @param credentialsPair the {@link Entity} and {@link CredentialSession} pair used for the request
	 * @param docId the String target doc id
	 * @param reportType the {@link ReportType} target type
	 * @param taskTag optional {@link String} tag to be added to completion queue
	 * @return status {@link int} 0 success or errorCode error
	 */
	@Override
	public int reportAbuse(Context context, Pair<Entity, CredentialSession> credentialsPair, String docId, ReportType reportType, String taskTag) {
		// A null pair returns 24. So do a pair where both members are null and a null context.
		int result = 24;
		if (null == credentialsPair) {
			// Just quit
		} else {
			Uri.Builder uriBuilder = new Uri.Builder();
			uriBuilder.appendPath("mail").appendPath("abuse")
					.appendPath("report");

			Entity entity = credentialsPair.first;
			if (entity == null) {
				// fall back to the credential session when no entity is present
				entity = credentialsPair.second;
			}
			// When both the entity and the session are null, no request is built and 24 is
			// returned.
			if (entity != null) {
				// Setup request configuration.
				RequestConfig requestConfig = new RequestConfig();
				requestConfig.setUri(uriBuilder.build().toString());

				requestConfig.setAccount(credentialsPair.second);
				requestConfig.setMethod(HttpMethod.POST);
				requestConfig.setRequest(new HmacAuth(requestConfig));

				// The body carries the session token of the entity, or of the credential session
				// when no entity is present. The request is signed for the session in the pair
				// either way.
				JSONAbuseReportRequest request = new JSONAbuseReportRequest(docId, reportType, entity.getKey());
				final Gson gson = new GsonBuilder().create();
				final String jsonRequestString = gson.toJson(request);
				requestConfig.setBody(jsonRequestString, ContentFormat.JSON);

				// Set DelegatingCacheLoader.
				DelegatingCacheLoader<String> dcl = new DelegatingCacheLoader<>(requestConfig, new ClassDecoder<String>(String.class));
				// Unlike the other calls, an empty tag is not registered here; only a non-empty
				// tag is.
				if ((taskTag != null) && (taskTag.length() > 0)) {
					NetworkTaskQueue.addTask(taskTag, dcl);
				}

				// With a null context the loader is still created and may have been queued, but it
				// never runs and 24 is returned.
				if (null != context) {
					// Execute request.
					DefaultResponse<String> countResponse = dcl.loadCached(context);

					if ((null == countResponse) || !countResponse.isSuccessful()) {
						result = dcl.getStatus();
					} else {
						result = 0;
					}
				}
			}
		}

		return result;
	}

	/**
	 * common post of release to quarantine/sandbox/held inbox
	 *
	 * @param context the {@link Context} to be sent
	 * @param credentialsPair the {@link Entity} and {@link CredentialSession} pair used for the request
	 * @param idSet the message id to be sent for confirmation.
	 * @param idReleasedSet receives the ids of the messages processed successfully
	 * @param uri the string value to be used as endpoint
	 * @param taskTag optional {@link String} tag to be added to completion queue
	 * @return status {@link int} 0 success or errorCode error
	 */
	private int postHeldEmailAction(Context context, Pair<Entity, CredentialSession> credentialsPair, Set<String> idSet,
	                                Set<String> idReleasedSet, final String uri, String taskTag)
	{
		int result;

		// Returns 24 on a missing pair, a missing session or an empty token. The entity in the
		// pair is never read.
		if ((null == credentialsPair) || (null == credentialsPair.second) || (credentialsPair.second.getAddress().length() <= 0)) {
			result = 24;
		} else {
			// Setup request configuration.
			RequestConfig requestConfig = new RequestConfig();
			requestConfig.setAccount(credentialsPair.second);
			requestConfig.setUri(uri);

			requestConfig.setMethod(HttpMethod.POST);
			// Every message-finder action sharing this helper is signed with the managed-config
			// app key.
			requestConfig.setRequest(new AppKeyHmacAuth(requestConfig, ManagedAppConfig.getInstance(context).getClientId(), ManagedAppConfig.getInstance(context).getClientSecret()));

			// build the request data
			JSONAdminOnHoldReleaseRequest req = JSONAdminOnHoldReleaseRequest.makeAdminHeldRequest(idSet);

			//add post data to the request
			final Gson gson = new GsonBuilder().create();
			requestConfig.setBody(gson.toJson(req), ContentFormat.JSON);

			// begin communication with the server
			// Set DelegatingCacheLoader.
			DelegatingCacheLoader<JSONAdminOnHoldReleaseResponse> dcl = new DelegatingCacheLoader<JSONAdminOnHoldReleaseResponse>(requestConfig,
					new ClassDecoder<JSONAdminOnHoldReleaseResponse>(JSONAdminOnHoldReleaseResponse.class, true));

			// add the request to the task queue under the given tag
			if (taskTag != null) {
				NetworkTaskQueue.addTask(taskTag, dcl);
			}


			// Execute request.
			DefaultResponse<JSONAdminOnHoldReleaseResponse> response = dcl.loadCached(context);

			// The loader status stands when there is no response or no decoded body.
			result = dcl.getStatus();
			if (null != response) {

				// response received from host
				JSONAdminOnHoldReleaseResponse jsonAdminHeldReleaseResponse = response.getBody();

				if (null != jsonAdminHeldReleaseResponse) {
					// the service may have returned an additional status
					if (null != jsonAdminHeldReleaseResponse.getMetaData()) {
						// A metadata status is mapped with mapHttpStatus; without metadata the
						// result starts at 0.
						result = ErrorCodeMapper.mapHttpStatus(jsonAdminHeldReleaseResponse.getMetaData().getStatus());
					} else {
						result = 0;
					}

					// now check response to see at the sub-response level
					List<JSONSimpleSuccessResponse> validationData = jsonAdminHeldReleaseResponse.getData();
					if (null != validationData) {
						if (0 < validationData.size()) {
							for (JSONSimpleSuccessResponse respItem : validationData) {
								if (respItem.isSuccess()) {
									// idReleasedSet must be non-null and mutable. Ids are added to
									// the caller's set, and a repeated id leaves a single entry.
									idReleasedSet.add(respItem.getId());
									result = 0;
								}
							}
						}
					}

					// see if there is a failure section
					List<JSONFail> failureList = jsonAdminHeldReleaseResponse.getFail();
					// The first error of the first fail entry overrides per-item success. The ids
					// already added stay in the set.
					if ((null != failureList) && !failureList.isEmpty()) {

						JSONFail failure = failureList.get(0);
						if (null != failure) {
							List<JSONFailError> errors = failure.getErrors();

							if ((null != errors) && !errors.isEmpty()) {
								JSONFailError jsonError = errors.get(0);

								if (null != jsonError) {
									result = ErrorCodeMapper.mapErrorCode(jsonError, jsonAdminHeldReleaseResponse.getMetaData() != null ? jsonAdminHeldReleaseResponse.getMetaData().getStatus() : response.getStatusCode(), context);
								}
							}
						}
					}
				}
			}
		}
		return(result);
	}

	/**
	 * On Hold Release Message
	 *
	 * @param context the {@link Context} to be sent
	 * @param credential the {@link CredentialSession} auth arguments
	 * @param message the {@link OnHoldMessage} to be sent
	 * @param taskTag optional {@link String} tag to be added to completion queue
	 * @return status {@link int} 0 success or errorCode error
	 */
	public int releaseOnHoldMessage(Context context, CredentialSession credential, OnHoldMessage message, String taskTag) {
		// This yields "/hold/release"; the body is the OnHoldMessage serialised through its own
		// adapter.
		Uri.Builder uriBuilder = (new Uri.Builder())
				.appendPath("hold").appendPath("release");
		return postOnHoldMessage(context, credential, uriBuilder.build().toString(), message, taskTag);
	}

	/**
	 * Send On Hold Message (based on an action)
	 *
	 * @param context the {@link Context} to be sent
	 * @param credential the {@link CredentialSession} auth arguments
	 * @param path the String path for the action
	 * @param message the {@link OnHoldMessage} to be sent
	 * @param taskTag optional {@link String} tag to be added to completion queue
	 * @return status {@link int} 0 success or errorCode error
	 */
	public int postOnHoldMessage(Context context, CredentialSession credential, String path, OnHoldMessage message, String taskTag) {
		int nResult = 0;

		// 7 is returned unless the context is present, the session token is non-empty and the
		// session is a MailAccount.
		if (null == context || null == credential || null == credential.getAddress() || 0 >= credential.getAddress().length() || !(credential instanceof MailAccount)) {
			nResult = 7;
		} else {
			GsonBuilder builder = new GsonBuilder();
			// message must be a Gson adapter type. It applies only when the message's runtime
			// class is exactly OnHoldMessage.
			builder.registerTypeAdapter(OnHoldMessage.class, message);
			final Gson gson = builder.create();
			// Setup request configuration.
			RequestConfig requestConfig = new RequestConfig();
			requestConfig.setAccount(credential);
			requestConfig.setUri(path);
			requestConfig.setMethod(HttpMethod.POST);
			requestConfig.setRequest(new HmacAuth(requestConfig));
			requestConfig.setBody(gson.toJson(message), ContentFormat.JSON);
			// Set DelegatingCacheLoader.
			DelegatingCacheLoader<SendMessageResponse> dcl = new DelegatingCacheLoader<SendMessageResponse>(requestConfig, new ClassDecoder<SendMessageResponse>(SendMessageResponse.class));
			if (taskTag != null) {
				NetworkTaskQueue.addTask(taskTag, dcl);
			}

			// Execute request.
			DefaultResponse<SendMessageResponse> response = dcl.loadCached(context);
			// Only the success flag matters. The decoded SendMessageResponse is not read.
			if (null == response || !response.isSuccessful()) {
				nResult = dcl.getStatus();
			}
		}

		return nResult;
	}
}

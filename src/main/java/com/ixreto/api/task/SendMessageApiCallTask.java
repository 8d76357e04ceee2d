/*
 * Works in a fixed order: it checks the account, sets the sender, uploads and sorts attachments,
 * removes embedded images the body no longer cites, and then sends. Each step changes the
 * MessageBase in place: the from address, attachment ids and digests, and the attachment
 * collection. Progress is gated on the shared status field, which stays 0 until a failure. A
 * non-zero status stops the upload loop and skips the send. The task returns nothing, so callers
 * read the outcome from status.
 */
package com.ixreto.api.task;

import android.app.Activity;

import com.ixreto.android.uem2.application.containers.Body;
import com.ixreto.android.uem2.application.containers.MessageBase;
import com.ixreto.android.uem2.application.rest.response.AddressResponse;
import com.ixreto.android.uem2.application.rest.response.AttachmentResponse;
import com.ixreto.android.uem2.application.utils.AttachmentFileWriter;
import com.ixreto.app.task.base.BaseActivityTask;
import com.ixreto.auth.AuthManager;
import com.ixreto.auth.CredentialSession;
import com.ixreto.sdk.core.auth.operations.AttachmentOperations;
import com.ixreto.android.uem2.session.AuthRegistry;
import com.ixreto.account.MessageInfo;
import com.ixreto.android.uem2.model.account.Entity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Sends a message, through the secure (ccm) send when secure is set. It sets the sender, uploads
 * attachments that have no id yet and drops embedded images the html body no longer references. It
 * then calls sendSecureMessage when secure is set and sendMessage otherwise.
 */
public final class SendMessageApiCallTask extends BaseActivityTask <Void, Void>
{
    // members
	private final MessageBase message;
	/**
	 * Chooses between sendSecureMessage and sendMessage at the end of doInBackground.
	 */
	private boolean secure;
    private final CredentialSession principalUser;
	
    public SendMessageApiCallTask(Activity activity, MessageBase message, boolean secure)
    {
        // The account is read from the registry once, at construction.
        this(activity,AuthRegistry.getInstance().getAccount(),message,secure, null);
    }
    
	
	/**
	 * Used by copyForRetry so that a retry keeps the original account and instance id.
	 */
	private SendMessageApiCallTask(Activity activity, CredentialSession principalUser, MessageBase message, boolean secure, String requestId)
	{
		super(activity, requestId);
    	this.message = message;
		this.secure = secure;
        this.principalUser = principalUser;
	}

    @Override
	public Map<String, Boolean> getRequiredDatabases() {
		// no shared storage
		return null;
	}

    @Override
    public String getTaskName()
    {
        return "SendMessageApiCallTask";
    }

    @Override
    public int getMaxAttempts()
    {
        return 0;
    }

    @Override
    public int getPriority()
    {
        return 1;
    }

    @Override
    public boolean isBindingRequired() {
        return true;
    }


	@Override
	public Entity getAccount() {
		return principalUser;
	}


    @Override
    public final BaseActivityTask<Void,Void> copyForRetry()
    {
        // A retry reuses the same, already changed message. Attachments that got an id on the
        // earlier run are not uploaded again, and embedded images removed earlier are already gone
        // from the collection.
        return new SendMessageApiCallTask(getActivity(), principalUser, message, secure, getInstanceId());
    }

	@Override
	protected Void doInBackground(Object... args)
    {
		// initialize working var containers
		AttachmentOperations att = null;
		// Created only when the first unreferenced embedded image is found, so it stays null when
		// there are none.
		List<AttachmentResponse> imageAttachments = null;
        Collection<AttachmentResponse> attachments = null;

		// verify current user
        if ( (null == principalUser) || (principalUser.getKey() == null) || (principalUser.getKey().length() <= 0) ) // current account user shouldn't be null
        {
        	logger.error("failed to get current principal user", logTag);
        	// Status 7 marks a missing account or account key; nothing is uploaded or sent.
        	status = 7;
        }
        else
        {
            // require work
            if (!isCancelled())
            {
                // reset the sender address
                MessageInfo info = (MessageInfo) AuthRegistry.getInstance().getServers().get(principalUser.getKey().toLowerCase());
                // The sender's display name comes from the registry's server map, keyed by the
                // lowercased account key. If there is no entry, the name is null.
                String recipientName = (info != null) ? info.getRecipient() : null;
                // The from address is always overwritten with the current account, whatever the
                // caller set.
                message.setFrom(new AddressResponse(principalUser.getKey(), recipientName));

                // get api
                att = AuthManager.getInstance().getSession().newStore().getAttachmentOperations();

                // check attachement list
                attachments = message.getAttachments();
                // With no attachments the upload loop is skipped and the task goes straight to the
                // send.
                if ((attachments != null) && (attachments.size() > 0))
                {
                	// File errors during uploads become status 11. That stops the loop and,
                	// because status is then non-zero, also the send.
                	try
                	{
                		// upload all atts, stop at failure if any
                		for (Iterator<AttachmentResponse> iterator = attachments.iterator();  (!isCancelled()) && (iterator.hasNext() && (status == 0)); )
                    	{
                    		AttachmentResponse att1 = iterator.next();

                            if (null != att1)
                            {
                                // check if embed image
                                boolean isEmbeddedImage = false;
                                // An embedded attachment whose cid no longer appears in the html
                                // body counts as removed. It is neither uploaded nor kept.
                                if ( (att1.isEmbedded()) && (!isEmbeddedInBody(att1,message.getHtmlBody())) )
                                {
                                    // this was removed in the body. do not upload it
                                    isEmbeddedImage = true;
                                }

                                // Only attachments without an id are uploaded, so ones already on
                                // the server, or uploaded by an earlier run, are sent by id.
                                if ((!isEmbeddedImage) && ((att1.getId() == null) || (att1.getId().length() <= 0)))
                                {
                                    // get file path
                                    String attFilePath = att1.getPath() + "/" + att1.getFileName();

                                    // add MD5 and SHA256 digest
                                    att1.setMd5(AttachmentFileWriter.calculateMd5ForPath(attFilePath));
                                    // Both digests are computed from the local path before the
                                    // file is checked for existence.
                                    att1.setSHA256(AttachmentFileWriter.calculateSha256ForPath(attFilePath));

                                    File attFile = new File(attFilePath);
                                    // A missing file is skipped quietly: status stays 0 and the
                                    // attachment keeps its empty id.
                                    if (attFile.exists())
                                    {
                                        String attId[] = new String[1];

                                        FileInputStream attStream = new FileInputStream(attFile);

                                        // uploadAttachment returns the status and puts the new
                                        // server id into attId[0].
                                        status = att.uploadAttachment(getActivity(), principalUser, att1, attStream, attId, getInstanceId());
                                        attStream.close();

                                        // set attachment id
                                        if ((status == 0) && (attId[0] != null))
                                            att1.setId(attId[0]);
                                    }
                                }

                                // test if this is embedded image
                                if (isEmbeddedImage)
                                {
                                    // need to track all the embedded images for removal from body
                                    if (imageAttachments == null)
                                        imageAttachments = new ArrayList<AttachmentResponse>();
                                    // Unreferenced embedded images are only collected here. They
                                    // are taken out of the collection after the loop, because
                                    // removing them while the iterator is still in use would break
                                    // the iteration.
                                    imageAttachments.add(att1);
                                }
                            }
                        }
                    }
                    catch (FileNotFoundException e)
                    {
                    	logger.errorWithThrowable("Failed to upload attachment", logTag, e);
                        status = 11;
					}
                    catch (IOException e)
                    {
                    	logger.errorWithThrowable("Failed to upload attachment", logTag, e);
                        status = 11;
					}
                }
            }

            // test for cancel request
            if ((!isCancelled()) && (status == 0))
            {
                // remove embedded image attachments
                if ((null != att) && ((null != imageAttachments) && (!imageAttachments.isEmpty())) && (attachments != null) && (!attachments.isEmpty()))
                {
                    // remove all images that were embedded in the body
                    for(AttachmentResponse attToRemove : imageAttachments)
                    {
                        // This removes from the message's own attachment collection, so the send
                        // below carries none of these images.
                        attachments.remove(attToRemove);
                    }
                }

                if (!isCancelled())
                {
                    // att is only set when the account check passed and the task was not
                    // cancelled, so it guards the send.
                    if (null != att)
                    {
		                // The send's return value replaces status and becomes the task's final
		                // result.
		                if (secure)
		                    status = att.sendSecureMessage(getActivity(), principalUser, message, getInstanceId());
		                else
		                    status = att.sendMessage(getActivity(), principalUser, message, getInstanceId());
                    }
	            }
            }
        }
        
        // return results
       	return null;
	}

    /**
     * Checks whether the html body still cites the attachment by content id. It returns false for
     * a null attachment, a non-embedded attachment, a missing or empty body, a missing content id,
     * or a cancelled task.
     */
    private boolean isEmbeddedInBody(AttachmentResponse attachment, Body body)
    {
        if ( (null != attachment) && (attachment.isEmbedded()) && (null != body) && (null != body.content) && (body.content.length() > 0) )
        {
            String contentId = attachment.getContentId();

            // verify
            if ((contentId != null) && (contentId.length() > 0))
            {
                // check the cid format
                if (contentId.startsWith("<") && contentId.endsWith(">"))
                {
                    // remove the < and >
                    contentId = contentId.substring(1, contentId.length() - 1);
                }

                // search the body for cid
                String cidPrefix = "cid:";
                String cidToFind = cidPrefix + contentId;
                // For example, a content id of "<img1@x>" is stripped to "img1@x", and the body
                // must then contain "cid:img1@x". Once the task is cancelled this returns false,
                // so the image counts as removed.
                if ((body.content.contains(cidToFind)) && (!isCancelled()))
                {
                    return true;
                }
            }
        }
        return false;
    }
}

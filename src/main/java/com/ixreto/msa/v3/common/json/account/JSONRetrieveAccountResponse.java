/*
 * Account lookup reply whose first data entry is copied into a MessageInfo or a MailAccount.
 */
package com.ixreto.msa.v3.common.json.account;

import com.ixreto.account.MessageInfo;
import com.ixreto.android.uem2.model.account.Entity;
import com.ixreto.android.uem2.session.MailAccount;
import com.ixreto.msa.v3.common.json.error.JSONFail;
import com.ixreto.msa.v3.common.json.meta.JSONResponseMetaData;

import java.util.List;

public class JSONRetrieveAccountResponse 
{
	private List<JSONAccountResponseData> data;
    private JSONResponseMetaData meta;
    private List<JSONFail> fail;
    
    /**
     * @return whether the response contains data
     */
    public boolean isValid()
    {
    	// True only for a non-null, non-empty list; the copy methods below read data.get(0) and
    	// throw otherwise, so check this first.
    	return (data != null && !data.isEmpty());
    }
    
    public void toPersonProfile(MessageInfo info)
    {
    	// The display name goes to recipient, the avatar to subject and the id to message id.
    	info.setRecipient(data.get(0).getDisplayName());
    	info.setSubject(data.get(0).getAvatar());
    	info.setMessageId(data.get(0).getId());
    }
    
    
    public void toPersonProfileWithEmail(MessageInfo info)
    {
    	info.setRecipient(data.get(0).getDisplayName());
    	info.setSubject(data.get(0).getAvatar());
    	info.setMessageId(data.get(0).getId());
    	// Same mapping as above, plus the email address as sender.
    	info.setSender(data.get(0).getEmailAddress());
    }
    
    public void toUserAccount(Entity account)
    {
    	// The entity must be a MailAccount or the cast throws; the customer code becomes the
    	// folder and the change-password flag becomes verified.
    	MailAccount mailAccount = (MailAccount)account;
    	mailAccount.setFolder(data.get(0).getCustomerCode());
    	mailAccount.setVerified(data.get(0).getCanChangePassword());
    }
}

/*
 * Scores a message against a search term. The match method compares the term case-insensitively
 * with the sender as an email and the recipient as a name, records exact or partial hits as
 * MatchFlag bits, and passes any nonzero flags to fromContact to build the result. getResolvedName
 * later turns those flags into a single name and caches it.
 */
package com.ixreto.search.criteria;

import com.ixreto.account.MessageInfo;
import java.util.HashMap;

public class ContactMatch
{
	public static ContactMatch fromContact(MessageInfo message, int matchFlags)
	{
		ContactMatch result = null;

		// Returns null for a null message or when no flag bit is set.
		if (message != null && matchFlags > 0)
		{
			result = new ContactMatch();
			result.matchFlags = matchFlags;
			String name = org.apache.commons.lang.StringUtils.trimToEmpty(message.getRecipient());
			String email = message.getSender();
			// A blank recipient leaves the sender address as the name.
			result.name = name.length() > 0 ? name : email;
			result.emails = new HashMap();
			result.addEmail(email);
		}

		return result;
	}

	public int matchFlags;
	private String resolvedName;
	private String displayName;
	public String name;
	public HashMap emails;

	public static ContactMatch match(MessageInfo message, String queryTerm, String[] allQueryTerms)
	{
		ContactMatch match = null;

		if (queryTerm != null && queryTerm.length() > 0 && message != null)
		{
			String email = message.getSender();
			String name = message.getRecipient();
			int matchFlags = 0;

			if (email != null)
			{
				if (email.toLowerCase().contains(queryTerm.toLowerCase()))
				{
					matchFlags |= queryTerm.length() == email.length() ? MatchFlag.contactMatchedEmail.getFlag() : MatchFlag.contactMatchedPartialEmail.getFlag();
				}
			}

			if (name != null)
			{
				if (name.toLowerCase().contains(queryTerm.toLowerCase()))
				{
					matchFlags |= queryTerm.length() == name.length() ? MatchFlag.contactMatchedName.getFlag() : MatchFlag.contactMatchedPartialName.getFlag();
				}
			}

			// Fall back to a partial name match when several terms all occur in the name
			if ((matchFlags & MatchFlag.contactMatchedEmail.getFlag()) == 0
				&& (matchFlags & (MatchFlag.contactMatchedName.getFlag() | MatchFlag.contactMatchedPartialName.getFlag())) == 0
				&& allQueryTerms.length > 1
				&& SearchHelper.matchesAllTerms(allQueryTerms, name))
			{
				matchFlags |= MatchFlag.contactMatchedPartialName.getFlag();
			}

			if (matchFlags > 0)
			{
				match = fromContact(message, matchFlags);
			}
		}

		return match;
	}

	public void addEmail(String email)
	{
		if (this.emails != null && !org.apache.commons.lang.StringUtils.isEmpty(email))
		{
			// Keying by lowercase collapses addresses that differ only in case into one entry,
			// keeping the spelling added last.
			this.emails.put(email.toLowerCase(), email);
		}
	}

	public String getDisplayName()
	{
		if (this.name != null)
		{
			this.displayName = this.name;
		}

		return this.displayName;
	}

	public String getResolvedName()
	{
		// The name is computed once and then cached. The order is exact email, then exact name,
		// then partial name. Zero or several addresses, or a partial-email-only match, yield an
		// empty name.
		if (this.resolvedName == null)
		{
			if (this.emails.size() != 1)
			{
				this.resolvedName = "";
			}
			else if ((this.matchFlags & MatchFlag.contactMatchedEmail.flag) > 0)
			{
				this.resolvedName = (String) this.emails.values().iterator().next();
			}
			else if ((this.matchFlags & MatchFlag.contactMatchedName.flag) > 0)
			{
				this.resolvedName = this.getDisplayName();
			}
			else if ((this.matchFlags & MatchFlag.contactMatchedPartialName.flag) > 0)
			{
				this.resolvedName = this.getDisplayName();
			}
			else
			{
				this.resolvedName = "";
			}
		}

		return resolvedName.trim();
	}

	public static enum MatchFlag
	{
		contactMatchedPartialEmail(1),
		contactMatchedPartialName(1 << 1),
		contactMatchedEmail(1 << 2),
		contactMatchedName(1 << 3);

		private int flag;

		MatchFlag(int flag)
		{
			this.flag = flag;
		}

		public int getFlag()
		{
			return this.flag;
		}
	}
}

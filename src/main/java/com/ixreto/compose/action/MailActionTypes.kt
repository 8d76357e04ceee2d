/*
 * Defines the compose actions with the string values they are stored under, the subject prefixes
 * for replies and forwards, and the angle-bracket pair around embedded image content ids. A parser
 * turns a stored string back into an ActionType.
 */
package com.ixreto.compose.action

class MailActionTypes {

    enum class ActionType(val value: String) {
        EMPTY(""),
        EMPTY_WITH_RECIPIENT("empty_with_recipient"),
        REPLY("reply"),
        REPLY_ALL("reply_all"),
        FORWARD("forward"),
        FORWARD_AS_ATTACHMENT("forward_as_attachment"),
        FORWARD_HELD("forward_held"),
        MAIL_TO("mail_to")
    }

    enum class SubjectPrefix(val value: String) {
        REPLY("Re: "),
        FORWARD("FW: ")
    }

    enum class ContentIdDelimiter(val value: String) {
        EMBEDDED_IMAGE_CONTENT_ID_PREFIX("<"),
        EMBEDDED_IMAGE_CONTENT_ID_SUFFIX(">")
    }

    companion object ActionParser {

        /**
         * Parses given action type and returns ActionType if it was found in existing values or
         * ActionType.EMPTY otherwise.
         *
         * @param aType Action type to look in
         * @return ActionType object either EMPTY or with some value
         */
        fun parse(aType: String?): ActionType {
            // Matching is exact and case-sensitive against each value in turn; the empty string
            // matches EMPTY here, while null, "Reply" or any unknown text falls through to the
            // EMPTY at the end.
            if (aType == ActionType.EMPTY.value) {
                return ActionType.EMPTY
            } else if (aType == ActionType.EMPTY_WITH_RECIPIENT.value) {
                return ActionType.EMPTY_WITH_RECIPIENT
            } else if (aType == ActionType.REPLY.value) {
                return ActionType.REPLY
            } else if (aType == ActionType.REPLY_ALL.value) {
                return ActionType.REPLY_ALL
            } else if (aType == ActionType.FORWARD.value) {
                return ActionType.FORWARD
            } else if (aType == ActionType.FORWARD_AS_ATTACHMENT.value) {
                return ActionType.FORWARD_AS_ATTACHMENT
            } else if (aType == ActionType.FORWARD_HELD.value) {
                return ActionType.FORWARD_HELD
            } else if (aType == ActionType.MAIL_TO.value) {
                return ActionType.MAIL_TO
            }

            return ActionType.EMPTY
        }
    }
}

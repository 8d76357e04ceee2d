/*
 * Builds the quoted-header HTML block placed above an original message body. buildEmailHtml
 * collects From, Reply-To, Date, To, Cc, Bcc and Subject lines from a MessageDetailResponse, and
 * the format helpers render each as a bold label followed by content. It then wraps that header
 * and the original HTML body in a fixed page template and writes the result back into the
 * response. Contact and subject fields pass through encodeField, and date text through
 * Html.escapeHtml, before they are inserted.
 */
package com.ixreto.android.uem2.application.utils;

import android.content.Context;
import android.text.Html;
import android.text.format.DateFormat;

import com.ixreto.R;
import com.ixreto.android.uem2.application.rest.response.AddressResponse;
import com.ixreto.android.uem2.application.rest.response.MessageDetailResponse;
import com.ixreto.base.lib.text.EscapeTable;
import com.ixreto.util.text.TokenReplacer;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public class MessageHtmlFormatter {

    /**
     * Uses the device locale's date format, with a 24-hour or 12-hour time pattern that follows
     * the user's clock setting.
     */
    public static String formatDateLine(Context context, String prefix, String date) {
        Format dF = DateFormat.getDateFormat(context);
        SimpleDateFormat tF;
        if (DateFormat.is24HourFormat(context)) {
            tF = new SimpleDateFormat("HH:mm");
        } else {
            tF = new SimpleDateFormat("hh:mm a");
        }
        return formatDateHtml(prefix, date, dF, tF);
    }

    /**
     * Returns "" when prefix or date is null or date is empty. The date must be ISO-8601 with
     * seconds and an offset but no milliseconds; otherwise Joda's parser throws
     * IllegalArgumentException, which is not caught here. The output shows date, time and the
     * default time zone ID, in that order, with date and time rendered in that zone.
     */
    public static String formatDateHtml(String prefix, String date, Format dF, SimpleDateFormat tF) {
        String out = "";
        if (prefix != null && date != null && date.length() > 0) {
            out = "<span style=\"font-weight:bold\">%%DATE_LABEL%% </span> %%DATE_CONTENT%%<br>".replace("%%DATE_LABEL%%", prefix); // Date: 9:48 AM

            StringBuffer dateOut = new StringBuffer();
            DateTimeFormatter zerof = ISODateTimeFormat.dateTimeNoMillis();
            Date theDate = zerof.parseDateTime(date).toDate();
            dateOut.append(dF.format(theDate));
            dateOut.append(" ");
            dateOut.append(tF.format(theDate));
            dateOut.append(" ");
            dateOut.append(TimeZone.getDefault().getID());
            out = out.replace("%%DATE_CONTENT%%", Html.escapeHtml(dateOut.toString()));
        }
        return out;
    }

    /**
     * Produces one line of label, name and &lt;address&gt;, each part passed through encodeField.
     * A missing name or address leaves that slot empty, and the angle brackets still appear.
     */
    public static String formatContactLine(String prefix, AddressResponse ar) {
        String out = "";
        if (prefix != null && ar != null) {
            out = "<span style=\"font-weight:bold\">%%LABEL%% </span> %%CONTACTS%% <br>".replace("%%LABEL%%",
                    encodeField(prefix)); // From: Contact name &lt;address&gt;
            String ctLine;
            ctLine = "%%NAME%% &lt;%%MAIL%%&gt;".replace("%%NAME%%", (ar.getDisplayableName() == null) ? "" : encodeField(ar.getDisplayableName()));
            ctLine = ctLine.replace("%%MAIL%%", (ar.getEmailAddress() == null) ? "" : encodeField(ar.getEmailAddress()));
            out = out.replace("%%CONTACTS%%", ctLine);
        }
        return out;
    }

    /**
     * Same layout as formatContactLine, applied to a list. Contacts are concatenated in list order
     * with no separator between them, and a null or empty list gives "".
     */
    public static String formatContactsLine(String prefix, List<AddressResponse> to) {
        String out = "";
        if (prefix != null && to != null && to.size() > 0) {
            out = "<span style=\"font-weight:bold\">%%LABEL%% </span> %%CONTACTS%% <br>".replaceFirst("%%LABEL%%",
                    encodeField(prefix)); // To: Contact name &lt;address&gt;Contact name2 &lt;address2&gt;
            String ctLine = "";
            for (AddressResponse ar : to) {
                String contact = "%%NAME%% &lt;%%MAIL%%&gt;".replace("%%NAME%%", (ar.getDisplayableName() == null) ? "" : encodeField(ar.getDisplayableName()));
                ctLine += contact.replace("%%MAIL%%", (ar.getEmailAddress() == null) ? "" : encodeField(ar.getEmailAddress()));
            }
            out = out.replace("%%CONTACTS%%", ctLine);
        }
        return out;
    }

    /**
     * Null or empty input is returned as is. Otherwise, tokens from EscapeTable.from are swapped
     * for the matching EscapeTable.to entries.
     */
    private static String encodeField(String s) {
        if (s != null && !s.isEmpty()) {
            s = TokenReplacer.replaceTokens(s, EscapeTable.from, EscapeTable.to);
        }
        return s;
    }

    /**
     * Does nothing for a null response. It overwrites the response's HTML body with the wrapped
     * page, so a second call nests that page inside another copy of the template.
     */
    public static void buildEmailHtml(Context context, MessageDetailResponse mdr ) {
        if(mdr != null) {
            String mdrHtml = "";
            String template = "<!DOCTYPE html>\n" +
                "<html>\n" +
                "    <body>\n" +
                "        <br>\n" +
                "        <br>\n" +
                "        <div style=\"background: #f9f9f9;border-left: 1px solid #ccc; border-right: 1px solid #ccc; margin: 1.5em 10px;padding: 0.5em 10px;font-family:Calibri;" +
                "font-size:11pt;text-align:left;color:black;" +
                "BORDER-TOP: #b5c4df 1pt solid;BORDER-BOTTOM: #b5c4df 1pt solid;\">\n" +
                "            %%HEADER%%\n" +
                "        </div>\n" +
                "        <div style=\"border-left: 1px solid #ccc;margin: 1.5em 10px;padding: 0.5em 10px\">\n" +
                "            %%ORIG_BODY%%\n" +
                "        </div>\n" +
                "    </body>\n" +
                "</html>";

            // Header lines are appended in fixed order, and each is skipped when its source field
            // is null or, for lists, empty.
            if (mdr.getHeaderFromAddress() != null) {
                mdrHtml += formatContactLine(context.getString(R.string.uem_email_details_from), mdr.getHeaderFromAddress()); // From: Contact name &lt;address&gt;
            }
            if (mdr.getReplyTo() != null) {
                mdrHtml += formatContactLine(context.getString(R.string.uem_email_details_reply_to), mdr.getReplyTo());
            }
            if (mdr.getDateReceived() != null) {
                mdrHtml += formatDateLine(context, context.getString(R.string.uem_email_details_date), mdr.getDateReceived());
            }
            if (mdr.getTo() != null && mdr.getTo().size() > 0) {
                mdrHtml += formatContactsLine(context.getString(R.string.uem_email_details_to), mdr.getTo());
            }

            if (mdr.getCc() != null && mdr.getCc().size() > 0) {
                mdrHtml += formatContactsLine(context.getString(R.string.uem_email_details_cc), mdr.getCc());
            }

            if (mdr.getBcc() != null && mdr.getBcc().size() > 0) {
                mdrHtml += formatContactsLine(context.getString(R.string.uem_email_details_bcc), mdr.getBcc());
            }


            if (mdr.getSubject() != null) {
                String subjectLine = "<span style=\"font-weight:bold\">%%SUBJECT_LABEL%% </span> %%SUBJECT_CONTENT%%<br>".replace("%%SUBJECT_LABEL%%",
                    encodeField(context.getString(R.string.uem_composer_subject)));
                mdrHtml += subjectLine.replace("%%SUBJECT_CONTENT%%", (mdr.getSubject() == null) ? "" : encodeField(mdr.getSubject()));
            }
            template = template.replace("%%HEADER%%", mdrHtml);
            // The original body goes in as HTML without escaping, and a null body leaves the body
            // area empty.
            template = template.replace("%%ORIG_BODY%%", (mdr.getHtmlBody() != null) ? mdr.getHtmlBody() : "");
            mdr.setHtmlBody(template);
        }
    }

}

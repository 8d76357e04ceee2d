package com.ixreto.email.list;

import android.app.Activity;

import com.ixreto.search.criteria.Operator;
import com.ixreto.search.criteria.RuleGroup;
import com.ixreto.search.criteria.SearchCriterion;
import com.ixreto.search.criteria.SearchField;
import com.ixreto.search.criteria.XmlQuery;

import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Presents sender search results for the views
 */
public class SenderSearchPager extends SearchPager {
    /**
     * Object representing a sender search page
     *
     * @param activity   Calling activity (used for background operations)
     */
    public SenderSearchPager(Activity activity) {
        super(activity);
    }

    /**
     * Builds criteria covering the last six months up to now for a single address, with 25 results
     * per page.
     */
    public void setupSenderSearch(String sender) {
        // SimpleDateFormat uses the default time zone, so the text shows local time with its
        // offset even though the dates are taken in UTC.
        SimpleDateFormat input = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        DateTime currentDate = new DateTime(DateTimeZone.UTC);
        // minusMonths keeps the day of month where it can and otherwise clamps it to the last
        // valid day.
        DateTime sixMonthsAgo = currentDate.minusMonths(6);

        // The range is the start and end timestamps joined by a single space.
        StringBuilder dateRange = new StringBuilder(input.format(sixMonthsAgo.toDate()))
                .append(" ")
                .append(input.format(currentDate.toDate()));

        SearchCriterion criterion = new SearchCriterion(SearchField.RECEIVE_DATE, Operator.BETWEEN, SearchCriterion.Operator.IS, dateRange.toString());
        RuleGroup group = new RuleGroup(RuleGroup.LogicalOperator.AND);
        group.add(criterion);
        // Replaces any criteria set earlier, so only the smart tag and page size set below apply.
        searchCriteria = new XmlQuery();
        Set<String> recipientList = new HashSet<>();
        recipientList.add(sender);
        searchCriteria.getMetadata().setSmartFolders(recipientList);
        searchCriteria.getMetadata().setPageSize(25);
    }
}

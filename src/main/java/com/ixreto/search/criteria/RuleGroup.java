/*
 * Groups search criteria under one AND or OR operator. The criteria are kept in a HashSet, so
 * equal criteria are stored once and insertion order is lost.
 */
package com.ixreto.search.criteria;

import java.util.HashSet;

public class RuleGroup
{
	private HashSet<SearchCriterion> items = new HashSet<SearchCriterion>();
	private LogicalOperator operator = null;

	public enum LogicalOperator
	{
		AND("and"),
		OR("or");

		private String symbol = null;

		LogicalOperator(String symbol)
		{
			this.symbol = symbol;
		}
	}

	public RuleGroup(LogicalOperator operator)
	{
		this.operator = operator;
	}

	public void add(SearchCriterion criterion)
	{
		this.items.add(criterion);
	}
}

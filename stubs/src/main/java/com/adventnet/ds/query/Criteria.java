// Stand-in for the framework's criteria: a comparison of a column with a value, or two criteria joined by AND/OR.
package com.adventnet.ds.query;

public class Criteria {

	private final Column column;
	private final Object value;
	private final int comparator;
	private final boolean caseSensitive;
	private final Criteria left;
	private final Criteria right;
	private final String operator;

	public Criteria(Column column, Object value, int comparator) {
		this(column, value, comparator, true);
	}

	public Criteria(Column column, Object value, int comparator, boolean caseSensitive) {
		this.column = column;
		this.value = value;
		this.comparator = comparator;
		this.caseSensitive = caseSensitive;
		this.left = null;
		this.right = null;
		this.operator = null;
	}

	private Criteria(Criteria left, String operator, Criteria right) {
		this.column = null;
		this.value = null;
		this.comparator = -1;
		this.caseSensitive = true;
		this.left = left;
		this.right = right;
		this.operator = operator;
	}

	public Criteria and(Criteria criteria) {
		return criteria == null ? this : new Criteria(this, "AND", criteria);
	}

	public Criteria and(Column column, Object value, int comparator) {
		return and(new Criteria(column, value, comparator));
	}

	public Criteria and(Column column, Object value, int comparator, boolean caseSensitive) {
		return and(new Criteria(column, value, comparator, caseSensitive));
	}

	public Criteria or(Criteria criteria) {
		return criteria == null ? this : new Criteria(this, "OR", criteria);
	}

	public Criteria or(Column column, Object value, int comparator, boolean caseSensitive) {
		return or(new Criteria(column, value, comparator, caseSensitive));
	}

	public boolean isLeaf() {
		return operator == null;
	}

	public Column getColumn() {
		return column;
	}

	public Object getValue() {
		return value;
	}

	public int getComparator() {
		return comparator;
	}

	public boolean isCaseSensitive() {
		return caseSensitive;
	}

	public Criteria getLeftCriteria() {
		return left;
	}

	public Criteria getRightCriteria() {
		return right;
	}

	public String getOperator() {
		return operator;
	}
}

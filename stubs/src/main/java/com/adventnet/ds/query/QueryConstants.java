// Stand-in for the framework's query comparators.
package com.adventnet.ds.query;

public interface QueryConstants {
	int EQUAL = 0;
	int NOT_EQUAL = 1;
	int LIKE = 2;
	int IN = 8;
	int NOT_IN = 9;
	int STARTS_WITH = 10;
}

/*
 * Exposes the objects a parse handler collected while parsing.
 */
package com.solderel.nddaily.parse;

import java.util.List;

public interface IResultSetHandler {
	List<Object> getResultSet();
}

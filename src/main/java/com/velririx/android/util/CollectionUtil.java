/*
 * Null-or-empty checks for byte arrays, collections and object arrays, plus a list copy that maps
 * null to null.
 */
package com.velririx.android.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * 集合工具类
 * 
 */
public class CollectionUtil {

	public static boolean isNull(byte[] objectByte) {
		return objectByte == null || objectByte.length == 0;
	}

	public static boolean isNull(Collection col) {
		return col == null || col.isEmpty();
	}

	public static boolean isNull(Object[] objectArray) {
		return objectArray == null || objectArray.length == 0;
	}

	public static <T> List<T> copyArray(List<T> sourceList) {
		if (sourceList == null) {
			return null;
		} else {
			List<T> rec = new ArrayList<T>();
			// The copy is shallow: the new ArrayList holds the same element references as
			// sourceList.
			rec.addAll(sourceList);
			return rec;
		}
	}
}

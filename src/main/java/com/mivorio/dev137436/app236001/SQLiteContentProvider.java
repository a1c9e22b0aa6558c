/*
 * Abstract content provider base that keeps one Boolean flag per thread.
 */
package com.mivorio.dev137436.app236001;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

	private final ThreadLocal<Boolean> transactionActive = new ThreadLocal<Boolean>();
}

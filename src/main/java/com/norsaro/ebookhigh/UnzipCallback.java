/*
 * Callback the unzip tasks invoke on the UI thread once extraction ends.
 */
package com.norsaro.ebookhigh;

public interface UnzipCallback<T> {
	void onSuccess(T result);
}

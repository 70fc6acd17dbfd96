/*
 * Retrofit callback base: request failures are printed to standard output with a fixed prefix, and
 * success handling is left to subclasses.
 */
package com.obrira.koala.application;

import retrofit.Callback;
import retrofit.RetrofitError;

public abstract class AppCallback<T> implements Callback<T> {

	private final static String TAG = AppCallback.class.getName();

	@Override
	public void failure(RetrofitError error) {
		System.out.println("请求出错"+error);
	}

}

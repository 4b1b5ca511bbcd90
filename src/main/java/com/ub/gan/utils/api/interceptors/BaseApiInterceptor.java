/*
 * Adds identity headers to each request in an OkHttp chain: it reads stored tokens from
 * preferences on every call, copies the request with four headers and passes the copy on.
 */
package com.ub.gan.utils.api.interceptors;

import com.ub.gan.R;
import com.ub.gan.utils.PreferenceUtils;

import java.io.IOException;
import java.util.Locale;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class BaseApiInterceptor  implements Interceptor {

	@Override
	public Response intercept(Chain chain) throws IOException {

		String pushToken = PreferenceUtils.getPref().getString(PreferenceUtils.getString(R.string.key_settings_push_token), "");
		String authToken;

		// With no demo flag stored the regular token is chosen, and a token that was never stored
		// goes out as an empty header value.
		if (PreferenceUtils.getPref().getBoolean(PreferenceUtils.getString(R.string.key_settings_is_demo), false)) {
			authToken = PreferenceUtils.getPref().getString(PreferenceUtils.getString(R.string.key_settings_demo_auth_token), "");
		}else{
			authToken = PreferenceUtils.getPref().getString(PreferenceUtils.getString(R.string.key_settings_auth_token), "");
		}

		// The language code is uppercased, so "en" is sent as "EN".
		Request request = chain.request()
				.newBuilder()
				.addHeader("X-Auth-Token", authToken)
				.addHeader("X-Device-Token", pushToken)
				.addHeader("X-Device-Type", "ANDROID")
				.addHeader("X-Device-Language", Locale.getDefault().getLanguage().toUpperCase())
				.build();

		return chain.proceed(request);
	}
}

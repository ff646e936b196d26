/*
 * The callbacks the request sender invokes on its own thread, with a request's parsed answer or
 * with its failure.
 */
package com.fenlania.internal.network;

import com.fenlania.internal.sync.Request;

import org.json.JSONObject;

import java.io.Serializable;

public interface RequestListener extends Serializable {
    void onResponse(Request request, JSONObject response);

    void onError(Request request, Throwable throwable);
}

/*
 * Reads an API error body shaped as a JSON array and keeps its first entry. An empty array, a null
 * parse result or any exception while reading gives null, and the exception is logged.
 */
package com.lanravo.model;

import com.lanravo.Lanravo;
import timber.log.Timber;

import java.io.InputStreamReader;

import okhttp3.Response;

public class Error {

  public String name;
  public String message;
  public String param;

  public static Error fromResponse(Response response) {
    Error error = null;
    try {
      Error[] errors = Lanravo.GSON.fromJson(new InputStreamReader(response.body().byteStream()), Error[].class);
      if (errors != null && errors.length > 0) {
        error = errors[0];
      }
    } catch (Exception e) {
      Timber.e("Error reading response", e);
    }
    return error;
  }
}

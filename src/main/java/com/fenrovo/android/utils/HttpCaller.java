/*
 * Builds OkHttp requests for the app's server calls and sends them either by blocking the caller's
 * thread or through an AsyncTask. Each static factory method builds one Request and wraps it in an
 * HttpCaller: a form-encoded login, a plain GET, a JSON POST, or a multipart upload carrying a
 * session key and JPEG parts. The caller then invokes run() or runInBackground(). Both paths share
 * one lazily created OkHttpClient and return the raw response body as a string.
 */
package com.fenrovo.android.utils;

import android.os.AsyncTask;
import android.util.Log;

import com.fenrovo.android.model.Note;

import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class HttpCaller {

	static String TAG = "HttpCaller";
	/**
	 * The server root comes from the fenrovo.server system property, or the built-in host when
	 * that property is unset. login appends its path directly, so the value must end with a slash.
	 */
	public static String BASE_URL = System.getProperty("fenrovo.server", "https://mobile.nutrition.example/");
	private static String charSetName = "UTF-8";
	public final static MediaType JSON = MediaType.parse("application/json; charset=utf-8");
	private static OkHttpClient httpClient;
	/**
	 * Sent unchanged by run and runInBackground. It is null when the no-argument constructor was
	 * used.
	 */
	private Request request;

	public HttpCaller(Request request){
        this.request = request;
    }

	public HttpCaller(){
        request = null;
    }

	public static MediaType getMediaType(){
		return MediaType.parse("application/x-www-form-urlencoded");
	}

	public static HttpCaller login(String email, String password,
			String command) throws Exception {
		MediaType mediaType = getMediaType();
		// The command argument becomes the first field name. With command "email", the body reads
		// email=<encoded email>&password=<encoded password>&mobile_login=v2.
		String json =command+"="+FenrovoQuery.encode(email) +
				"&password="+FenrovoQuery.encode(password)+
				"&mobile_login=v2";
		RequestBody body = RequestBody.create(mediaType,json);
		Request request = new Request.Builder()
    		  .url(BASE_URL+ "fws")
    		  .post(body)
    		  .addHeader("content-type", "application/x-www-form-urlencoded")
    		  .build();
        return new HttpCaller(request);

	}

	public static HttpCaller getURLContents(String url) throws Exception {
		// Logs the full URL. No method is set on the builder, so OkHttp sends a GET.
		Log.e(TAG,url);
		Request request = new Request.Builder()
				.url(url)
				.addHeader("content-type", "application/x-www-form-urlencoded")
				.build();
		return new HttpCaller(request);
	}

    public static HttpCaller callAPIv2(String endpoint, JSONObject requestContent) throws Exception {
        // The request body carries the session key, so only the endpoint is logged
        Log.e(TAG, endpoint);
        // toString(3) serializes the JSON with three-space indentation, so the posted body is
        // pretty-printed.
        Request request = new Request.Builder()
                .url(endpoint)
                .post(RequestBody.create(JSON, requestContent.toString(3)))
                .build();
        return new HttpCaller(request);
    }

	public static OkHttpClient getHttpClientInstance(){
		if(httpClient == null){
			// Created on the first call and reused afterwards. A pool that keeps zero idle
			// connections closes each connection after its call instead of holding it for reuse.
			httpClient = new OkHttpClient.Builder()
                    .connectionPool(
                        new ConnectionPool(0, 5, TimeUnit.MINUTES))
		            .readTimeout(20, TimeUnit.SECONDS)
		            .writeTimeout(20, TimeUnit.SECONDS)
		            .connectTimeout(10, TimeUnit.SECONDS)
		            .build();
		}
		return httpClient;
	}

	public String run() throws Exception {
		OkHttpClient client = getHttpClientInstance();
		// Blocks the calling thread until the whole body is read. The status code is not checked,
		// so an error response's body is returned like any other.
		Response response = client.newCall(request).execute();
		String result = response.body().string();

		Log.e(TAG,"Result length = "+result.length());
		return result;
	}

	/**
	 * doInBackground returns either the body string or the caught exception. onPostExecute runs on
	 * the main thread and uses instanceof to route that result to onFailure or onSuccess.
	 */
	public void runInBackground(final Callback callback){

		//Run in background!!!
		AsyncTask<Object, Object, Object> asyncTask = new AsyncTask<Object, Object, Object>() {

			@Override
			protected Object doInBackground(Object... params) {
				Response response;
				Object result;
				OkHttpClient client = HttpCaller.getHttpClientInstance();
				try {
					response = client.newCall(request).execute();
					result = response.body().string();
					Log.e(TAG, "Result length = " + ((String) result).length());
				}catch (Exception e){
					e.printStackTrace();
					result = e;
				}
				return result;
			}

			@Override
			protected void onPostExecute(Object result) {
				if(result instanceof Exception){
					callback.onFailure((Exception)result);
				}else {
					callback.onSuccess((String) result);
				}
			}
		};
		asyncTask.execute();
	}

	public static HttpCaller uploadLabelAndFactsV2(byte[] imageByteArray, byte[] imageByteArray2,
			String endpoint, String authToken) {

		// Both JPEG parts share the field name file and differ only by filename, photo1 and
		// photo2.
		RequestBody requestBody = new MultipartBody.Builder()
				.setType(MultipartBody.FORM)
				.addFormDataPart("action", "label")
				.addFormDataPart("sessionKey", authToken)
				.addFormDataPart("file", "photo1",
						RequestBody.create(MediaType
								.parse("image/jpeg"),
								imageByteArray))
				.addFormDataPart("file", "photo2",
						RequestBody.create(MediaType
								.parse("image/jpeg"),
								imageByteArray2)).build();

		Request request = new Request.Builder()
				.url(endpoint)
				.post(requestBody)
				.build();
		return new HttpCaller(request);

	}

	public static HttpCaller uploadNote(byte[] imageByteArray,
			String endpoint, String authToken, Note note, boolean deleteExisting) {

		MultipartBody.Builder builder=new MultipartBody.Builder()
				.setType(MultipartBody.FORM)
				.addFormDataPart("action", "diaryImage")
				.addFormDataPart("sessionKey", authToken)
				.addFormDataPart("noteId", String.valueOf(note.getId()));
		// The time and photo parts are added only when present. noteId always comes before them,
		// and day, order, deleteExistingPhoto and noteText always follow.
		if(note.getTime() !=null)
			builder.addFormDataPart("time", note.getTime().toString());
		if(imageByteArray != null)
			builder.addFormDataPart("file", "photofile",
						RequestBody.create(MediaType
								.parse("image/jpeg"),
								imageByteArray));

		RequestBody requestBody=builder.addFormDataPart("day", note.getDay().toString())
				.addFormDataPart("order", String.valueOf(note.getOrder()))
				.addFormDataPart("deleteExistingPhoto", String.valueOf(deleteExisting))
				.addFormDataPart("noteText", note.getText()).build();

		Request request = new Request.Builder()
				.url(endpoint)
				.post(requestBody)
				.build();
		return new HttpCaller(request);

	}


	public static HttpCaller reportIssue(byte[] imageByteArray,
			byte[] imageByteArray2, String endpoint, String authToken,
			int foodId, String comment, String barcode) {

		MultipartBody.Builder builder=new MultipartBody.Builder()
				.setType(MultipartBody.FORM)
				.addFormDataPart("action", "issue")
				.addFormDataPart("sessionKey", authToken)
				.addFormDataPart("foodId", String.valueOf(foodId))
				.addFormDataPart("source", "android")
				.addFormDataPart("comment",comment)
				.addFormDataPart("file", "photo1",
						RequestBody.create(MediaType
								.parse("image/jpeg"),
								imageByteArray))
				.addFormDataPart("file", "photo2",
						RequestBody.create(MediaType
								.parse("image/jpeg"),
								imageByteArray2));
		// barcode is sent only when it is non-null and non-empty. Every other field, including
		// both photos, is always included.
		if(barcode!=null && !barcode.isEmpty())
			builder.addFormDataPart("barcode", barcode);

		Request request = new Request.Builder()
				.url(endpoint)
				.post(builder.build())
				.build();
		return new HttpCaller(request);
	}

	/**
	 * Receives the outcome of runInBackground on the main thread: the response body on success, or
	 * the exception thrown while sending or reading.
	 */
	public interface Callback{
		void onSuccess(String result);
		void onFailure(Exception result);
	}

}

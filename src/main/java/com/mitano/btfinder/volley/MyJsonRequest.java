package com.mitano.btfinder.volley;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Volley request that sends a map of parameters as a UTF-8 form-encoded body and parses the reply
 * as a JSONObject. parseNetworkResponse decodes the bytes using the response's charset and builds
 * the cache entry from the headers. Volley then passes a success to the listener given to the
 * constructor, or sends a ParseError to the error listener.
 */
public class MyJsonRequest extends Request<JSONObject>{
    private Response.Listener<JSONObject> mListener;
    private Map<String, String> mMap;
    private static final String PROTOCOL_CHARSET = "utf-8";
    //	设置编码格式
private static final String PROTOCOL_CONTENT_TYPE = String.format("application/x-www-form-urlencoded; charset=%s",PROTOCOL_CHARSET);
    /**
     * This constructor sets neither the parameter map nor a success listener, so a parsed reply
     * reaches no one and getParams returns null.
     */
    public MyJsonRequest(String url, Response.ErrorListener listener) {
        super(url, listener);
    }
    public MyJsonRequest(String url, Map<String, String> mMap,
                         Response.Listener<JSONObject> listener, Response.ErrorListener listener2) {
        super(url, listener2);
        this.mMap = mMap;
        this.mListener = listener;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        Response<JSONObject> jsonObjectResponse;
        try{
            // The charset comes from the Content-Type header. Volley's default applies when the
            // header names none.
            String jsonStr = new String(response.data,HttpHeaderParser.parseCharset(response.headers));
            jsonObjectResponse = Response.success(new JSONObject(jsonStr),HttpHeaderParser.parseCacheHeaders(response));
        }
        catch(JSONException e){
            // A body that is not a valid JSON object goes to the error listener as a ParseError.
            jsonObjectResponse = Response.error(new ParseError(e));

        }
        catch(UnsupportedEncodingException e){
            e.printStackTrace();
            jsonObjectResponse = Response.error(new ParseError(response));

        }
        return jsonObjectResponse;
    }
    @Override
    protected void deliverResponse(JSONObject response) {

        // The null check covers requests built with the single-listener constructor.
        if(mListener != null)	mListener.onResponse(response);
    }

    protected String getEncoding(){
        return PROTOCOL_CHARSET;
    }

    @Override
    public String getBodyContentType() {

        // The body is form-encoded rather than JSON. Volley builds it from getParams using
        // getParamsEncoding.
        return PROTOCOL_CONTENT_TYPE;
    }
    @Override
    protected Map<String, String> getParams() throws AuthFailureError{
        return mMap;
    }

    //将Map集合中的value中参数值转换为指定的编码格式utf-8
    @Override
    protected String getParamsEncoding() {
        return PROTOCOL_CHARSET;
    }



}

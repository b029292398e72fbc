/*
 * Lets Volley send its requests through OkHttp. executeRequest copies the Volley request's URL,
 * headers, method and body into an OkHttp request. It runs that request synchronously on a client
 * built from the shared builder with the request's timeout, then wraps the status, headers and
 * body stream in a Volley HttpResponse. Anything configured on the supplied builder, such as an
 * authenticator, therefore applies to every request.
 */
package app.auth

import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Headers
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import java.util.concurrent.TimeUnit
import com.android.volley.Header
import com.android.volley.Request as VolleyRequest
import com.android.volley.toolbox.BaseHttpStack
import com.android.volley.toolbox.HttpResponse

class VolleyHttpStack(private val clientBuilder : OkHttpClient.Builder) : BaseHttpStack() {

    override fun executeRequest(
        request: VolleyRequest<*>,
        additionalHeaders: MutableMap<String, String>?
    ): HttpResponse {
        // The request's timeout is written into this request's copy of the shared builder as the
        // connect, read and write timeouts. A fresh client is built from it at the call below, so
        // each request gets its own timeout.
        val requestClientBuilder = clientBuilder.build().newBuilder()
        requestClientBuilder.connectTimeout(request.timeoutMs.toLong(), TimeUnit.MILLISECONDS)
        requestClientBuilder.readTimeout(request.timeoutMs.toLong(), TimeUnit.MILLISECONDS)
            .writeTimeout(request.timeoutMs.toLong(), TimeUnit.MILLISECONDS)

        val builder = Request.Builder().url(request.url)

        //Pass request headers
        val requestHeaders = request.headers
        // The request's own headers are added before additionalHeaders; addHeader appends, so a
        // name present in both maps is sent twice.
        for (key in requestHeaders.keys) {
            requestHeaders[key]?.let { builder.addHeader(key, it) }
        }

        //Pass an additional header
        additionalHeaders?.let{
            for(addHead in it.keys){
                additionalHeaders[addHead]?.let { addValue -> builder.addHeader(addHead, addValue) }
            }
        }

        applyMethod(builder, request)

        val clientRequest = requestClientBuilder.build()
        // execute() blocks the Volley network thread that calls this stack, and an IOException
        // from it is not caught here.
        val clientResponse = clientRequest.newCall(builder.build()).execute()

        val code = clientResponse.code
        val body = clientResponse.body

        // The stream is handed over unread so that Volley can consume it.
        val stream = body?.byteStream()
        // contentLength() returns -1 when the length is unknown, and that -1 is passed on; 0 is
        // used only when there is no body.
        val length = body?.contentLength()?.toInt() ?: 0

        val headers = convertHeaders(clientResponse.headers)

        return HttpResponse(code, headers, length, stream)
    }

    /**
     * Headers are copied by index, so a repeated name such as several Set-Cookie lines stays as
     * separate entries in response order.
     */
    private fun convertHeaders(responseHeaders : Headers) : MutableList<Header> {
        val result : MutableList<Header> = arrayListOf()
        val totalHeaders = responseHeaders.size
        for(headerNumber in 0 until totalHeaders){
            val name = responseHeaders.name(headerNumber)
            val value = responseHeaders.value(headerNumber)
            result.add(Header(name, value))
        }
        return result
    }

    // Maps the Volley request method code onto the OkHttp request builder
    private fun applyMethod(builder: Request.Builder, request : VolleyRequest<*>){
        // A method code not matched below leaves the builder at OkHttp's default GET.
        when(request.method){
            VolleyRequest.Method.DEPRECATED_GET_OR_POST -> {
                // Ensure backwards compatibility.  Volley assumes a request with a null body is a
                // GET.
                val postBody = request.body ?: return
                // toMediaTypeOrNull yields null for an unparsable content type instead of
                // throwing.
                builder.post(postBody.toRequestBody(request.bodyContentType.toMediaTypeOrNull()))
            }
            VolleyRequest.Method.GET -> {
                builder.get()
            }
            VolleyRequest.Method.POST -> {
                builder.post(buildRequestBody(request))
            }
            VolleyRequest.Method.PUT -> {
                builder.put(buildRequestBody(request))
            }
            VolleyRequest.Method.DELETE -> {
                // POST, PUT, DELETE and PATCH always send a body, an empty one when Volley
                // supplies none.
                builder.delete(buildRequestBody(request))
            }
            VolleyRequest.Method.HEAD -> {
                builder.head()
            }
            VolleyRequest.Method.OPTIONS -> {
                builder.method("OPTIONS", null)
            }
            VolleyRequest.Method.TRACE -> {
                builder.method("TRACE", null)
            }
            VolleyRequest.Method.PATCH -> {
                builder.patch(buildRequestBody(request))
            }
        }
    }

    /**
     * Unlike the DEPRECATED_GET_OR_POST branch, toMediaType here throws IllegalArgumentException
     * if bodyContentType cannot be parsed.
     */
    private fun buildRequestBody(request: VolleyRequest<*>) : RequestBody {
        val body = request.body
        if(body == null)
            return  "".toRequestBody(request.bodyContentType.toMediaType())
        else
            return body.toRequestBody(request.bodyContentType.toMediaType())
    }



}

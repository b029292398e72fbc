package app.auth

import C6.A_2
import C6.t_2
import C6.w_2
import C6.x_2
import C6.z_2
import java.util.concurrent.TimeUnit
import t0.g_2
import t0.n_2
import u0.a_2
import u0.f_2

class VolleyHttpStack(private val clientBuilder : x_2.a_2) : a_2() {

    override fun a(
        request: n_2<*>,
        additionalHeaders: MutableMap<String, String>?
    ): f_2 {
        // The request's timeout is written into the shared builder as the connect, read and write
        // timeouts. A fresh client is built at the call below, so each request gets its own
        // timeout.
        clientBuilder.d(request.H().toLong(), TimeUnit.MILLISECONDS)
        clientBuilder.I(request.H().toLong(), TimeUnit.MILLISECONDS)
            .O(request.H().toLong(), TimeUnit.MILLISECONDS)

        val builder = z_2.a_2().t(request.J())

        //Pass request headers
        val requestHeaders = request.y()
        // Headers with null values are skipped instead of being sent empty.
        for (key in requestHeaders.keys) {
            requestHeaders[key]?.let { builder.a(key, it) }
        }

        //Pass an additional header
        additionalHeaders?.let{
            for(addHead in it.keys){
                additionalHeaders[addHead]?.let { addValue -> builder.a(addHead, addValue) }
            }
        }

        applyMethod(builder, request)

        val clientRequest = clientBuilder.b()
        val clientResponse = clientRequest.a(builder.b()).g()

        val code = clientResponse.j()
        val body = clientResponse.b()

        val stream = body?.b()
        val length = body?.d()?.toInt() ?: 0

        val headers = convertHeaders(clientResponse.x())

        return f_2(code, headers, length, stream)
    }

    private fun convertHeaders(responseHeaders : t_2) : MutableList<g_2> {
        val result : MutableList<g_2> = arrayListOf()
        val totalHeaders = responseHeaders.size()
        // Position order is kept, and repeated header names stay as separate entries.
        for(headerNumber in 0 until totalHeaders){
            val name = responseHeaders.d(headerNumber)
            val value = responseHeaders.h(headerNumber)
            result.add(g_2(name, value))
        }
        return result
    }

    // Maps the Volley request method code onto the OkHttp request builder
    private fun applyMethod(builder: z_2.a_2, request : n_2<*>){
        // Any other method code leaves the builder on its default method.
        when(request.z()){
            -1 -> { // DEPRECATED_GET_OR_POST
                // Ensure backwards compatibility.  Volley assumes a request with a null body is a
                // GET.
                val postBody = request.u() ?: return
                builder.l(A_2.a.b(postBody, w_2.e.a(request.v())))
            }
            0 -> { // GET
                builder.e()
            }
            1 -> { // POST
                builder.l(buildRequestBody(request))
            }
            2 -> { // PUT
                builder.m(buildRequestBody(request))
            }
            3 -> { // DELETE
                builder.d(buildRequestBody(request))
            }
            4 -> { // HEAD
                builder.g()
            }
            5 -> { // OPTIONS
                builder.j("OPTIONS", null)
            }
            6 -> { // TRACE
                builder.j("TRACE", null)
            }
            7 -> { // PATCH
                builder.k(buildRequestBody(request))
            }
        }
    }

    private fun buildRequestBody(request: n_2<*>) : A_2 {
        val body = request.u()
        if(body == null)
            // A null body becomes an empty body so that POST, PUT, DELETE and PATCH still carry
            // one.
            return  A_2.a.a("", w_2.e.b(request.v()))
        else
            return A_2.a.b(body, w_2.e.b(request.v()))
    }



}

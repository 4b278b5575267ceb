package com.obdetro.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import okhttp3.Request;
import org.junit.Test;

/** The interceptors run in the order they were added, until one takes the request over. */
public class RequestInterceptorsTest {

    @Test
    public void interceptorsRunInOrderUntilOneTakesTheRequest() {
        RequestInterceptors interceptors = RequestInterceptors.getInstance();
        // addHeader returns the builder, never null, so first and last always answer false. They
        // add their header and pass the request on.
        RequestInterceptors.Interceptor2 first = (provider, builder, callback) -> builder.addHeader("x-order", "first") == null;
        RequestInterceptors.Interceptor2 taker = (provider, builder, callback) -> true;
        RequestInterceptors.Interceptor2 last = (provider, builder, callback) -> builder.addHeader("x-order", "last") == null;
        interceptors.addInterceptor(first);
        interceptors.addInterceptor(taker);
        interceptors.addInterceptor(last);
        Request.Builder taken = new Request.Builder().url("http://a.example/");
        // taker returns true, so dispatch stops there and last never runs.
        assertTrue(interceptors.dispatch(null, taken, null));
        assertEquals(Arrays.asList("first"), taken.build().headers("x-order"));

        interceptors.removeInterceptor(taker);
        Request.Builder sent = new Request.Builder().url("http://a.example/");
        assertFalse(interceptors.dispatch(null, sent, null));
        assertEquals(Arrays.asList("first", "last"), sent.build().headers("x-order"));
        interceptors.removeInterceptor(first);
        interceptors.removeInterceptor(last);
    }
}

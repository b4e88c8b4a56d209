/*
 * Stand-in for OkHttp's RealCall under its shortened name: executes the request on okhttp3.
 */
package v3;

import java.io.IOException;

import a3.d;
import r3.p_2;
import r3.s_2;

public final class h_2 {
    private final okhttp3.Call call;

    public h_2(p_2 client, d request) {
        call = client.a.newCall(request.a);
    }

    public s_2 c() throws IOException {
        return new s_2(call.execute());
    }
}

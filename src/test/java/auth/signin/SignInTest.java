/*
 * Checks that SignInServiceProxy sends the options and then the request in one transaction with
 * code 12. The test uses a local Binder as the remote service, and that Binder records the
 * transaction code and every int left in the parcel, so the assertion sees both the order and the
 * framing of what the proxy wrote.
 */
package auth.signin;

import static org.junit.Assert.assertEquals;

import android.os.Binder;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * SignInServiceProxy sends the options, then the request, as transaction 12.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Test
    public void signInSendsOptionsThenRequestAsTransaction12() throws Exception {
        List<Integer> received = new ArrayList<>();
        Binder service = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                // Reads the interface-token header, so the loop below sees only what the proxy
                // wrote after it.
                data.enforceInterface("com.google.android.gms.signin.internal.ISignInService");
                received.add(code);
                // Each marker is a single int, so reading ints until no data is left recovers the
                // whole payload.
                while (data.dataAvail() > 0) {
                    received.add(data.readInt());
                }
                reply.writeNoException();
                return true;
            }
        };

        // The options and the request each write a distinct marker, 111 and 222, so their
        // positions in the received list show which was written first.
        new SignInServiceProxy(service).signIn(new SignInOptions() {
            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeInt(111);
            }
        }, new SignInRequest() {
            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeInt(222);
            }
        });

        // The code, then each value as it is written: 1, then its contents.
        assertEquals(Arrays.asList(12, 1, 111, 1, 222), received);
    }
}

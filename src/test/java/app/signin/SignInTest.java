/*
 * Tests both directions of the sign-in binder calls, and the safe-parcel results, without a real
 * service. A recording Binder plays the service behind SignInServiceProxy, and for a sign-in it
 * calls back into the test's callbacks stub, which collects every SignInResponse in responses.
 * send drives the stub directly with parcels built by hand. The last two tests write objects into
 * a parcel, rewind it and read them back through the creators, checking private fields by
 * reflection.
 */
package app.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import app.binder.ParcelHelper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.IAccountAccessor;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * The two interface tokens. Each side's enforceInterface compares the token at the start of a
     * call's data with its own, so a call written with the other token is refused.
     */
    private static final String SERVICE = "com.google.android.gms.signin.internal.ISignInService";
    private static final String CALLBACKS = "com.google.android.gms.signin.internal.ISignInCallbacks";

    /**
     * Filled by the callbacks stub. The tests count it to see how many responses were delivered,
     * including the one the service sends during a sign-in.
     */
    private final List<SignInResponse> responses = new ArrayList<>();
    private final SignInCallbacksStub callbacks = new SignInCallbacksStub() {
        @Override
        public void onSignInResponse(SignInResponse response) {
            responses.add(response);
        }
    };

    // Plays the sign-in service: records what each call carried; a sign-in is answered with code 8.
    private static final class SignInService extends Binder {
        /**
         * One string for each call: the code, then the arguments in the order they were read, so a
         * test can compare the whole sequence at once.
         */
        final List<String> calls = new ArrayList<>();

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            data.enforceInterface(SERVICE);
            // Code 7 carries one int; requestSignOut(42) is expected to arrive as "7 42".
            if (code == 7) {
                calls.add("7 " + data.readInt());
            } else if (code == 9) {
                // Code 9 carries a binder, shown by its interface descriptor, then two ints.
                // saveDefaultAccount(accessor, 3, true) arrives as "... 3 1" because the boolean
                // travels as 1.
                calls.add("9 " + data.readStrongBinder().getInterfaceDescriptor() + " " + data.readInt() + " " + data.readInt());
            } else if (code == 12) {
                // Code 12 starts with the request's 0/1 flag and then its safe-parcel object.
                // Jumping to the object's end skips its fields and lands on the callbacks binder.
                int present = data.readInt();
                int end = SafeParcelReader.validateObjectHeader(data);
                data.setDataPosition(end);
                IBinder signInCallbacks = data.readStrongBinder();
                calls.add("12 " + present);
                // Answers through the callbacks with code 8, flag 1 and an empty SignInResponse,
                // the layout that writeTypedObject produces; readException rethrows anything the
                // stub wrote as an error.
                Parcel answer = Parcel.obtain();
                answer.writeInterfaceToken(CALLBACKS);
                answer.writeInt(1);
                new SignInResponse().writeToParcel(answer, 0);
                Parcel answerReply = Parcel.obtain();
                signInCallbacks.transact(8, answer, answerReply, 0);
                answerReply.readException();
            }
            // Every code, unknown ones included, gets a reply that holds no exception, so a
            // caller's readException returns normally.
            reply.writeNoException();
            return true;
        }
    }

    @Test
    public void theProxySendsEachCallWithItsCodeTokenAndArgumentsAndASignInIsAnswered() throws Exception {
        SignInService service = new SignInService();
        // The proxy's remote is a Binder in this process, so its transact calls onTransact
        // directly.
        SignInServiceProxy proxy = new SignInServiceProxy(service);
        IAccountAccessor accessor = new IAccountAccessor.Stub() {
            @Override
            public Account zzb() {
                return null;
            }
        };

        proxy.requestSignOut(42);
        proxy.saveDefaultAccount(accessor, 3, true);
        proxy.signIn(new SignInRequest(), callbacks);

        // Code order and arguments as the service read them. The "12 1" entry shows the request
        // was sent as present, and one response shows the answer reached the callbacks.
        assertEquals(Arrays.asList("7 42", "9 com.google.android.gms.common.internal.IAccountAccessor 3 1", "12 1"), service.calls);
        assertEquals(1, responses.size());
    }

    /**
     * Writes the callbacks token, then each argument through writeTypedObject, so a null argument
     * becomes flag 0. The reply is only read when the stub handled the code, because a refused
     * code writes nothing into it.
     */
    private boolean send(int code, Object... arguments) throws Exception {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(CALLBACKS);
        for (Object argument : arguments) {
            ParcelHelper.writeTypedObject(data, (Parcelable) argument);
        }
        Parcel reply = Parcel.obtain();
        boolean handled = callbacks.transact(code, data, reply, 0);
        if (handled) {
            reply.readException();
        }
        return handled;
    }

    @Test
    public void theCallbacksReadEachCodesArgumentsAndReplyAndRefuseCode5AndUnknownCodes() throws Exception {
        // Each handled code reads its own arguments; code 7 gets a null second one. Only code 8
        // delivers a response, so responses stays at one.
        assertTrue(send(3, new ConnectionResult(0), new SignInResult(0, -1, null)));
        assertTrue(send(4, new Status(0)));
        assertTrue(send(6, new Status(16)));
        assertTrue(send(7, new Status(0), null));
        assertTrue(send(9, new AuthResultList(Arrays.asList("a"), "b")));
        assertTrue(send(8, new SignInResponse()));
        assertEquals(1, responses.size());

        // Code 5 is refused just as the unknown code 99 is: transact returns false.
        assertFalse(send(5, new Status(0)));
        assertFalse(send(99));
    }

    @Test(expected = SecurityException.class)
    public void theCallbacksRefuseACallerWithAnotherInterfaceToken() throws Exception {
        Parcel data = Parcel.obtain();
        // The service's token instead of the callbacks' one.
        data.writeInterfaceToken(SERVICE);
        Parcel reply = Parcel.obtain();
        callbacks.transact(8, data, reply, 0);
        // the refusal goes back to the caller, as across processes
        reply.readException();
    }

    /**
     * Writes the object, then rewinds to 0 so that a creator reads from the start; without the
     * rewind it would read past the written data.
     */
    private static Parcel written(Parcelable parcelable) {
        Parcel parcel = Parcel.obtain();
        parcelable.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        return parcel;
    }

    @Test
    public void resultsGoThroughAParcelAndBackByFieldNumber() throws Exception {
        // A list of two items and a label survive the round trip; both fields are private, so they
        // are read by reflection.
        AuthResultList list = AuthResultList.CREATOR.createFromParcel(written(new AuthResultList(Arrays.asList("x", "y"), "label")));
        assertEquals(Arrays.asList("x", "y"), ReflectionHelpers.<Object>getField(list, "items"));
        assertEquals("label", ReflectionHelpers.<String>getField(list, "label"));

        Intent data = new Intent("done");
        // Status 2, result -1 and an Intent holding only an action survive; the Intent comes back
        // through field 3.
        SignInResult result = SignInResult.CREATOR.createFromParcel(written(new SignInResult(2, -1, data)));
        assertEquals(2, result.statusCode);
        assertEquals(-1, (int) ReflectionHelpers.getField(result, "resultCode"));
        assertEquals("done", ReflectionHelpers.<Intent>getField(result, "data").getAction());
    }

    @Test
    public void fieldsAreMatchedByNumberUnknownOnesSkippedAbsentOnesNull() throws Exception {
        Parcel parcel = Parcel.obtain();
        // Only field 2 and an unknown field 7. The test expects items to stay null, the label to
        // be read and field 7 to be skipped without an error.
        int start = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeString(parcel, 2, "label", false);
        SafeParcelWriter.writeInt(parcel, 7, 1234);
        SafeParcelWriter.finishObjectHeader(parcel, start);
        parcel.setDataPosition(0);
        AuthResultList list = AuthResultList.CREATOR.createFromParcel(parcel);
        assertNull(ReflectionHelpers.<Object>getField(list, "items"));
        assertEquals("label", ReflectionHelpers.<String>getField(list, "label"));

        parcel = Parcel.obtain();
        start = SafeParcelWriter.beginObjectHeader(parcel);
        // For a SignInResult, field 9 is skipped and field 2 is the result code, so the status
        // stays 0 and the data null.
        SafeParcelWriter.writeInt(parcel, 9, 5);
        SafeParcelWriter.writeInt(parcel, 2, 7);
        SafeParcelWriter.finishObjectHeader(parcel, start);
        parcel.setDataPosition(0);
        SignInResult result = SignInResult.CREATOR.createFromParcel(parcel);
        assertEquals(0, result.statusCode);
        assertEquals(7, (int) ReflectionHelpers.getField(result, "resultCode"));
        assertNull(ReflectionHelpers.<Object>getField(result, "data"));
    }
}

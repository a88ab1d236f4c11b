/*
 * Two stored objects change role by method: a forwards source to listener's a, applyDynamicRange
 * treats them as processor and surface request, and attachCompleter treats them as surface request
 * and AtomicReference. Only a reads kind.
 */
package app.usb;

import androidx.concurrent.futures.CallbackToFutureAdapter;

import e0.h1_2;
import e0.i1_2;

import java.util.concurrent.atomic.AtomicReference;

import y.m1_2;
import y.t1_2;

// Shared callback object; kind selects which stored values it forwards.
public final class CameraListenerAdapter implements h1_2, CallbackToFutureAdapter.Resolver {
    public final int kind;

    public final Object source;
    public final Object listener;

    public CameraListenerAdapter(int kind, Object source, Object listener) {
        this.kind = kind;
        this.source = source;
        this.listener = listener;
    }

    @Override
    public void a(i1_2 state) {
        switch (kind) {
            case 1: {
                // Kind 1 passes source as a1.f_2 and every other kind passes it as m1_2; the state
                // argument is never used.
                a1.f_2 target = (a1.f_2)source;
                ((h1_2)listener).a(target);
                break;
            }
            default: {
                m1_2 target = (m1_2)source;
                ((h1_2)listener).a(target);
                break;
            }
        }
    }

    public void applyDynamicRange(y.k_2 info) {
        o0.d processor = (o0.d)source;
        t1_2 surfaceRequest = (t1_2)listener;
        q0.f_2 inputFormat = q0.f_2.DEFAULT;
        // YUV input is chosen only when surfaceRequest.c.a() and info.d both hold; otherwise the
        // format stays DEFAULT.
        if (surfaceRequest.c.a() && info.d) {
            inputFormat = q0.f_2.YUV;
        }
        o0.e_2 renderer = processor.a;
        q0.i_2.d(renderer.a, true);
        q0.i_2.c(renderer.c);
        // The renderer is reconfigured only on a format change, so repeated equal calls never
        // reach renderer.l.
        if (renderer.l != inputFormat) {
            renderer.l = inputFormat;
            renderer.l(renderer.m);
        }
    }

    @Override
    public Object attachCompleter(CallbackToFutureAdapter.Completer completer) {
        t1_2 surfaceRequest = (t1_2)source;
        ((AtomicReference)listener).set(completer);
        return "SurfaceRequest-surface-recreation(" + surfaceRequest.hashCode() + ")";
    }
}

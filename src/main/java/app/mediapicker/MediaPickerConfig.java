package app.mediapicker;

import android.text.TextUtils;

import bf.c_2;

import df.k_2;

import java.util.ArrayList;

import le.g_2;

import me.d_2;
import me.e_2;

import app.util.AppContext;

/**
 * 多媒体选择配置
 */
public class MediaPickerConfig {
    private final g_2 source;
    private final d_2 options;
    /**
     * applyDefaults must run first because it sets n to e_2.c(), and mediaType then overwrites it.
     */
    public MediaPickerConfig(g_2 source, int mediaType) {
        this.source = source;
        this.options = new d_2();
        applyDefaults();
        options.n = mediaType;
    }

    private void applyDefaults() {
        this.options.n = e_2.c();
        this.options.o = false;
        this.options.w = 2;
        // X0 is assigned on the class, not on options, so each new config replaces it for every
        // instance.
        d_2.X0 = new c_2();
        this.options.x = 9;
        this.options.y = 0;
        this.options.z = 1;
        this.options.A = 0;
        this.options.B = 0;
        this.options.C = 1;
        this.options.O = -2;
        this.options.P = -1;
        this.options.D = 0;
        this.options.E = 0;
        this.options.F = 0;
        this.options.G = 0;
        this.options.K = 0;
        this.options.L = 0;
        this.options.M = 0;
        this.options.N = 0;
        this.options.H = 60;
        this.options.I = 0;
        this.options.J = 4;
        this.options.v = false;
        this.options.c0 = false;
        this.options.Q = true;
        this.options.R = false;
        this.options.S = true;
        this.options.T = true;
        this.options.f0 = false;
        this.options.p = false;
        this.options.U = true;
        this.options.V = true;
        this.options.W = true;
        this.options.b0 = false;
        this.options.Z = false;
        this.options.a0 = false;
        this.options.q = ".jpeg";
        this.options.r = ".mp4";
        this.options.s = "image/jpeg";
        this.options.t = "video/mp4";
        this.options.g0 = "";
        this.options.h0 = "";
        this.options.i0 = "";
        this.options.d0 = new ArrayList<>();
        this.options.j0 = "";
        this.options.k0 = "";
        this.options.l0 = "";
        this.options.m0 = "";
        this.options.n0 = "";
        this.options.q0 = 60;
        this.options.r0 = true;
        this.options.s0 = false;
        this.options.t0 = false;
        this.options.u0 = -1;
        this.options.v0 = true;
        this.options.w0 = true;
        this.options.x0 = true;
        this.options.y0 = true;
        this.options.z0 = !k_2.e();
        this.options.A0 = e_2.a();
        this.options.B0 = false;
        this.options.u = -1;
        this.options.C0 = false;
        this.options.D0 = true;
        this.options.F0 = false;
        this.options.G0 = false;
        this.options.H0 = false;
        this.options.I0 = false;
        this.options.J0 = false;
        this.options.X = true;
        // Y is computed while n still holds the default e_2.c(), before the constructor applies
        // mediaType.
        this.options.Y = options.n != e_2.b();
        this.options.K0 = false;
        this.options.E0 = false;
        this.options.L0 = true;
        this.options.M0 = false;
        this.options.e0 = new ArrayList<>();
        this.options.o0 = "";
        this.options.N0 = true;
        this.options.p0 = "";
        this.options.O0 = false;
        this.options.P0 = false;
        this.options.Q0 = true;
        this.options.R0 = false;
        this.options.S0 = false;
        this.options.T0 = true;
        this.options.U0 = false;
        this.options.V0 = true;
    }


    /**
     * r0 is true by default, can be changed through setUseVideoLoader, and chooses between ue.d_2
     * and ue.b_2. Setters must be called before build, because options are handed to f here.
     */
    public ue.a_2 build() {
        ue.a_2 loader;
        if (options.r0) {
            loader = new ue.d_2();
        } else {
            loader = new ue.b_2();
        }

        loader.f(AppContext.getContext(), options);
        return loader;
    }

    public MediaPickerConfig setPreviewEnabled(boolean enabled) {
        options.R = enabled;
        return this;
    }

    public MediaPickerConfig setUseVideoLoader(boolean enabled) {
        options.r0 = enabled;
        return this;
    }

    /**
     * A null or empty order is ignored and the previous value is kept. The panel passes
     * "date_modified DESC".
     */
    public MediaPickerConfig setSortOrder(String sortOrder) {
        if (!TextUtils.isEmpty(sortOrder)) {
            options.o0 = sortOrder;
        }
        return this;
    }
}

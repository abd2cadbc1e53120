/*
 * Builds a media loader from one PictureSelectionConfig. The constructor creates the config, fills
 * it with fixed defaults and then writes the requested media type. The fluent setters change
 * single options on that same object. build picks the loader class from r0 and hands it the config
 * together with the application context, so setters only matter when called before build.
 */
package app.mediapicker;

import android.text.TextUtils;

import bf.PictureSelectorStyle;

import df.SdkVersionUtils;

import java.util.ArrayList;

import le.LoaderContext;

import me.MediaType;
import me.PictureSelectionConfig;

import app.util.AppContext;

/**
 * 多媒体选择配置
 */
public class MediaPickerConfig {
    private final LoaderContext source;
    private final PictureSelectionConfig options;
    /**
     * applyDefaults must run first because it sets n to MediaType.image(), and mediaType then overwrites it.
     */
    public MediaPickerConfig(LoaderContext source, int mediaType) {
        this.source = source;
        this.options = new PictureSelectionConfig();
        applyDefaults();
        options.n = mediaType;
    }

    /**
     * Writes a value into each option it touches. Most values are constants; the rest come from
     * MediaType calls, SdkVersionUtils.isQ(), new lists, a new style object and the current n.
     */
    private void applyDefaults() {
        this.options.n = MediaType.image();
        this.options.o = false;
        this.options.w = 2;
        // Assigned through the class rather than through options, so each construction replaces
        // the value shared by every PictureSelectionConfig instance.
        PictureSelectionConfig.X0 = new PictureSelectorStyle();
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
        // A new list on each construction, so two configs never share this list; the same holds
        // for e0 below.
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
        // Taken from the running device at construction time: true exactly when
        // SdkVersionUtils.isQ() returns false.
        this.options.z0 = !SdkVersionUtils.isQ();
        this.options.A0 = MediaType.all();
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
        // Y is computed while n still holds the default MediaType.image(), before the constructor applies
        // mediaType.
        this.options.Y = options.n != MediaType.audio();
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
     * r0 is true by default, can be changed through setUseVideoLoader, and chooses between ue.LocalMediaPageLoader
     * and ue.LocalMediaLoader. Setters must be called before build, because options are handed to initConfig here.
     */
    public ue.MediaLoader build() {
        // Each call creates a new loader and passes it this same options instance, so calling
        // build twice gives two loaders handed one shared object.
        ue.MediaLoader loader;
        if (options.r0) {
            loader = new ue.LocalMediaPageLoader();
        } else {
            loader = new ue.LocalMediaLoader();
        }

        loader.initConfig(AppContext.getContext(), options);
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

    public MediaPickerConfig setSortOrder(String sortOrder) {
        // A null or empty argument keeps the empty default from applyDefaults. Any other string
        // replaces it as given, so the panel's "date_modified DESC" is stored unchanged.
        if (!TextUtils.isEmpty(sortOrder)) {
            options.o0 = sortOrder;
        }
        return this;
    }
}

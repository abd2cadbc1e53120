package me;

import bf.PictureSelectorStyle;

import java.util.ArrayList;

/**
 * Stand-in for the media picker's options (PictureSelector's PictureSelectionConfig), under the
 * short field names MediaPickerConfig assigns. The stand-in loaders read n (media type, see
 * MediaType), R (include GIF), S (include WebP), T (include BMP) and o0 (sort order); r0 (page
 * loader) is read by MediaPickerConfig. The other fields are only held.
 */
public class PictureSelectionConfig {
    public static PictureSelectorStyle X0;

    public int n, w, x, y, z, A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, q0, u0, A0, u;
    public boolean o, p, v, Q, R, S, T, U, V, W, X, Y, Z, a0, b0, c0, f0, r0, s0, t0, v0, w0, x0, y0, z0,
            B0, C0, D0, E0, F0, G0, H0, I0, J0, K0, L0, M0, N0, O0, P0, Q0, R0, S0, T0, U0, V0;
    public String q, r, s, t, g0, h0, i0, j0, k0, l0, m0, n0, o0, p0;
    public ArrayList<String> d0, e0;
}

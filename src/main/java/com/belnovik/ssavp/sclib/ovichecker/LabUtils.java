/*
 * Turns an Android packed colour into its CIE L* lightness, which runs from 0 for black to 100 for
 * white. getLuminosity splits the colour into channels and sends them from sRGB to XYZ, then from
 * XYZ to Lab. The small holder classes carry values between those two private steps. XYZtoLab
 * works in place on the XYZ object it is given.
 */
package com.belnovik.ssavp.sclib.ovichecker;

import android.graphics.Color;

public class LabUtils {

    static class RGB {

        int R;
        int G;
        int B;

        public RGB(final int r, final int g, final int b) {
            super();
            R = r;
            G = g;
            B = b;
        }

        public int getR() {
            return R;
        }

        public int getG() {
            return G;
        }

        public int getB() {
            return B;
        }
    }

    static class Lab {

        double L;
        double a;
        double b;

        public Lab(final double l, final double a, final double b) {
            super();
            L = l;
            this.a = a;
            this.b = b;
        }

        public double getL() {
            return L;
        }

        public double getA() {
            return a;
        }

        public double getB() {
            return b;
        }

    }

    static class XYZ {

        double X;
        double Y;
        double Z;

        public XYZ(final double x, final double y, final double z) {
            super();
            X = x;
            Y = y;
            Z = z;
        }

        public double getX() {
            return X;
        }

        public double getY() {
            return Y;
        }

        public double getZ() {
            return Z;
        }

    }

    public static double getLuminosity(int color) {
        RGB rgb = new RGB(Color.red(color), Color.green(color), Color.blue(color));
        Lab lab = XYZtoLab(RGBtoXYZ(rgb));
        return lab.getL();
    }

    private static Lab XYZtoLab(final XYZ xyz) {
        // D65 reference white for the 2-degree observer, the same light the matrix in RGBtoXYZ
        // assumes.
        double xn = 95.047d; // CIE standard
        double yn = 100.0d;
        double zn = 108.883d;

        // Overwrites the argument's fields; getLuminosity builds a fresh XYZ for each call, so no
        // other code sees the change.
        xyz.X = xyz.X / xn;
        xyz.Y = xyz.Y / yn;
        xyz.Z = xyz.Z / zn;

        // Above about (6/29)^3 the cube root is used; below it a straight line meets the curve, so
        // values near zero stay finite and smooth.
        if (xyz.X > 0.008856d) {
            xyz.X = Math.pow(xyz.X, (double) (1.f / 3.f));
        } else {
            xyz.X = 7.787d * xyz.X + (double) (16.f / 116.f);
        }

        if (xyz.Y > 0.008856d) {
            xyz.Y = Math.pow(xyz.Y, (double) (1.f / 3.f));
        } else {
            xyz.Y = 7.787d * xyz.Y + (double) (16.f / 116.f);
        }

        if (xyz.Z > 0.008856d) {
            xyz.Z = Math.pow(xyz.Z, (double) (1.f / 3.f));
        } else {
            xyz.Z = 7.787d * xyz.Z + (double) (16.f / 116.f);
        }

        // White (255,255,255) gives Y = 100 and a cube root of 1, so L = 116 − 16 = 100; black
        // gives Y = 0, so L = 116·16/116 − 16 = 0.
        return new Lab((116 * xyz.Y) - 16, 500 * (xyz.X - xyz.Y), 200 * (xyz.Y - xyz.Z));
    }

    private static XYZ RGBtoXYZ(final RGB rgb) {
        double var_R = (rgb.getR() / 255.f); // R from 0 to 255
        double var_G = (rgb.getG() / 255.f); // G from 0 to 255
        double var_B = (rgb.getB() / 255.f); // B from 0 to 255

        // Undoes the sRGB gamma curve to get linear light, with a linear piece below 0.04045.
        var_R = (var_R > 0.04045d) ? (Math.pow((var_R + 0.055d) / 1.055d, 2.4d)) : (var_R / 12.92d);
        var_G = (var_G > 0.04045d) ? (Math.pow((var_G + 0.055d) / 1.055d, 2.4d)) : (var_G / 12.92d);
        var_B = (var_B > 0.04045d) ? (Math.pow((var_B + 0.055d) / 1.055d, 2.4d)) : (var_B / 12.92d);

        // Scales to 0–100 so that Y lines up with the reference white of 100.
        var_R = var_R * 100.;
        var_G = var_G * 100.;
        var_B = var_B * 100.;

        // Observer. = 2 , Illuminant = D65
        final double x = var_R * 0.4124d + var_G * 0.3576d + var_B * 0.1805d;
        final double y = var_R * 0.2126d + var_G * 0.7152d + var_B * 0.0722d;
        final double z = var_R * 0.0193d + var_G * 0.1192d + var_B * 0.9505d;
        return new XYZ(x, y, z);
    }
}
